/*
 * Shows a device-initialize screen whose close button simply exits, while pickEnd opens
 * DeviceSmartConfigActivity and returns Constant.FINISH.
 */
package com.sky.smarthome;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import net.duohuo.dhroid.activity.BaseActivity;

public class DeviceInitializeActivity extends BaseActivity {
	
	/**
	 * 触发叉号，点击返回上级菜单
	 */
	public void pickBack(View view)
	{
		finish();
	}
	
	public void pickEnd(View view)
	{
		startActivity(new Intent(DeviceInitializeActivity.this,DeviceSmartConfigActivity.class));
		// DeviceAddActivity, which starts this screen for a result, closes itself on this code.
		DeviceInitializeActivity.this.setResult(Constant.FINISH);
		finish();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_initialize);
	
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
