/*
 * Error screen shown after a failed smart-config run. Each button sets a result code and finishes;
 * the help button instead starts DeviceAddHelpActivity and passes its success upward.
 */
package com.sky.smarthome;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import net.duohuo.dhroid.activity.BaseActivity;

/**
 * Shown by DeviceSmartConfigRunActivity when no device was found. Its result tells the caller
 * what to do: 1 retry, 2 quit, 255 the device was added (through the AP-mode help). Going back
 * returns no code, which leaves the run screen stopped.
 */
public class DeviceSmartConfigRunErrActivity extends BaseActivity {
	/**
	 * These are the codes the run screen switches on; 255 is the same value DeviceAddHelpActivity
	 * returns.
	 */
	private static final int RESULT_RETRY = 1;
	private static final int RESULT_QUIT = 2;
	private static final int RESULT_SUCCESS = 255;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_smartconfig_run_err);
	}

	/**
	 * No setResult here, so the caller receives RESULT_CANCELED (0).
	 */
	public void pickBack(View v) {
		finish();
	}

	public void pickRetry(View v) {
		setResult(RESULT_RETRY);
		finish();
	}

	public void pickQuit(View v) {
		setResult(RESULT_QUIT);
		finish();
	}

	/**
	 * AP mode: DeviceAddHelpActivity walks through it and returns 255 when done.
	 */
	public void pickHelp(View v) {
		// Request code 1 is not checked on return; onActivityResult acts on the result code alone.
		startActivityForResult(new Intent(this, DeviceAddHelpActivity.class), 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Success is passed up; otherwise this screen stays for another choice.
		if (resultCode == RESULT_SUCCESS) {
			setResult(RESULT_SUCCESS);
			finish();
		}
	}
}
