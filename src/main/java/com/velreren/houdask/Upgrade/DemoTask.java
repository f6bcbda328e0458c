/*
 * Refreshes the demo lesson list for AllCourseActivity as an AsyncTask. When the network was
 * available at construction, onPreExecute shows an indeterminate, non-cancelable progress dialog.
 * doInBackground fetches the demo XML from a fixed host and hands the parsed document to
 * LessonManager.updateDemoTable. onPostExecute dismisses the dialog, and the result string is
 * always null.
 */
package com.velreren.houdask.Upgrade;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.velreren.houdask.R;
import com.velreren.houdask.bean.EastStudy;
import com.velreren.houdask.manager.DownloadManager;
import com.velreren.houdask.manager.LessonManager;
import com.velreren.houdask.ui.allcourse.AllCourseActivity;
import com.velreren.houdask.util.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

//异步更新演示目录列表
public class DemoTask extends AsyncTask<Void, Void, String> {
	private boolean mNetworkAvailable;
	private AllCourseActivity context;
	private LessonManager lessonManager;
	public DownloadManager downloadManager;
	private ProgressDialog mProgressDialog;

	public DemoTask(final Context context) {
		mNetworkAvailable = Utils.isNetworkAvailable(context);
		// context must be an AllCourseActivity, or construction throws ClassCastException.
		this.context = (AllCourseActivity) context;
		downloadManager = DownloadManager.getInstance(context, EastStudy.maxThreadCount);
		lessonManager = new LessonManager(context);
	}

	@Override
	protected void onPostExecute(String result) {
		// The dialog is null when the network was unavailable or showing it failed.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		mProgressDialog = null;
	}

	@Override
	protected void onPreExecute() {
		try {
			if (mNetworkAvailable) {
				Resources res = context.getResources();
				// No title, indeterminate and not cancelable, so the user cannot dismiss it while
				// the task runs.
				mProgressDialog = ProgressDialog.show(context, null,
						res.getString(R.string.donwload_status_pedding), true,
						false);
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected String doInBackground(Void... params) {
		// The fixed host is used rather than the stored url, and the request is made even when
		// mNetworkAvailable is false; errors are only printed.
		String targetUrl = String.format(
				"http://hdmobile.lessons.example/xmlaction!demoxml.do?tqpadsn=%s",
				"hd0001");
		InputStream is = null;
		HttpURLConnection conn = null;
		try {
			URL url = new URL(targetUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setInstanceFollowRedirects(true);
			conn.setConnectTimeout(EastStudy.CONNECTION_TIMEOUT);
			conn.connect();
			// Only a 200 reply with non-zero length is parsed; otherwise the table is left
			// unchanged.
			if (conn.getResponseCode() == 200
					&& conn.getContentLength() != 0) {
				DocumentBuilderFactory dbfactory = DocumentBuilderFactory
						.newInstance();
				dbfactory.setValidating(false);
				dbfactory.setIgnoringComments(true);
				is = conn.getInputStream();
				Document doc = dbfactory.newDocumentBuilder().parse(is);
				lessonManager.updateDemoTable(doc);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
		return null;
	}
}
