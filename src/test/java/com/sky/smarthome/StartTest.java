/*
 * Robolectric tests of the app's start and of its service. The first starts MainActivity and
 * checks the menu and content fragments, then checks that show_menu makes the menu visible with
 * the login text. The second destroys an unbound SmartHomeService and expects no MsgClientManager
 * to remain. AppHost.stop runs after each test.
 */
package com.sky.smarthome;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.sky.smarthome.service.SmartHomeService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void stop() {
		AppHost.stop();
	}

	@Test
	public void appStartsWithMenuAndDeviceList() {
		AppHost.pointAtThisMachine();
		assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationEx);
		MainActivity main = AppHost.startMain().get();
		// Idling lets the fragment transactions run before the lookups.
		ShadowLooper.idleMainLooper();

		MenuFragment menu = (MenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		assertNotNull(menu);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DeviceListFragment);
		assertNotNull(main.findViewById(R.id.devicePullToRefreshListView));

		main.show_menu();
		assertTrue(main.findViewById(R.id.menu_frame).getVisibility() == View.VISIBLE);
		String text = AppHost.screenText(main.findViewById(R.id.menu_frame));
		assertTrue(text, text.contains(main.getString(R.string.user_login)));
	}

	@Test
	public void serviceDestroyedBeforeAnyoneBoundItEndsCleanly() {
		Robolectric.buildService(SmartHomeService.class).create().destroy();
		// After a service that was never bound is destroyed, getInstanse gives null.
		assertNull(MsgClientManager.getInstanse());
	}
}
