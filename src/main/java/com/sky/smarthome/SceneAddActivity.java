/*
 * Lets the user build or edit a scene: a list of devices, each switched to open or close, saved as
 * two parallel comma-separated strings. onCreate fills mDatas either from an existing scene in
 * ApplicationEx.sceneList, chosen by the SceneIndex extra, or from each non-null device the
 * DeviceManager holds. initView then binds mDatas to a list whose rows read it by position.
 * onClick handles switching, delete mode, bulk on and off, and saving. The add button launches
 * SceneDeviceAddActivity, and onActivityResult appends the SNs it returns as new rows, switched
 * on.
 */
package com.sky.smarthome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;

import java.util.ArrayList;
import java.util.List;

import net.duohuo.dhroid.activity.BaseActivity;
import net.duohuo.dhroid.db.DhDB;
import net.duohuo.dhroid.dialog.IDialog;
import net.duohuo.dhroid.ioc.IocContainer;

public class SceneAddActivity extends BaseActivity implements View.OnClickListener {
	private ListView mListView;
	private List<SelectDevice> mDatas = new ArrayList<SelectDevice>();
	private QuickAdapter mAdapter;
	private TextView mEditTextView;
	/**
	 * One row: the device, and whether the scene will open it (true) or close it (false).
	 */
	public class SelectDevice {
		public boolean state;
		public Device dev;
	}
	/**
	 * True while rows show the delete icon instead of the switch; editTextView flips it, and it is
	 * cleared when the last row is removed.
	 */
	private boolean mShowDelete;
	private TextView mSceneConfigTextView;
	/**
	 * Scene being edited, or null when creating one; save uses it to choose between db.save and
	 * db.update.
	 */
	private Scene mScene;
	private EditText mSceneNameEditText;
	
	/**
	 * Parses a stored scene: the n-th SN pairs with the n-th operation, so "A,B" with "open,close"
	 * yields A on and B off. SNs the DeviceManager can't find are skipped, and the rest keep their
	 * order.
	 */
	void addDate(String snList, String operate) {
        String[] snArray = snList.split(",");
    	String[] operateArray = operate.split(",");
    	DeviceManager manager = DeviceManager.getInstanse();
    	for (int j = 0; j< snArray.length; j++) {
    		Device dev = manager.findDevBySN(snArray[j]);
			if (dev != null) {
				SelectDevice sd = new SelectDevice();
				if (operateArray[j].equals("open")) {
					sd.state = true;
				} else {
					sd.state = false;
				}
				sd.dev = dev;
				this.mDatas.add(sd);
			}
    	}
    }
    /**
     * Appends rows for the SNs returned by the picker, each switched on; SNs the DeviceManager
     * can't find are skipped.
     */
    void addDate(String snList) {
        String[] snArray = snList.split(",");
    	DeviceManager manager = DeviceManager.getInstanse();
    	for (int j = 0; j< snArray.length; j++) {
    		Device dev = manager.findDevBySN(snArray[j]);
			if (dev != null) {
				SelectDevice sd = new SelectDevice();
				sd.state = true;
				sd.dev = dev;
				this.mDatas.add(sd);
			}
    	}
    }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A value of -1 means no scene was passed, so a new one is being created.
		int index = this.getIntent().getIntExtra("SceneIndex", -1);
        if (index >= 0) {
        	// mScene is the same object held in sceneList, so the setters called during save also
        	// change the list entry.
        	this.mScene = ApplicationEx.sceneList.get(index);
    		String snList = this.mScene.getSn();
    		String operate = this.mScene.getOperate();
    		addDate(snList, operate);
        } else {
        	// A new scene starts with each non-null device known to DeviceManager, switched on.
        	DeviceManager manager = DeviceManager.getInstanse();
        	for (int j = 0; j< manager.size(); j++) {
				Device dev = manager.get(j);
				if (dev != null) {
					SelectDevice sd = new SelectDevice();
					sd.state = true;
					sd.dev = dev;
					this.mDatas.add(sd);
				}
        	}
        }
		// mDatas and mScene are ready before initView, which hands mDatas to the adapter and fills
		// the title and name from mScene.
		setContentView(R.layout.scene_add);
		initView();
	}
	 
	private void initView() {
		//listview相关
		mListView = (ListView)findViewById(R.id.sceneListView);
		mAdapter = new QuickAdapter(this, R.layout.scene_add_item, mDatas) {

			@Override
			protected void convert(BaseAdapterHelper helper, Object item) {
				// Reads the row from mDatas by position rather than from item, so mDatas must stay
				// index-aligned with the adapter's rows.
				SelectDevice selectDevice = mDatas.get(helper.getPosition());
				//取得DeviceName
				
				Device dev = selectDevice.dev;
				helper.setText(R.id.devNameTextView, dev.name); 
				// The row position stored as the tag lets onClick find the SelectDevice behind the
				// delete and switch icons.
				helper.setTag(R.id.sceneDeleteImageView, Integer.valueOf(helper.getPosition()));
				helper.setOnClickListener(R.id.sceneDeleteImageView, SceneAddActivity.this);
				// Delete mode shows only the delete icon; otherwise only the switch is shown.
				if (mShowDelete) {
					helper.setVisible(R.id.sceneDeleteImageView, true);
					helper.setVisible(R.id.devSwitchImageView, false);
					
				} else {
					helper.setVisible(R.id.sceneDeleteImageView, false);
					helper.setVisible(R.id.devSwitchImageView, true);
				}
				helper.setOnClickListener(R.id.devSwitchImageView, SceneAddActivity.this);
				helper.setTag(R.id.devSwitchImageView, Integer.valueOf(helper.getPosition()));
				
				if (selectDevice.state) {
					helper.setImageResource(R.id.devSwitchImageView, R.drawable.switch_on);
					
				} else {
					helper.setImageResource(R.id.devSwitchImageView, R.drawable.switch_off);
				}
			}
		};
		mListView.setAdapter(mAdapter);
		
		findViewById(R.id.addDeviceTextView).setOnClickListener(this);
		findViewById(R.id.backImageView).setOnClickListener(this);
		findViewById(R.id.saveTextView).setOnClickListener(this);
		mEditTextView = (TextView)findViewById(R.id.editTextView);
		mEditTextView.setOnClickListener(this);
		mSceneNameEditText = (EditText)findViewById(R.id.sceneNameEditText);
		findViewById(R.id.allSelectTextView).setOnClickListener(this);
		findViewById(R.id.allUnselectTextView).setOnClickListener(this);
		if (this.mScene != null) {
			((TextView)findViewById(R.id.titleTextView)).setText(R.string.scene_edit);
			mSceneNameEditText.setText(this.mScene.name);
		}
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.backImageView:
			this.finish();
			break;
		case R.id.addDeviceTextView:
			// The current SNs are sent as SnList, e.g. "A,B", so the picker can leave them out;
			// with no rows the extra is omitted.
			StringBuilder sb = new StringBuilder();
			Intent intent = new Intent();
			if (mDatas.size() > 0) {
				for (int i = 0; i< mDatas.size(); i++) {
					SelectDevice date = mDatas.get(i);
					sb.append(date.dev.sn);
					if (i+1 < mDatas.size()) {
						sb.append(",");
					} else {
						break;
					}
				}
				intent.putExtra("SnList", sb.toString());		
			} 
			intent.setClass(this, SceneDeviceAddActivity.class);
			// onActivityResult ignores request code 1 and acts on RESULT_OK alone.
			this.startActivityForResult(intent, 1);
			break;
		case R.id.editTextView:
			if (this.mShowDelete) {
				mEditTextView.setText(this.getText(R.string.edit));				
				this.mShowDelete = false;
			} else {
				mEditTextView.setText(this.getText(R.string.end));
				this.mShowDelete = true;				
			}
			// Redraws so that convert swaps icon visibility for the new mode.
			mAdapter.notifyDataSetChanged();
			break;
		case R.id.devSwitchImageView:
			// The tag is the row position set in convert; the icon is updated directly, so no
			// redraw is needed.
			int index = (Integer)v.getTag();
			SelectDevice selectDevice = mDatas.get(index);
			if (selectDevice.state) {
				selectDevice.state = false;
				((ImageView)v).setImageResource(R.drawable.switch_off);
			} else {
				selectDevice.state = true;
				((ImageView)v).setImageResource(R.drawable.switch_on);
			}
			break; 
		case R.id.saveTextView:
			// A scene with no devices is refused with a toast, and nothing is saved.
			if (mDatas.size() <= 0) {
				IocContainer.getShare().get(IDialog.class).showToastShort(SceneAddActivity.this, "您还未添加设备");
				return;
			}
			
			StringBuilder snsb = new StringBuilder();
			StringBuilder operatesb = new StringBuilder();
			// Builds parallel lists in the format addDate(String, String) parses: rows A on and B
			// off give "A,B" and "open,close".
			for (int i = 0; i< mDatas.size(); i++) {
				SelectDevice date = mDatas.get(i);
				snsb.append(date.dev.sn);
				if (date.state) {
					operatesb.append("open");
				} else {
					operatesb.append("close");
				}
				if (i+1 < mDatas.size()) {
					snsb.append(",");
					operatesb.append(",");
				} else {
					break;
				}
			}
			DhDB db = IocContainer.getShare().get(DhDB.class);
			String name = this.mSceneNameEditText.getText().toString();
			// An empty name falls back to the my_scene string.
			if (name.length() <= 0) {
				name = this.getString(R.string.my_scene);
			}
			// A new scene is appended to the shared list and inserted; an existing one is changed
			// in place and updated.
			if (this.mScene == null) {
				mScene = new Scene();
				mScene.setSn(snsb.toString());
				mScene.setName(name);
				mScene.setOperate(operatesb.toString());
				ApplicationEx.sceneList.add(mScene);
				db.save(mScene);
			} else {
				mScene.setName(name);
				mScene.setSn(snsb.toString());
				mScene.setOperate(operatesb.toString());
				db.update(mScene);
			}
			
			this.setResult(1);
			this.finish();
			break;
		case R.id.allSelectTextView:
			for (int i = 0; i< mDatas.size(); i++) {
				mDatas.get(i).state = true;
			}
			mAdapter.notifyDataSetChanged();
			break;
		case R.id.allUnselectTextView:
			for (int i = 0; i< mDatas.size(); i++) {
				mDatas.get(i).state = false;
			}
			mAdapter.notifyDataSetChanged();
			break;
		case R.id.sceneDeleteImageView:
			int position = (Integer)v.getTag();
			// Removed from both mDatas and the adapter so that convert's lookup by position stays
			// in step with the rows shown.
			mDatas.remove(position);
			mAdapter.remove(position);
			// With no rows left, delete mode ends and the label goes back to edit.
			if (mDatas.size() == 0) {
				mShowDelete = false;
				mEditTextView.setText(this.getText(R.string.edit));	
			}
			break;
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK with a non-null SnList adds rows; leaving the picker by back sets no
		// result and changes nothing.
		switch (resultCode) {
		case RESULT_OK: {
			String str = data.getStringExtra("SnList");
			if (str != null) {
				addDate(str);
				// replaceAll refreshes the adapter with the enlarged mDatas.
				mAdapter.replaceAll(mDatas);
			}
			break;
		}
		}
	}

	
	 private void pickEnable(View v) {// 弹出窗口,进行选择
	  //上下文,整个选择框架
	  AlertDialog.Builder builder = new AlertDialog.Builder(SceneAddActivity.this);
	  
	  //设置具体选项,数组对应每个选项的
	  builder.setItems(new String[] { 
	          getResources().getString(R.string.all_open),
	          getResources().getString(R.string.all_close) },
	      new DialogInterface.OnClickListener() {
	       public void onClick(DialogInterface dialog, int whichPlace) {
	        if (whichPlace == 0) {
	        	mSceneConfigTextView.setText(R.string.all_open);
	        	for (int i = 0; i< mDatas.size();i++) {
	        		SelectDevice sd = mDatas.get(i);
	        		sd.state = true;
	        	}	        	
				mAdapter.notifyDataSetChanged();
	        	
	        } 
	        else {
	        	mSceneConfigTextView.setText(R.string.all_close);
	        	for (int i = 0; i< mDatas.size();i++) {
	        		SelectDevice sd = mDatas.get(i);
	        		sd.state = false;
	        	}
				mAdapter.notifyDataSetChanged();
	        }
	       }
	      });

	  //构建
	  builder.show();//弹出窗口
	 }

	
	
}
