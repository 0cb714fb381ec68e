/*
 * Reads device identifiers from Android: a hash of ANDROID_ID made by MD5Utils, and the Wi-Fi MAC
 * taken from WifiManager's current connection info.
 */
package com.pelrivel.ucloud.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

public class WeDevice {

	/**
	 * A stable id for this phone: 16 hex characters hashed from ANDROID_ID.
	 */
	public static String hashId(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// String.valueOf turns a null ANDROID_ID into the text "null", so a 16-character id is
		// still returned.
		return MD5Utils.Md5WithSixtyByte(String.valueOf(androidId));
	}

	/**
	 * The Wi-Fi MAC as the system reports it (newer systems give 02:00:00:00:00:00), or null.
	 */
	public static String macAddress(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info != null ? info.getMacAddress() : null;
	}
}
