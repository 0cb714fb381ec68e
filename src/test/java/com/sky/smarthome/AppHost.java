package com.sky.smarthome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.sky.smarthome.service.SmartHomeService;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInPlug;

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
		// ApplicationEx made its ConnectionManager before this ran, with the broadcast address;
		// those of earlier tests that were never stopped would take the replies on port 8285.
		if (ApplicationEx.mConnectionManager != null)
			ApplicationEx.mConnectionManager.mGroup = InetAddress.getLoopbackAddress();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof ConnectionManager && t != ApplicationEx.mConnectionManager)
				((ConnectionManager) t).exit();
		StandInPlug plug = StandInPlug.get();
		// Both servers run inside StandInPlug, so their ports are read from it.
		Constant.DISPATCHER_HOST = Constant.MSG_SERVER_HOST = "127.0.0.1";
		Constant.DISPATCHER_PORT = plug.dispatcherPort();
		Constant.MSG_SERVER_PORT = plug.messageServerPort();
		Constant.SMARTCONFIG_IP = "239.255.77.1"; // routed to the loopback by stubs/route-loopback.sh
		// A 5 s timeout keeps the failure paths short enough for the tests' 10 s waits.
		Constant.SMARTCONFIG_TIMEOUT = 5000;
		Constant.ApkUpgradeURL = "http://127.0.0.1:" + UPDATE_PORT + "/clientVersion.action";
		com.pelrivel.ucloud.SkyUCloudAPI.mServerUrl = standin.AccountServer.get().base;
	}

	/** Ends what the app left running: its ConnectionManager thread and its client. */
	public static void stop() {
		if (ApplicationEx.mConnectionManager != null)
			ApplicationEx.mConnectionManager.exit();
		MsgClient client = MsgClientManager.getInstanse() == null ? null : MsgClientManager.getInstanse().getMsgClient();
		if (client != null)
			client.release();
		// As when the process ends: once the client has seen its channel close, no client is left
		// and the next ApplicationEx.onCreate reads the devices from the database.
		for (int i = 0; client != null && client.isConnected() && i < 100; i++)
			LockSupport.parkNanos(20_000_000);
		if (client != null)
			MsgClientManager.getInstanse().setMsgClient(null);
		// The DeviceManager singleton is cleared by reflection, so the next test builds a fresh
		// one.
		ReflectionHelpers.setStaticField(DeviceManager.class, "mDeviceManager", null);
		// and no one is logged in
		ApplicationEx.hasLogin = ApplicationEx.needLogin = false;
		ApplicationEx.userinfo = null;
		if (MsgClientManager.getInstanse() != null)
			MsgClientManager.getInstanse().setToken("");
	}

	public static ActivityController<MainActivity> startMain() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, SmartHomeService.class);
		SmartHomeService service = Robolectric.buildService(SmartHomeService.class, intent).create().get();
		// Robolectric hands this binder to any bindService call for the service, which is created
		// first so that onBind runs on a created service.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, SmartHomeService.class), service.onBind(intent));
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** Waits up to 10 s for the app's network threads, running the main looper meanwhile. */
	public static void until(BooleanSupplier condition) {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			// Each of the 200 steps pauses 50 ms of real time, so the waits total 10 s.
			LockSupport.parkNanos(50_000_000);
		}
		if (!condition.getAsBoolean())
			throw new AssertionError("condition not met within 10 s");
	}

	/** Pulls the device list down and lets go, as a finger does: its refresh starts. */
	public static void pullToRefresh(MainActivity main) {
		PullToRefreshBase<?> list = (PullToRefreshBase<?>) main.findViewById(R.id.devicePullToRefreshListView);
		if (list.isRefreshing())
			throw new AssertionError("the list is still refreshing: a pull now does nothing");
		long t = SystemClock.uptimeMillis();
		// The touch goes down at y 10, then 16 moves run from 40 to 640 in steps of 40 px, then it
		// goes up at 640. All events share one timestamp. The check below fails the call if that
		// distance did not start a refresh.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 40; y <= 640; y += 40)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 640, 0));
		if (!list.isRefreshing())
			throw new AssertionError("the pull did not start a refresh");
	}

	/** Holds a finger on v past the long-press time, then lifts it. */
	public static void longPress(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// The looper's clock moves past the long-press timeout plus 100 ms, so the long-press
		// callback fires before the finger lifts.
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
		v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		ShadowLooper.idleMainLooper();
	}

	/** The texts of the visible TextViews under v, one per line. */
	public static String screenText(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		// GONE and INVISIBLE views are skipped with their whole subtree, so hidden children are
		// never printed.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}
}
