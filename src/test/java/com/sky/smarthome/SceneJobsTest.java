/*
 * Covers scenes, saved groups of plugs with an open or close step for each, through the menu's
 * scene page: adding, editing, deleting and running them, with three plugs SC1, SC2 and SC3.
 * Screens are chained by hand: open builds the next activity from the intent the previous one
 * started, and result hands a finished screen's result back to its starter. A scene is stored as a
 * name plus sn and operate, two matching comma lists, and stored reads the database back in that
 * form so a save can be checked as one string. scene puts a scene into the database and
 * ApplicationEx.sceneList.
 */
package com.sky.smarthome;

import static com.sky.smarthome.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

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
import org.robolectric.shadows.ShadowToast;

import standin.StandInPlug;

/** The scene jobs, from the menu's "my scene" against three stand-in plugs: add, edit, delete, run. */
@RunWith(RobolectricTestRunner.class)
public class SceneJobsTest {
	private StandInPlug.Plug a, b, c;
	private MainActivity main;

	@Before
	public void start() {
		StandInPlug box = StandInPlug.get();
		box.reset();
		a = box.addPlug("SC1", "A");
		b = box.addPlug("SC2", "B");
		c = box.addPlug("SC3", "C");
		AppHost.pointAtThisMachine();
		main = AppHost.startMain().get();
	}

	@After
	public void stop() {
		AppHost.stop();
	}

	@Test
	public void addedSceneIsSavedListedAndStillThereAfterRestart() {
		// A new scene starts with every plug in it, so removeAll empties it and only the two
		// picked plugs end up in it.
		listed();
		View scenes = scenes();
		scenes.findViewById(R.id.addDeviceTextView).performClick();
		SceneAddActivity add = open(main, SceneAddActivity.class);
		ListView rows = add.findViewById(R.id.sceneListView);
		removeAll(add, rows);
		add.findViewById(R.id.addDeviceTextView).performClick();
		SceneDeviceAddActivity pick = open(add, SceneDeviceAddActivity.class);
		ListView picks = ((PullToRefreshListView) pick.findViewById(R.id.devicePullToRefreshListView)).getRefreshableView();
		// Picks rows 0 and 2; endTextView finishes the picker with their serials joined by commas.
		row(picks, 0).findViewById(R.id.checkImageView).performClick();
		row(picks, 2).findViewById(R.id.checkImageView).performClick();
		pick.findViewById(R.id.endTextView).performClick();
		assertEquals("SC1,SC3", shadowOf(pick).getResultIntent().getStringExtra("SnList"));
		result(add, pick);
		// Row 0 is toggled, all-select turns every switch on, all-unselect turns every switch off,
		// then row 0 is tapped again, so SC1 ends open and SC3 close.
		row(rows, 0).findViewById(R.id.devSwitchImageView).performClick();
		add.findViewById(R.id.allSelectTextView).performClick();
		assertEquals(R.drawable.switch_on, icon(row(rows, 0), R.id.devSwitchImageView));
		add.findViewById(R.id.allUnselectTextView).performClick();
		row(rows, 0).findViewById(R.id.devSwitchImageView).performClick();
		((EditText) add.findViewById(R.id.sceneNameEditText)).setText("Night");
		add.findViewById(R.id.saveTextView).performClick();
		// Saving finishes the add screen; once its result is handed to main, the scene page lists
		// Night and the database holds it.
		result(main, add);
		assertEquals("Night\n", names(scenes));
		assertEquals("Night SC1,SC3 open,close", stored());

		AppHost.stop(); // the restart: ApplicationEx reads the scenes back from the database
		RuntimeEnvironment.getApplication().onCreate();
		AppHost.pointAtThisMachine();
		main = AppHost.startMain().get();
		assertEquals("Night\n", names(scenes()));
	}

	@Test
	public void tappedSceneIsEditedAndSavedBack() {
		listed();
		// The scene goes straight into the database and sceneList; tapping its name opens the edit
		// screen filled in, and row 1's switch turns SC2 from open to close.
		scene("Night", "SC1,SC2", "open,open");
		View scenes = scenes();
		row(list(scenes), 0).findViewById(R.id.sceneNameTextView).performClick();
		SceneAddActivity edit = open(main, SceneAddActivity.class);
		EditText name = edit.findViewById(R.id.sceneNameEditText);
		assertEquals("Night", name.getText().toString());
		row(edit.findViewById(R.id.sceneListView), 1).findViewById(R.id.devSwitchImageView).performClick();
		name.setText("Evening");
		edit.findViewById(R.id.saveTextView).performClick();
		result(main, edit);
		assertEquals("Evening\n", names(scenes));
		assertEquals("Evening SC1,SC2 open,close", stored());
	}

	@Test
	public void scenesAreDeletedByEditIconAndByLongPress() {
		scene("One", "SC1", "open");
		scene("Two", "SC2", "open");
		scene("Three", "SC3", "open");
		View scenes = scenes();
		// In edit mode, the delete icon removes One at once with no dialog; a long press on Two
		// shows only a confirm dialog, and its positive button removes it from the list and the
		// database.
		scenes.findViewById(R.id.editTextView).performClick();
		row(list(scenes), 0).findViewById(R.id.sceneDeleteImageView).performClick();
		assertEquals("Two\nThree\n", names(scenes));
		AppHost.longPress(row(list(scenes), 0).findViewById(R.id.sceneNameTextView));
		assertNull(shadowOf(main).getNextStartedActivity()); // only the dialog, no edit screen
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("Three\n", names(scenes));
		assertEquals("Three SC3 open", stored());
	}

	@Test
	public void runningSceneSwitchesItsPlugsAsItSays() {
		// SC3 starts with both outlets on, so its close step has something to turn off, while SC2
		// is in no scene and must stay off.
		c.ac = c.usb = true;
		listed();
		scene("Night", "SC1,SC3", "open,close");
		// The enable icon runs the scene, applying each plug's step to both of its outlets.
		row(list(scenes()), 0).findViewById(R.id.sceneEnableImageView).performClick();
		until(() -> a.ac && a.usb && !c.ac && !c.usb);
		assertFalse(b.ac || b.usb);
		// Back on the device list, a pull must redraw row 0 as switched on and row 2's outlets as
		// off.
		main.show_menu();
		main.findViewById(R.id.gohome_layout).performClick();
		ShadowLooper.idleMainLooper();
		AppHost.pullToRefresh(main);
		ListView devices = ((PullToRefreshListView) main.findViewById(R.id.devicePullToRefreshListView)).getRefreshableView();
		until(() -> icon(row(devices, 0), R.id.devSwitchImageView) == R.drawable.switch_on
				&& icon(row(devices, 2), R.id.v220IconImageView) == R.drawable.v220_icon_off
				&& icon(row(devices, 2), R.id.usbIconImageView) == R.drawable.usb_icon_off);
	}

	@Test
	public void sceneWithoutPlugIsRefusedAndEmptyNameTakesTheDefault() {
		listed();
		View scenes = scenes();
		scenes.findViewById(R.id.addDeviceTextView).performClick();
		SceneAddActivity add = open(main, SceneAddActivity.class);
		// With no plug in it, save is refused by a toast and the screen stays open; back then
		// leaves it.
		removeAll(add, add.findViewById(R.id.sceneListView));
		add.findViewById(R.id.saveTextView).performClick();
		// The toast is checked against a literal, not a resource string.
		assertEquals("您还未添加设备", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		add.findViewById(R.id.backImageView).performClick();
		// A fresh add screen saved untouched takes every plug, each open, and its empty name
		// becomes the my_scene string.
		scenes.findViewById(R.id.addDeviceTextView).performClick();
		add = open(main, SceneAddActivity.class);
		add.findViewById(R.id.saveTextView).performClick();
		result(main, add);
		assertEquals(main.getString(R.string.my_scene) + " SC1,SC2,SC3 open,open,open", stored());
	}

	/** The three plugs found by a pull on the device list. */
	private void listed() {
		// Done once DeviceManager holds all three devices; the list rows themselves are not read.
		AppHost.pullToRefresh(main);
		until(() -> DeviceManager.getInstanse().size() == 3);
	}

	/** A stored scene, as ApplicationEx restores it at start. */
	private static void scene(String name, String sn, String operate) {
		Scene s = new Scene();
		s.name = name;
		s.sn = sn;
		s.operate = operate;
		IocContainer.getShare().get(DhDB.class).save(s);
		// Both the database and ApplicationEx.sceneList get the scene, so the scene page and
		// stored() both see it.
		ApplicationEx.sceneList.add(s);
	}

	/** The stored scenes, as "name sn operate" each. */
	private static String stored() {
		StringBuilder sb = new StringBuilder();
		List<Scene> all = IocContainer.getShare().get(DhDB.class).queryAll(Scene.class);
		for (Scene s : all)
			sb.append(sb.length() > 0 ? "; " : "").append(s.name + " " + s.sn + " " + s.operate);
		return sb.toString();
	}

	/** Opens "my scene" from the menu: the scene page's view. */
	private View scenes() {
		main.show_menu();
		main.findViewById(R.id.my_scene_layout).performClick();
		ShadowLooper.idleMainLooper();
		// The scene page is the fragment in content_frame once the click's posted work has run.
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
	}

	private static ListView list(View scenes) {
		return ((PullToRefreshListView) scenes.findViewById(R.id.devicePullToRefreshListView)).getRefreshableView();
	}

	/** The scene names the page lists, one a line. */
	private static String names(View scenes) {
		ListView list = list(scenes);
		StringBuilder sb = new StringBuilder();
		// Counts data rows only; the assertions expect each name followed by a newline, as in
		// "Two\nThree\n".
		for (int i = 0; i < list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount(); i++)
			sb.append(AppHost.screenText(row(list, i).findViewById(R.id.sceneNameTextView)));
		return sb.toString();
	}

	/** Edit mode, then each row's delete icon: the new scene's list is left empty. */
	private static void removeAll(Activity add, ListView rows) {
		add.findViewById(R.id.editTextView).performClick();
		// Always deletes row 0, read again on each pass, until no rows are left; row() idles the
		// looper, so the list is redrawn after each delete.
		while (rows.getCount() > 0)
			row(rows, 0).findViewById(R.id.sceneDeleteImageView).performClick();
	}

	/** Follows the screen from last started, as Android does. */
	private static <T extends Activity> T open(Activity from, Class<T> type) {
		return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	/** The finished screen's result handed back to the one that started it. */
	private static void result(Activity to, Activity finished) {
		assertTrue(finished.isFinishing());
		// Passes the finished screen's starting intent, result code and result data to the
		// starter, as a finished activity's result would arrive.
		shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	private static View row(ListView list, int position) {
		// Idles first so a pending redraw has laid out the rows before a child is read; the
		// position is moved past the headers and the first visible row.
		ShadowLooper.idleMainLooper();
		return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	private static int icon(View parent, int id) {
		return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
