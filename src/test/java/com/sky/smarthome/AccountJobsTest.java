package com.sky.smarthome;

import static com.sky.smarthome.AppHost.until;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrivel.ucloud.SkyUCloudAPI;
import com.sky.smarthome.utils.AndroidPerference;
import com.sky.smarthome.utils.FileUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import net.duohuo.dhroid.ioc.IocContainer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.AccountServer;

/** The account jobs, run from MainActivity's menu against the account server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/**
	 * This number serves as the account name in most tests, and the server's last code is looked
	 * up by it.
	 */
	private static final String PHONE = "13800138000";
	private AccountServer server;
	/**
	 * Set by launch(), or directly by the tests that restart the app.
	 */
	private MainActivity main;

	@Before
	public void setUp() {
		AppHost.pointAtThisMachine();
		server = AccountServer.get();
		// The server is reset so that only the accounts each test adds exist and no earlier code
		// or session counts.
		server.reset();
	}

	@After
	public void tearDown() {
		// This ends the app's threads and clears its login state, which would otherwise carry into
		// the next test.
		AppHost.stop();
	}

	@Test
	public void codesForRegisterAndResetStartTheCountdown() throws Exception {
		server.addAccount("13900000000", "secret1");
		launch();
		click(R.id.registerTextView);
		askCode(PHONE, "secret1");
		TextView button = main.findViewById(R.id.btn_reister_getphone_yzm);
		// The register screen and the reset screen share the code button id
		// btn_reister_getphone_yzm.
		until(() -> server.lastCode(PHONE) != null && toastSays(main.getString(R.string.check_verification)));
		// While the countdown runs, the button's label ends with the s_retry text and the button
		// stays disabled.
		until(() -> button.getText().toString().endsWith(main.getString(R.string.s_retry)));
		assertFalse(button.isEnabled());

		click(R.id.backLoginTextView);
		click(R.id.lostPasswordText);
		// The reset screen asks a code for an account that already exists, unlike registering.
		askCode("13900000000", "newpass1");
		until(() -> server.lastCode("13900000000") != null && toastSays(main.getString(R.string.check_verification)));
		assertFalse(main.findViewById(R.id.btn_reister_getphone_yzm).isEnabled());
	}

	@Test
	public void codeIsRefusedByThePasswordRulesOrTheServer() throws Exception {
		server.addAccount("13900000000", "secret1");
		launch();
		click(R.id.registerTextView);
		// Each row holds a phone, a password and the name of the string resource the toast must
		// show. The app refuses all of these before sending anything, which the null check after
		// the loop confirms.
		String[][] cases = { { "", "secret1", "please_enter_account" }, { PHONE, "abc", "password_length_err" },
				{ PHONE, "pass word", "password_contain_spaces" }, { PHONE, PHONE, "password_account_same" },
				{ PHONE, "pässwort", "password_content_err" } };
		for (String[] c : cases) {
			askCode(c[0], c[1]);
			// getIdentifier turns the resource name from the row into its id, so the table can
			// hold plain names.
			assertTrue(c[2], toastSays(main.getString(main.getResources().getIdentifier(c[2], "string", main.getPackageName()))));
		}
		assertNull(server.lastCode(PHONE));
		// already registered: the server's error, and the button is free again at once
		askCode("13900000000", "secret1");
		// The toast shows the server's own error text, and afterwards the button is enabled with
		// its first label rather than counting down.
		until(() -> toastSays("account already registered"));
		TextView button = main.findViewById(R.id.btn_reister_getphone_yzm);
		assertTrue(button.isEnabled());
		assertEquals(main.getString(R.string.get_verifacation), button.getText().toString());
		// no answer at all is no success either
		SkyUCloudAPI.mServerUrl = "http://127.0.0.1:1/";
		askCode(PHONE, "secret1");
		until(() -> button.isEnabled());
		assertFalse(toastSays(main.getString(R.string.check_verification)));
	}

	@Test
	public void registerTakesOnlyTheCodeSent() throws Exception {
		launch();
		click(R.id.registerTextView);
		askCode(PHONE, "secret1");
		until(() -> server.lastCode(PHONE) != null);
		// Prefixing "x" makes a code that is surely wrong while the sent one stays valid for the
		// second try.
		type(R.id.verification_code_edittext, "x" + server.lastCode(PHONE));
		click(R.id.registerButton);
		until(() -> toastSays("wrong verification code"));
		assertTrue(content() instanceof RegisterFragment);

		type(R.id.verification_code_edittext, server.lastCode(PHONE));
		click(R.id.registerButton);
		// After a successful registration the app goes back to the login fragment, and the server
		// now holds the account.
		until(() -> content() instanceof LoginFragment);
		assertTrue(toastSays(main.getString(R.string.register_success)));
		assertTrue(server.accounts.containsKey(PHONE));
	}

	@Test
	public void resetPasswordThenLogInWithTheNewOne() throws Exception {
		server.addAccount(PHONE, "oldpass1");
		launch();
		// The reset screen also submits through registerButton, so the same helpers drive both
		// screens.
		click(R.id.lostPasswordText);
		askCode(PHONE, "newpass1");
		until(() -> server.lastCode(PHONE) != null);
		type(R.id.verification_code_edittext, server.lastCode(PHONE));
		click(R.id.registerButton);
		until(() -> content() instanceof LoginFragment);
		assertTrue(toastSays(main.getString(R.string.pwd_reset_success)));

		login(PHONE, "newpass1");
		// Logging in with the new password proves that the reset changed what the server checks.
		until(() -> ApplicationEx.hasLogin && content() instanceof DeviceListFragment);
	}

	@Test
	public void loginShowsTheUserAndReloadsTheDeviceList() throws Exception {
		server.addAccount(PHONE, "secret1");
		launch();
		login(PHONE, "wrong11");
		until(() -> toastSays("wrong account or password"));
		assertTrue(content() instanceof LoginFragment);

		login(PHONE, "secret1");
		until(() -> content() instanceof DeviceListFragment);
		// The app shows this literal Chinese text on a successful login, not a string resource.
		assertTrue(toastSays("登录成功"));
		// The token the app holds must be a live session on the server.
		assertTrue(server.sessions.containsKey(SkyUCloudAPI.mAccessToken));
		// The account has no nickname here, so the menu shows the phone number.
		assertEquals(PHONE, text(R.id.content_tv1));
	}

	@Test
	public void menuShowsUserInfoAndPortraitAfterLogin() throws Exception {
		AccountServer.Account a = server.addAccount(PHONE, "secret1");
		a.nickname = "Ann";
		// The portrait's width of 7 is what identifies it on screen; the height is never checked.
		a.portrait = png(7, 5);
		a.portraitId = "p0";
		launch();
		login(PHONE, "secret1");
		until(() -> content() instanceof DeviceListFragment);
		assertEquals("Ann", text(R.id.content_tv1));
		assertEquals(7, portraitWidth(R.id.portrait_iv));
	}

	@Test
	public void autoLoginAtStartWithTheSavedAccount() throws Exception {
		AccountServer.Account a = server.addAccount(PHONE, "secret1");
		a.nickname = "Ann";
		a.portrait = png(7, 5);
		a.portraitId = "p0";
		// The account a past run saved, as Perference keeps it. Robolectric created the app before
		// this test ran, so the app starts again (ApplicationEx.onCreate) to find it.
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("AndroidPerference_user", Context.MODE_PRIVATE).edit()
				.putString("username", PHONE).putString("password", "secret1").commit();
		// The earlier app's threads and login are ended before onCreate runs again, as when a
		// process restarts.
		AppHost.stop();
		app.onCreate();
		// This is called again after onCreate, so what onCreate set up is also aimed at this
		// machine.
		AppHost.pointAtThisMachine();
		main = AppHost.startMain().get();
		// The screen is looked at once the service's thread has saved the portrait (Robolectric's
		// BitmapFactory throws on a file still being written, where Android's returns null).
		AndroidPerference saved = IocContainer.getShare().get(AndroidPerference.class);
		// This waits up to 200 × 50 ms, 10 s, without idling the looper, until the service has
		// recorded portrait "p0".
		for (int i = 0; i < 200 && !"p0".equals(saved.portrait_id); i++)
			Thread.sleep(50);
		// the name may be shown before the portrait (two refreshes): both are waited for
		until(() -> ApplicationEx.hasLogin && "Ann".equals(text(R.id.content_tv1)) && portraitWidth(R.id.portrait_iv) == 7);
		assertTrue(server.sessions.containsKey(SkyUCloudAPI.mAccessToken));
	}

	@Test
	public void accountScreenShowsAndChangesTheProfileThenLogsOut() throws Exception {
		AccountServer.Account a = server.addAccount(PHONE, "secret1");
		a.nickname = "Ann";
		a.gender = "female";
		a.birthday = "1990-05-06";
		a.portrait = png(7, 5);
		a.portraitId = "p0";
		launch();
		login(PHONE, "secret1");
		until(() -> content() instanceof DeviceListFragment);
		main.show_menu();
		click(R.id.user_layout);
		assertEquals("Ann", text(R.id.nicknameTextView));
		assertEquals(main.getString(R.string.mine_female), text(R.id.genderTextView));
		assertEquals("1990-05-06", text(R.id.birthdayTextView));
		assertEquals(7, portraitWidth(R.id.portraitImageView));

		// The nickname dialog's view is the EditText itself, so its text is set before confirming.
		click(R.id.nicknameLayout);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Bob");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> "Bob".equals(a.nickname) && "Bob".equals(text(R.id.nicknameTextView)));
		click(R.id.genderLayout);
		// Item 0 is male, as the assertion on the next line shows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		until(() -> "male".equals(a.gender) && main.getString(R.string.mine_male).equals(text(R.id.genderTextView)));
		click(R.id.birthdayLayout);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month is zero-based, so 1 means February, and the app must send and show
		// "2001-02-03".
		picker.updateDate(2001, 1, 3);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> "2001-02-03".equals(a.birthday) && "2001-02-03".equals(text(R.id.birthdayTextView)));

		click(R.id.portraitLayout);
		// The portrait row starts a system picker with ACTION_GET_CONTENT. The picker's reply is
		// then faked with a file Uri to an 8 × 6 PNG.
		Intent pick = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File picked = new File(main.getCacheDir(), "picked.png");
		Files.write(picked.toPath(), png(8, 6));
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		until(() -> portraitWidth(R.id.portraitImageView) == 8);
		// The server must have received the new 8-wide image, not just have it shown locally.
		assertEquals(8, ImageIO.read(new ByteArrayInputStream(a.portrait)).getWidth());

		click(R.id.logoutButton);
		// The logout button asks for confirmation first, and the positive button confirms.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> content() instanceof LoginFragment);
		assertTrue(server.sessions.isEmpty());
		assertFalse(ApplicationEx.hasLogin);
		assertNull(FileUtils.getPortraitFile(main)); // the next user does not get this portrait
	}

	/** Register, reset and login, the user each time leaving the screen before the reply. */
	@Test
	public void leavingTheScreenWhileItsRequestRunsKeepsTheResult() throws Exception {
		launch();
		click(R.id.registerTextView);
		type(R.id.username, PHONE);
		type(R.id.pwd, "secret1");
		main.findViewById(R.id.btn_reister_getphone_yzm).performClick();
		// This waits for the code to exist on the server without idling the looper, so the reply
		// is handled only after leave().
		for (int i = 0; i < 200 && server.lastCode(PHONE) == null; i++)
			Thread.sleep(50); // the request is out; its reply is handled on the next idle
		leave();
		until(() -> toastSays(main.getString(R.string.check_verification)));

		// The menu's user row opens the login screen again, and the register link is reached from
		// it as before.
		click(R.id.user_layout);
		click(R.id.registerTextView);
		type(R.id.username, PHONE);
		type(R.id.pwd, "secret1");
		// The code sent in the first step is still the server's last code for this phone.
		type(R.id.verification_code_edittext, server.lastCode(PHONE));
		main.findViewById(R.id.registerButton).performClick();
		leave();
		until(() -> toastSays(main.getString(R.string.register_success)));

		click(R.id.user_layout);
		click(R.id.lostPasswordText);
		askCode(PHONE, "newpass1");
		until(() -> toastSays(main.getString(R.string.check_verification)));
		type(R.id.verification_code_edittext, server.lastCode(PHONE));
		main.findViewById(R.id.registerButton).performClick();
		leave();
		until(() -> toastSays(main.getString(R.string.pwd_reset_success)));

		click(R.id.user_layout);
		type(R.id.username, PHONE);
		type(R.id.pwd, "newpass1");
		main.findViewById(R.id.loginButton).performClick();
		leave();
		until(() -> ApplicationEx.hasLogin && toastSays("登录成功"));
		assertTrue(content() instanceof DeviceListFragment);
	}

	@Test
	public void loginWhoseReplyHasNoPortraitIdCompletes() throws Exception {
		// The login reply carries no portrait id, while a portrait file from an earlier run is
		// already cached.
		server.addAccount(PHONE, "secret1").portraitId = null; // its login reply carries none
		// a portrait an earlier run cached
		Files.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "portrait.png").toPath(), png(7, 5));
		launch();
		login(PHONE, "secret1");
		until(() -> content() instanceof DeviceListFragment);
		assertTrue(ApplicationEx.hasLogin);
	}

	/** Leaves the screen by the menu's device row before a reply is handled. */
	private void leave() {
		// Pending fragment transactions are executed at once, so the request's screen is gone
		// before its reply is handled.
		main.findViewById(R.id.gohome_layout).performClick();
		main.getSupportFragmentManager().executePendingTransactions();
	}

	/** Launches the app and opens the menu's user row: the login screen. */
	private void launch() {
		main = AppHost.startMain().get();
		// Idling lets the work MainActivity posted at start run before the menu is opened.
		ShadowLooper.idleMainLooper();
		main.show_menu();
		click(R.id.user_layout);
	}

	private void askCode(String phone, String password) {
		type(R.id.username, phone);
		type(R.id.pwd, password);
		click(R.id.btn_reister_getphone_yzm);
	}

	private void login(String phone, String password) {
		type(R.id.username, phone);
		type(R.id.pwd, password);
		click(R.id.loginButton);
	}

	private void click(int id) {
		main.findViewById(id).performClick();
		// Idling runs what the click posted to the main thread, such as fragment changes and
		// toasts.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Typing does not idle, so several fields can be filled before the click that reads them.
	 */
	private void type(int id, String text) {
		((EditText) main.findViewById(id)).setText(text);
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private int portraitWidth(int id) {
		// The cast to BitmapDrawable means the view must already show a bitmap when this is
		// called.
		return ((BitmapDrawable) ((ImageView) main.findViewById(id)).getDrawable()).getBitmap().getWidth();
	}

	private Object content() {
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static boolean toastSays(String text) {
		// Only the latest toast is compared, so a toast shown earlier in the test does not match.
		return text.equals(ShadowToast.getTextOfLatestToast());
	}

	private static byte[] png(int w, int h) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// This gives a black RGB image of the given size, since tests compare only the width.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

}
