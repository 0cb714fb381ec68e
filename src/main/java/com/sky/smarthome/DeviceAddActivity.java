/*
 * Shows the add-device screen, where a plug icon blinks in a repeating pattern driven by a
 * self-reposting Runnable on a Handler. pickYes moves on to DeviceSmartConfigActivity and closes
 * this screen. pickNo opens DeviceInitializeActivity for a result, and this screen closes when
 * that result is Constant.FINISH. onDestroy removes the pending Runnable so the loop ends with the
 * activity.
 */
package com.sky.smarthome;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import net.duohuo.dhroid.activity.BaseActivity;

public class DeviceAddActivity extends BaseActivity {
	private FrameLayout mAddDeviceFrameLayout;
	private ImageView mAddDeviceImageView;

	/**
	 * Phase of the blink cycle; run() wraps it back to 0 once it reaches 3.
	 */
	int time = 0;// 闪烁阶段 0~2
	/**
	 * True after the light image was set, so the next run shows dark and moves on.
	 */
	boolean mIsShow=false;
	private Handler mHandler;
	private Runnable mRunnable;
	private Runnable mRunnable2;
	
	/**
	 * 触发叉号，点击返回上级菜单
	 */
	public void pickBack(View view)
	{
		finish();
	}
	public void pickYes(View view)
	{
		// Finishing after the start means going back from smart config skips this screen.
		startActivity(new Intent(DeviceAddActivity.this,DeviceSmartConfigActivity.class));
		DeviceAddActivity.this.finish();
	}
	public void pickNo(View view)
	{
		// Uses request code 1, but onActivityResult checks only the result code.
		startActivityForResult(new Intent(DeviceAddActivity.this,DeviceInitializeActivity.class),1);
	}

	private void setFlickerAnimation(ImageView imageView, int TimeMillis) {
		Animation animation = new AlphaAnimation(1,0);
		animation.setDuration(TimeMillis); 
		animation.setInterpolator(new LinearInterpolator());
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.REVERSE);
		
		imageView.setAnimation(animation);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_add);

		mAddDeviceFrameLayout = (FrameLayout) findViewById(R.id.addDeviceFrameLayout);
		mAddDeviceImageView = (ImageView) findViewById(R.id.addDeviceIconImageView);


		mHandler = new Handler();
		// 按阶段切换亮/暗图标，模拟设备指示灯闪烁
		mRunnable = new Runnable() {
			@Override
			public void run() {
				if(time >= 3){
					time = 0;
				}
				if(time == 0){
					if(!mIsShow){
						mAddDeviceImageView.setImageResource(R.drawable.plug_light);
					}
					else{
						mAddDeviceImageView.setImageResource(R.drawable.plug_dark);
					}
					if(mIsShow) {
						mHandler.postDelayed(mRunnable, 600);
						mIsShow = false;
						time ++;
					}
					else {
						mHandler.postDelayed(mRunnable, 800);
						mIsShow = true;
					}
				}
				else if(time == 1){
					if(!mIsShow) {
						mAddDeviceImageView.setImageResource(R.drawable.plug_light);
					}
					else {
						mAddDeviceImageView.setImageResource(R.drawable.plug_dark);
					}
					mHandler.postDelayed(mRunnable, 200);
					if(mIsShow) {
						mIsShow = false;
						time ++;
					}
					else {
						mIsShow = true;
					}
				}
				else if(time == 2){
					if(!mIsShow){
						mAddDeviceImageView.setImageResource(R.drawable.plug_light);
					}
					else{
						mAddDeviceImageView.setImageResource(R.drawable.plug_dark);
					}
					if(mIsShow){
						mHandler.postDelayed(mRunnable,1000);//灭一秒
						mIsShow = false;
						time ++;
					}
					else{
						mHandler.postDelayed(mRunnable,200);
						mIsShow = true;
					}
				}
			}
		};
		// The first image swap comes one second after creation, leaving the layout's own icon
		// showing until then.
		mHandler.postDelayed(mRunnable, 1000);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==Constant.FINISH){
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Without this, the Runnable keeps reposting itself and keeps setting images on a
		// destroyed view.
		mHandler.removeCallbacks(mRunnable);
		super.onDestroy();
	}

	
}
