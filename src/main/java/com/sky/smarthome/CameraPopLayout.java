/*
 * Shows a single image in a square overlay window drawn above other apps. instance builds one
 * shared object on its first call and takes the window manager, screen size and inflated layout
 * from that first context; later contexts are ignored. showLayout either loads a bitmap from a URL
 * or takes one directly, then adds the layout to the window manager. dismissLayout removes it, and
 * mIsShowView keeps add and remove paired so each runs once per showing. Bitmaps can also be read
 * from the cache directory under a name derived from their URL.
 */
package com.sky.smarthome;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CameraPopLayout implements OnKeyListener, OnClickListener {

	private final String TAG = "CameraPopLayout";
	private final boolean DEBUG = true;

	private static CameraPopLayout mDoorPopLayout = null;

	/** We need a Context for parts of the System */
	private Context mContext = null;

	/** This is the System level Window Manager */
	private WindowManager mWindowManager = null;

	/** Holds the default screen width value for this device */
	private int mDefaultScreenWidth = 0;

	/** Holds the default screen height value for this device */
	private int mDefaultScreenHeight = 0;

	/** The Layout Parameters for the WindowManager */
	private WindowManager.LayoutParams mWindowLayoutParams = null;

	/** Here we hold a reference to our root layout */
	private LinearLayout mDoorPopRelativeLayout = null;

	/** Holds the width of our background image */
	private int mBackgroundWidth = 0;

	/** Holds the height of our background image */
	private int mBackgroundHeight = 0;

	/** Keeps track of whether we are currently showing the view or not */
	private boolean mIsShowView = false;

	private RelativeLayout mDoorPopVideoRelativeLayout = null;
	
	private ImageView mImageView;

	private ImageView mDoorPopImageView = null;

	private boolean mHasDoorOpen = false;

	public static CameraPopLayout instance(Context context) {
		if (mDoorPopLayout == null) {
			mDoorPopLayout = new CameraPopLayout();

			mDoorPopLayout.mContext = context;

			LayoutInflater inflater = LayoutInflater.from(mDoorPopLayout.mContext);

			mDoorPopLayout.initDoorBell(inflater);
		}

		return mDoorPopLayout;
	}

	/**
	 * Show the View
	 * 
	 * @param url
	 */
	public void showLayout(String url) {

		// Does nothing while the overlay is shown, so a second call neither downloads nor adds the
		// view twice. The download blocks the calling thread; if it fails, the window still opens
		// with a null bitmap.
		if (!mIsShowView) {
			if (DEBUG)
				Log.v(TAG, url);
			Bitmap bm = getHttpBitmap(url);
			mImageView.setImageBitmap(bm);
			
			mIsShowView = true;
			
			mWindowManager.addView(mDoorPopRelativeLayout, mWindowLayoutParams);
		}
	}
	
	public void showLayout(Bitmap bm) {
		if (!mIsShowView) {
			mImageView.setImageBitmap(bm);
			
			mIsShowView = true;
			
			mWindowManager.addView(mDoorPopRelativeLayout, mWindowLayoutParams);
		}
	}
	
	/**
	 * Downloads and decodes an image over HTTP with a 5000 ms connect timeout; any exception is
	 * printed and null is returned, and null also comes back when the data cannot be decoded as an
	 * image.
	 */
	public Bitmap getHttpBitmap(String data) {
		Bitmap bitmap = null;
		HttpURLConnection urlConn = null;
		try {
			URL url = new URL(data);
			// 使用HttpURLConnection打开连接
			urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setConnectTimeout(5000);
			urlConn.setDoInput(true);
			urlConn.connect();// 链接
			// 将得到的数据转化成InputStream
			InputStream is = urlConn.getInputStream();
			Log.i("TAG", "*********inputstream**" + is);
			// 将InputStream转换成bitmap
			bitmap = BitmapFactory.decodeStream(is);
			Log.i("TAG", "*********bitmap****" + bitmap);
			is.close();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Also when reading or decoding failed; this closes its stream too.
			if (urlConn != null)
				urlConn.disconnect();
		}
		return bitmap;
	}
	
	public Bitmap getBitmap(String s) {
		Bitmap b = null;
		try {
			URL u = new URL(s);
			InputStream is = u.openStream();
			b = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return b;
	}
	/**
	 * Dismiss the view
	 */
	public void dismissLayout() {

		// Only removes the view when it was added, since removing a view that is not attached
		// would throw.
		if (mIsShowView) {
			if (DEBUG)
				Log.v(TAG, "dimissLayout");

			mWindowManager.removeView(mDoorPopRelativeLayout);

			mIsShowView = false;
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {

		boolean ret = false;

		/** We set the keycode for the BACK button */
		final int BACK_KEY_CODE = KeyEvent.KEYCODE_BACK;

		// Back closes the overlay and consumes the key; other keys are left to the window.
		if (BACK_KEY_CODE == keyCode) {

			dismissLayout();

			ret = true;
		}

		return ret;
	}

	@SuppressLint("NewApi")
	private void initDoorBell(LayoutInflater inflater) {

		mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

		Display display = mWindowManager.getDefaultDisplay();
		Point point = new Point();
		display.getSize(point);
		mDefaultScreenWidth = point.x;
		mDefaultScreenHeight = point.y;

		// Height is set to the screen width, making a square as wide as the screen and centered
		// vertically: on a 1080 by 1920 screen it is 1080 by 1080 at x 0, y (1920 - 1080) / 2 =
		// 420.
		final int ACTUAL_WIDTH = mDefaultScreenWidth;
		final int ACTUAL_HEIGHT = mDefaultScreenWidth;
		final int ACTUAL_X = (mDefaultScreenWidth - ACTUAL_WIDTH) / 2;
		final int ACTUAL_Y = (mDefaultScreenHeight - ACTUAL_HEIGHT) / 2;

		mDoorPopRelativeLayout = (LinearLayout) inflater.inflate(R.layout.mydialog, null);

		LinearLayout closeLayout = (LinearLayout) mDoorPopRelativeLayout.findViewById(R.id.close_layout);
		mImageView = (ImageView) mDoorPopRelativeLayout.findViewById(R.id.facebook_icon);
		// The close area dismisses the overlay the same way the back key does.
		closeLayout.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				dismissLayout();
			}
			
		});
		
		mWindowLayoutParams = new WindowManager.LayoutParams();

		// A system alert window sits above other apps; with LEFT and TOP gravity, x and y are
		// offsets from the top-left corner.
		mWindowLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		mWindowLayoutParams.format = PixelFormat.RGBA_8888;
		mWindowLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		mWindowLayoutParams.width = ACTUAL_WIDTH;
		mWindowLayoutParams.height = ACTUAL_HEIGHT;
		mWindowLayoutParams.x = ACTUAL_X;
		mWindowLayoutParams.y = ACTUAL_Y;

	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Turns a URL into a flat file name: the scheme and host up to the first slash are dropped,
	 * separator characters become plus signs, and runs of plus signs collapse. For example, a path
	 * a/b.jpg?x=1 after the host becomes a+b+jpg+x+1. Null in gives null out.
	 */
	public static String replaceUrlWithPlus(String url) {
		String result = null;
		if (url != null) {
			result = url.replaceAll("http://(.)*?/", "").replaceAll("[.:/,%?&=]", "+").replaceAll("[+]+", "+");
		}
		return result;
	}

	/**
	 * Reads the bitmap stored in the app cache directory under the name replaceUrlWithPlus gives
	 * for url; a missing file or a read error yields null.
	 */
	public static Bitmap getLoacalBitmap(String url) {
		Bitmap bitmap = null;
		try {
			FileInputStream fis = new FileInputStream(ApplicationEx.getInstance().getCacheDir().getAbsolutePath()
					+ File.separator + replaceUrlWithPlus(url));
			bitmap = BitmapFactory.decodeStream(fis); // 把流转化为Bitmap图片
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

}
