/*
 * Runs the catalogue upgrade in the background behind a modal, non-cancelable progress dialog. It
 * then starts the one-key download task whatever the upgrade's outcome. Without network no dialog
 * is shown and no request is made.
 */
package com.velreren.houdask.Upgrade;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.velreren.houdask.R;
import com.velreren.houdask.bean.EastStudy;

// 一键下载：登录成功后更新目录，再开始下载
public class OneKeyUpgradeTask extends AsyncTask<String, Void, Boolean> {
	private final boolean mNetworkAvailable;
	private final Context context;
	private final String randSerialNo;
	private ProgressDialog mProgressDialog;

	public OneKeyUpgradeTask(boolean aNetworkAvailable, Context context, String randSerialNo) {
		mNetworkAvailable = aNetworkAvailable;
		this.context = context;
		this.randSerialNo = randSerialNo;
	}

	@Override
	protected void onPreExecute() {
		if (mNetworkAvailable) {
			Resources res = context.getResources();
			mProgressDialog = ProgressDialog.show(context, res.getString(R.string.upgrade_title),
					res.getString(R.string.upgrade_message), true, false);
		}
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// Short-circuits to false when offline, so upgrade is never called.
		return mNetworkAvailable && AsyncUpdateRunner.upgrade(context, randSerialNo);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		if (result) {
			EastStudy.ISUPDATE = true;
		}
		// Runs on the main thread after the dialog is dismissed. A failed or skipped update still
		// leads into the download.
		new OneKeyTask(context).execute();
	}
}
