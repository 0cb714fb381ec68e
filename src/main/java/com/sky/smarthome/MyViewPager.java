/*
 * setScrollble switches both touch hooks at once. The flag starts true, so the pager swipes like a
 * plain ViewPager until it is turned off.
 */
package com.sky.smarthome;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be turned off. Pages still change through setCurrentItem.
 */
public class MyViewPager extends ViewPager {
	// false: touches are ignored, so the user cannot swipe
	private boolean mScrollble = true;

	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Takes effect from the next touch event.
	 */
	public void setScrollble(boolean scrollble) {
		mScrollble = scrollble;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mScrollble) {
			// Returning false declines the gesture, so the pager never starts a drag.
			return false;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Not intercepting lets the children of the page keep their clicks.
		if (!mScrollble) {
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
