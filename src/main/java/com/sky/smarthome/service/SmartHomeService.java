/*
 * Android Service that starts the app's background work once a bound client hands over a handler.
 * onCreate registers this service's handler with MsgTools, and a SHOW_IMAGE message on it shows a
 * bitmap in the camera popup. LocalBinder.setHandler stores the caller's handler and starts
 * ServiceThread, which logs in when needed, starts the connection in monitor mode, registers a
 * connectivity receiver, then requests user info and an upgrade check, passing each the stored
 * handler. The receiver restarts the connection when a network is usable, and otherwise marks all
 * devices false, sends UPDATE_ALL and stops the connection.
 */
package com.sky.smarthome.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.sky.smarthome.ApplicationEx;
import com.sky.smarthome.CameraPopLayout;
import com.sky.smarthome.Constant;
import com.sky.smarthome.DeviceManager;
import com.sky.smarthome.MsgClientManager;
import com.sky.smarthome.MsgTools;
import com.sky.smarthome.UserManager;

public class SmartHomeService extends Service {

	private static final String TAG = "SmartHomeService";
	public Handler mMainActivityHandler;
	/**
	 * Returned from every onBind; clients call setHandler on it to start the work.
	 */
	private final IBinder mBinder = new LocalBinder();
	private ConnectivityManager connectivityManager;
	private NetworkInfo info;

	private DeviceManager mDeviceManager;
	/**
	 * Written on ServiceThread and read by onDestroy on another thread, hence volatile; it stays
	 * false until the thread has registered the receiver.
	 */
	private volatile boolean mReceiverRegistered;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate called.");

		// mDeviceManager starts null, so this block runs on the first onCreate of an instance.
		if (mDeviceManager == null) {
			MsgTools.setServiceHandler(mHandler);
			mDeviceManager = DeviceManager.getInstanse();
		}
	}

	@SuppressLint("NewApi")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand called.");

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.i(TAG, "onStart called.");
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "onBind called.");
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(TAG, "onUnbind called.");
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		MsgClientManager.setContext(null);
		MsgClientManager.unInit();
		
		// Undoes the registration made in ServiceThread.run, once that has been made.
		if (mReceiverRegistered)
			unregisterReceiver(mReceiver);
		Log.i(TAG, "onDestroy called.");
	}

	public class LocalBinder extends Binder {
		/**
		 * Each call starts a new ServiceThread, so a second call repeats login, connection start
		 * and receiver registration.
		 */
		public void setHandler(Handler handler) {
			mMainActivityHandler = handler;
			ServiceThread serviceThread = new ServiceThread();
			serviceThread.start();
		}
	}

	/**
	 * Built as a field, so with the no-argument constructor it binds to the looper of the thread
	 * creating the service; it is handed to MsgTools in onCreate.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case Constant.SHOW_IMAGE:
				// For this case msg.obj must be a Bitmap, or the cast throws ClassCastException.
				Bitmap bm = (Bitmap) msg.obj;
				CameraPopLayout mLayoutCamera = CameraPopLayout
						.instance(MsgClientManager.getContext());
				mLayoutCamera.showLayout(bm);

				break;

			default:
				break;
			}
		}

		void dismissLayoutCamera() {
			CameraPopLayout mLayoutCamera = CameraPopLayout
					.instance(MsgClientManager.getContext());
			mLayoutCamera.dismissLayout();
		}
	};

	class ServiceThread extends Thread {
		@Override
		public void run() {

			// Steps run in order on this worker thread: login only when ApplicationEx.needLogin is
			// set, then connection start, receiver registration, and last the user-info and
			// upgrade requests.
			UserManager um = new UserManager();
			if (ApplicationEx.needLogin) {
				um.login();
			}

			ApplicationEx.mConnectionManager.mMonitorMode = true;
			ApplicationEx.mConnectionManager.startConnect();

			IntentFilter mFilter = new IntentFilter();
			mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			SmartHomeService.this.registerReceiver(mReceiver, mFilter);
			// Set only after registerReceiver returns, so onDestroy never unregisters a receiver
			// that was not registered.
			mReceiverRegistered = true;

			um.updateUserInfo(ApplicationEx.getInstance(), mMainActivityHandler);
			um.checkApkUpgrade(ApplicationEx.getInstance(), mMainActivityHandler);
		}
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				Log.d("mark", "网络状态已经改变");
				connectivityManager = (ConnectivityManager) SmartHomeService.this
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				info = connectivityManager.getActiveNetworkInfo();
				// A null NetworkInfo means no active network; both that and an unavailable network
				// take the disconnect branch.
				if (info != null && info.isAvailable()) {
					String name = info.getTypeName();
					// Called on every connectivity change that reports a usable network, whatever
					// the current connection state.
					ApplicationEx.mConnectionManager.startConnect();
					Log.d("mark", "当前网络名称：" + name);
				} else {
					// Devices are marked false and UPDATE_ALL is sent before the connection stops.
					MsgTools.setAll(DeviceManager.getInstanse().getAll(), false);
					MsgTools.sendMsg(0, MsgTools.UPDATE_ALL, null);
					
					ApplicationEx.mConnectionManager.stopConnect();
					Log.d("mark", "没有可用网络");
				}
			}
		}
	};
}
