/*
 * Walks the user through a four-step help sequence for adding a device, with previous and next
 * buttons moving mHelpState down or up by one through setHelpState. Each step sets the help text,
 * the button states and mFreshCnt, which sets how many short flashes the blinking plug icon shows
 * per cycle. The blink Runnable reads mFreshCnt on each run, so a step change takes effect from
 * the next cycle. Reaching the last step sets Constant.FINISH as the result and closes the screen.
 */
package com.sky.smarthome;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.duohuo.dhroid.activity.BaseActivity;

public class DeviceAddHelpActivity extends BaseActivity {
	
	private static final int DEVICE_ADD_HELP_STATE_RESET = 1; 
	private static final int DEVICE_ADD_HELP_STATE_START_AP = 2;
	private static final int DEVICE_ADD_HELP_STATE_START_AP_DONE = 3;
	private static final int DEVICE_ADD_HELP_STATE_DONE = 4;
	/**
	 * Short flashes per cycle in the reset step; the AP steps use 3.
	 */
	private static final int DEVICE_ADD_HELP_SMART_CONFIG_FRESH_CNT = 2;
	private static final int DEVICE_ADD_HELP_AP_CONFIG_FRESH_CNT = 3;
		
	private FrameLayout mAddDeviceFrameLayout;
	private ImageView mAddDeviceImageView;
	private TextView mDeviceHelpTextView;
	private Button mPreviousButton;
	private Button mNextButton;
	
	private int mHelpState;
	/**
	 * Set by setHelpState and read by the blink Runnable; it must be set before the first run,
	 * which onCreate does.
	 */
	private int mFreshCnt;
	
	/**
	 * Runs from 0 to mFreshCnt, and run() wraps it to 0 when it reaches mFreshCnt + 1.
	 */
	private int mTime = 0;// 闪烁阶段 0~mFreshCnt
	private boolean mIsShow= false;
	private Handler mHandler;
	private Runnable mRunnable;
	private Runnable mRunnable2;
	
	public void pickPrevious(View view)
	{
		// From state 1 this would ask for state 0, which setHelpState ignores; the previous button
		// is also disabled there.
		setHelpState(mHelpState - 1);
	}

	public void pickNext(View view)
	{	
		setHelpState(mHelpState + 1);
	}
	/**
	 * 触发叉号，点击返回上级菜单
	 */
	public void pickBack(View view)
	{
		finish();
	}
	
	private void exit()
	{
		// Constant.FINISH is the result code DeviceAddActivity checks to close itself; other
		// callers may react differently.
		this.setResult(Constant.FINISH);
		finish();
	}
	
	/**
	 * Values outside 1..4 match no case and leave every field and view unchanged.
	 */
	private void setHelpState(int state)
	{
		switch(state) {
		case DEVICE_ADD_HELP_STATE_RESET:
		{				
			mHelpState = state;
			mFreshCnt = DEVICE_ADD_HELP_SMART_CONFIG_FRESH_CNT;
			mDeviceHelpTextView.setText(R.string.do_reset_according_to_singal);
			// The first step has no earlier one, so previous is disabled and greyed.
			mPreviousButton.setEnabled(false);
			mPreviousButton.setTextColor(getResources().getColor(R.color.gray));
			break;
		}
		case DEVICE_ADD_HELP_STATE_START_AP:
		{
			mHelpState = state;
			mFreshCnt = DEVICE_ADD_HELP_AP_CONFIG_FRESH_CNT;
			mDeviceHelpTextView.setText(R.string.start_apcf_according_to_singal);
			mPreviousButton.setEnabled(true);
			mPreviousButton.setTextColor(getResources().getColor(R.color.blue));
			// Resets the label because stepping back from the last step, which shows finish, lands
			// here.
			mNextButton.setText(R.string.next);
			break;
		}
		case DEVICE_ADD_HELP_STATE_START_AP_DONE:
		{
			// The previous button is not touched, so it stays enabled as step 2 left it.
			mHelpState = state;
			mFreshCnt = DEVICE_ADD_HELP_AP_CONFIG_FRESH_CNT;
			mDeviceHelpTextView.setText(R.string.apcf_explanation);
			mNextButton.setText(R.string.finish);
			break;
		}
		case DEVICE_ADD_HELP_STATE_DONE:
		{
			mHelpState = state;
			// exit() finishes the activity, so state 4 only lasts until the screen closes.
			exit();
			break;
		}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_add_help);
		
		mAddDeviceFrameLayout = (FrameLayout) findViewById(R.id.addDeviceFrameLayout);
		mAddDeviceImageView = (ImageView) findViewById(R.id.addDeviceIconImageView);
		mDeviceHelpTextView = (TextView) findViewById(R.id.deviceHelp);
		mPreviousButton = (Button) findViewById(R.id.preButton);
        mNextButton = (Button) findViewById(R.id.nextButton);
		
        // Must run after the views are found, since it writes to the text view and buttons.
        setHelpState(DEVICE_ADD_HELP_STATE_RESET);
        
		mHandler = new Handler();
		// 按阶段切换亮/暗图标，模拟设备指示灯闪烁
		mRunnable = new Runnable() {
			@Override
			public void run() {
				if(mTime >= (mFreshCnt + 1)){
					mTime = 0;
				}
				if(mTime == 0){
					if(!mIsShow){
						mAddDeviceImageView.setImageResource(R.drawable.plug_light);
					}
					else{
						mAddDeviceImageView.setImageResource(R.drawable.plug_dark);
					}
					if(mIsShow) {
						mHandler.postDelayed(mRunnable, 1000);
						mIsShow = false;
						mTime ++;
					}
					else {
						mHandler.postDelayed(mRunnable, 1000);
						mIsShow = true;
					}
				}
				else if(mTime == mFreshCnt){
					if(!mIsShow) {
						mAddDeviceImageView.setImageResource(R.drawable.plug_light);
					}
					else {
						mAddDeviceImageView.setImageResource(R.drawable.plug_dark);
					}
					if(mIsShow) {
						mHandler.postDelayed(mRunnable, 1000);
						mIsShow = false;
						mTime ++;
					}
					else {
						mHandler.postDelayed(mRunnable, 200);
						mIsShow = true;
					}
				}
				else{
					if(!mIsShow){
						mAddDeviceImageView.setImageResource(R.drawable.plug_light);
					}
					else{
						mAddDeviceImageView.setImageResource(R.drawable.plug_dark);
					}
					mHandler.postDelayed(mRunnable, 200);
					if(mIsShow){
						mIsShow = false;
						mTime ++;
					}
					else{
						mIsShow = true;
					}
				}
			}
		};
		mHandler.postDelayed(mRunnable, 1000);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the self-reposting Runnable, which would otherwise keep setting images after the
		// activity is gone.
		mHandler.removeCallbacks(mRunnable);
	}

}
