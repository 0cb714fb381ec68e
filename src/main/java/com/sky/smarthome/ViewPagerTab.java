/*
 * Contains only the nested Callback interface; the class itself has no state or methods.
 */
package com.sky.smarthome;

/**
 * Page indicator of the job pager. Only its callback is used: ViewPageFragment implements it to
 * mark the current page.
 */
public class ViewPagerTab {

	public interface Callback {
		// current: index of the page now shown (0 = 220V, 1 = USB)
		void setCurrentPonit(int current);
	}
}
