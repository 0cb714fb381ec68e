/*
 * Shows the devices held by the shared DeviceManager in a pull-to-refresh list, and lets the user
 * switch a device's power, delete it or open its detail screen. onCreateView injects fields, takes
 * the DeviceManager singleton, builds the list in initView and registers a MainHandler with
 * MsgTools. Network replies then arrive as messages that change Device fields and redraw one row
 * or reload the whole list. Row binding reads devices from DeviceManager by row position, so the
 * manager's list and the adapter's data must keep the same order. Each delete therefore removes
 * the same index from both.
 */
package com.sky.smarthome;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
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
import net.duohuo.dhroid.util.NetworkUtils;

public class DeviceListFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {
	private static final String TAG = "DeviceListFragment";
	View mView;
	private PullToRefreshListView mPullRefreshListView;
	private boolean isSearching;
	/**
	 * Count of device info replies still expected during a pull-to-refresh; it is set from
	 * RESP_GetOnlineDevList and counted down by RESP_GetPwrProperty.
	 */
	private int mSearchSize;
	private MainHandler mHandler;
	@Inject
	EventBus bus;
	@Inject
	IDialog dialoger;
	/**
	 * Edit mode: when true, each row shows its delete icon in place of its power switch.
	 */
	boolean mShowDelete = false;
	private QuickAdapter mAdapter;
	ListView mListView;
	private TextView mTextView;
	/**
	 * Time in milliseconds of the last switch toggle sent to a device, or 0. While the toggle is
	 * under 1000 ms old, row binding leaves the switch image as the click set it.
	 */
	long setPwrTimeout = 0;
	private DeviceManager mDeviceManager;
	private List<Device> mDatas = new ArrayList<Device>();
	private MsgTools.FindDevThread mFindDevThread;
	private boolean mHasCancle;
	protected ImageView mPlugImageView;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The Const.auto_inject check only gates field injection; event injection below always
		// runs and is undone in onDestroyView.
		mView = inflater.inflate(R.layout.device_list_fragment, null);
		if (Const.auto_inject) {
			InjectUtil.inject(this);
		}
		
		EventInjectUtil.inject(this);
		mDeviceManager = DeviceManager.getInstanse();
		initView(inflater);
		mHandler = new MainHandler();
		// MsgTools posts network events to this handler; onDestroyView sets it back to null.
		MsgTools.setHandler(mHandler);
		return mView;
	}
	
	private void initView(LayoutInflater inflater) {
		mPullRefreshListView = (PullToRefreshListView) mView.findViewById(R.id.devicePullToRefreshListView);
		mListView = mPullRefreshListView.getRefreshableView();
		
		mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.refresh_dropdown));
		mPullRefreshListView.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.refresh_release));
		mPullRefreshListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.refresh_processing));
		
		mTextView = (TextView) mView.findViewById(R.id.deviceList_textview);
		// The empty-list hint is hidden here only when devices already exist; later reloads show
		// or hide it.
		if(mDeviceManager.size() > 0)
			mTextView.setVisibility(View.GONE);
		
		mDatas.addAll(mDeviceManager.getAll());
		mAdapter = new QuickAdapter<Device>(getActivity(), R.layout.device_list_fragment_listview_item, mDatas) {
			@Override
			protected void convert(BaseAdapterHelper helper, Device item) {
				// The device comes from DeviceManager at the row position, not from the item
				// argument, so both lists must stay in step.
				Device dev = mDeviceManager.get(helper.getPosition());
				helper.setText(R.id.devNameTextView, dev.name);
				helper.setOnClickListener(R.id.contentLinearLayout, DeviceListFragment.this);
				// Row position is stored as the tag so the click handlers can find the device
				// index.
				helper.setTag(R.id.contentLinearLayout, helper.getPosition());
				
				helper.setTag(R.id.devDeleteImageView, helper.getPosition());
				helper.setOnClickListener(R.id.devDeleteImageView, DeviceListFragment.this);
				if (mShowDelete) {
					helper.setVisible(R.id.devDeleteImageView, true);
					helper.setVisible(R.id.devSwitchImageView, false);
				} else {
					helper.setVisible(R.id.devDeleteImageView, false);
					helper.setVisible(R.id.devSwitchImageView, true);
				}
				helper.setOnClickListener(R.id.devSwitchImageView, DeviceListFragment.this);
				helper.setOnLongClickListener(R.id.contentLinearLayout, DeviceListFragment.this);
				
				// A recycled row keeps its SwitchTag, so the switch state survives rebinding; only
				// its position is refreshed.
				SwitchTag t = (SwitchTag) helper.getView(R.id.devSwitchImageView).getTag();
				if (t == null) {
					t = new SwitchTag();
				}

				t.position = helper.getPosition();

				// Example: a toggle at 10,000 ms followed by a redraw at 10,500 keeps the clicked
				// image. A redraw at 11,200 clears the timestamp and shows on only if both AC and
				// USB power are on.
				if (setPwrTimeout == 0
						|| (System.currentTimeMillis() - setPwrTimeout) > 1000) {
					setPwrTimeout = 0;
					if (dev.pwr_status && dev.usb_pwr_status) {
						t.state = true;
						helper.setImageResource(R.id.devSwitchImageView, R.drawable.switch_on);
					} else {
						t.state = false;
						helper.setImageResource(R.id.devSwitchImageView, R.drawable.switch_off);
					}
				}

				helper.setTag(R.id.devSwitchImageView, t);
				
				// An offline device always gets the switch-off image, even inside the toggle
				// window, but its tag state is left as it was.
				if (!dev.isConnected) {
					helper.setImageResource(R.id.devIconImageView, R.drawable.socket_icon_offline);
					helper.setTextColor(R.id.devNameTextView, getResources().getColor(R.color.gray));
					helper.setImageResource(R.id.usbIconImageView, R.drawable.usb_icon_off);
					helper.setImageResource(R.id.v220IconImageView, R.drawable.v220_icon_off);
					helper.setImageResource(R.id.devSwitchImageView, R.drawable.switch_off);
				} else {
					helper.setImageResource(R.id.devIconImageView, R.drawable.socket_icon);
					helper.setTextColor(R.id.devNameTextView, getResources().getColor(android.R.color.black));
					if (dev.pwr_status)
						helper.setImageResource(R.id.v220IconImageView, R.drawable.v220_icon_on);
					else
						helper.setImageResource(R.id.v220IconImageView, R.drawable.v220_icon_off);
					if (dev.usb_pwr_status)
						helper.setImageResource(R.id.usbIconImageView, R.drawable.usb_icon_on);
					else
						helper.setImageResource(R.id.usbIconImageView, R.drawable.usb_icon_off);
				}
			}
		};
		mListView.setAdapter(mAdapter);
		
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				isSearching = true;
				// Fallback after 3000 ms: stops both searches and ends the refresh even if info
				// replies are still outstanding.
				new Handler().postDelayed(
						new Runnable() {
							public void run() {
								ApplicationEx.mConnectionManager.stopFindDev();
								ApplicationEx.mConnectionManager.stopFindTransit();
								mSearchSize = 0;
								isSearching = false;
								mPullRefreshListView.onRefreshComplete();
							}
						}, 
						3000);
				// With no message client, only the transit search runs; a client that is not
				// connected sends no requests.
				MsgClient msgClient = MsgClientManager.getInstanse().getMsgClient();
				ApplicationEx.mConnectionManager.startFindTransit();
				if(msgClient != null) {
					if (msgClient.getMsgClientType() == Constant.PRIVATE_SERVER
							&& msgClient.isConnected()) {
						msgClient.getOnlineDevList();
						if (ApplicationEx.hasLogin) {
							msgClient.getDevList();
						}
						// Only PRIVATE_SERVER clients register the search handler.
						MsgTools.setSearchHandler(mHandler);
					} else if(msgClient.getMsgClientType() == Constant.PUBLIC_SERVER
							&& msgClient.isConnected()) {
						msgClient.getDevList();
					}
				}
			}
		});

		((ImageView) mView.findViewById(R.id.menuImageView)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click can arrive after the fragment is detached, when there is no activity
				// to open the menu.
				if (getActivity() == null) {
					return;
				}
				MainActivity mainActivity = (MainActivity) getActivity();

				mainActivity.show_menu();

				return;
			}
		});

		mView.findViewById(R.id.addDeviceTextView).setOnClickListener(this);
		mEditTextView = (TextView) mView.findViewById(R.id.editTextView);
		mEditTextView.setOnClickListener(this);
		
	}

	/**
	 * Builds a non-cancelable dialog whose content is the inner dialog_view layout, with the
	 * loading animation already started on its image.
	 */
	public Dialog createLoadingDialog(Context context) {
	    LayoutInflater inflater = LayoutInflater.from(context);
	    View v = inflater.inflate(R.layout.loading_dialog, null);
	    LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
	    ImageView spaceshipImage = (ImageView) v.findViewById(R.id.img);
	    TextView view = (TextView) v.findViewById(R.id.tipTextView);
	    Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
	    spaceshipImage.startAnimation(hyperspaceJumpAnimation);
	    Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
	    loadingDialog.setCancelable(false);
	    loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
	            LinearLayout.LayoutParams.FILL_PARENT,
	            LinearLayout.LayoutParams.FILL_PARENT));
	    return loadingDialog;
	}

	private Dialog mLoadingDialog;
	/**
	 * Clearing both MsgTools handlers stops network events from reaching this fragment's destroyed
	 * views; the searches started by a refresh are also stopped.
	 */
	public void onDestroyView() {
		super.onDestroyView();
		MsgTools.setHandler(null);
		MsgTools.setSearchHandler(null);
		ApplicationEx.mConnectionManager.stopFindDev();
		ApplicationEx.mConnectionManager.stopFindTransit();
		EventInjectUtil.unInject(this);
		isSearching = false;
	}
	
	public void onPause() {
		super.onPause();
	}
	
	public void onResume() {
		super.onResume();
		mHasLogin = true;
	}

	private boolean mHasLogin;
	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.addDeviceTextView:
			// Adding a device requires a Wi-Fi connection; otherwise only a toast is shown.
			if(!NetworkUtils.isWifi(getActivity())) {
				dialoger.showToastShort(getActivity(), getResources().getString(R.string.no_wifi));
				break;
			}
			startActivity(new Intent().setClass(getActivity(), DeviceAddActivity.class));
			
			break;
		case R.id.editTextView:
			if(mShowDelete) {
				mEditTextView.setText(getText(R.string.edit));
				mShowDelete = false;
			}else {
				mEditTextView.setText(getText(R.string.end));
				mShowDelete = true;
			}
			// Rebinds the visible rows so they swap between the delete icon and the switch.
			mAdapter.notifyDataSetChanged();
			break;
		case R.id.devSwitchImageView:
			SwitchTag t = (SwitchTag) v.getTag();
			// The tag is set on every bind, so it is null only if this view was never bound.
			if (t == null) {
				dialoger.showToastShort(getActivity(), getResources().getString(R.string.offline));
				break;
			}
			Device dev = mDeviceManager.get(t.position);
			if (!dev.isConnected) {
				dialoger.showToastShort(getActivity(), getResources().getString(R.string.offline));
				break;
			}
			// The switch flips at once, before the device confirms. If there is no client, no
			// timestamp is set, so the next redraw restores the image from the device status.
			if (t.state) {
				t.state = false;
				v.setTag(t);
				((ImageView) v).setImageResource(R.drawable.switch_off);
			} else {
				t.state = true;
				v.setTag(t);
				((ImageView) v).setImageResource(R.drawable.switch_on);
			}
			
			if(dev.client != null) {
				dev.client.setAllPwrStatus(dev.sspid, t.state);
				setPwrTimeout = System.currentTimeMillis();
			}
			break;
		case R.id.devDeleteImageView:
			// The tag holds the row position. Removal runs remote, then database, then the same
			// index from both the manager and the adapter.
			Device device = mDeviceManager.get((Integer) v.getTag());
			if(device.client != null) {
				device.client.delDev(device.sspid);
			}
			
    		Job job = new Job();
			job.devid = device.id;
			DhDB db = IocContainer.getShare().get(DhDB.class);
			db.delete(device);
			
			int index = (Integer) v.getTag();
			mDeviceManager.remove(index);
			mAdapter.remove(index);
			
			// When the last device is deleted, edit mode ends, the button label resets and the
			// empty-list hint shows, as after a long-press delete.
			if (mDeviceManager.size() == 0) {
				mShowDelete = false;
				mEditTextView.setText(getText(R.string.edit));
				mTextView.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.contentLinearLayout:
			// Only an online device opens its detail screen; its list index is passed as the
			// "DevIndex" extra.
			if (mDeviceManager.get((Integer) v.getTag()).isConnected == false) {
				dialoger.showToastShort(getActivity(), getResources().getString(R.string.offline));
				break;
			}
			
			Intent intent = new Intent();
			intent.putExtra("DevIndex", (Integer) v.getTag());
			intent.setClass(getActivity(), DevListActivity.class);
			startActivity(intent);
			break;
		}
	}

	private AlertDialog mDialog;
	private TextView mEditTextView;
	private int mScene;
	private TextView mSceneTextView;
	final CharSequence[] mSceneItems = { "睡眠", "在家", "离家"};
	/**
	 * Single-choice scene picker preselected at mScene. Choosing an item shows its label, stores
	 * it and sends its index to MsgTools as a short, then closes.
	 */
	private void showDialog() {
		// dialog参数设置
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("模式");

		builder.setSingleChoiceItems(mSceneItems, mScene, new DialogInterface.OnClickListener() { // 单选框
					public void onClick(DialogInterface dialog, int item) {
						mSceneTextView.setText(mSceneItems[item]);
						mScene = item;
						MsgTools.setScene((short)item);
						dialog.dismiss();
					}

				});
		mDialog = builder.create();
		mDialog.show(); // 显示dialog

	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	
	
	/**
	 * Full reload from DeviceManager; the empty-list hint follows the resulting size.
	 */
	void update() {
		mAdapter.clear();
		mAdapter.addAll(mDeviceManager.getAll());
		
		if(mDeviceManager.size() > 0) {
			mTextView.setVisibility(View.GONE);
		}else {
			mTextView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Redraws one row in place. For example, position 7 with first visible 5 and 1 header gives
	 * child 3. A row that is off screen gives a null child and is skipped, since it will be bound
	 * when it scrolls in.
	 */
	void update(int position) {
		try {
			int p = position - mListView.getFirstVisiblePosition() + mListView.getHeaderViewsCount();    
			View view = mListView.getChildAt(p);
			if(view != null)
			mAdapter.getView(position, view, mListView);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	private class MainHandler extends Handler {

		/**
		 * Reused for every message: findDevBySSIP writes the matching list index into it, and the
		 * cases below redraw that index.
		 */
		IDX idx;
		private Dialog dialog;
		
		public MainHandler () {
			super();
			idx = new IDX();
		}

		public void handleMessage(Message msg) {
			Log.i(TAG, "msg.what:" + msg.what);
			// RESP_GetDevList and UPDATE_ALL reload the whole list, UPDATE_IDX redraws one row, and
			// FIND_NEW calls update(); none of these need a device lookup.
			if (msg.what == MsgTools.RESP_GetDevList) {
				mAdapter.clear();
				mAdapter.addAll(mDeviceManager.getAll());
				if(mDeviceManager.size() > 0) {
					mTextView.setVisibility(View.GONE);
				}else {
					mTextView.setVisibility(View.VISIBLE);
				}
				return;
			} else if (msg.what == MsgTools.UPDATE_IDX) {
				update(msg.arg1);
				return;
			} else if (msg.what == MsgTools.UPDATE_ALL) {
				mAdapter.clear();
				mAdapter.addAll(mDeviceManager.getAll());
				if(mDeviceManager.size() > 0) {
					mTextView.setVisibility(View.GONE);
				}else {
					mTextView.setVisibility(View.VISIBLE);
				}
				return;
			} else if (msg.what == MsgTools.FIND_NEW) {
				update();
				return;
			}

			Device dev;
			// For the remaining messages arg1 carries the device sspid; a message for an unknown
			// device is dropped.
			dev = mDeviceManager.findDevBySSIP(msg.arg1, idx);
			if (dev == null) return;

			switch (msg.what) {
			
			case MsgTools.CMD_PushDevStatus: // 设备连接状态发生变化
				ResponseDevConnectStatus res = (ResponseDevConnectStatus) msg.obj;
				// Any status other than ONLINE marks the device offline.
				if (res.status == MsgTools.sstip_dev_status_em.SSTIP_DEV_STS_ONLINE
						.ordinal()) {
					dev.isConnected = true;
				} else {
					dev.isConnected = false;
				}
				update(idx.idx);
				break;
			case MsgTools.RESP_GetPwrProperty: // 得到设备信息
				ResponseGetPwrProperty propertyRes = (ResponseGetPwrProperty) msg.obj;
				// The first info reply for a newly found device reloads the whole list; later
				// replies redraw only its row.
				if (dev.needAdd) {
					dev.needAdd = false;
					update();
				} else {
					update(idx.idx);
				}

				// Each device info reply counts down mSearchSize, set by RESP_GetOnlineDevList; at zero
				// the refresh finishes before the 3000 ms fallback.
				if (isSearching) {
					mSearchSize --;
					if(mSearchSize <= 0) {
						mSearchSize = 0;
						mPullRefreshListView.onRefreshComplete();
						isSearching = false;
					}
				}
				break;
			case MsgTools.RESP_GetOnlineDevList:
				// obj is the Integer count of online devices; the count is ignored outside a
				// refresh.
				if (isSearching){
					mSearchSize = (Integer)(msg.obj);
				}
				break;
			case MsgTools.RESP_GetPwrStatus:
				ResponseGetPwrStatus statusRes = (ResponseGetPwrStatus) msg.obj;
				// Any status other than OFF counts as powered.
				if (statusRes.pwr_status == MsgTools.sstip_get_pwrsts_em.SSTIP_GETPWRSTS_OFF
						.ordinal()) {
					dev.pwr_status = false;
				} else {
					dev.pwr_status = true;
				}
				update(idx.idx);
				break;
			case MsgTools.PUSH_PwrStatus:
				ResponsePushPwrStatus pushRes = (ResponsePushPwrStatus) msg.obj;
				// A pushed state equal to the stored one breaks early without a redraw. A type
				// other than AC or USB0 changes nothing but still redraws the row.
				if (pushRes.type == MsgTools.sstip_pwrtype_em.SSTIP_PWRTYPE_AC.ordinal()) {
					if (dev.pwr_status == pushRes.state)
						break;
					dev.pwr_status = pushRes.state;
				} 

				if (pushRes.type == MsgTools.sstip_pwrtype_em.SSTIP_PWRTYPE_USB0.ordinal()) {
					if (dev.usb_pwr_status == pushRes.state)
						break;
					dev.usb_pwr_status = pushRes.state;
				}

				update(idx.idx);
				break;
			case MsgTools.Push_CheckUpgResult:
				update(idx.idx);
				// Besides redrawing the row, an upgrade check result asks the menu fragment to
				// update its text.
				MenuFragment rightFragment = (MenuFragment) getActivity().getSupportFragmentManager()
						.findFragmentById(R.id.menu_frame);
				rightFragment.changeText();
				break;
			}
		}
	}

	@Override
	public boolean onLongClick(final View v) {
		if(v != null) {
			switch (v.getId()) {
			case R.id.contentLinearLayout:
				// The tag is the row position set at bind time; it is captured before the
				// confirmation dialog.
				final int location = (Integer) v.getTag();
				IDialog dialoger = IocContainer.getShare().get(IDialog.class);
				dialoger.showDialog(getActivity(), null, getString(R.string.delete_dev_confirm), new DialogCallBack() {
					
					@Override
					public void onClick(int what) {
						if(what == Dialog.BUTTON_POSITIVE) {
							Device dev = mDeviceManager.get(location);
							// The remote delete runs when a client exists, as in edit mode; the local
							// database and list removal always run.
							if (dev.client != null) {
								dev.client.delDev(dev.sspid);
							}
							
							Job job = new Job();
							job.devid = dev.id;
							DhDB db = IocContainer.getShare().get(DhDB.class);
							db.delete(dev);
							
							mDeviceManager.remove(location);
							mAdapter.remove(location);
							if (mDeviceManager.size() == 0) {
								mTextView.setVisibility(View.VISIBLE);
							}
						}
					}
				});
				break;
			}
		}
		// Consumed, so lifting the finger does not also open the device behind the dialog.
		return true;
	}
	
	
}
