/*
 * Runs the jobs of MainActivity's side menu against UpdateServer: the app update check and
 * install, the about page and its QR switch, the exit path, and a doorbell push from StandInPlug.
 * start serves an older apk and clears the server's request log. Each test then calls launch,
 * which starts MainActivity, idles the looper and opens the menu. click idles the main looper
 * after each tap so dialogs and fragments are in place before the assertions read them, and
 * dialogSays checks the latest alert dialog's message.
 */
package com.sky.smarthome;

import static com.sky.smarthome.AppHost.until;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.sky.smarthome.service.SmartHomeService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInPlug;
import standin.UpdateServer;

/** The menu's jobs, clicked from MainActivity's menu: app update, about, exit, doorbell. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {
	/**
	 * Its apk version and note decide what the update check answers, and requests records the
	 * paths it was asked for.
	 */
	private UpdateServer server;
	private MainActivity main;

	@Before
	public void start() throws Exception {
		AppHost.pointAtThisMachine();
		server = UpdateServer.get();
		// Version 0.9 is below the 1.0 the about page shows, so the check at start stays quiet
		// unless a test serves a newer one.
		server.setApk(0.9, new byte[] { 1 }, "old");
		// Cleared so a test can wait for the request of the start's own check.
		server.requests.clear();
	}

	private void launch() {
		main = AppHost.startMain().get();
		ShadowLooper.idleMainLooper();
		main.show_menu();
	}

	@After
	public void stop() {
		AppHost.stop();
	}

	@Test
	public void phoneUpdateSaysLatestThenDownloadsNewerToInstaller() throws Exception {
		launch();
		// The start's own check (service thread) has read the older version, so it stays quiet.
		until(() -> server.requests.contains("/clientVersion.action"));
		// A click after that check has read the old version must end in the latest-version dialog.
		click(R.id.phone_update_layout);
		until(() -> dialogSays(main.getString(R.string.firmware_latest_version)));

		byte[] apk = "a newer SmartHome.apk".getBytes();
		// Version 2 with new bytes and a note: the next check shows the note as the dialog's
		// message, and the positive button starts the download.
		server.setApk(2, apk, "new features");
		click(R.id.phone_update_layout);
		until(() -> dialogSays("new features"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Taken right after the click, while it is the latest dialog, so the bar can be checked
		// after the download ends.
		ProgressDialog bar = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The download ends by starting an install activity; its intent must carry the apk MIME
		// type and point at a file holding exactly the served bytes, with the bar at 100 and
		// closed.
		until(() -> shadowOf(main).peekNextStartedActivity() != null);

		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		assertEquals(100, bar.getProgress());
		assertFalse(bar.isShowing());
	}

	@Test
	public void phoneUpdateWithoutAnAnswerSaysSoNotLatest() {
		launch();
		Constant.ApkUpgradeURL = "http://127.0.0.1:1/clientVersion.action"; // nothing listens there
		// A refused connection must end in the network error message, not the latest-version one.
		click(R.id.phone_update_layout);
		until(() -> dialogSays(main.getString(R.string.mine_network_error)));
	}

	@Test
	public void newerVersionFoundAtStartMarksTheMenuAndPromptsAtOnce() {
		// Served before launch, so the start's own check finds version 2 and shows the menu's
		// update marker; the click then prompts at once, titled with the upgrade description.
		server.setApk(2, new byte[] { 2 }, "found at start");
		launch();
		until(() -> main.findViewById(R.id.phone_update_textview).isShown());
		click(R.id.phone_update_layout);
		assertTrue(dialogSays("found at start"));
		assertEquals(main.getString(R.string.upgrade_describe), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void aboutShowsVersionAndTogglesQr() {
		launch();
		click(R.id.about_layout);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AboutFragment);
		// The version line is the resource text plus ": 1.0"; the QR text starts on weixin, and
		// each qr_btn click switches between weixin and qq, with the qq side drawn from qr_qq.
		assertEquals(main.getString(R.string.software_versin) + ": 1.0", text(R.id.textView));
		assertEquals(main.getString(R.string.qr_des_weixin), text(R.id.qr_des_tv));
		click(R.id.qr_btn);
		assertEquals(main.getString(R.string.qr_des_qq), text(R.id.qr_des_tv));
		assertEquals(R.drawable.qr_qq, shadowOf(main.findViewById(R.id.qr_btn).getBackground()).getCreatedFromResId());
		click(R.id.qr_btn);
		assertEquals(main.getString(R.string.qr_des_weixin), text(R.id.qr_des_tv));
	}

	/** System.exit can't be survived in-process: a SecurityManager stops it and notes what was done by then. */
	@Test
	public void exitStopsEverythingThenEndsTheApp() {
		launch();
		// Waits for a connected MsgClient, so the exit has a live client to release.
		until(() -> MsgClientManager.getInstanse().getMsgClient() != null && MsgClientManager.getInstanse().getMsgClient().isConnected());
		MsgClient client = MsgClientManager.getInstanse().getMsgClient();
		ConnectionManager cm = ApplicationEx.mConnectionManager;
		StringBuilder atExit = new StringBuilder();
		// checkExit runs when System.exit is called; it records the state at that moment and
		// throws, so the test keeps running and can read atExit.
		System.setSecurityManager(new SecurityManager() {
			// Left empty so every other permission check passes and only exit is stopped.
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				// Each item reads state the exit path must have changed by then: the activity
				// finishing, the client's mChannel null, MsgClientManager's instance gone, the
				// connection manager's mStop set and SmartHomeService stopped.
				atExit.append("exit " + status + ", finishing " + main.isFinishing()
						+ ", client released " + (ReflectionHelpers.getField(client, "mChannel") == null)
						+ ", clients uninit " + (MsgClientManager.getInstanse() == null)
						+ ", search stopped " + ReflectionHelpers.getField(cm, "mStop")
						+ ", stopped " + shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
				throw new SecurityException("exit");
			}
		});
		try {
			main.findViewById(R.id.exit_layout).performClick();
			fail("no exit");
		} catch (SecurityException e) {
		} finally {
			// Removed in finally, so later tests run without it even when the click does not
			// throw.
			System.setSecurityManager(null);
		}
		// Joined into one string, so a failure shows every item at once.
		assertEquals("exit 0, finishing true, client released true, clients uninit true, search stopped true, stopped "
				+ SmartHomeService.class.getName(), atExit.toString());
	}

	@Test
	public void doorbellAnswersAndShowsTheSnapshotUntilClosed() throws Exception {
		StandInPlug box = StandInPlug.get();
		box.reset();
		box.addPlug("BELL-01", "Front door");
		launch();
		AppHost.pullToRefresh(main);
		// The bell plug must be listed and connected before the push is sent.
		until(() -> DeviceManager.getInstanse().getAll().size() == 1 && DeviceManager.getInstanse().get(0).isConnected);
		// A 7 by 5 PNG is served as bell.png; the shown bitmap must have the same size, so the
		// snapshot went from the server into the popup's image view.
		BufferedImage snapshot = new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(snapshot, "png", png);
		box.pushBell("BELL-01", server.put("bell.png", png.toByteArray()));

		// Waits for the plug's bellAnswered and for the popup to be among the window manager's
		// views.
		until(() -> box.bellAnswered && popup() != null);
		Bitmap shown = ((BitmapDrawable) ((ImageView) popup().findViewById(R.id.facebook_icon)).getDrawable()).getBitmap();
		assertEquals(7, shown.getWidth());
		assertEquals(5, shown.getHeight());
		// Closing removes the view from the window manager, so popup() then finds nothing.
		popup().findViewById(R.id.close_layout).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(popup());
	}

	/** The doorbell window that CameraPopLayout added to the window manager, or null. */
	private static View popup() {
		// Takes the first view in the shadow window manager that contains close_layout and skips
		// every other window.
		WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews())
			if (v.findViewById(R.id.close_layout) != null)
				return v;
		return null;
	}

	private void click(int id) {
		main.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * False while there is no alert dialog or it is closed; a missing message compares as "null".
	 */
	private static boolean dialogSays(String msg) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() && msg.equals(String.valueOf(shadowOf(d).getMessage()));
	}

}
