/*
 * Handles file work for the app. The portrait is cached as portrait.png in the cache dir, where it
 * can be saved, looked up or returned as a uri. Content uris are resolved to file paths, and a
 * download is streamed to external storage with progress callbacks. getPortraitFile is the only
 * test for a cached portrait, so saving or deleting that file is what switches the portrait on and
 * off.
 */
package com.sky.smarthome.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.sky.smarthome.ApplicationEx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class FileUtils {
	private static final String PORTRAIT_NAME = "portrait.png";

	public interface DownloadListener {
		void updateProgress(int total, int current);
	}

	/**
	 * 头像缓存文件, null when none has been saved yet.
	 */
	public static File getPortraitFile(Context context) {
		File file = new File(context.getCacheDir(), PORTRAIT_NAME);
		// The exists check makes null mean "no portrait yet" for every caller.
		return file.exists() ? file : null;
	}

	public static void saveBitmap2Cache(Bitmap bitmap, Context context) {
		// Overwrites any earlier portrait; a failed write is only logged.
		File file = new File(context.getCacheDir(), PORTRAIT_NAME);
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// PNG is lossless, so the quality value 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(out);
		}
	}

	public static Uri getPortraitUri(Context context) {
		File file = getPortraitFile(context);
		return file != null ? Uri.fromFile(file) : null;
	}

	/**
	 * file: and plain paths as they are; content: through the media store.
	 */
	public static String getRealFilePath(Context context, Uri uri) {
		String scheme = uri.getScheme();
		// No scheme means a bare path, which is returned unchanged.
		if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
			return uri.getPath();
		}
		String path = null;
		if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			Cursor cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
			if (cursor != null) {
				// An empty cursor or a missing DATA column leaves path null.
				if (cursor.moveToFirst()) {
					int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
					if (index > -1) {
						path = cursor.getString(index);
					}
				}
				cursor.close();
			}
		}
		return path;
	}

	/**
	 * Saves the connection's body as dir/name under the app's external files dir; null on failure.
	 */
	public File write2SDFromInput(String dir, String name, HttpURLConnection conn, DownloadListener listener) {
		Context context = ApplicationEx.getInstance();
		File root = context.getExternalFilesDir(null);
		if (root == null) {
			root = context.getFilesDir();
		}
		File folder = new File(root, dir);
		// If the folder cannot be created, opening the file throws and the method returns null.
		folder.mkdirs();
		File file = new File(folder, name);
		InputStream in = null;
		OutputStream out = null;
		try {
			// getContentLength gives -1 when the length is unknown, and total is then passed on as
			// -1.
			int total = conn.getContentLength();
			in = conn.getInputStream();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[4 * 1024];
			int current = 0;
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				current += len;
				// Called after every chunk of up to 4 KB with the running byte count; listener
				// must not be null.
				listener.updateProgress(total, current);
			}
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
			// Any read or write error returns null, and the partial file is left on disk.
			file = null;
		} finally {
			closeQuietly(in);
			closeQuietly(out);
			// Disconnected in every case, so the caller must not reuse conn.
			conn.disconnect();
		}
		return file;
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
