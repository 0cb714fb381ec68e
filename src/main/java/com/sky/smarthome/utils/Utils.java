/*
 * Static helpers with no shared state: they convert seconds of the day to and from "HH:mm", turn a
 * packed int into a dotted IPv4 string, build a local time from picker fields for formatting, and
 * scale dp to pixels.
 */
package com.sky.smarthome.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Utils {

	/**
	 * Seconds of the day (as the plug's schedule record carries them) to "HH:mm".
	 */
	public static String long2hour(int seconds) {
		int hour = seconds / 3600;
		// Leftover seconds are dropped; for example, 45296 gives hour 12 and minute 2096 / 60 =
		// 34, so the result is "12:34".
		int minute = seconds % 3600 / 60;
		return String.format("%02d:%02d", hour, minute);
	}

	/**
	 * "HH:mm" to seconds of the day; the inverse of long2hour.
	 */
	public static int hour2long(String hour) {
		String[] parts = hour.split(":");
		// Both parts must be present and numeric, or the split or the parse throws.
		return Integer.parseInt(parts[0].trim()) * 3600 + Integer.parseInt(parts[1].trim()) * 60;
	}

	/**
	 * Little-endian: the low byte is the first number.
	 */
	public static String intToIp(int ip) {
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
	}

	// month is zero-based, as Calendar and the pickers give it
	public static String formatTime(int year, int month, int day, int hour, int minute, String pattern) {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		return sdf.format(getTimeInMillis(year, month, day, hour, minute));
	}

	public static long getTimeInMillis(int year, int month, int day, int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		// Clearing first keeps the current second and millisecond out of the result, so the same
		// fields always give the same millis.
		calendar.clear();
		calendar.set(year, month, day, hour, minute, 0);
		return calendar.getTimeInMillis();
	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds positive values to the nearest pixel; for example, 3
		// dp at density 1.5 is 4.5, and 4.5 + 0.5 gives 5.
		return (int) (dpValue * scale + 0.5f);
	}
}
