// Small replacement of the dhroid library's members that this app calls, written for this
// project (stubs/): network state from ConnectivityManager.
package net.duohuo.dhroid.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.duohuo.dhroid.Dhroid;

public final class NetworkUtils {
	private NetworkUtils() {
	}

	/** Whether a network is connected (false before Dhroid.init). */
	@SuppressWarnings("deprecation")
	public static boolean isNetworkAvailable() {
		NetworkInfo info = activeNetwork(Dhroid.getContext());
		return info != null && info.isConnected();
	}

	/** Whether the connected network is Wi-Fi. */
	@SuppressWarnings("deprecation")
	public static boolean isWifi(Context context) {
		NetworkInfo info = activeNetwork(context != null ? context : Dhroid.getContext());
		return info != null && info.isConnected()
				&& info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	@SuppressWarnings("deprecation")
	private static NetworkInfo activeNetwork(Context context) {
		if (context == null) {
			return null;
		}
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}
}
