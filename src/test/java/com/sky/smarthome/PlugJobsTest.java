/*
 * Exercises the plug jobs on MainActivity's device list with two plugs, Living room with its AC
 * outlet on and Desk: listing, the row switch, the detail's separate outlet switches, re-reading
 * power state, deleting, and the public path after login. start resets the plugs and the device
 * list, then starts MainActivity. listed pulls and waits for the row count and the end of the
 * refresh, while rows, row and icon read the list's views with headers and footers counted out.
 * Icons are compared by the resource id their drawable was created from.
 */
package com.sky.smarthome;

import static com.sky.smarthome.AppHost.until;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;


import net.duohuo.dhroid.db.DhDB;
import net.duohuo.dhroid.ioc.IocContainer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.AccountServer;
import standin.StandInPlug;

/** The plug jobs, run from MainActivity against the stand-in plug: list, switch, detail, power state, delete. */
@RunWith(RobolectricTestRunner.class)
public class PlugJobsTest {
	private StandInPlug box;
	/**
	 * Plug handles whose ac, usb and added fields are the plug-side state the tests set and check.
	 */
	private StandInPlug.Plug living, desk;
	private MainActivity main;

	@Before
	public void start() {
		box = StandInPlug.get();
		box.reset();
		living = box.addPlug("SP0001", "Living room");
		desk = box.addPlug("SP0002", "Desk");
		living.ac = true;
		DeviceManager.getInstanse().getAll().clear(); // as the database: a test that never stopped may have left some
		AppHost.pointAtThisMachine();
		main = AppHost.startMain().get();
	}

	@After
	public void stop() {
		AppHost.stop();
	}

	@Test
	public void startAndPullListPlugsOnlineWithTheirOutlets() {
		AppHost.pullToRefresh(main);
		// Row 0 is Living room: its name row shows the socket string, AC on and USB off; Desk in
		// row 1 has AC off.
		until(() -> rows() == 2 && icon(row(0), R.id.v220IconImageView) == R.drawable.v220_icon_on);
		assertEquals(main.getString(R.string.socket), ((TextView) row(0).findViewById(R.id.devNameTextView)).getText().toString());
		assertEquals(R.drawable.socket_icon, icon(row(0), R.id.devIconImageView));
		assertEquals(R.drawable.usb_icon_off, icon(row(0), R.id.usbIconImageView));
		assertEquals(R.drawable.v220_icon_off, icon(row(1), R.id.v220IconImageView));
	}

	@Test
	public void rowSwitchTurnsBothOutletsAndThePushRedrawsTheRow() {
		listed(2);
		// The row switch sets both outlets together; the plug's ac and usb and both row icons must
		// follow, and a second tap turns them off again.
		row(1).findViewById(R.id.devSwitchImageView).performClick();
		until(() -> desk.ac && desk.usb && icon(row(1), R.id.usbIconImageView) == R.drawable.usb_icon_on
				&& icon(row(1), R.id.v220IconImageView) == R.drawable.v220_icon_on);
		row(1).findViewById(R.id.devSwitchImageView).performClick();
		until(() -> !desk.ac && !desk.usb && icon(row(1), R.id.usbIconImageView) == R.drawable.usb_icon_off);
	}

	@Test
	public void detailTurns220VAndUsbOnAndOffSeparately() {
		listed(2);
		// Pager child 0 drives the 220 V outlet and child 1 the USB outlet; each tap changes one
		// plug field and the matching status on the Device while the other stays as it was.
		ViewGroup pager = detail(1).findViewById(R.id.switchViewPager);
		Device dev = DeviceManager.getInstanse().get(1);
		pager.getChildAt(0).findViewById(R.id.socketsImageView).performClick();
		until(() -> desk.ac && !desk.usb && dev.pwr_status);
		pager.getChildAt(1).findViewById(R.id.socketsImageView).performClick();
		until(() -> desk.ac && desk.usb && dev.usb_pwr_status);
		pager.getChildAt(0).findViewById(R.id.socketsImageView).performClick();
		until(() -> !desk.ac && desk.usb && !dev.pwr_status);
	}

	@Test
	public void powerStateReadAgainRefreshesListAndDetail() {
		listed(2);
		desk.ac = true; // switched at the plug itself: no push
		// Only the pull reads the plug's state again, so the row icon turning on shows the
		// re-read; the detail opened afterwards must show the turned text and icon.
		AppHost.pullToRefresh(main);
		until(() -> icon(row(1), R.id.v220IconImageView) == R.drawable.v220_icon_on);
		View detail = detail(1);
		assertEquals(main.getString(R.string.turned), ((TextView) detail.findViewById(R.id.devStateTextView)).getText().toString());
		assertEquals(R.drawable.sockets_icon, icon(detail, R.id.socketsImageView));
	}

	@Test
	public void deletedPlugsAreGoneFromListAndDatabaseAndAfterRestart() {
		// A third plug, so one is left after two deletions.
		box.addPlug("SP0003", "Hall");
		listed(3);
		// Edit mode shows each row's delete icon; the first delete uses it, then edit mode is
		// toggled off before the plug now in row 0 is deleted by long press.
		main.findViewById(R.id.editTextView).performClick();
		ShadowLooper.idleMainLooper();
		row(0).findViewById(R.id.devDeleteImageView).performClick();
		main.findViewById(R.id.editTextView).performClick();
		ShadowLooper.idleMainLooper();
		// A long press only opens a confirm dialog and starts no detail; confirming deletes that
		// row's plug.
		AppHost.longPress(row(0).findViewById(R.id.contentLinearLayout));
		assertNull(shadowOf(main).getNextStartedActivity()); // only the dialog, no detail
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Both deleted plugs must report added false, with one row left and only SP0003 in the
		// database.
		until(() -> !living.added && !desk.added && rows() == 1);
		assertEquals("SP0003", IocContainer.getShare().get(DhDB.class).queryAll(Device.class).get(0).sn);
		assertEquals(1, IocContainer.getShare().get(DhDB.class).queryAll(Device.class).size());

		// After a restart and a pull, the list still holds one row once its device connects, so
		// the deletions outlast the restart.
		AppHost.stop();
		RuntimeEnvironment.getApplication().onCreate();
		AppHost.pointAtThisMachine();
		main = AppHost.startMain().get();
		AppHost.pullToRefresh(main);
		until(() -> DeviceManager.getInstanse().get(0).isConnected);
		assertEquals(1, rows());
	}

	@Test
	public void publicPathAfterLoginListsTheAccountsPlugs() {
		box.lanVisible = false; // away from home: no transit box answers
		AccountServer.get().reset();
		// Logs in through the menu's user page with the account just added; the list must then
		// show both plugs by name, and the client type must be PUBLIC_SERVER.
		AccountServer.get().addAccount("13800138000", "secret1");
		main.show_menu();
		main.findViewById(R.id.user_layout).performClick();
		ShadowLooper.idleMainLooper();
		((EditText) main.findViewById(R.id.username)).setText("13800138000");
		((EditText) main.findViewById(R.id.pwd)).setText("secret1");
		main.findViewById(R.id.loginButton).performClick();
		until(() -> pullView() != null && rows() == 2 && "Desk".equals(name(row(1))));
		assertEquals("Living room", name(row(0)));
		assertEquals(Constant.PUBLIC_SERVER, MsgClientManager.getInstanse().getMsgClient().getMsgClientType());
	}

	/** Pulls the list and waits until the plugs have answered and the refresh has ended. */
	private void listed(int plugs) {
		AppHost.pullToRefresh(main);
		until(() -> rows() == plugs && !pullView().isRefreshing());
	}

	/** Opens the plug's detail from its row, as a tap does. */
	private View detail(int position) {
		row(position).findViewById(R.id.contentLinearLayout).performClick();
		DevListActivity detail = Robolectric.buildActivity(DevListActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		ShadowLooper.idleMainLooper();
		return detail.findViewById(R.id.content_frame);
	}

	private PullToRefreshListView pullView() {
		return (PullToRefreshListView) main.findViewById(R.id.devicePullToRefreshListView);
	}

	private ListView list() {
		return pullView().getRefreshableView();
	}

	/**
	 * Headers and footers are subtracted so the count is of plug rows only.
	 */
	private int rows() {
		return list().getCount() - list().getHeaderViewsCount() - list().getFooterViewsCount();
	}

	/**
	 * getChildAt takes a visible-child index, so the data position is moved past the headers and
	 * back by the first visible position; a row scrolled out of view gives null.
	 */
	private View row(int position) {
		ListView list = list();
		return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	private static String name(View row) {
		return ((TextView) row.findViewById(R.id.devNameTextView)).getText().toString();
	}

	/**
	 * Returns the resource id the drawable was created from, so icons are compared by id, not by
	 * pixels.
	 */
	private static int icon(View parent, int id) {
		return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

}
