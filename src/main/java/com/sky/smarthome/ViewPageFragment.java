/*
 * Shows the schedule jobs of one device for its two power outputs, 220V AC at index 0 and USB at
 * index 1, under a header that shows which output is selected and whether it is on. onCreateView
 * finds the device from the activity's "DevIndex" extra and builds two pagers in the same index
 * order: a swipeable one of SwitchFragment pages and a non-swipeable one of PageFragment job
 * lists. When the device has a client, it also requests the schedule list behind a progress dialog
 * with a 5 s timeout. Swiping the switch pager moves the job pager to the same index through
 * SwitchChangeListener. The reply arrives as an "event_job" bus event, and onEvent1 refreshes the
 * visible list once that page has finished initializing.
 */
package com.sky.smarthome;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.duohuo.dhroid.Const;
import net.duohuo.dhroid.db.DhDB;
import net.duohuo.dhroid.dialog.IDialog;
import net.duohuo.dhroid.eventbus.EventBus;
import net.duohuo.dhroid.eventbus.EventInjectUtil;
import net.duohuo.dhroid.eventbus.ann.OnEvent;
import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.IocContainer;
import net.duohuo.dhroid.ioc.annotation.Inject;

/**
 * Owns both pagers and the header views, and acts as the click listener for the header buttons and
 * as the ViewPagerTab callback.
 */
public class ViewPageFragment extends Fragment implements View.OnClickListener,
		ViewPagerTab.Callback, ViewPager.OnPageChangeListener {
	@Inject
	EventBus bus;
	@Inject
	DhDB db;
	@Inject
	IDialog dialoger;
	ListView lv;
	Device mDev;
	View mView;
	/**
	 * Index from the "DevIndex" intent extra, or -1 when the extra is absent; it is passed on to
	 * the job pages and to started activities.
	 */
	Integer mDevIndex;

	PageFragment acPage;

	private PageFragment usbPage;

	/**
	 * Delete mode shared with the job pages through getShowDelete and setShowDelete; the edit
	 * button flips it.
	 */
	boolean mShow_delete = false;

	private MyPageChangeListener myPageChangeListener;
	// /////////////////view pager/////////////////
	private MyViewPager mPager;
	/**
	 * Job pages in fixed order, AC first and then USB; the adapter, the event handler and the
	 * switch listener all index into it with the pager position.
	 */
	private ArrayList<PageFragment> pagerItemList = new ArrayList<PageFragment>();
	private MyAdapter mAdapter;
	private ViewPagerTab mViewPagerTab;

	private ImageView mDevConfigImageView;
	private ImageView mPoint_ImageView1;
	private ImageView mPoint_ImageView2;
	private TextView mDdevTypeTextView;
	private TextView mDdevStateTextView;
	private ViewPager mSwitchViewPager;
	/**
	 * Switch pages in the same order as pagerItemList, so one position means the same power type
	 * in both pagers.
	 */
	private ArrayList<SwitchFragment> mSwitchPagerList = new ArrayList<SwitchFragment>();

	/**
	 * Created only when a schedule request is sent, which requires the device to have a client.
	 */
	Dialog mProgressDialog;
	/**
	 * Handler and runnable for the 5 s timeout on the schedule request; onEvent1 and onDestroyView
	 * cancel the runnable.
	 */
	private Handler mGetSchedListHandler;
	private Runnable mGetSchedListRunnable;
	private Runnable mRunnable;

	@OnEvent(name = "event_job", ui = true)
	public boolean onEvent1(String opt) {
		if (opt.equals("getSchedList")) {
			// The reply can arrive before the visible page has set itself up. In that case the
			// refresh is handed to the poller below rather than run on an unready page.
			if(pagerItemList.get(mPager.getCurrentItem()).mInitOk){
				mProgressDialog.dismiss();
				mGetSchedListHandler.removeCallbacks(mGetSchedListRunnable);
				pagerItemList.get(mPager.getCurrentItem()).update();
			}else{
				// Poll until the current page has finished initializing
				final Handler handler = new Handler();
				// Re-posts itself every 30 ms until the visible page reports mInitOk, then does
				// the same dismiss, cancel and refresh once and stops re-posting; it also stops
				// once this fragment's view is destroyed. Each call overwrites mRunnable, so only
				// the latest poller can be removed through it.
				mRunnable = new Runnable() {
					@Override
					public void run() {
						if(pagerItemList.get(mPager.getCurrentItem()).mInitOk){
							mProgressDialog.dismiss();
							mGetSchedListHandler.removeCallbacks(mGetSchedListRunnable);
							pagerItemList.get(mPager.getCurrentItem()).update();
							// 停止Timer
							handler.removeCallbacks(mRunnable);
						    }else if (getView() != null) {
							 handler.postDelayed(mRunnable, 30);
							}
					}
				};
				handler.postDelayed(mRunnable, 30);
			}
			
		} else {
			// Any other option string only refreshes the list on the visible page.
			pagerItemList.get(mPager.getCurrentItem()).update();
		}
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Picks the config icon again on each resume, so a needUpdate change made in another
		// screen shows up when the user comes back.
		if (mDev != null) {
			if (mDev.needUpdate == false)
				mDevConfigImageView.setImageResource(R.drawable.menu_right);
			else
				mDevConfigImageView.setImageResource(R.drawable.menu_right_new);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (Const.auto_inject) {
			InjectUtil.inject(this);
		}
		EventInjectUtil.inject(this);// 注入EventBus

		// getActivity() is only usable here because onCreateView runs after the fragment is
		// attached.
		mDevIndex = getActivity().getIntent().getIntExtra("DevIndex", -1);
		// The lookup runs before the index check below, so it also sees -1 when the extra is
		// missing.
		mDev = DeviceManager.getInstanse().get(mDevIndex);

		mView = inflater.inflate(R.layout.job_list, null);

		// ///////////////////////switch ViewPager/////////////////////////////
		mSwitchViewPager = (ViewPager) mView.findViewById(R.id.switchViewPager);

		SwitchFragment acSwitchPage = new SwitchFragment(this, mDev, 0);
		SwitchFragment usbSwitchPage = new SwitchFragment(this, mDev, 1);
		mSwitchPagerList.add(acSwitchPage);
		mSwitchPagerList.add(usbSwitchPage);

		SwitchAdapter switchAdapter = new SwitchAdapter(getFragmentManager());
		mSwitchViewPager.setAdapter(switchAdapter);
		mSwitchViewPager.setOnPageChangeListener(new SwitchChangeListener());

		// ///////////////////////job view pager////////////////////////////////
		mPager = (MyViewPager) mView.findViewById(R.id.pager);

		// 0-220V, 1-USB
		acPage = new PageFragment(this, mDevIndex, 0);
		usbPage = new PageFragment(this, mDevIndex, 1);

		pagerItemList.add(acPage);
		pagerItemList.add(usbPage);

		// Fragement ViewPager
		mAdapter = new MyAdapter(getFragmentManager());
		mPager.setAdapter(mAdapter);
		// The job pager cannot be swiped by the user; it follows the switch pager through the
		// listener set above.
		mPager.setScrollble(false);

		// With no valid device, both pagers exist but initView is skipped and no request is sent,
		// so the header keeps its layout defaults.
		if (mDevIndex < 0) {
			return mView;
		}
		if (mDev == null) {
			return mView;
		}

		TextView textview = (TextView) mView.findViewById(R.id.textView1);
		textview.setText(mDev.name);
		initView();
		// 发任务单请求
		if (mDev.client != null) {
				// The request goes out first, and the dialog and timeout are set up after it.
				// onEvent1 undoes both when the "getSchedList" event arrives.
				mDev.client.getSchedList(mDev.sspid);
				//显示刷新 
				mProgressDialog = dialoger.showProgressDialog(getActivity(),getString(R.string.being_updated));//正在刷新数据……
				mGetSchedListHandler = new Handler();
				mGetSchedListRunnable = new Runnable() {
					
					@Override
					public void run() {
						if (dialoger != null) {					
							mProgressDialog.dismiss();
						}
						IDialog diagloer = IocContainer.getShare().get(
								IDialog.class);						
						diagloer.showToastShort(getActivity(), getResources()
								.getString(R.string.get_timeout));//获取数据超时……
					}
				};
				// If no reply is handled within 5000 ms, the runnable dismisses the dialog and
				// shows a short timeout toast.
				mGetSchedListHandler.postDelayed(mGetSchedListRunnable, 5000);								
		}

		return mView;
	}

	private void initView() {
		mPoint_ImageView1 = (ImageView) mView
				.findViewById(R.id.point_ImageView1);
		mPoint_ImageView2 = (ImageView) mView
				.findViewById(R.id.point_ImageView2);
		mDevConfigImageView = (ImageView) mView.findViewById(R.id.devConfigImageView);
		// Only the "new" icon is set here; otherwise the icon from the inflated layout stays until
		// onResume sets one.
		if (mDev.needUpdate == true)
			mDevConfigImageView.setImageResource(R.drawable.menu_right_new);
		mView.findViewById(R.id.backTextView).setOnClickListener(this);
		TextView add_device_text_view = (TextView) mView
				.findViewById(R.id.addDeviceTextView);
		add_device_text_view.setText(R.string.add_job);
		add_device_text_view.setOnClickListener(this);
		mView.findViewById(R.id.devConfigImageView).setOnClickListener(this);
		mView.findViewById(R.id.editTextView).setOnClickListener(this);

		mDdevTypeTextView = (TextView) mView.findViewById(R.id.devTypeTextView);
		mDdevStateTextView = (TextView) mView
				.findViewById(R.id.devStateTextView);
		// The state label starts from the AC flag because both pagers start on item 0.
		if (mDev.pwr_status)
			mDdevStateTextView.setText(R.string.turned);
		else
			mDdevStateTextView.setText(R.string.closed);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with EventInjectUtil.inject in onCreateView, so a destroyed view no longer
		// receives bus events, nor the list's timeout.
		EventInjectUtil.unInject(this);
		if (mGetSchedListHandler != null)
			mGetSchedListHandler.removeCallbacks(mGetSchedListRunnable);
	}

	public boolean isFirst() {
		// Both checks read the job pager; with the two pages here, 0 is first and 1 is the end.
		return mPager.getCurrentItem() == 0;
	}

	public boolean isEnd() {
		return mPager.getCurrentItem() == pagerItemList.size() - 1;
	}

	@Override
	public void setCurrentPonit(int current) {
		// 根据切换更改按钮上的图片和字体
		if (current == 0) {
			mPoint_ImageView1.setImageResource(R.drawable.socket_select);
			mPoint_ImageView2.setImageResource(R.drawable.usb_unselect);
			mDdevTypeTextView.setText("220V");
			if (mDev.pwr_status)
				mDdevStateTextView.setText(R.string.turned);				
			else
				mDdevStateTextView.setText(R.string.closed);
		} else {
			mPoint_ImageView1.setImageResource(R.drawable.socket_unselect);
			mPoint_ImageView2.setImageResource(R.drawable.usb_select);
			mDdevTypeTextView.setText("USB");
			if (mDev.usb_pwr_status)
				mDdevStateTextView.setText(R.string.turned);
			else
				mDdevStateTextView.setText(R.string.closed);
		}
	}

	/**
	 * Serves the job pages straight from pagerItemList, so the page count is the list size.
	 */
	public class MyAdapter extends FragmentPagerAdapter {
		public MyAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return pagerItemList.size();
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			// A position past the list falls back to page 0 instead of throwing.
			if (position < pagerItemList.size()) {
				fragment = pagerItemList.get(position);
			} else {
				fragment = pagerItemList.get(0);
			}

			return fragment;
		}
	}

	/**
	 * Sets the label from the given flag whichever page is visible; the caller chooses which power
	 * flag to pass.
	 */
	public void setDevState(boolean pwr_status_on) {
		if (pwr_status_on)
			mDdevStateTextView.setText(R.string.turned);
		else
			mDdevStateTextView.setText(R.string.closed);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		if (myPageChangeListener != null) {
			myPageChangeListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	public void setMyPageChangeListener(MyPageChangeListener l) {
		myPageChangeListener = l;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backTextView:
			// 返回上一页
			getActivity().finish();
			break;
		case R.id.addDeviceTextView:
			// 添加Task
			Intent addTaskIntent = new Intent();
			addTaskIntent.putExtra("DevIndex", mDevIndex);
			// Passes the power type of the visible page, 0 for AC or 1 for USB, so the new task
			// targets that output.
			addTaskIntent.putExtra("PwrType", mPager.getCurrentItem());// current item index
			addTaskIntent.setClass(getActivity(), AddTaskActivity.class);
			startActivity(addTaskIntent);
			break;
		case R.id.editTextView:
			// 选择删除
			mShow_delete = !mShow_delete;
			if (mPager.getCurrentItem() == 0) {
				// Only the visible page is refreshed after delete mode is toggled.
				acPage.update();
			} else {
				usbPage.update();
			}
			break;
		case R.id.devConfigImageView:
			// 启动管理界面
			Intent managerIntent = new Intent();
			managerIntent.putExtra("DevIndex", mDevIndex);
			managerIntent.setClass(getActivity(), DeviceManagerActivity.class);
			startActivity(managerIntent);
			break;
		case R.id.devTypeStatLinearLayout:
			// Toggles the output shown in the job pager. The label is flipped at once, before the
			// device answers, while the mDev flags are left as they are. The power type is sent as
			// the enum ordinal cast to a byte.
			if (mPager.getCurrentItem() == 0) {
				if (mDev.pwr_status) {
					mDdevStateTextView.setText(R.string.closed);
					mDev.client.setPwrStatus(mDev.sspid,(byte) MsgTools.sstip_pwrtype_em.SSTIP_PWRTYPE_AC.ordinal(),false);			
				} else {
					mDdevStateTextView.setText(R.string.turned);
					mDev.client.setPwrStatus(mDev.sspid,	(byte) MsgTools.sstip_pwrtype_em.SSTIP_PWRTYPE_AC.ordinal(),true);				
				}
			} else {
				if (mDev.usb_pwr_status) {
					mDdevStateTextView.setText(R.string.closed);
					mDev.client.setPwrStatus(mDev.sspid,(byte) MsgTools.sstip_pwrtype_em.SSTIP_PWRTYPE_USB0.ordinal(),false);
				} else {
					mDdevStateTextView.setText(R.string.turned);
					mDev.client.setPwrStatus(mDev.sspid,(byte) MsgTools.sstip_pwrtype_em.SSTIP_PWRTYPE_USB0.ordinal(),true);
				}
			}
		default:
			break;
		}
	}

	public interface MyPageChangeListener {
		public void onPageSelected(int position);
	}

	boolean getShowDelete() {
		return mShow_delete;
	}

	public void setShowDelete(boolean show_delete) {
		this.mShow_delete = show_delete;
	}

	/**
	 * Same position scheme as MyAdapter, backed by mSwitchPagerList.
	 */
	public class SwitchAdapter extends FragmentPagerAdapter {
		public SwitchAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return mSwitchPagerList.size();
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			if (position < mSwitchPagerList.size()) {
				fragment = mSwitchPagerList.get(position);
			} else {
				fragment = mSwitchPagerList.get(0);
			}

			return fragment;
		}
	}

	public class SwitchChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Keeps the job list on the same power type as the selected switch page, and shows
			// the device's current list there.
			mPager.setCurrentItem(position);
			pagerItemList.get(position).update();

			// Header update matching setCurrentPonit: AC icons and pwr_status for 0, USB icons and
			// usb_pwr_status otherwise.
			if (position == 0) {
				mPoint_ImageView1.setImageResource(R.drawable.socket_select);
				mPoint_ImageView2.setImageResource(R.drawable.usb_unselect);
				mDdevTypeTextView.setText("220V");
				if (mDev.pwr_status)
					mDdevStateTextView.setText(R.string.turned);
				else
					mDdevStateTextView.setText(R.string.closed);
			} else {
				// position == 1
				mPoint_ImageView1.setImageResource(R.drawable.socket_unselect);
				mPoint_ImageView2.setImageResource(R.drawable.usb_select);
				mDdevTypeTextView.setText("USB");
				if (mDev.usb_pwr_status)
					mDdevStateTextView.setText(R.string.turned);
				else
					mDdevStateTextView.setText(R.string.closed);
			}

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}

	}

	/**
	 * Works in the opposite direction from SwitchChangeListener. It moves the switch pager to the
	 * selected job page and updates the header, but does not refresh the job list itself.
	 */
	public class JobListChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			mSwitchViewPager.setCurrentItem(position);

			if (position == 0) {
				mPoint_ImageView1.setImageResource(R.drawable.socket_select);
				mPoint_ImageView2.setImageResource(R.drawable.usb_unselect);
				mDdevTypeTextView.setText("220V");
				if (mDev.pwr_status)
					mDdevStateTextView.setText(R.string.turned);
				else
					mDdevStateTextView.setText(R.string.closed);
			} else {
				// position == 1
				mPoint_ImageView1.setImageResource(R.drawable.socket_unselect);
				mPoint_ImageView2.setImageResource(R.drawable.usb_select);
				mDdevTypeTextView.setText("USB");
				if (mDev.usb_pwr_status)
					mDdevStateTextView.setText(R.string.turned);
				else
					mDdevStateTextView.setText(R.string.closed);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}

	}

}
