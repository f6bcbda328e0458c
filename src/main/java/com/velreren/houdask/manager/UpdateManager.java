/*
 * Offers a software update and carries it out. A notice dialog asks the user; agreeing opens a
 * progress dialog and starts a thread that streams the package into a fixed file. The thread
 * reports through a handler bound to the thread that built this manager, so that thread needs a
 * looper. The handler moves the progress bar, dismisses the dialog, and after a full download
 * launches the system installer. Cancel sets a volatile flag that the copy loop checks before each
 * read.
 */
package com.velreren.houdask.manager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.velreren.houdask.R;
import com.velreren.houdask.bean.EastStudy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 软件更新：询问是否更新，下载新版本安装包并启动安装。
 */
public class UpdateManager {
	/**
	 * Handler message codes. The thread sends 0 on cancel or error, and 0 falls to the default
	 * branch, which only closes the dialog.
	 */
	private static final int DOWNLOAD = 1;
	private static final int DOWNLOAD_FINISH = 2;

	private final Context mContext;
	/**
	 * Written by the download thread and read by the handler as a percentage.
	 */
	private int progress;
	private volatile boolean cancelUpdate = false;
	private ProgressBar mProgress;
	private Dialog mDownloadDialog;

	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD:
				mProgress.setProgress(progress);
				break;
			case DOWNLOAD_FINISH:
				mDownloadDialog.dismiss();
				installApk();
				break;
			default:
				mDownloadDialog.dismiss();
				break;
			}
		}
	};

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	public void showNoticeDialog(final String apkUrl) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.soft_update_title);
		builder.setMessage(R.string.soft_update_info);
		builder.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The only path that starts a download; the other button just closes the notice.
				showDownloadDialog(apkUrl);
			}
		});
		builder.setNegativeButton(R.string.soft_update_later, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void showDownloadDialog(String apkUrl) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.soft_updating);
		View v = LayoutInflater.from(mContext).inflate(R.layout.softupdate_progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		builder.setView(v);
		builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The loop stops at its next check. The partial file stays on disk, and code 0
				// means no install follows.
				cancelUpdate = true;
			}
		});
		mDownloadDialog = builder.create();
		mDownloadDialog.show();
		new DownloadApkThread(apkUrl).start();
	}

	private File apkFile() {
		return new File(EastStudy.DOWNLOAD_PATH, EastStudy.APK_NAME);
	}

	private class DownloadApkThread extends Thread {
		private final String apkUrl;

		DownloadApkThread(String apkUrl) {
			this.apkUrl = apkUrl;
		}

		@Override
		public void run() {
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(apkUrl).openConnection();
				conn.setConnectTimeout(EastStudy.CONNECTION_TIMEOUT);
				conn.connect();
				// With no reported length this is -1, and the computed percentage comes out
				// negative.
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();
				// Overwrites any earlier package at the same path.
				FileOutputStream fos = new FileOutputStream(apkFile());
				int count = 0;
				byte[] buf = new byte[1024];
				int numread;
				while (!cancelUpdate && (numread = is.read(buf)) > 0) {
					fos.write(buf, 0, numread);
					count += numread;
					// The float cast avoids integer truncation: 512000 of 2048000 bytes gives 0.25
					// × 100 = 25.
					progress = (int) (((float) count / length) * 100);
					mHandler.sendEmptyMessage(DOWNLOAD);
				}
				fos.close();
				is.close();
				// Finish is sent only when the loop ended without cancel.
				mHandler.sendEmptyMessage(cancelUpdate ? 0 : DOWNLOAD_FINISH);
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(0);
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	}

	private void installApk() {
		File apkfile = apkFile();
		// Does nothing if the file is missing.
		if (!apkfile.exists()) {
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
		// NEW_TASK lets the installer start even when the context is not an activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(i);
	}
}
