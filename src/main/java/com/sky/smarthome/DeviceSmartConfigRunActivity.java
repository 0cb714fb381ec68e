/*
 * Runs a configuration attempt and reports the outcome to the screen that started it. start()
 * starts the spinner, a SmartConfig thread sending the SSID and password, device discovery that
 * posts to mHandler, and a timeout runnable. stop() undoes all four. Discovery message 1 closes
 * with Constant.FINISH. Message -2 reports an already-added device, and -1 opens the error screen,
 * as the timeout does. The error screen's result can pass FINISH up, restart with CONFIG_AGAIN, or
 * close with CONFIG_STOP.
 */
package com.sky.smarthome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.duohuo.dhroid.activity.BaseActivity;

/**
 * Sends the SSID and password through SmartConfig while searching for devices, with a timeout of
 * Constant.SMARTCONFIG_TIMEOUT (90 seconds). On success it returns result 255 to its caller.
 */
public class DeviceSmartConfigRunActivity extends BaseActivity {

	private Button mStartButton;
	private String mSsidString;
	private String mPasswordString;
	private TextView mSmartconfigTextView;
	/**
	 * A new thread is created on every start(). stop() and onDestroy stop the most recent one.
	 */
	private SmartConfig mSmartConfigThread;
	private Handler mHandler;
	private ImageView mAnimation;
	private ImageView mSmartconfig_run_imageview;
	private FrameLayout mSmartConfigRunFrameLayout;
	/**
	 * Replaced on every start(), and removed by stop() and onDestroy.
	 */
	private Runnable mStopRunnable;
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_smartconfig_run);
		mSmartConfigRunFrameLayout = ((FrameLayout) findViewById(R.id.smartConfigRunFrameLayout));
		mAnimation = ((ImageView) findViewById(R.id.smartconfig_run_animation_imageview));
		mSmartconfigTextView = ((TextView) findViewById(R.id.smartconfigTextView));
		mSmartconfig_run_imageview = ((ImageView) findViewById(R.id.smartconfig_run_imageview));
		mStartButton = ((Button) findViewById(R.id.startBtn));
		mSsidString = getIntent().getStringExtra("SSID");
		mPasswordString = getIntent().getStringExtra("PASSWORD");
		// Missing extras become empty strings, so SmartConfig never gets null.
		if (mSsidString == null) {
			mSsidString = "";
		}
		if (mPasswordString == null) {
			mPasswordString = "";
		}
		// Created in onCreate on the main thread, so handleMessage can update views. It must exist
		// before start(), which hands it to discovery and posts the timeout on it.
		mHandler = new handleMessage();
		mContext = this;
		start();
	}

	private class handleMessage extends Handler {
		private handleMessage() {
		}

		@Override
		public void handleMessage(Message msg) {
			// stop() runs after the switch for every message, including -2 and unknown codes, so
			// any discovery message ends the search. For -1 it runs once before the error screen
			// opens and once more after the switch.
			switch (msg.what) {
			case 1:
				mSmartconfigTextView.setText("搜索成功，正在跳转 。。");
				// The result is set before finish, so the caller's onActivityResult sees FINISH
				// and closes as well.
				setResult(Constant.FINISH);
				finish();
				break;
			case -2:
				mSmartconfigTextView.setText("搜索到已添加设备");
				break;
			case -1:
				stop();
				((Activity) mContext).startActivityForResult(new Intent(mContext, DeviceSmartConfigRunErrActivity.class), 1);
			}
			stop();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A pending timeout would otherwise stop the next run's FindDev and open the error screen.
		mHandler.removeCallbacks(mStopRunnable);
		// Assumes start() has already created the thread in onCreate.
		mSmartConfigThread.stopSend();
		ApplicationEx.mConnectionManager.stopFindDev();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// These results come from the error screen opened with request code 1. The request code
		// itself is not checked.
		if (resultCode == Constant.FINISH) {
			setResult(Constant.FINISH);
			finish();
		} else if (resultCode == Constant.CONFIG_AGAIN)
			start();
		else if (resultCode == Constant.CONFIG_STOP)
			finish();
	}

	public void pickBack(View v) {
		finish();
	}

	/**
	 * The button label holds the state. The retry label starts a new attempt, which sets the label
	 * back to cancel. Any other label stops the attempt and switches to retry.
	 */
	public void pickCancel(View v) {
		if (mStartButton.getText().toString().equals(getString(R.string.retry)))
			start();
		else {
			stop();
			mStartButton.setText(R.string.retry);
		}
	}

	/**
	 * Any exception is printed and swallowed, so an attempt can be left partly started.
	 */
	void start() {
		try {
			mSmartconfigTextView.setText(R.string.configuring);
			mStartButton.setText(R.string.cancel);
			mSmartConfigRunFrameLayout.setBackgroundResource(R.drawable.background_smartconfig_run);
			mSmartconfig_run_imageview.setImageResource(R.drawable.smartconfig_run_icon);
			mAnimation.setVisibility(View.VISIBLE);
			Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.tip);
			LinearInterpolator lin = new LinearInterpolator();
			operatingAnim.setInterpolator(lin);
			if (operatingAnim != null) {
				mAnimation.startAnimation(operatingAnim);
			}
			mSmartConfigThread = new SmartConfig(mSsidString, mPasswordString);
			mSmartConfigThread.start();
			// Discovery delivers its outcome codes to mHandler while the SmartConfig thread is
			// still sending.
			ApplicationEx.mConnectionManager.startFindDev(mHandler);
			mStopRunnable = new Runnable() {
				public void run() {
					// Stops sending and discovery before the error screen opens with request code
					// 1.
					stop();
					((Activity) mContext).startActivityForResult(new Intent(mContext, DeviceSmartConfigRunErrActivity.class), 1);
				}
			};
			// Constant.SMARTCONFIG_TIMEOUT ms (90 seconds). If nothing arrives by then, the error
			// screen opens with request code 1.
			mHandler.postDelayed(mStopRunnable, Constant.SMARTCONFIG_TIMEOUT);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void stop() {
		try {
			// The timeout is removed first so it cannot fire after a stop. An exception in any
			// step skips the steps after it.
			mHandler.removeCallbacks(mStopRunnable);
			mSmartConfigThread.stopSend();
			ApplicationEx.mConnectionManager.stopFindDev();
			// Only the spinner is hidden; the status text and button label stay as they are.
			mAnimation.setVisibility(View.INVISIBLE);
			mAnimation.clearAnimation();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
