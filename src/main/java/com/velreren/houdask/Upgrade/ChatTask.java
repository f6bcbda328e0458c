/*
 * Fetches new teacher chat messages in the background and stores them in the local chat table.
 * doInBackground builds the request with prepareUrl, which sends the highest chat _id of type 1 as
 * mobile_qid. It then parses the XML reply and passes it to updateChatTable. Each chat element
 * whose date is not already present is inserted within one transaction. Nothing is requested when
 * the network was unavailable at construction.
 */
package com.velreren.houdask.Upgrade;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.velreren.houdask.bean.EastStudy;
import com.velreren.houdask.database.DBHelper;
import com.velreren.houdask.util.ImageUtil;
import com.velreren.houdask.util.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

// 与老师聊天
public class ChatTask extends AsyncTask<String, Long, Void> {
	/**
	 * Holds the result of Utils.getSiteUrl when prepareUrl had to fetch the site address;
	 * otherwise it stays 0.
	 */
	int nLoginRet = 0;
	private DBHelper helper;
	private final boolean mNetworkAvailable;
	private Context context;

	public ChatTask(Context context) {
		// Availability is checked once here, not when the task runs, and context must be an
		// Activity or the cast throws.
		mNetworkAvailable = Utils.isNetworkAvailable((Activity) context);
		this.context = context;
		helper = new DBHelper(context);
	}

	@Override
	protected Void doInBackground(String... params) {
		if (mNetworkAvailable) {
			InputStream is = null;
			HttpURLConnection conn = null;
			try {
				URL url = new URL(prepareUrl());
				conn = (HttpURLConnection) url.openConnection();
				conn.setInstanceFollowRedirects(true);
				conn.setConnectTimeout(EastStudy.CONNECTION_TIMEOUT);
				conn.connect();
				if (conn.getResponseCode() == 200
						&& conn.getContentLength() != 0) {
					DocumentBuilderFactory dbfactory = DocumentBuilderFactory
							.newInstance();
					dbfactory.setValidating(false);
					dbfactory.setIgnoringComments(true);
					is = conn.getInputStream();
					Document doc = dbfactory.newDocumentBuilder().parse(is);
					updateChatTable(doc);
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
		}
		return null;
	}

	// 准备请求与老师聊天内容的Url
	public String prepareUrl() {
		SQLiteDatabase db = helper.getWritableDatabase();
		String imei = Utils.getTelphoneIMEI(context);
		String mainurl = Utils.get(context, "url");
		if (mainurl.equals("")) {
			// With no stored base address, getSiteUrl is called first and the key is read again.
			nLoginRet = Utils.getSiteUrl(context);
			mainurl = Utils.get(context, "url");
		}
		String address = mainurl + "/xmlaction!answerxml.do?tqpadsn=%s&tqpadmac=%s&mobile_qid=%s";
		// Stays 0 if the query throws or returns no row.
		Long mobile_qid = 0L;
		try {
			Cursor cursor = db.rawQuery(
					"SELECT MAX(_id) FROM chat where type=1",
					null);
			if (cursor.moveToFirst()) {
				mobile_qid = cursor.getLong(0);
			}
			cursor.close();
			// Closes the database here; updateChatTable opens its own.
			db.close();
		} catch (Exception e) {
		}
		return String.format(address, "hd0001", imei, mobile_qid);
	}

	// 插入chat表中尚不存在的聊天记录
	public void updateChatTable(final Document doc) {
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			NodeList nodeList = doc.getElementsByTagName("chat");
			// One ContentValues is reused for every element, so content, date and name are
			// overwritten each pass.
			ContentValues cv = new ContentValues();
			db.beginTransaction();
        for (int i = 0, len = nodeList.getLength(); i < len; i++) {
			Element e = (Element) nodeList.item(i);
			cv.put("content", e.getAttribute("content"));
			// Appending "000" multiplies the dateline by 1000 as text: "1500000000" becomes
			// "1500000000000".
			cv.put("date", e.getAttribute("dateline") + "000");
			cv.put("name", "老师");
			// Duplicates are detected by date alone, so any existing row with the same date makes
			// this message be skipped.
			Cursor cursor = db.rawQuery("SELECT name FROM chat WHERE date = ?",
					new String[] { e.getAttribute("dateline") + "000" });
			if (!cursor.moveToFirst()) {
				// Clears the previous message's photo so it is not carried into this insert.
				cv.remove("photo");
				String imgUrl = e.getAttribute("photo");
				if(!imgUrl.equals("")) {
					try {
						String img = ImageUtil.compressPicture(ImageUtil.getImageFromUrl(imgUrl));
						cv.put("photo", img);
					} catch(Exception e1) {
						e1.printStackTrace();
					}
				}
				db.insert("chat", null, cv);
			}
			cursor.close();
		}
		// Reached only if the loop finishes; an exception rolls back every insert in this call.
		db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}
}
