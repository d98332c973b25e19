/*
 * Holds only the banner's wrap-around flag, false from construction, and the click callback that
 * receives the tapped advert, its index and its view.
 */
package com.selnerel.lib;

import android.view.View;

import com.selnerel.bean.ADInfo;

/**
 * Sliding advert banner. isCycle tells whether the pages wrap around; they do not until cycling
 * is switched on.
 */
public class CycleViewPager {
	private boolean isCycle = false;

	public boolean isCycle() {
		return isCycle;
	}

	/**
	 * 广告点击回调
	 */
	public interface ImageCycleViewListener {
		public void onImageClick(ADInfo info, int position, View imageView);
	}
}
