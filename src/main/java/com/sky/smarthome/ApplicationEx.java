/*
 * Process-wide setup and shared state for the app. onCreate loads localized label arrays,
 * configures the dhroid framework and its local database, and starts the message client layer, the
 * ConnectionManager thread and SmartHomeService. It then restores scenes, devices and groups from
 * the database and lets Wi-Fi deliver multicast. Most data lives in static fields that other
 * classes read and write directly, such as needLogin and hasLogin, which ConnectionManager's loop
 * checks before connecting.
 */
package com.sky.smarthome;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.sky.smarthome.service.SmartHomeService;
import com.sky.smarthome.utils.AndroidPerference;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.duohuo.dhroid.Const;
import net.duohuo.dhroid.Dhroid;
import net.duohuo.dhroid.adapter.ValueFix;
import net.duohuo.dhroid.db.DhDB;
import net.duohuo.dhroid.dialog.DialogImpl;
import net.duohuo.dhroid.dialog.IDialog;
import net.duohuo.dhroid.eventbus.EventBus;
import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.Instance;
import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.dhroid.ioc.IocContainer;
import net.duohuo.dhroid.ioc.annotation.Inject;

public class ApplicationEx extends Application {
	private static final String TAG = "[ApplicationEx]";
	private static ApplicationEx mApplication;

	public static String[] mDevTypeDecripe; //设备def 配置文件，用户显示设备名称
	public static String[] mRepeatString; //定时模块 显示的重复类型
	public static String[] mWeekString; //定时模块 星期描述
	public static UserInfo userinfo; // 用户信息
	static int mSSTIP_ID;
	static String mToken;
	static String addSn;
	
	public static ConnectionManager mConnectionManager;
	
	public static boolean PhoteChange = true;

	/**
	 * 用于判断当前视图（或布局）所处的模式：
	 * 私有模式和公有模式
	 */
	public static boolean isPublic = true;
	
	/*********************相关的数据集合*********************/
	static List<DeviceGroup> groupList = null;
	public static List<Scene> sceneList; //情景模式列表
	public static boolean needLogin = false;
	static String mUid = "00000";
	DeviceManager mDeviceManager;

	static boolean mIsLogin = false; // 是否已登陆用户
	public static boolean hasRegister = false; // 当前用户是否已经注册
	public static boolean hasLogin = false; // 当前用户是否已经登录
	public static int needUpdateCount = 0;// 设备数据还需要更新的数据个数

	/**
	 * Shared cached pool: idle threads are reused and new ones are created on demand.
	 */
	public static ExecutorService FULL_TASK_EXECUTOR = Executors
			.newCachedThreadPool();
	
	/**
	 * Returns the instance stored by onCreate; before onCreate has run this is null.
	 */
	public static synchronized Application getInstance() {
		return mApplication;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mApplication = this;
		
		// init device type describe
		mDevTypeDecripe = new String[]{
				getInstance().getResources().getString(R.string.socket),
				getInstance().getResources().getString(R.string.light),
				getInstance().getResources().getString(R.string.air_purifier),
				getInstance().getResources().getString(R.string.humidifier),
				getInstance().getResources().getString(R.string.dehumidifier),
				getInstance().getResources().getString(R.string.bell),
				getInstance().getResources().getString(R.string.camera),
				getInstance().getResources().getString(R.string.stb)
		};
		mRepeatString = new String[] {
				getResources().getString(R.string.once),
				getResources().getString(R.string.days),
				getResources().getString(R.string.custom)
		};
		
		// Index 0 holds timing_w7 and indexes 1 to 6 hold timing_w1 to timing_w6.
		mWeekString = new String[] {
				getResources().getString(R.string.timing_w7),
				getResources().getString(R.string.timing_w1),
				getResources().getString(R.string.timing_w2),
				getResources().getString(R.string.timing_w3),
				getResources().getString(R.string.timing_w4),
				getResources().getString(R.string.timing_w5),
				getResources().getString(R.string.timing_w6),
		};
		
		// These Const values are set before Dhroid.init and db.init, and db.init is where
		// DATABASE_VERSION is passed on.
		Const.netadapter_page_no = "p";
		Const.netadapter_step = "step";
		Const.response_data = "data";
		Const.netadapter_step_default = 7;
		Const.netadapter_json_timeline = "pubdate";
		Const.DATABASE_VERSION = 20;// 数据库
		Const.net_pool_size = 30;// 网络线程池
		Const.net_error_try = true;// 网络异常重试

		Dhroid.init(this);
		Ioc.bind(DialogImpl.class).to(IDialog.class)
				.scope(Instance.InstanceScope.SCOPE_SINGLETON);
		Ioc.bind(DemoValueFixer.class)
				.to(ValueFix.class)
				.scope(Instance.InstanceScope.SCOPE_SINGLETON);
		DhDB db = IocContainer.getShare().get(DhDB.class);
		db.init("dhdbname", Const.DATABASE_VERSION);
		if (Const.auto_inject) {
			InjectUtil.inject(this);
		}
		
		MsgClientManager.init();
		MsgClientManager.setContext(getApplicationContext());
		// Constructing ConnectionManager starts its thread at once, so it can begin looping before
		// the rest of onCreate has loaded preferences or set needLogin.
		mConnectionManager = new ConnectionManager();
		mPerference.account = "user"; 
		mPerference.load();
		// Auto-login is requested only when both the saved username and password are non-empty;
		// ConnectionManager then calls UserManager.login in its loop.
		if (mPerference.username.length() > 0 && mPerference.password.length() > 0) {
			needLogin = true;
		}
		
		Intent serviceIntent = new Intent();
		serviceIntent.setClass(this, SmartHomeService.class);
		startService(serviceIntent);
		
		/*********************加载本地文件*************************/
		//从本地数据库中恢复情景列表信息
		sceneList = db.queryAll(Scene.class);
		
		//从本地数据库中恢复设备信息配置
		List<Device> devList = db.queryAll(Device.class);
		// DeviceManager is built from the devices restored here, and ConnectionManager later
		// queries it with findDevBySN.
		mDeviceManager = DeviceManager.getInstanse(devList);
		
		//从本地数据库中恢复设备组信息配置
		groupList = db.queryAll(DeviceGroup.class);

		//获得当前手机的IMEI号
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		mUid = tm.getDeviceId();

		WifiManager wifi = (WifiManager) MsgClientManager.getContext().getSystemService(Context.WIFI_SERVICE);
		//允许接收局域网广播/组播包
		WifiManager.MulticastLock multicastLock = wifi.createMulticastLock("multicast.test");
		// The multicast lock lets Wi-Fi deliver multicast and broadcast packets to the app, which
		// the ConnectionManager socket waits for.
		multicastLock.acquire();
	}

	/**
	 * Login status values; mLoginStats starts at LOGIN_STATUS_FAIL.
	 */
	public final int LOGIN_STATUS_FAIL = 0;
	public final int LOGIN_STATUS_TMP = 1;
	public final int LOGIN_STATUS_OK = 2;
	int mLoginStats = LOGIN_STATUS_FAIL;

	@Inject
	DhDB db;
	@Inject
	EventBus bus;
	@Inject
	public AndroidPerference mPerference;
}
