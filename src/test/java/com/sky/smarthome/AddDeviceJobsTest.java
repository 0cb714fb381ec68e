/*
 * Robolectric tests of adding a plug, from the device list through each setup screen. Robolectric
 * records started activities without starting them, so next() builds each one from the recorded
 * Intent and keeps its controller in screens. result() then hands a finished child's result code
 * back to its parent and destroys the child. Tests thus walk the chain from MainActivity to
 * DeviceAddActivity, then to the Wi-Fi screen, the run screen and the error or help screens. setUp
 * fakes a Wi-Fi connection and two scanned networks. StandInPlug and SmartConfigListener play the
 * plug. This file's until also advances the looper's clock, so the run screen's timeout can fire.
 */
package com.sky.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import standin.SmartConfigListener;
import standin.StandInPlug;

/**
 * Adding a plug from the device list: SmartConfig with the right and a wrong password, the error
 * screen's retry and quit, the reset guide and the AP-mode guide. The stand-in plug's SmartConfig
 * listener is in the network "HomeNet" with the password "right-pass".
 */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceJobsTest {
	/**
	 * Holds the controllers of the screens next() opened, keyed by activity, so result() can take
	 * each down. It is static and is cleared after every test.
	 */
	private static final Map<Activity, ActivityController<?>> screens = new HashMap<>();
	private MainActivity main;

	@Before
	public void start() throws Exception {
		AppHost.pointAtThisMachine();
		// After the reset, plugs() is empty until a configuration succeeds.
		StandInPlug.get().reset();
		SmartConfigListener.get().setNetwork("HomeNet", "right-pass");
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("Neighbour", "02:00:00:00:00:01", "", -60, 2412),
				ShadowScanResult.newInstance("HomeNet", "02:00:00:00:00:02", "", -40, 2437)));
		// Without a Wi-Fi connection no add screen opens at all, as addDeviceNeedsWifi shows.
		wifi(true);
		main = AppHost.startMain().get();
	}

	@After
	public void stop() {
		AppHost.stop();
		screens.clear();
	}

	@Test
	public void addPlugWithRightPasswordAppearsInList() throws Exception {
		DeviceAddActivity add = openAdd();
		click(add, R.string.label_yes);
		DeviceSmartConfigActivity config = next(add, DeviceSmartConfigActivity.class);
		// DeviceAddActivity closes itself once it has opened the Wi-Fi screen.
		assertTrue(add.isFinishing());
		config.findViewById(R.id.username).performClick(); // the scanned networks (OptionsAdapter)
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((ListView) popup.findViewById(R.id.list)).performItemClick(null, 1, 1);
		EditText pwd = (EditText) config.findViewById(R.id.pwd);
		pwd.setText("right-pass");
		// showPwd toggles the field: the first click shows the password and the second hides it
		// again.
		config.findViewById(R.id.showPwd).performClick();
		assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, pwd.getInputType());
		config.findViewById(R.id.showPwd).performClick();
		assertTrue((pwd.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0);

		// Null keeps the password typed above.
		DeviceSmartConfigRunActivity run = startConfig(config, null);
		assertEquals("HomeNet", run.getIntent().getStringExtra("SSID"));
		found(run, config);
		String sn = StandInPlug.get().plugs().get(0).sn;
		until(() -> listed(sn));
	}

	@Test
	public void wrongPasswordEndsOnErrorScreenThenRightOneSucceeds() throws Exception {
		DeviceSmartConfigActivity config = openConfig();
		DeviceSmartConfigRunActivity run = startConfig(config, "wrong-pass");
		DeviceSmartConfigRunErrActivity err = failed(run);
		assertTrue(StandInPlug.get().plugs().isEmpty()); // the plug stayed silent
		View spinner = run.findViewById(R.id.smartconfig_run_animation_imageview);
		// The run screen stops its spinner once it has opened the error screen.
		assertEquals(View.INVISIBLE, spinner.getVisibility());

		// The error screen's result restarts the run screen with the same name and password, which
		// turns the spinner back on.
		click(err, R.string.retry); // sends the same name and password again
		result(err, run);
		assertEquals(View.VISIBLE, spinner.getVisibility());
		click(run, R.string.label_back); // back to the Wi-Fi screen to type the right one
		result(run, config);
		found(startConfig(config, "right-pass"), config);
		until(() -> listed(StandInPlug.get().plugs().get(0).sn));
		// This advances the clock by a full SMARTCONFIG_TIMEOUT, 5000 ms as AppHost sets it. The
		// abandoned run screen must start nothing more.
		ShadowLooper.idleMainLooper(Constant.SMARTCONFIG_TIMEOUT, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(run).getNextStartedActivity()); // the run left behind has no timeout
	}

	@Test
	public void accentedNetworkNameAndPasswordReachThePlug() throws Exception {
		// The listener expects exactly these non-ASCII values, so a wrong encoding would leave the
		// plug silent.
		SmartConfigListener.get().setNetwork("Café", "clé-secrète");
		DeviceSmartConfigActivity config = openConfig();
		((EditText) config.findViewById(R.id.username)).setText("Café");
		found(startConfig(config, "clé-secrète"), config);
	}

	@Test
	public void quitFromErrorScreenLeavesWifiScreen() throws Exception {
		DeviceSmartConfigActivity config = openConfig();
		DeviceSmartConfigRunActivity run = startConfig(config, "wrong-pass");
		DeviceSmartConfigRunErrActivity err = failed(run);
		click(err, R.string.cancel);
		result(err, run);
		result(run, config);
		// Quitting from the error screen goes back through the run screen and keeps the Wi-Fi
		// screen open.
		assertFalse(config.isFinishing());
		assertTrue(StandInPlug.get().plugs().isEmpty());
	}

	@Test
	public void resetGuideBackThenNext() {
		DeviceAddActivity add = openAdd();
		// Answering no to "the plug blinks" opens the reset guide instead of the Wi-Fi screen.
		click(add, R.string.label_no);
		DeviceInitializeActivity guide = next(add, DeviceInitializeActivity.class);
		click(guide, R.string.label_back);
		result(guide, add);
		assertFalse(add.isFinishing());

		click(add, R.string.label_no);
		guide = next(add, DeviceInitializeActivity.class);
		click(guide, R.string.next);
		next(guide, DeviceSmartConfigActivity.class);
		result(guide, add);
		// Going on from the guide to the Wi-Fi screen also closes DeviceAddActivity.
		assertTrue(add.isFinishing());
	}

	@Test
	public void apGuidePagesPreviousNextBackAndFinish() throws Exception {
		DeviceSmartConfigActivity config = openConfig();
		DeviceSmartConfigRunActivity run = startConfig(config, "wrong-pass");
		DeviceSmartConfigRunErrActivity err = failed(run);
		click(err, R.string.smartconfig_err_ap);
		DeviceAddHelpActivity help = next(err, DeviceAddHelpActivity.class);
		click(help, R.string.label_back);
		result(help, err);
		assertFalse(err.isFinishing());

		click(err, R.string.smartconfig_err_ap);
		help = next(err, DeviceAddHelpActivity.class);
		TextView text = (TextView) help.findViewById(R.id.deviceHelp);
		// The guide starts on its first page, so the previous button is disabled.
		assertFalse(help.findViewById(R.id.preButton).isEnabled());
		help.findViewById(R.id.nextButton).performClick();
		// The pages run in this order: do_reset, then start_apcf and then apcf_explanation. Two
		// nexts from the first page reach the last.
		assertEquals(help.getString(R.string.start_apcf_according_to_singal), text.getText());
		help.findViewById(R.id.preButton).performClick();
		assertEquals(help.getString(R.string.do_reset_according_to_singal), text.getText());
		help.findViewById(R.id.nextButton).performClick();
		help.findViewById(R.id.nextButton).performClick();
		assertEquals(help.getString(R.string.apcf_explanation), text.getText());
		// Finish closes every screen in turn down to the Wi-Fi screen.
		click(help, R.string.finish);
		result(help, err);
		result(err, run);
		result(run, config);
		assertTrue(config.isFinishing());
	}

	@Test
	public void addDeviceNeedsWifi() {
		// A connected mobile network is not Wi-Fi, so the app toasts no_wifi and starts nothing.
		wifi(false);
		main.findViewById(R.id.addDeviceTextView).performClick();
		assertEquals(main.getString(R.string.no_wifi), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	private static void wifi(boolean wifi) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network is reported as connected and available, so only its type differs between the
		// two cases.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, true));
	}

	private DeviceAddActivity openAdd() {
		main.findViewById(R.id.addDeviceTextView).performClick();
		return next(main, DeviceAddActivity.class);
	}

	/** The Wi-Fi screen, reached through "the plug blinks: yes", with the name typed. */
	private DeviceSmartConfigActivity openConfig() {
		DeviceAddActivity add = openAdd();
		click(add, R.string.label_yes);
		DeviceSmartConfigActivity config = next(add, DeviceSmartConfigActivity.class);
		((EditText) config.findViewById(R.id.username)).setText("HomeNet");
		return config;
	}

	private static DeviceSmartConfigRunActivity startConfig(DeviceSmartConfigActivity config, String password) {
		if (password != null)
			((EditText) config.findViewById(R.id.pwd)).setText(password);
		// The start button is found by its label.
		click(config, R.string.label_start_config);
		return next(config, DeviceSmartConfigRunActivity.class);
	}

	/** The plug answers: 255 goes up and the Wi-Fi screen closes. */
	private static void found(DeviceSmartConfigRunActivity run, DeviceSmartConfigActivity config) throws Exception {
		until(run::isFinishing);
		// The run screen finishes with result code 255 when the plug answers. Passing this back
		// makes the Wi-Fi screen close.
		assertEquals(255, shadowOf(run).getResultCode());
		result(run, config);
		assertTrue(config.isFinishing());
	}

	/** Nothing answers before the timeout: the error screen opens. */
	private static DeviceSmartConfigRunErrActivity failed(DeviceSmartConfigRunActivity run) throws Exception {
		// The run screen starts the error screen only after its timeout, which this file's until
		// lets pass on the looper's clock.
		until(() -> shadowOf(run).peekNextStartedActivity() != null);
		return next(run, DeviceSmartConfigRunErrActivity.class);
	}

	private boolean listed(String sn) {
		PullToRefreshListView list = (PullToRefreshListView) main.findViewById(R.id.devicePullToRefreshListView);
		Adapter rows = list.getRefreshableView().getAdapter();
		// Rows that are not Device objects are skipped.
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) instanceof Device && sn.equals(((Device) rows.getItem(i)).sn))
				return true;
		return false;
	}

	/** Follows the screen the activity started. */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity also removes the recorded Intent, so each start can be followed
		// once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup() takes the new activity through create, start and resume, as a launch would.
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		screens.put(screen.get(), screen);
		return screen.get();
	}

	/** Hands a finished screen's result to the screen that started it; Android then destroys it. */
	private static void result(Activity child, Activity parent) {
		assertTrue(child.isFinishing());
		// The child's own Intent identifies the request to the parent; no result data is passed.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), null);
		screens.remove(child).pause().stop().destroy();
	}

	/** Clicks the view showing the text, as a user would. */
	private static void click(Activity a, int text) {
		// The assertion message is the label, so a failure names the text that no view showed.
		assertTrue(a.getString(text), click(a.getWindow().getDecorView(), a.getString(text)));
		ShadowLooper.idleMainLooper();
	}

	private static boolean click(View v, String text) {
		// Depth-first, the first TextView or subclass such as Button whose text equals the label
		// gets the click, and the search stops there.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			return v.performClick();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (click(((ViewGroup) v).getChildAt(i), text))
				return true;
		return false;
	}

	/** Waits up to 10 s; the app's clock moves with the wait, so its timeout (AppHost) runs too. */
	private static void until(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}
}
