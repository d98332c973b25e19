/*
 * Each call starts a new thread that fetches a Bitmap through load(), where any exception becomes
 * null. The thread then posts the view change to the activity's UI thread, because views may only
 * be touched there.
 */
package com.yh.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.yh.cws.IndexActivity;

/**
 * Loads pictures from the network off the main thread and shows them on it.
 */
public class ImageHelp {

	/**
	 * 加载网络图片到ImageView
	 */
	public static void getImgFromHttp(final Activity activity, final ImageView img, final String url) {
		new Thread() {
			@Override
			public void run() {
				final Bitmap bitmap = load(url);
				// Nothing is posted on failure, so the view keeps what it showed before.
				if (bitmap != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							img.setImageBitmap(bitmap);
						}
					});
				}
			}
		}.start();
	}

	/**
	 * 加载广告图片：成功时显示img，否则显示默认的img1
	 */
	public static void getImgFromHttp2(final Activity activity, final ImageView img, final ImageView img1, final String path) {
		new Thread() {
			@Override
			public void run() {
				final Bitmap bitmap = load(path);
				// Posted on success and failure alike, so exactly one of img and img1 ends up
				// visible.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (bitmap != null) {
							img.setImageBitmap(bitmap);
							img.setVisibility(View.VISIBLE);
							img1.setVisibility(View.GONE);
						} else {
							img1.setVisibility(View.VISIBLE);
							img.setVisibility(View.GONE);
						}
					}
				});
			}
		}.start();
	}

	/** 地址无效或下载失败时返回null */
	private static Bitmap load(String url) {
		try {
			return IndexActivity.getHttpBitmap(url);
		} catch (Exception e) {
			return null;
		}
	}
}
