package com.sky.smarthome;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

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
		System.out.println("account server at " + standin.AccountServer.get().base + " (SMS codes are printed here)");
		standin.UpdateServer.get().setApk(0.9, new byte[] { 1 }, "an older version: no prompt");
		standin.SmartConfigListener.get().setNetwork("HomeWiFi", "12345678"); // a plug waiting for SmartConfig
		standin.StandInPlug.get().addPlug("SP0001", "Living room"); // two plugs behind the transit box
		standin.StandInPlug.get().addPlug("SP0002", "Desk");
		standin.PlugLanPort.get(); // the plug's LAN port, for its settings screen's firmware check
		MainActivity main = AppHost.startMain().get();
		// The sleep gives the service's network threads real time to get replies; idling the
		// looper then runs the work they posted to the main thread.
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper();
		AppHost.pullToRefresh(main); // the refresh ends when both plugs have answered
		PullToRefreshBase<?> list = (PullToRefreshBase<?>) main.findViewById(R.id.devicePullToRefreshListView);
		// This polls for at most 100 × 50 ms, about 5 s, and runs the looper each time so the
		// refresh's completion can be delivered; the list is printed even if it is still
		// refreshing.
		for (int i = 0; i < 100 && list.isRefreshing(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		System.out.println("=== device list ===");
		System.out.print(AppHost.screenText(main.getWindow().getDecorView()));
		// show_menu opens the menu, and idling the looper lets it lay out before its text is read
		// from menu_frame.
		main.show_menu();
		ShadowLooper.idleMainLooper();
		System.out.println("=== menu ===");
		System.out.print(AppHost.screenText(main.findViewById(R.id.menu_frame)));
	}
}
