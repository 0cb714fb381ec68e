/*
 * Picks devices to add to a scene. It lists the DeviceManager's devices, each unchecked at first,
 * and leaves out any whose SN appears in the incoming SnList extra. Rows toggle a check icon, or
 * all rows follow the allCheckBox. endTextView returns the checked SNs as a comma-joined SnList
 * with RESULT_OK. State lives in mDatas, which convert reads by row position.
 */
package com.sky.smarthome;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;

import java.util.ArrayList;
import java.util.List;

import net.duohuo.dhroid.activity.BaseActivity;

public class SceneDeviceAddActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * A listed device, and whether it is checked for adding.
	 */
	public class SelectDevice {
		public boolean state;
		public Device dev;
	}

	private PullToRefreshListView mPullRefreshScrollView;
	private ListView mListView;
	private QuickAdapter mAdapter;
	private List<SelectDevice> mDatas = new ArrayList<SelectDevice>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.scene_add_device);

		initView();
	}

	private void initView() {
		mPullRefreshScrollView = (PullToRefreshListView) findViewById(R.id.devicePullToRefreshListView);
		mListView = mPullRefreshScrollView.getRefreshableView();

		DeviceManager manager = DeviceManager.getInstanse();

		// SnList holds the SNs already in the scene, e.g. "A,B"; matching devices are skipped so
		// none is offered twice.
		String snLisst = getIntent().getStringExtra("SnList");
		if (snLisst != null) {
			String[] snArray = snLisst.split(",");
			for (int i = 0; i< manager.size(); i++) {
				boolean find =false;
				// Linear scan of the SNs, so the cost grows with the number of devices times the
				// number of SNs.
				for(int j = 0; j <  snArray.length; j++) {
					if (manager.get(i).sn.equals(snArray[j])) {
						find = true;
						break;
					}					
				}
				if (find == true)
					continue;
				SelectDevice sd = new SelectDevice();
				sd.dev = manager.get(i);
				sd.state = false;
				mDatas.add(sd);
			}
		} else {
			// Without SnList, each device is offered.
			for (int i = 0; i< manager.size(); i++) {	
				SelectDevice sd = new SelectDevice();
				sd.dev = manager.get(i);
				sd.state = false;
				mDatas.add(sd);
			}
		}
		mAdapter = new QuickAdapter(this, R.layout.scene_add_device_item,
				mDatas) {
			@Override
			protected void convert(BaseAdapterHelper helper, Object item) {
				// The position comes from helper, so the order of mDatas must match the rows.
				SelectDevice sDev = mDatas.get(helper.getPosition());
				Device dev = sDev.dev;
				helper.setText(R.id.devNameTextView, dev.name);
				helper.setOnClickListener(R.id.checkImageView,
						SceneDeviceAddActivity.this);
				helper.setTag(R.id.checkImageView,
						Integer.valueOf(helper.getPosition()));

				if (sDev.state) {
					helper.setImageResource(R.id.checkImageView,
							R.drawable.round_check);
				} else {
					helper.setImageResource(R.id.checkImageView,
							R.drawable.round_notcheck);
				}

			}
		};
		mListView.setAdapter(mAdapter);

		findViewById(R.id.backImageView).setOnClickListener(this);
		findViewById(R.id.endTextView).setOnClickListener(this);
		findViewById(R.id.allCheckBox).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backImageView:
			this.finish();
			break;
		case R.id.allSelectTextView:
			for (int i = 0; i < mDatas.size(); i++) {
				mDatas.get(i).state = true;
			}
			mAdapter.notifyDataSetChanged();
			break;
		case R.id.allUnselectTextView:
			for (int i = 0; i < mDatas.size(); i++) {
				mDatas.get(i).state = false;
			}
			mAdapter.notifyDataSetChanged();
			break;
		case R.id.endTextView:
			// With nothing to choose, it finishes without a result, and the caller's
			// onActivityResult, which only acts on RESULT_OK, changes nothing.
			if (mDatas.size() <= 0) {
				this.finish();
				break;
			}
			// Reuses the launching Intent; putExtras replaces its SnList with the chosen one.
			Intent intent = getIntent();// 一环用于返回数据的Intent
			Bundle bundle = new Bundle();// 装要返回数据的容器

			// 放数据
			StringBuilder sb = new StringBuilder();
			// Each checked SN is appended, followed by a comma unless this is the last row. At the
			// last row the string is returned and the activity finishes.
			for (int i = 0; i < mDatas.size(); i++) {
				boolean add = false;
				SelectDevice date = mDatas.get(i);
				if (date.state) {
					sb.append(date.dev.sn);
					add = true;
				}
				if (i + 1 < mDatas.size()) {
					if (add)
						sb.append(",");
				} else {
					bundle.putString("SnList", sb.toString());
					intent.putExtras(bundle);
					this.setResult(RESULT_OK, intent);
					this.finish();
					break;
				}
			}
			break;
		case R.id.allCheckBox:
			// The CheckBox has already flipped when the click arrives, so its new state is applied
			// to every row.
			boolean check = ((CheckBox) v).isChecked();
			for (int i = 0; i < mDatas.size(); i++) {
				mDatas.get(i).state = check;
			}

			mAdapter.notifyDataSetChanged();
			break;
		case R.id.checkImageView:
			// The tag is the row position set in convert; the icon is changed directly, without a
			// redraw.
			int index = (Integer) v.getTag();
			SelectDevice selectDevice = mDatas.get(index);
			if (selectDevice.state) {
				selectDevice.state = false;
				((ImageView) v).setImageResource(R.drawable.round_notcheck);
			} else {
				selectDevice.state = true;
				((ImageView) v).setImageResource(R.drawable.round_check);
			}
			break;
		}

	}

}
