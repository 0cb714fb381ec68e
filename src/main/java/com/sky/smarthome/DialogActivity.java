/*
 * Shows a remote picture. Each URL, from the launching intent or a later one, is fetched on a new
 * thread and posted back to the UI thread, and mUrl decides which result still counts. Downloads
 * are never cancelled; a stale or failed one is simply not shown.
 */
package com.sky.smarthome;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows the picture at the "URL" extra (the doorbell snapshot). The close button finishes.
 * Started with SINGLE_TOP, so a new picture while this one shows arrives in onNewIntent.
 */
public class DialogActivity extends Activity {
	private ImageView mPictureImageView;
	// URL of the picture wanted now; an older download that ends later is dropped
	private String mUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_picture);
		mPictureImageView = (ImageView) findViewById(R.id.pictureImageView);
		findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		load(getIntent().getStringExtra("URL"));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent() return the latest request.
		setIntent(intent);
		load(intent.getStringExtra("URL"));
	}

	/**
	 * Downloads on a background thread and shows the bitmap on the UI thread.
	 */
	private void load(final String url) {
		// Set before the empty check, so even an empty URL makes a download still running drop its
		// result.
		mUrl = url;
		if (url == null || url.length() == 0) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				final Bitmap bitmap = getHttpBitmap(url);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Runs on the UI thread, where mUrl is also written, so the comparison
						// sees the newest request; isFinishing skips a screen that is closing.
						if (bitmap != null && url.equals(mUrl) && !isFinishing()) {
							mPictureImageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		}.start();
	}

	// null when the download or the decoding fails
	private static Bitmap getHttpBitmap(String url) {
		Bitmap bitmap = null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// 5 s to connect and 10 s between reads; a timeout arrives as an exception and yields
			// null.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			conn.setDoInput(true);
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return bitmap;
	}
}
