/*
 * Fetches the demo XML from a fixed host on a plain thread. The parsed document and a writable
 * database are handed to Utils.updateDemoTable. Request and parse failures are silently dropped,
 * and the stream is closed in finally.
 */
package com.velreren.houdask.Upgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.velreren.houdask.database.DBHelper;
import com.velreren.houdask.util.HttpUtil;
import com.velreren.houdask.util.Utils;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class DemoThread {
	public static void requestTread(final Context context) {
		new Thread() {
			// Created when the thread object is built, on the calling thread, before run starts.
			DBHelper helper = new DBHelper(context);

			@Override
			public void run() {
				String address = "http://hdmobile.lessons.example/xmlaction!demoxml.do?tqpadsn=%s";
				String targetUrl = String.format(address, "hd0001");
				InputStream is = null;
				try {
					DocumentBuilderFactory dbfactory = DocumentBuilderFactory
							.newInstance();
					dbfactory.setValidating(false);
					dbfactory.setIgnoringComments(true);
					is = HttpUtil.getInputStream(targetUrl);
					// When no stream comes back, parsing and the table update are skipped.
					if (is != null) {
						DocumentBuilder db = dbfactory.newDocumentBuilder();
						Document doc = db.parse(is);
						updateLessonTable(doc);
					}
				} catch (Exception e) {
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (Exception e) {
						}
					}
				}
			}

			// 更新试听表数据
			private void updateLessonTable(Document doc) {
				SQLiteDatabase db = helper.getWritableDatabase();
				try {
					Utils.updateDemoTable(doc, db);
				} finally {
					// Ends the transaction and closes the database whether or not updateDemoTable
					// throws.
					db.endTransaction();
					db.close();
				}
			}
		}.start();
	}
}
