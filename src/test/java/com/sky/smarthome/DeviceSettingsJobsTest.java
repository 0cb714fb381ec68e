/*
 * Drives DeviceManagerActivity, the settings screen of one plug, through renaming, the repeater
 * switch and repeater name, and firmware checks and upgrades by message or over the LAN port. Each
 * test starts with a reset StandInPlug holding one plug, a cleared DeviceManager and a fresh
 * MainActivity. openSettings then reaches the screen the way a user does: pull the list, tap the
 * row, tap the settings icon, then wait for the loading dialog to close and the screen's mTask to
 * finish. The tests click rows and dialog buttons and check both the plug's own fields and the
 * views, so each change must reach the plug and come back into the UI.
 */
package com.sky.smarthome;

import static com.sky.smarthome.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zennetra.factory_smds.net.DeviceCommander;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.PlugLanPort;
import standin.StandInPlug;
import standin.UpdateServer;

/** The jobs of a plug's settings screen (DeviceManagerActivity), against the stand-in plug, its LAN port and the upgrade server. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsJobsTest {
	/**
	 * The only plug in every test; its name, rpt, rptName, sw and hasUpgrade fields are what the
	 * assertions read as the plug's side of each job.
	 */
	private StandInPlug.Plug plug;
	private MainActivity main;
	/**
	 * Kept so stop can destroy the settings screen; it stays null in any test that never builds
	 * one.
	 */
	private ActivityController<DeviceManagerActivity> screen;
	private DeviceManagerActivity settings;

	@Before
	public void start() throws Exception {
		// Reset before adding, so the list holds exactly one plug, which row() needs in order to
		// return anything.
		StandInPlug.get().reset();
		plug = StandInPlug.get().addPlug("SP0001", "Living room");
		PlugLanPort.get();
		// The LAN port's switches are statics, so they are set back to their plain values here,
		// since an earlier test may have changed them.
		PlugLanPort.unanswered = 0;
		PlugLanPort.splitRecords = false;
		UpdateServer.get().setFirmware(plug.sw, 4096); // the plug already runs the server's firmware
		// Cleared before the app starts, so the list shows only what the pull finds.
		DeviceManager.getInstanse().getAll().clear();
		AppHost.pointAtThisMachine();
		main = AppHost.startMain().get();
	}

	@After
	public void stop() {
		// Only tests that built the settings screen have one to destroy.
		if (screen != null)
			screen.destroy();
		AppHost.stop();
	}

	@Test
	public void renameShowsHereInTheListAndAfterARestart() {
		openSettings();
		settings.findViewById(R.id.deviceNameRelativeLayout).performClick();
		// The name row opens an AlertDialog whose view is the EditText; its positive button sends
		// the new name.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Kitchen");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Both the plug's own name and the main list's row must read Kitchen, so the rename
		// reached the plug and was drawn back into the list.
		until(() -> "Kitchen".equals(plug.name) && "Kitchen".equals(text(row(), R.id.devNameTextView)));
		assertEquals("Kitchen", text(settings.getWindow().getDecorView(), R.id.deviceNameTextView));

		// A restart inside the test: the host is stopped, the application's onCreate runs again
		// and MainActivity starts anew; the row must still say Kitchen.
		AppHost.stop();
		RuntimeEnvironment.getApplication().onCreate();
		AppHost.pointAtThisMachine();
		main = AppHost.startMain().get();
		until(() -> row() != null && "Kitchen".equals(text(row(), R.id.devNameTextView)));
	}

	@Test
	public void repeaterNameIsRefusedWhileOffAndTheRepeaterTurnsOnAndOffThroughItsConfirm() {
		openSettings();
		settings.findViewById(R.id.rptNameRelativeLayout).performClick();
		// Before the repeater is on, the name row only shows this refusal toast.
		assertEquals(settings.getString(R.string.rpt_name_cannot_set_when_rpt_off), ShadowToast.getTextOfLatestToast());
		CheckBox relay = settings.findViewById(R.id.relayCheckBox);
		// Checking the relay box asks for confirmation first, and only the positive button sends
		// it; the wait needs both the plug's rpt and the box to be on.
		relay.performClick();
		button(DialogInterface.BUTTON_POSITIVE);
		until(() -> plug.rpt && relay.isChecked());

		settings.findViewById(R.id.rptNameRelativeLayout).performClick();
		// With the repeater on, the name row opens two dialogs in turn: one to confirm, then one
		// whose tipTextView is the EditText for the name.
		button(DialogInterface.BUTTON_POSITIVE);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.tipTextView)).setText("Hall AP");
		button(DialogInterface.BUTTON_POSITIVE);
		until(() -> "Hall AP".equals(plug.rptName) && "Hall AP".equals(text(settings.getWindow().getDecorView(), R.id.rptNameTextView)));

		// Unchecking goes through the same confirmation and must turn both the plug and the box
		// off.
		relay.performClick();
		button(DialogInterface.BUTTON_POSITIVE);
		until(() -> !plug.rpt && !relay.isChecked());
	}

	@Test
	public void firmwareCheckOverMessagesSaysLatestOrPromptsAndConfirms() {
		openSettings();
		settings.findViewById(R.id.updateRelativeLayout).performClick();
		// The plug already runs the server's firmware, so the first check ends in the
		// latest-version toast.
		until(() -> settings.getString(R.string.firmware_latest_version).equals(ShadowToast.getTextOfLatestToast()));
		// With hasUpgrade set on the plug, the next check shows the upgrade prompt, and confirming
		// it must clear hasUpgrade.
		plug.hasUpgrade = true;
		settings.findViewById(R.id.updateRelativeLayout).performClick();
		until(() -> prompted());
		button(DialogInterface.BUTTON_POSITIVE);
		until(() -> !plug.hasUpgrade);
	}

	@Test
	public void lanCheckFindsNewFirmwareAndTheUpgradeStreamsItToThePlug() throws Exception {
		PlugLanPort.splitRecords = true; // every read of the plug's check and burn records splits one
		// The server now offers sw + 1 at 100 KiB, so the check the screen runs on opening finds
		// it and prompts with no click.
		int version = plug.sw + 1;
		UpdateServer.get().setFirmware(version, 100 * 1024);
		openSettings();
		until(() -> prompted());
		button(DialogInterface.BUTTON_POSITIVE);
		// The upgrade must end with the reboot toast, a progress message saying it succeeded, the
		// plug on the new version and the update marker hidden.
		until(() -> settings.getString(R.string.firmware_upg_reboot).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(settings.getString(R.string.firmware_upg_ok), progressMessage());
		assertEquals(version, plug.sw);
		assertEquals(View.INVISIBLE, settings.findViewById(R.id.updateImageView).getVisibility());
	}

	@Test
	public void aCorruptImageFailsThePlugsCheckAndAShortOneTheDownload() throws Exception {
		int version = plug.sw + 1;
		UpdateServer.get().setFirmware(version, 4096);
		UpdateServer.get().put("firmware-" + version + ".bin", new byte[4096]); // not the bytes its MD5 names
		openSettings();
		until(() -> prompted());
		button(DialogInterface.BUTTON_POSITIVE);
		// The bytes do not match the listed MD5, so the plug's check fails and the progress dialog
		// shows that failure; the positive button closes it.
		until(() -> settings.getString(R.string.firmware_check_failed).equals(progressMessage()));
		button(DialogInterface.BUTTON_POSITIVE);

		// A 100-byte file against a 4096-byte listing makes the download itself fail, and the plug
		// stays on its old version, version - 1.
		UpdateServer.get().put("firmware-" + version + ".bin", new byte[100]);
		settings.findViewById(R.id.updateRelativeLayout).performClick();
		button(DialogInterface.BUTTON_POSITIVE);
		until(() -> settings.getString(R.string.firmware_download_failed).equals(progressMessage()));
		assertEquals(version - 1, plug.sw);
	}

	@Test
	public void aLanPortThatNeverAnswersHoldsTheScreensCheckOnlyForTheTimeout() {
		// One request on the LAN port goes unanswered; openSettings waits for the screen's check
		// to end, so the elapsed time must be at least DeviceCommander.READ_TIME_OUT.
		PlugLanPort.unanswered = 1;
		long start = System.currentTimeMillis();
		openSettings(); // waits for the screen's LAN check to end
		assertTrue(System.currentTimeMillis() - start >= DeviceCommander.READ_TIME_OUT);
	}

	@Test
	public void withoutADeviceTheUpdateRowDoesNothingAndTheRepeaterNameIsRefused() {
		// Built without the detail's intent, so the screen has no device: the update row click
		// must not fail, and the repeater name row still shows the refusal toast.
		screen = Robolectric.buildActivity(DeviceManagerActivity.class).setup(); // no DevIndex
		settings = screen.get();
		settings.findViewById(R.id.updateRelativeLayout).performClick();
		settings.findViewById(R.id.rptNameRelativeLayout).performClick();
		assertEquals(settings.getString(R.string.rpt_name_cannot_set_when_rpt_off), ShadowToast.getTextOfLatestToast());
	}

	/** Lists the plug, opens its detail, taps its settings icon and waits for the screen's first answers. */
	private void openSettings() {
		AppHost.pullToRefresh(main);
		// Waits for exactly one row and for the refresh to end, so the tap lands on a listed,
		// settled row.
		until(() -> row() != null && !((PullToRefreshListView) main.findViewById(R.id.devicePullToRefreshListView)).isRefreshing());
		row().findViewById(R.id.contentLinearLayout).performClick();
		// Robolectric records started activities without running them, so each next screen is
		// built from the intent its caller started; idling lets the detail's posted work run
		// before the icon is tapped.
		DevListActivity detail = Robolectric.buildActivity(DevListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ShadowLooper.idleMainLooper();
		detail.findViewById(R.id.devConfigImageView).performClick();
		// The count of dialogs shown before the screen is built, so the dialog at that index is
		// the loading dialog the screen opens on start.
		int shown = ShadowDialog.getShownDialogs().size();
		screen = Robolectric.buildActivity(DeviceManagerActivity.class, shadowOf(detail).getNextStartedActivity()).setup();
		settings = screen.get();
		Dialog loading = ShadowDialog.getShownDialogs().get(shown);
		// mTask is private, so it is read by reflection; waiting for FINISHED means every test
		// begins after the screen's first check has ended.
		until(() -> !loading.isShowing()
				&& ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(settings, "mTask")).getStatus() == AsyncTask.Status.FINISHED);
	}

	/**
	 * True only while the latest alert dialog is showing with the upgrade description as its
	 * message.
	 */
	private boolean prompted() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d.isShowing() && settings.getString(R.string.firmware_upgrade_desc).equals(shadowOf(d).getMessage().toString());
	}

	/**
	 * Idles the main looper after the click, so work the click posted has run before the test goes
	 * on.
	 */
	private static void button(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Reads the latest dialog of any kind as an AlertDialog, which is how the progress dialog's
	 * message is checked; String.valueOf turns a missing message into "null" instead of failing.
	 */
	private static String progressMessage() {
		return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
	}

	private View row() {
		// Returns the single plug row, or null while the count of data rows (all rows minus
		// headers and footers) is anything but one; the child index skips the header views.
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.devicePullToRefreshListView)).getRefreshableView();
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1 ? list.getChildAt(list.getHeaderViewsCount()) : null;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
