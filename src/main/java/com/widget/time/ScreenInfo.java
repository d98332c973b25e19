/*
 * Fills a DisplayMetrics once, in the constructor, from the activity's default display; getHeight
 * reads that snapshot, so a later rotation is not reflected.
 */
package com.widget.time;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Size of the screen the given activity is shown on, in pixels.
 */
public class ScreenInfo {
	private DisplayMetrics dm = new DisplayMetrics();

	public ScreenInfo(Activity activity) {
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
	}

	public int getHeight() {
		return dm.heightPixels;
	}
}
