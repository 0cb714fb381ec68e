/*
 * Hosts the side menu and the content area, and swaps content fragments when other screens ask. It
 * binds SmartHomeService for its lifetime. On connection the service receives mHandler, so it can
 * ask the menu to refresh, and because the handler belongs to the main thread the refresh runs
 * there.
 */
package com.sky.smarthome;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.sky.smarthome.service.SmartHomeService;

/**
 * The launcher. MenuFragment stays in menu_frame, the screens take turns in content_frame.
 * Binding SmartHomeService and handing it mHandler starts the service's work thread.
 */
public class MainActivity extends FragmentActivity {
	private View mMenuFrame;
	private boolean mBound = false;

	/** what==0: user info, portrait or app version changed, so the menu refreshes. */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				MenuFragment menu = (MenuFragment) getSupportFragmentManager().findFragmentById(R.id.menu_frame);
				// null when the menu fragment is not attached yet.
				if (menu != null)
					menu.changeText();
			}
		}
	};

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			((SmartHomeService.LocalBinder) service).setHandler(mHandler);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mMenuFrame = findViewById(R.id.menu_frame);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, new MenuFragment())
				.replace(R.id.content_frame, new DeviceListFragment())
				.commit();
		// bindService returns false when the service cannot be bound; only a true result is
		// unbound in onDestroy.
		mBound = bindService(new Intent(this, SmartHomeService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		if (mBound)
			unbindService(mConnection);
		super.onDestroy();
	}

	/** Shows fragment in place of the current screen and closes the menu. */
	public void switchContent(Fragment fragment) {
		// Without addToBackStack the replaced screen is discarded, so back does not return to it.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
		mMenuFrame.setVisibility(View.GONE);
	}

	/** Shows fragment on top of the current screen; back returns to it. */
	public void addNewContent(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment)
				.addToBackStack(null).commit();
		mMenuFrame.setVisibility(View.GONE);
	}

	/** Opens the menu, or closes it when it is open. */
	public void show_menu() {
		mMenuFrame.setVisibility(mMenuFrame.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open menu; only when the menu is closed does it go back or leave.
		if (mMenuFrame.getVisibility() == View.VISIBLE)
			mMenuFrame.setVisibility(View.GONE);
		else
			super.onBackPressed();
	}
}
