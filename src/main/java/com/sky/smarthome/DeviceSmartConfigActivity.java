/*
 * Collects the Wi-Fi network name and password, then passes them to DeviceSmartConfigRunActivity.
 * onCreate fills the name field from the current connection and loads the SSIDs from the last scan
 * into datas. Tapping the name field opens a dropdown of those SSIDs, and picking one writes it
 * into the field. pickStartConfig launches the run screen with request code 1. A result of
 * Constant.FINISH from that screen closes this one too.
 */
package com.sky.smarthome;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

import net.duohuo.dhroid.activity.BaseActivity;
import net.duohuo.dhroid.dialog.IDialog;
import net.duohuo.dhroid.ioc.annotation.Inject;

public class DeviceSmartConfigActivity extends BaseActivity {

	private EditText mUsernameEditText;
	private EditText mPwdEditText;
	private ImageView mShowPwdImageView;
	@Inject
	IDialog dialoger;
	private PopupWindow pWindow = null;
	private OptionsAdapter adapter = null;
	private int p_width = -1;
	private ListView list = null;

	private OptionsAdapter optionsAdapter = null;
	/**
	 * SSIDs from the last scan, filled once in onCreate before any tap. The adapter and the item
	 * listener share this list, so row positions index straight into it. One entry is added per
	 * scan result, with no de-duplication.
	 */
	private ArrayList<String> datas = new ArrayList<String>();

	public void pickBack(View v) {
		this.finish();
	}

	/**
	 * Toggles between masked and visible input based only on the current input type. The typeface
	 * is reset after each switch so both states keep the default font.
	 */
	public void pickShowPwd(View v) {
		// Only the exact bare visible-password variation counts as visible. Any other type,
		// including the field's starting type, counts as masked, so the first tap reveals the
		// password.
		if (mPwdEditText.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
			mPwdEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			mPwdEditText.setTypeface(Typeface.DEFAULT);
			mShowPwdImageView.setImageResource(R.drawable.show_password_false);
		} else {
			mPwdEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			mPwdEditText.setTypeface(Typeface.DEFAULT);
			mShowPwdImageView.setImageResource(R.drawable.show_password_true);
		}

	}

	/**
	 * Empty fields are sent unchanged. The run screen reads the "SSID" and "PASSWORD" extras and
	 * turns missing values into empty strings.
	 */
	public void pickStartConfig(View v) {
		String ssid = mUsernameEditText.getText().toString();
		String password = mPwdEditText.getText().toString();
		Intent intent = new Intent();
		intent.setClass(DeviceSmartConfigActivity.this, DeviceSmartConfigRunActivity.class);
		intent.putExtra("SSID", ssid);
		intent.putExtra("PASSWORD", password);
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, or coming back without one, keeps this screen open so the user can
		// edit and retry.
		if (resultCode == Constant.FINISH)
			finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_smartconfig);
		mPwdEditText = (EditText) findViewById(R.id.pwd);
		mPwdEditText.setTypeface(Typeface.DEFAULT);
		mShowPwdImageView = (ImageView) findViewById(R.id.showPwd);
		mUsernameEditText = (EditText) findViewById(R.id.username);
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String ssid = wifiInfo.getSSID();
		if (ssid != null) {
			// getSSID wraps the name in double quotes. For example, "\"Home\"" becomes Home before
			// trimming.
			ssid = ssid.replace("\"", "");
			ssid = ssid.trim();
			mUsernameEditText.setText(ssid);
		}
		// Reads the system's cached results from the last scan without starting a new one. A null
		// result leaves the dropdown empty.
		List<ScanResult> scanResults = wifiManager.getScanResults();
		if (scanResults != null) {
			for (int i = 0; i < scanResults.size(); i++) {
				ScanResult scanResult = scanResults.get(i);
				this.datas.add(scanResult.SSID);

			}

		}
		mUsernameEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				popWindow(mUsernameEditText);

			}
		});
	}

	/**
	 * Builds the popup and its list on the first call only. Later calls reuse the same window and
	 * adapter, and the adapter keeps using the same datas list. par supplies only the width.
	 */
	private void popWindow(View par) {
		if (null == pWindow) {
			View v = this.getLayoutInflater().inflate(R.layout.option_list,
					null);
			list = (ListView) v.findViewById(R.id.list);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {

					// arg2 is the clicked row's position, which matches the index in datas because
					// the adapter was built from that list.
					mUsernameEditText.setText(datas.get(arg2).toString());
					if (null != pWindow) {
						pWindow.dismiss();
					}
				}
			});

			adapter = new OptionsAdapter(this.getApplicationContext(), datas);
			adapter.setDatas(datas);
			list.setAdapter(adapter);
			// The popup height depends on p_width: 150 pixels when it is above zero, otherwise
			// 300.
			if (p_width > 0) {
				pWindow = new PopupWindow(v, par.getWidth(), 150);
			} else {
				pWindow = new PopupWindow(v, par.getWidth(), 300);
			}

			// Focusable plus a background drawable and outside-touchable lets a tap outside the
			// popup or Back dismiss it.
			pWindow.setFocusable(true);
			pWindow.setBackgroundDrawable(new BitmapDrawable());
			pWindow.setOutsideTouchable(true);
			pWindow.update();
		}
		// Always anchored below the name field, whichever view was passed as par.
		pWindow.showAsDropDown(mUsernameEditText);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
