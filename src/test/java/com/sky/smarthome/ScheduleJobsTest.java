/*
 * Robolectric tests that drive the schedule (job) screens through the app's UI. Records are seeded
 * into the plug that StandInPlug serves, and results are checked there afterwards. start resets
 * StandInPlug, adds the single plug SP0001 and opens MainActivity. sched seeds records. openDetail
 * refreshes the device list, taps the plug's row, builds DevListActivity from the intent that tap
 * started and waits for each outlet's row count. The helpers share main, detailScreen and detail,
 * so page, row and text only work after openDetail has set detail. Assertions cover the plug's
 * scheds, the rendered rows and the DhDB Job table.
 */
package com.sky.smarthome;

import static com.sky.smarthome.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import net.duohuo.dhroid.db.DhDB;
import net.duohuo.dhroid.ioc.IocContainer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandInPlug;

/** The schedule jobs, run from the device detail against the stand-in plug: list, add, edit, delete, enable. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleJobsTest {
	/**
	 * Values written to StandInPlug.Sched.repeatMode: rows with 0 show the once string and a date,
	 * and rows with 1 show the days string.
	 */
	private static final int ONCE = 0, EVERYDAY = 1;
	private StandInPlug.Plug plug;
	private MainActivity main;
	/**
	 * Kept beside detail so a test can recreate or destroy the screen; after recreate, detail must
	 * be read from it again.
	 */
	private ActivityController<DevListActivity> detailScreen;
	private DevListActivity detail;

	@Before
	public void start() {
		// Resetting first makes SP0001 the only plug, so DeviceManager index 0 and list row 0
		// always refer to it.
		StandInPlug.get().reset();
		plug = StandInPlug.get().addPlug("SP0001", "Living room");
		AppHost.pointAtThisMachine();
		main = AppHost.startMain().get();
	}

	@After
	public void stop() {
		AppHost.stop();
	}

	@Test
	public void detailListsEachOutletsSchedulesAndGreysAnExpiredOneShot() throws Exception {
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// Three records: seq 0 is 220V, once on a past date, open off, close 9*3600 = 32400, shown
		// as "09:00"; seq 1 is 220V, once today, 0 to 86340, shown as "00:00 - 23:59"; seq 2 is
		// USB, daily, open 0, close off.
		sched(0, 0, ONCE, "2020-01-01", -1, 9 * 3600);
		sched(1, 0, ONCE, today, 0, 23 * 3600 + 59 * 60);
		sched(2, 1, EVERYDAY, null, 0, -1);
		StandInPlug.get().schedListDelay = 1000; // the reply comes after both pages are built
		openDetail(2, 0);
		// A row with one side off shows that one time plus an auto_close or auto_open line; a row
		// with both sides set shows "open - close" and no action line.
		assertEquals("09:00\n" + str(R.string.auto_close) + "\n" + str(R.string.once) + " 2020-01-01\n", text(0, 0));
		// Gray because the one-shot date lies before today; the record dated today at 23:59 stays
		// black.
		assertEquals(color(R.color.gray), ((TextView) row(0, 0).findViewById(R.id.jobTimeTextView)).getCurrentTextColor());
		assertEquals("00:00 - 23:59\n" + str(R.string.once) + " " + today + "\n", text(0, 1));
		assertEquals(color(R.color.black_color), ((TextView) row(0, 1).findViewById(R.id.jobTimeTextView)).getCurrentTextColor());
		showUsbPage();
		assertEquals("00:00\n" + str(R.string.auto_open) + "\n" + str(R.string.days) + "\n", text(1, 0));
	}

	@Test
	public void addRefusesAnEqualScheduleThenSendsStoresAndListsANewOne() throws Exception {
		// A daily 220V record opening at 00:00; giving the new job the open time 00:00 below gets
		// the save refused with the s_repeat toast.
		sched(0, 0, EVERYDAY, null, 0, -1);
		openDetail(1, 0);
		detail.findViewById(R.id.addDeviceTextView).performClick();
		AddTaskActivity add = started(detail, AddTaskActivity.class);
		setTime(add, R.id.openTimeRelativeLayout, 0, 0);
		add.findViewById(R.id.saveButton).performClick();
		assertEquals(str(R.string.s_repeat), ShadowToast.getTextOfLatestToast());

		// After the refusal the same screen is changed instead: outlet USB (item 1), a close time
		// of 7:30 and a one-time date.
		add.findViewById(R.id.jackSelectRelativeLayout).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // USB
		add.findViewById(R.id.autoCloseImageView).performClick();
		setTime(add, R.id.closeTimRelativeLayout, 7, 30);
		View dialog = repeatDialog(add, R.id.onceLinearLayout);
		((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(2030, 5, 15);
		dialog.findViewById(R.id.okButton).performClick();
		add.findViewById(R.id.saveButton).performClick();
		// Waits until the add screen has finished and the plug holds a second record.
		until(() -> add.isFinishing() && plug.scheds.size() == 2);
		StandInPlug.Sched s = plug.scheds.get(1);
		// The new record gets seq 1, the one after the seeded seq 0. It keeps open 0 from the
		// first setTime call, and close is 7*3600 + 30*60 = 27000.
		assertEquals(1, s.seq);
		assertEquals(1, s.pwrType);
		assertEquals(ONCE, s.repeatMode);
		assertEquals(0, s.open);
		assertEquals(7 * 3600 + 30 * 60, s.close);
		String row = "00:00 - 07:30\n" + str(R.string.once) + " 2030-06-15\n";
		showUsbPage();
		assertEquals(row, text(1, 0));
		// Only the job added here is in DhDB; the seeded record, read from the plug, is not stored
		// there.
		assertEquals(1, IocContainer.getShare().get(DhDB.class).queryAll(Job.class).size());
		// A second refresh and a new detail screen, so this row can only come from the plug's
		// reply, not from the old screen's list.
		openDetail(1, 1); // read back from the plug
		assertEquals(row, text(1, 0));
	}

	@Test
	public void tappingARowEditsTheScheduleAndSavesItBack() throws Exception {
		// Daily 220V record with seq 3, opening at 8:00 (28800 s).
		sched(3, 0, EVERYDAY, null, 8 * 3600, -1);
		openDetail(1, 0);
		// Tapping the summary opens AddTaskActivity on this record rather than on a blank job.
		row(0, 0).findViewById(R.id.jobSummaryLinearLayout).performClick();
		AddTaskActivity edit = started(detail, AddTaskActivity.class);
		setTime(edit, R.id.openTimeRelativeLayout, 9, 15);
		edit.findViewById(R.id.saveButton).performClick();
		// 9:15 is 9*3600 + 15*60 = 33300 seconds.
		until(() -> edit.isFinishing() && plug.scheds.get(0).open == 9 * 3600 + 15 * 60);
		// Still one record, with seq 3: the edit replaced it rather than adding one, and the row
		// shows the new time without the detail being reopened.
		assertEquals(1, plug.scheds.size());
		assertEquals(3, plug.scheds.get(0).seq);
		assertEquals("09:15\n" + str(R.string.auto_open) + "\n" + str(R.string.days) + "\n", text(0, 0));
	}

	@Test
	public void deleteIconAndLongPressRemoveFromPlugListAndDatabase() throws Exception {
		// Two daily 220V records opening at 1:00 and 2:00.
		sched(0, 0, EVERYDAY, null, 3600, -1);
		sched(1, 0, EVERYDAY, null, 7200, -1);
		openDetail(2, 0);
		Device dev = DeviceManager.getInstanse().get(0);
		DhDB db = IocContainer.getShare().get(DhDB.class);
		db.save(dev.jobList.get(1)); // stored, as a job added here is
		// The edit toggle shows each row's delete icon, which is checked as visible next.
		detail.findViewById(R.id.editTextView).performClick();
		View delete = row(0, 0).findViewById(R.id.jobDeleteImageView);
		assertEquals(View.VISIBLE, delete.getVisibility());
		// Deletes the first row (seq 0); the wait needs both the plug and the page to drop to one.
		delete.performClick();
		until(() -> plug.scheds.size() == 1 && rows(0) == 1);
		AppHost.longPress(row(0, 0).findViewById(R.id.jobSummaryLinearLayout));
		assertNull(shadowOf(detail).getNextStartedActivity()); // only the dialog, no edit screen
		// Confirming deletes seq 1, the job saved to DhDB above, so the checks cover the plug, the
		// device's jobList and the database.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> plug.scheds.isEmpty() && rows(0) == 0);
		assertTrue(dev.jobList.isEmpty());
		assertTrue(db.queryAll(Job.class).isEmpty());
		// With no rows left, the page shows deviceList_textview, found through the list's root
		// view.
		assertEquals(View.VISIBLE, page(0).getRootView().findViewById(R.id.deviceList_textview).getVisibility());
	}

	@Test
	public void detailRecreatedByARotationListsAgainAndLeftBeforeItsListLeavesNoTimeout() throws Exception {
		sched(0, 0, EVERYDAY, null, 3600, -1);
		openDetail(1, 0);
		StandInPlug.get().schedListDelay = 3000; // the recreated detail is left before its list comes
		// Rebuilds the detail as a rotation does; the controller then holds a new activity, so
		// detail is fetched again.
		detailScreen.recreate();
		detail = detailScreen.get();
		// The recreated page has its row at once, while the list reply is held back 3000 ms.
		assertEquals(1, rows(0));
		detail.findViewById(R.id.backTextView).performClick();
		detailScreen.pause().stop().destroy();
		// Runs the main looper 5 s ahead, past the 3000 ms delay, so any reply or timeout queued
		// for the destroyed detail runs now; the test fails only if that throws.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
	}

	@Test
	public void rowSwitchDisablesAndEnablesTheSchedule() throws Exception {
		sched(5, 0, EVERYDAY, null, 3600, -1);
		openDetail(1, 0);
		ImageView sw = (ImageView) row(0, 0).findViewById(R.id.jobSwitchImageView);
		// Seeded records have enable 1, so the switch starts on switch_on; each tap sends the
		// opposite value to the plug and swaps the drawable.
		assertEquals(R.drawable.switch_on, shadowOf(sw.getDrawable()).getCreatedFromResId());
		sw.performClick();
		until(() -> plug.scheds.get(0).enable == 0);
		assertEquals(R.drawable.switch_off, shadowOf(sw.getDrawable()).getCreatedFromResId());
		sw.performClick();
		until(() -> plug.scheds.get(0).enable == 1);
	}

	@Test
	public void aListComingAfterItsPlugWasDeletedLeavesTheConnectionUp() throws Exception {
		// A second plug; after the refresh both are listed and the second one's isConnected is
		// set.
		StandInPlug.Plug desk = StandInPlug.get().addPlug("SP0002", "Desk");
		AppHost.pullToRefresh(main);
		until(() -> DeviceManager.getInstanse().size() == 2 && DeviceManager.getInstanse().get(1).isConnected);
		StandInPlug.get().schedListDelay = 3000; // the list comes after the user has deleted its plug
		// Opens SP0001's detail, whose list reply is delayed; started only takes the intent and
		// builds the screen.
		listRow(0).findViewById(R.id.contentLinearLayout).performClick();
		started(main, DevListActivity.class);
		// Kept to check later that the late list neither replaced nor closed this client.
		MsgClient client = MsgClientManager.getInstanse().getMsgClient();
		// In edit mode SP0001's delete icon is tapped and edit mode is then left, so Desk becomes
		// row 0.
		main.findViewById(R.id.editTextView).performClick();
		listRow(0).findViewById(R.id.devDeleteImageView).performClick();
		main.findViewById(R.id.editTextView).performClick();
		listRow(0).findViewById(R.id.devSwitchImageView).performClick(); // Desk's answer comes after the list
		until(() -> desk.ac && DeviceManager.getInstanse().get(0).pwr_status);
		assertSame(client, MsgClientManager.getInstanse().getMsgClient());
		assertTrue(client.isConnected());
	}

	@Test
	public void repeatDialogSetsOnceWeekDaysAndCustomAndIgnoresAnEmptyCustomField() {
		// Built without an intent, as a fresh add screen.
		AddTaskActivity add = Robolectric.buildActivity(AddTaskActivity.class).setup().get();
		TextView repeat = (TextView) add.findViewById(R.id.repeatTextView);
		// Pressing OK in custom mode with the field empty leaves the days text.
		repeatDialog(add, R.id.customLinearLayout).findViewById(R.id.okButton).performClick();
		assertEquals(str(R.string.days), repeat.getText().toString());
		View dialog = repeatDialog(add, R.id.customLinearLayout);
		((EditText) dialog.findViewById(R.id.customEditText)).setText("3");
		dialog.findViewById(R.id.okButton).performClick();
		assertEquals("3 " + str(R.string.custom), repeat.getText().toString());
		dialog = repeatDialog(add, R.id.weekLinearLayout);
		((CheckBox) dialog.findViewById(R.id.week1CheckBox)).setChecked(true);
		((CheckBox) dialog.findViewById(R.id.week7CheckBox)).setChecked(true);
		dialog.findViewById(R.id.okButton).performClick();
		assertEquals(str(R.string.timing_w7) + " " + str(R.string.timing_w1) + " ", repeat.getText().toString());
	}

	/** A record on the plug as the app writes it: times in seconds of the day (-1 off), a date as seconds + 28800. */
	private void sched(int seq, int pwrType, int repeatMode, String date, int open, int close) throws Exception {
		StandInPlug.Sched s = new StandInPlug.Sched();
		// seq and the mode fields are bytes in Sched; the values these tests use (0 to 5) fit.
		s.seq = (byte) seq;
		s.enable = 1;
		s.pwrType = (byte) pwrType;
		s.repeatMode = (byte) repeatMode;
		if (date != null)
			s.date = (int) (new SimpleDateFormat("yyyy-MM-dd").parse(date).getTime() / 1000 + 8 * 3600);
		s.open = open;
		s.close = close;
		plug.scheds.add(s);
	}

	/** Lists the plug, opens its detail from its row and waits for each outlet's schedules. */
	private void openDetail(int acRows, int usbRows) {
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.devicePullToRefreshListView)).getRefreshableView();
		AppHost.pullToRefresh(main);
		// Waits until the list has a row beyond its header and footer views and device 0 has a
		// client before tapping it.
		until(() -> list.getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount()
				&& DeviceManager.getInstanse().get(0).client != null);
		listRow(0).findViewById(R.id.contentLinearLayout).performClick();
		// Robolectric does not launch a started activity, so the detail is built from the intent
		// MainActivity recorded.
		detailScreen = Robolectric.buildActivity(DevListActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		detail = detailScreen.get();
		// Waits for the given row counts on the 220V (0) and USB (1) pages.
		until(() -> rows(0) == acRows && rows(1) == usbRows);
	}

	/** A row of the device list in MainActivity. */
	private View listRow(int position) {
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.devicePullToRefreshListView)).getRefreshableView();
		// Idling applies posted adapter updates, and the layout call makes the ListView create the
		// child views that getChildAt needs.
		ShadowLooper.idleMainLooper();
		list.layout(0, 0, 480, 800);
		// getChildAt counts visible children including headers, so with one header and first
		// visible position 0, position 0 is child 1.
		return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	/** Selects the USB outlet in the detail, as a swipe of its switch pager does. */
	private void showUsbPage() {
		((ViewPager) detail.findViewById(R.id.switchViewPager)).setCurrentItem(1);
	}

	private static <T extends Activity> T started(Activity from, Class<T> type) {
		// getNextStartedActivity takes the intent the activity last started; idling then runs work
		// posted during setup.
		T a = Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
		ShadowLooper.idleMainLooper();
		return a;
	}

	/** The list of the detail's page: 0 is 220V, 1 is USB. */
	private ListView page(int pwrType) {
		ShadowLooper.idleMainLooper();
		// The page index equals pwrType, taken from the pager's children in order; the layout call
		// gives the list the child rows that row reads.
		ListView list = (ListView) ((ViewGroup) detail.findViewById(R.id.pager)).getChildAt(pwrType).findViewById(R.id.deviceList_page1);
		list.layout(0, 0, 480, 800);
		return list;
	}

	private int rows(int pwrType) {
		return page(pwrType).getCount();
	}

	private View row(int pwrType, int position) {
		return page(pwrType).getChildAt(position);
	}

	private String text(int pwrType, int position) {
		return AppHost.screenText(row(pwrType, position));
	}

	private static void setTime(Activity a, int layout, int hour, int minute) {
		a.findViewById(layout).performClick();
		// The click opens a TimePickerDialog, taken as the latest dialog; its positive button
		// applies the time.
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Opens the repeat dialog and picks a mode in it; returns the dialog's view. */
	private static View repeatDialog(AddTaskActivity add, int mode) {
		add.findViewById(R.id.repeatRelativeLayout).performClick();
		// Runs the pending transaction that shows the dialog fragment, so the lookup finds it
		// right away.
		add.getFragmentManager().executePendingTransactions();
		View dialog = ((RepeatDialogFragment) add.getFragmentManager().findFragmentByTag("")).getView();
		// The mode is picked before the caller fills in fields and presses okButton.
		dialog.findViewById(mode).performClick();
		return dialog;
	}

	private String str(int id) {
		return main.getString(id);
	}

	private int color(int id) {
		// Resolves the color resource to the int that getCurrentTextColor returns, for the row
		// color checks.
		return main.getResources().getColor(id);
	}
}
