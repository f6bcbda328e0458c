/*
 * Brings the local course catalogue up to date from the site server. A stored query supplies a
 * course id and a lesson id, and these go into a request URL together with device identifiers. The
 * XML reply is parsed once: course rows are written here and lesson rows are handed to the lesson
 * manager. update runs this on a new thread and raises the shared update flag on success, while
 * upgrade can be called directly from other background work.
 */
package com.velreren.houdask.Upgrade;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velreren.houdask.bean.EastStudy;
import com.velreren.houdask.bean.Upgrade;
import com.velreren.houdask.database.DBHelper;
import com.velreren.houdask.manager.LessonManager;
import com.velreren.houdask.util.HttpUtil;
import com.velreren.houdask.util.Utils;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

// 异步更新课程目录
public class AsyncUpdateRunner {

	/**
	 * Attributes copied from each course element when present. A missing attribute leaves that
	 * column out, so replace stores the column's default for it.
	 */
	private static final String[] COURSE_COLUMNS = { "_id", "name", "parentid", "leaf", "sort_order", "info",
			"teacherid", "path", "weibo" };

	/**
	 * 登陆站点服务器并更新本地目录
	 */
	public static void update(final Context context) {
		new Thread() {
			@Override
			public void run() {
				// Runs only when the configured site value equals 1. The flag is set only if the
				// whole upgrade returned true.
				if (Utils.getSiteUrl(context) == 1 && upgrade(context, "")) {
					EastStudy.ISUPDATE = true;
				}
			}
		}.start();
	}

	/**
	 * 向站点服务器请求比本地更新的课程与课件，写入 course 表和 lesson 表。
	 * @return 是否更新成功
	 */
	public static boolean upgrade(Context context, String randSerialNo) {
		DBHelper helper = new DBHelper(context);
		long courseId = 0;
		long lessonId = 0;
		SQLiteDatabase db = helper.getReadableDatabase();
		// The statement's first row gives the course id and its second row gives the lesson id. A
		// missing row leaves that id at 0.
		Cursor cursor = db.rawQuery(Upgrade.UPGRADE_STATEMENT, null);
		if (cursor.moveToNext()) {
			courseId = cursor.getLong(0);
		}
		if (cursor.moveToNext()) {
			lessonId = cursor.getLong(0);
		}
		cursor.close();
		// Closed before the network request, so the database is not held open while waiting on the
		// server.
		db.close();

		String url = Utils.get(context, EastStudy.url) + String.format(EastStudy.UPGRADE_URL_FORMAT, EastStudy.tqpadsn,
				Utils.getTelphoneIMEI(context), randSerialNo == null ? "" : randSerialNo, courseId, lessonId);
		InputStream is = HttpUtil.getInputStream(url);
		// A null stream means the request gave nothing, so no table is touched.
		if (is == null) {
			return false;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(false);
			factory.setIgnoringComments(true);
			Document doc = factory.newDocumentBuilder().parse(is);
			// Courses are committed in their own transaction before lessons are written. If the
			// lesson step throws, the course rows stay stored and the method still returns false.
			updateCourseTable(doc, helper);
			new LessonManager(context).updateLessonTable(doc);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
	}

	private static void updateCourseTable(Document doc, DBHelper helper) {
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			NodeList nodeList = doc.getElementsByTagName(Upgrade.Nodes.COURSE_NODE);
			// One transaction covers every course element, so an exception partway through rolls
			// back all course rows from this reply.
			db.beginTransaction();
			for (int i = 0, len = nodeList.getLength(); i < len; i++) {
				Element element = (Element) nodeList.item(i);
				ContentValues values = new ContentValues();
				for (String column : COURSE_COLUMNS) {
					if (element.hasAttribute(column)) {
						values.put(column, element.getAttribute(column));
					}
				}
				// Inserts new courses, and a row that clashes on a unique key is replaced whole
				// rather than merged.
				db.replace(Upgrade.Nodes.COURSE_NODE, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}
}
