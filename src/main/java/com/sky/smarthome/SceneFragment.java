/*
 * Lists the saved scenes from ApplicationEx.sceneList and lets the user add, open, delete or run
 * them. Tapping a name or the add button opens SceneAddActivity, and a result code of 1 reloads
 * the list from the global list. Deleting, from the edit-mode icon or a long-press confirm,
 * removes the same index from the database, the global list and the adapter, so all three must
 * stay in the same order. Running a scene shows a timed loading dialog and sends each listed
 * device an on or off command for both outputs. mShowDelete decides which icon each row shows.
 */
package com.sky.smarthome;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;
import com.sky.smarthome.bean.SwitchTag;

import java.util.ArrayList;
import java.util.List;

import net.duohuo.dhroid.Const;
import net.duohuo.dhroid.db.DhDB;
import net.duohuo.dhroid.dialog.DialogCallBack;
import net.duohuo.dhroid.dialog.IDialog;
import net.duohuo.dhroid.eventbus.EventBus;
import net.duohuo.dhroid.eventbus.EventInjectUtil;
import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.IocContainer;
import net.duohuo.dhroid.ioc.annotation.Inject;

public class SceneFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {
	@Inject
	DhDB db;


	/**
	 * Read by convert, so toggling it only changes the rows after notifyDataSetChanged rebinds
	 * them; deletion also resets it when the list becomes empty.
	 */
	boolean mShowDelete = false;

	@Inject
	EventBus bus;

	@Inject
	IDialog dialoger;


	ListView mListView;

	private QuickAdapter mAdapter;

	private TextView mEditTextView;
	
	/**
	 * The dialog and its image and text views are replaced each time pickEnable runs, and the
	 * delayed runnables act on whatever these fields hold when they fire.
	 */
	private Dialog mLoadingDialog;
	private ImageView spaceshipImage;
	private TextView tipTextView;

	
	/**
	 * The scenes the adapter starts with. QuickAdapter copies it, so rows are read from the adapter;
	 * deletion removes the same index from the adapter and ApplicationEx.sceneList, so their order
	 * must stay identical.
	 */
	private List<Scene> mDatas = new ArrayList<Scene>();

	private PullToRefreshListView mPullRefreshScrollView;
	
	View mView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent, so the layout's root params are not applied from the container.
		mView = inflater.inflate(R.layout.scene_fragment, null);
		// Fields marked @Inject are filled only when Const.auto_inject is set; the event
		// registration below is undone in onDestroyView.
		if (Const.auto_inject) {
			InjectUtil.inject(this);
		}


		EventInjectUtil.inject(this);

		initView(inflater);

		return mView;
	}





	private void initView(LayoutInflater inflater) {

		mPullRefreshScrollView = (PullToRefreshListView)mView.findViewById(R.id.devicePullToRefreshListView);
		mListView = mPullRefreshScrollView.getRefreshableView();
		
		
		// Only the global list as it is at view creation; later changes reach the adapter through
		// update().
		mDatas.addAll(ApplicationEx.sceneList);

		mAdapter = new QuickAdapter(getActivity(),R.layout.scene_fragment_listview_item,mDatas) {
			@Override
			protected void convert(BaseAdapterHelper helper, Object item) {
				Scene scene = (Scene) item;
				helper.setText(R.id.sceneNameTextView, scene.name);
				helper.setOnClickListener(R.id.sceneNameTextView, SceneFragment.this);
				helper.setOnLongClickListener(R.id.sceneNameTextView, SceneFragment.this);
				// Rows are recycled, so the position tags are rewritten on every bind; onClick and
				// onLongClick read them to find the scene.
				helper.setTag(R.id.sceneNameTextView, helper.getPosition());
				
				helper.setTag(R.id.sceneDeleteImageView, helper.getPosition());
				helper.setOnClickListener(R.id.sceneDeleteImageView, SceneFragment.this);

				if(mShowDelete){
					helper.setVisible(R.id.sceneDeleteImageView, true);
					helper.setVisible(R.id.sceneEnableImageView, false);
				}
				else
				{
					helper.setVisible(R.id.sceneDeleteImageView, false);
					helper.setVisible(R.id.sceneEnableImageView, true);
				}


				// A recycled view keeps its SwitchTag, so it is reused and only its position is
				// refreshed.
				SwitchTag t = (SwitchTag) helper.getView(R.id.sceneEnableImageView).getTag();
				if (t == null) {
					t= new SwitchTag();
				}
				t.position = helper.getPosition();
				helper.setOnClickListener(R.id.sceneEnableImageView, SceneFragment.this);
				helper.setTag(R.id.sceneEnableImageView, t);
			}
		};
		mListView.setAdapter(mAdapter);


		mView.findViewById(R.id.menuImageView).setOnClickListener(this);
		TextView addScreenTextView = (TextView)mView.findViewById(R.id.addDeviceTextView);
		addScreenTextView.setOnClickListener(this);
		addScreenTextView.setText(getString(R.string.add_scene));

		mEditTextView = (TextView)mView.findViewById(R.id.editTextView);
		mEditTextView.setOnClickListener(this);
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		EventInjectUtil.unInject(this);
	}



	@Override
	public void onPause() {
		super.onPause();
	}



	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.addDeviceTextView:
			{
				Intent intent = new Intent();
				intent.setClass(getActivity(), SceneAddActivity.class);
				// Request code 1 is not checked on return; onActivityResult only looks at the
				// result code.
				startActivityForResult(intent, 1);
			}
			break;
			case R.id.menuImageView:
				if (getActivity() != null){
					// The cast expects the host activity to be MainActivity.
					MainActivity activity = (MainActivity)getActivity();
					activity.show_menu();
				}
				break;
			case R.id.editTextView:
				if (mShowDelete) {
					mEditTextView.setText(getText(R.string.edit));
					mShowDelete = false;
				}
				else {
					mEditTextView.setText(getText(R.string.end));
					mShowDelete = true;
				}
				mAdapter.notifyDataSetChanged();
				break;
			case R.id.sceneDeleteImageView:
				{
					// The scene is read from the adapter before any removal, then removed at the
					// same index from the database, global list and adapter; with index 2 the
					// third entry goes from both lists.
					int index = (Integer)v.getTag();
					Scene scene = (Scene) mAdapter.getItem(index);
					db.delete(scene);
					ApplicationEx.sceneList.remove(index);
					mAdapter.remove(index);
					// With no rows left, edit mode ends so the button text matches an empty list.
					if (mAdapter.getCount() == 0) {
						mShowDelete = false;
						mEditTextView.setText(getText(R.string.edit));
					}
				}
				break;
			case R.id.sceneEnableImageView:
				pickEnable(v);
				break;
			case R.id.sceneNameTextView:
			{
				Intent intent = new Intent();
				// The row position is passed as SceneIndex so SceneAddActivity can open that scene
				// rather than a new one.
				intent.putExtra("SceneIndex", (Integer)v.getTag());
				intent.setClass(getActivity(), SceneAddActivity.class);
				startActivityForResult(intent, 1);
			}
			break;
			default:
				break;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			case R.id.sceneNameTextView:
			{
				// The position is captured at press time and used when the positive button is
				// pressed later.
				final int location = (Integer)v.getTag();
				// This local dialoger comes from the shared IocContainer and hides the injected
				// field of the same name.
				IDialog dialoger=IocContainer.getShare().get(IDialog.class);
				dialoger.showDialog(getActivity(), null, getString(R.string.delete_scene_confirm), new DialogCallBack(){
					@Override
					public void onClick(int what) {
						if (what == DialogInterface.BUTTON_POSITIVE) {

							Scene scene = (Scene) mAdapter.getItem(location);
							db.delete(scene);
							ApplicationEx.sceneList.remove(location);
							mAdapter.remove(location);
							if (mAdapter.getCount() == 0) {
								mShowDelete = false;
								mEditTextView.setText(getText(R.string.edit));
							}
						}
					}});
				
			}
			break;
			default:
				break;
			}
		}
		// Consumed, so lifting the finger does not also open the scene behind the dialog.
		return true;
	}


	/**
	 * Builds a dialog whose image spins from the start and which the back key cannot close; it
	 * stores the image and text views in fields so pickEnable's runnables can switch them to the
	 * success state.
	 */
	public Dialog createLoadingDialog(Context context) {

		View v = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);// 得到加载view
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);// 加载布局


		spaceshipImage = (ImageView) v.findViewById(R.id.img);
		tipTextView = (TextView) v.findViewById(R.id.tipTextView);

		// 加载动画
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
				context, R.anim.loading_animation);
		// 使用ImageView显示动画
		spaceshipImage.startAnimation(hyperspaceJumpAnimation);

		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog
		loadingDialog.setCancelable(false);// 不可以用“返回键”取消
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));// 设置布局
		return loadingDialog;

	}

	/**
	 * The sn and operate strings of the scene are comma-separated and paired by index; "A,B" with
	 * "open,close" turns A on and B off, and any word other than "open" means off. The success
	 * display follows a fixed timer, not any reply from a device.
	 */
	private void pickEnable(View v) {
		SwitchTag t= (SwitchTag) v.getTag();
		Scene scene = (Scene) mAdapter.getItem(t.position);

		mLoadingDialog = createLoadingDialog(getActivity());

		// Created on the UI thread that handles the click, so the runnables run there and may
		// touch views.
		final Handler handler = new Handler();

		final Runnable dismissRunnable = new Runnable() {
			@Override
			public void run() {
				if (mLoadingDialog != null) {
					mLoadingDialog.dismiss();
				}
			}
		};

		Runnable showSuccessRunnable = new Runnable() {
			@Override
			public void run() {
				if (mLoadingDialog != null) {
					spaceshipImage.clearAnimation();
					spaceshipImage.setImageResource(R.drawable.loading_dialog_ok);
					tipTextView.setText("执行成功");
					handler.postDelayed(dismissRunnable, 500);
				}
			}
		};

		// Timeline: the dialog shows at once, turns to success at 1000 ms and closes 500 ms later,
		// at 1500 ms.
		handler.postDelayed(showSuccessRunnable, 1000);


        mLoadingDialog.show();
        
        String snarrayList = scene.getSn();
        String operatelist = scene.getOperate();
        
        String[] snArray = snarrayList.split(",");
        String[] operateArray = operatelist.split(",");
        
        DeviceManager devManager = DeviceManager.getInstanse();
        
        // operateArray is read at index i, so it needs at least as many entries as snArray.
        for(int i=0; i<snArray.length; i++)
        {
			Device dev =  devManager.findDevBySN(snArray[i]);
			// Serial numbers with no known device, or a device without a client, are skipped
			// without affecting the rest.
			if(dev != null)
			{
			    if (dev.client == null) {
			        continue;
			    }
			    
			    boolean enable = false;
			    
			    if (operateArray[i].equals("open")) {
			        enable = true;
			    }
			    
			    
				// Both the USB0 and AC outputs get the same state, each identified by its enum
				// ordinal as a byte.
				dev.client.setPwrStatus(dev.sspid, (byte)MsgTools.sstip_pwrtype_em.SSTIP_PWRTYPE_USB0.ordinal(), enable);
				dev.client.setPwrStatus(dev.sspid, (byte)MsgTools.sstip_pwrtype_em.SSTIP_PWRTYPE_AC.ordinal(), enable);
			}
        }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 1) {
			update();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}


	/**
	 * Replaces the adapter contents with the current global list, picking up scenes added or
	 * edited elsewhere.
	 */
	void update() {
		mAdapter.clear();
		mAdapter.addAll(ApplicationEx.sceneList);
	}

	void update(int position) {
		// Turns an adapter position into a child index of the visible rows; position 5 with first
		// visible 3 and one header gives child 3. Off-screen rows yield null and are skipped.
		int p = position- mListView.getFirstVisiblePosition() + mListView.getHeaderViewsCount();
		View view = mListView.getChildAt(p);
		if (view != null) {
			mAdapter.getView(position, view, mListView);
		}
	}
}
