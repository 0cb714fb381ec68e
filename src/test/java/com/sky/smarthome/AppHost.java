package com.sky.smarthome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sky.smarthome.service.SmartHomeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as Android would under Robolectric: the addresses the code names point at this
 * machine, SmartHomeService is created and bound, then MainActivity is launched.
 */
public class AppHost {

	/** The port of the update server stand-in on this machine. */
	public static final int UPDATE_PORT = 18080;

	/** Points the code's addresses at this machine; call before the app starts. */
	public static void pointAtThisMachine() {
		Constant.MULTICAST_IP = "127.0.0.1";
		Constant.ApkUpgradeURL = "http://127.0.0.1:" + UPDATE_PORT + "/clientVersion.action";
	}

	public static ActivityController<MainActivity> startMain() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, SmartHomeService.class);
		SmartHomeService service = Robolectric.buildService(SmartHomeService.class, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, SmartHomeService.class), service.onBind(intent));
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** The texts of the visible TextViews under v, one per line. */
	public static String screenText(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}
}
