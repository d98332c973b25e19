/*
 * showNoticeDialog is the entry point. Its confirm button opens the progress dialog and starts a
 * worker thread that streams the download into cws.apk. The worker never touches views: it stores
 * progress and posts DOWNLOAD, DOWNLOAD_FINISH or DOWNLOAD_FAILED to mHandler on the main looper.
 * The handler then moves the bar, dismisses the dialog, shows a toast or launches the installer.
 * cancelUpdate is set by the dialog's cancel button and checked by the worker between chunks.
 */
package com.yh.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.yh.cws.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Offers a newer version: shows its notes, downloads the package at UrlHelp.UPDATE_URL with a
 * progress bar, then hands the file to the package installer.
 */
public class UpdateManager {
	private static final int DOWNLOAD = 1;
	private static final int DOWNLOAD_FINISH = 2;
	private static final int DOWNLOAD_FAILED = 3;

	private Context mContext;
	private ProgressBar mProgress;
	private Dialog mDownloadDialog;
	/**
	 * Percent from 0 to 100, written by the worker thread and read by mHandler.
	 */
	private int progress;
	private boolean cancelUpdate = false;
	private File apkFile;

	/**
	 * Bound to the main looper, so handleMessage runs on the UI thread whichever thread sends.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD:
				mProgress.setProgress(progress);
				break;
			case DOWNLOAD_FINISH:
				mDownloadDialog.dismiss();
				installApk();
				break;
			case DOWNLOAD_FAILED:
				mDownloadDialog.dismiss();
				Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	/**
	 * 显示软件更新对话框
	 * @param content 更新说明
	 */
	public void showNoticeDialog(String content) {
		new AlertDialog.Builder(mContext).setTitle("软件更新").setMessage(content)
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showDownloadDialog();
					}
				}).setNegativeButton("稍后更新", null).show();
	}

	private void showDownloadDialog() {
		View v = LayoutInflater.from(mContext).inflate(R.layout.softupdate_progress, null);
		// mProgress and mDownloadDialog are assigned here, before the worker starts, because
		// mHandler uses both as soon as the first message arrives.
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		mDownloadDialog = new AlertDialog.Builder(mContext).setTitle("正在更新").setView(v)
				.setNegativeButton("取消更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						cancelUpdate = true;
					}
				}).show();
		// Networking must stay off the main thread, where Android rejects it.
		new Thread() {
			@Override
			public void run() {
				downloadApk();
			}
		}.start();
	}

	private void downloadApk() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(UrlHelp.UPDATE_URL).openConnection();
			int length = conn.getContentLength();
			InputStream is = conn.getInputStream();
			File dir = mContext.getExternalFilesDir(null);
			// Uses the app's external files folder, or internal storage when that is unavailable;
			// an earlier cws.apk is overwritten.
			apkFile = new File(dir != null ? dir : mContext.getFilesDir(), "cws.apk");
			FileOutputStream fos = new FileOutputStream(apkFile);
			int count = 0;
			byte[] buf = new byte[4096];
			int numread;
			// cancelUpdate is checked before each read, so a cancel takes effect within one
			// 4096-byte chunk.
			while (!cancelUpdate && (numread = is.read(buf)) != -1) {
				fos.write(buf, 0, numread);
				count += numread;
				// 2,500,000 of 10,000,000 bytes gives 25. The 100L keeps the product in long so it
				// cannot overflow int above about 21 MB. An unknown length (-1) shows 0.
				progress = length > 0 ? (int) (count * 100L / length) : 0;
				mHandler.sendEmptyMessage(DOWNLOAD);
			}
			fos.close();
			is.close();
			// A cancelled download sends no message; the cancel button already closed the dialog,
			// and the partial file stays.
			if (!cancelUpdate) {
				mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception lands here, including an error status that makes getInputStream throw.
			mHandler.sendEmptyMessage(DOWNLOAD_FAILED);
		}
	}

	/** 交给系统安装程序 */
	private void installApk() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		// Needed when mContext is not an Activity, since starting an activity from another context
		// requires a new task.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(i);
	}
}
