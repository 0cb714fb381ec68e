package com.sky.smarthome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start: starts the stand-ins of stubs/ on this machine, points the app's settings
 * at them, launches MainActivity under Robolectric and prints what the screen shows.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		AppHost.pointAtThisMachine();
		MainActivity main = AppHost.startMain().get();
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper();
		System.out.println("=== device list ===");
		System.out.print(AppHost.screenText(main.getWindow().getDecorView()));
		main.show_menu();
		ShadowLooper.idleMainLooper();
		System.out.println("=== menu ===");
		System.out.print(AppHost.screenText(main.findViewById(R.id.menu_frame)));
	}
}
