/*
 * Moves chat messages between the local chat table and the server on background threads. chat and
 * uploadFile each send one outgoing text or picture, keyed by the row _id the caller has already
 * stored, and only log the HTTP status. requestTread starts a poller that runs every six seconds
 * while on Wi-Fi. It asks the server for answers after the highest outgoing _id, inserts unseen
 * ones through updateChatTable, and posts message 1 to the given Handler when rows were added. The
 * poller and updateChatTable share one DBHelper and the bNewMsg flag.
 */
package com.velreren.houdask.ui.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import com.velreren.houdask.bean.Chat;
import com.velreren.houdask.bean.EastStudy;
import com.velreren.houdask.database.DBHelper;
import com.velreren.houdask.util.HttpUtil;
import com.velreren.houdask.util.ImageUtil;
import com.velreren.houdask.util.NetUtil;
import com.velreren.houdask.util.Utils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AsyncChatRunner {

	/**
	 * Ten seconds, used as both connect and read timeout in uploadFile only; the poller uses
	 * EastStudy.CONNECTION_TIMEOUT instead.
	 */
	private static final int TIME_OUT = 10 * 1000; // 超时时间
	private static final String CHARSET = "utf-8"; // 设置编码
	private static final String TAG = "uploadFile";

	/**
	 * Runs uploadFile on a new thread, and uploadFile itself starts another thread, so this
	 * returns at once and any failure is only printed or dropped.
	 */
	public static void uploadImage(final String url, final Context context, final Chat chat) {
		new Thread() {
			@Override
			public void run() {
				try {
					uploadFile(url, context, chat);
				} catch (Exception e) {
				}
			}
		}.start();
	}

	public static void chat(final Context context, Chat chat) {
		new Thread() {
			@Override
			public void run() {
				try {
					// The EastStudy.questionxml pattern gets four arguments in order: the serial
					// constant, the device IMEI, the message text URL-encoded as UTF-8, and the
					// local row id that the caller set after its insert.
					String url = String.format(Utils.get(context, "url") + EastStudy.questionxml, EastStudy.tqpadsn,
							Utils.getTelphoneIMEI(context), URLEncoder.encode(chat.getContent(), CHARSET), chat.get_id());
					// Only the status code is used; the response body is ignored and a failure
					// just prints the stack trace.
					Log.e(TAG, "response code:" + HttpUtil.getResponseCode(url));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Returns the started thread so the caller can interrupt it; an interrupt at any point makes
	 * the next sleep throw at once, and the loop then returns.
	 */
	public static Thread requestTread(final Context context,final Handler mHandler) {
		Thread poller = new Thread() {
			DBHelper helper = new DBHelper(context);
			boolean bNewMsg = false;

			@Override
			public void run() {
				while (true) {
					try {
						// Sleeping before each poll means the first request goes out six seconds
						// after start.
						Thread.sleep(6000);
					} catch (InterruptedException e) {
						// interrupted by the main screen's onDestroy
						return;
					}
					// Off Wi-Fi the whole round is skipped and the loop goes back to sleep.
					if (NetUtil.isWifi(context)) {
						SQLiteDatabase db = helper.getWritableDatabase();
						String imei = Utils.getTelphoneIMEI(context);
						String mainurl = Utils.get(context,"url");
						if(mainurl.equals("")){
							mainurl = Utils.get(context,"url");
						}
						Long mobile_qid = 0l;
						
						try{
							// Type 1 rows are the ones this device sent (ChatActivity stores them
							// with type 1); the highest such _id is sent as mobile_qid, and it
							// stays 0 if the cursor has no row.
							Cursor cursor = db.rawQuery("SELECT MAX(_id) FROM chat where type=1", null);
							if (cursor.moveToFirst()) {
								mobile_qid = cursor.getLong(0);
							}
							cursor.close();
							// The database is closed here and reopened in updateChatTable, so no
							// connection is held open across the network call.
							db.close();
						}catch (Exception e) {
						}
												
						String answerUrl = String.format(mainurl + "/xmlaction!answerxml.do?tqpadsn=hd0001&tqpadmac=%s&mobile_qid=%s",
								imei,mobile_qid);
						URL url;
						HttpURLConnection conn = null;
						InputStream inStream = null;
						try {
							url = new URL(answerUrl);
							conn = (HttpURLConnection) url
									.openConnection();
							conn.setInstanceFollowRedirects(true);
							conn.setConnectTimeout(EastStudy.CONNECTION_TIMEOUT);
							conn.connect();

							// A content length of -1 (unknown) still passes; only an explicitly
							// empty body is skipped.
							if (HttpURLConnection.HTTP_OK == conn
									.getResponseCode()
									&& conn.getContentLength() != 0) {
								DocumentBuilderFactory factory = DocumentBuilderFactory
										.newInstance();
								factory.setValidating(false);
								factory.setIgnoringComments(true);
								inStream = conn
										.getInputStream();
								DocumentBuilder builder = factory
										.newDocumentBuilder();
								// Any parse, network or database error lands in the empty catch
								// below, and the round is simply repeated after the next sleep.
								Document doc = builder.parse(inStream);
									updateChatTable(doc);
								}
						} catch (Exception e) {

						}finally{
							if (conn != null)
								conn.disconnect();
							try{
							if (inStream != null)
								inStream.close();
							}catch (Exception e) {
							}
						}
					}
				}
			}

			/**
			 * 解析xml，更新数据库中的数据。
			 * 
			 * @param doc
			 */
			private void updateChatTable(Document doc) {
				// All inserts for one reply share a single transaction; an exception before
				// setTransactionSuccessful rolls back every insert of this reply and propagates to
				// the catch in run.
				SQLiteDatabase db = helper.getWritableDatabase();
				try {
					NodeList nodeList = doc.getElementsByTagName("chat");
					Element element;
					// One ContentValues is reused for every element; content, date and name are
					// overwritten on each pass, but photo has to be removed explicitly or the
					// previous row's picture would be copied.
					ContentValues values = new ContentValues();
					db.beginTransaction();
					for (int i = 0, l = nodeList.getLength(); i < l; i++) {
						element = (Element) nodeList.item(i);
						values.put("content",
								element.getAttribute("content"));
						values.put("date",
								element.getAttribute("dateline") + "000");
						values.put("name", "老师");

						// The date is the duplicate key: an answer whose date already exists in
						// any row is skipped, so a reply returned on every poll is inserted only
						// once.
						Cursor cursor = db.rawQuery(
								"SELECT name FROM chat WHERE date = ?",
								new String[] { element.getAttribute("dateline")
										+ "000" });

						if (!cursor.moveToFirst()) {
							values.remove("photo");
							String photo = element
									.getAttribute("photo");
							if (photo != null
									&& !photo.equals("")
									&& !photo.equals("null")) {
								try {
									// The picture is downloaded and compressed inline; if that
									// fails, the row is still inserted without a photo.
									values.put("photo",ImageUtil.compressPicture(ImageUtil.getImageFromUrl(photo)));
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							db.insert("chat", null, values);
							bNewMsg = true;
						}
						cursor.close();
					}

					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
					db.close();
				}
				// Message 1 is sent only after the transaction has ended and only when at least
				// one row was inserted; the flag is then cleared for the next poll.
				if (bNewMsg) {
					mHandler.obtainMessage(1).sendToTarget();
					bNewMsg = false;
				}
			}
		};
		poller.start();
		return poller;
	}

	/**
	 * Starts its own thread and returns at once, so it can be called from the UI thread.
	 */
	static void uploadFile(final String uploadFile, final Context context,
			final Chat chat) {
		new Thread() {
			/*
			 * 上传文件到服务器
			 */
			@Override
			public void run() {
				int res = 0;
				String imei = Utils.getTelphoneIMEI(context);
				String mainurl = Utils.get(context,"url");
				// Uses the same question endpoint as chat but with empty content; the picture
				// travels as the request body, with the row id passed as mobile_qid.
				String RequestURL = String
						.format(mainurl
								+ "/xmlaction!questionxml.do?tqpadsn=%s&ajax=yes&tqpadmac=%s&content=%s&mobile_qid=%s",
								"hd0001",imei, "", chat.get_id());
				// A random UUID as the boundary makes a collision with bytes inside the image
				// unlikely.
				String BOUNDARY = UUID.randomUUID().toString(); // 边界标识 随机生成
				String PREFIX = "--", LINE_END = "\r\n";
				String CONTENT_TYPE = "multipart/form-data"; // 内容类型

				HttpURLConnection conn = null;
				try {
					URL url = new URL(RequestURL);
					conn = (HttpURLConnection) url.openConnection();
					conn.setReadTimeout(TIME_OUT);
					conn.setConnectTimeout(TIME_OUT);
					conn.setDoInput(true); // 允许输入流
					conn.setDoOutput(true); // 允许输出流
					conn.setUseCaches(false); // 不允许使用缓存
					conn.setRequestMethod("POST"); // 请求方式
					conn.setRequestProperty("Charset", CHARSET); // 设置编码
					conn.setRequestProperty("connection", "keep-alive");
					conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY);

					// Every "thumb" is stripped from the path before opening the file, so
					// a/thumbx.jpg becomes a/x.jpg.
					File file = new File(uploadFile.replace("thumb", ""));
					if (file != null) {
						/**
						 * 当文件不为空，把文件包装并且上传
						 */
						DataOutputStream dos = new DataOutputStream(
								conn.getOutputStream());
						// The part header is the boundary line, a Content-Disposition naming the
						// form field importfile and the file name, a content type, and then an
						// empty line that separates the headers from the bytes.
						StringBuffer sb = new StringBuffer();
						sb.append(PREFIX);
						sb.append(BOUNDARY);
						sb.append(LINE_END);
						/**
						 * name为上传文件的表单字段名，
						 * filename是文件的名字，包含后缀名
						 */
						sb.append("Content-Disposition: form-data; name=\"importfile\"; filename=\""
								+ file.getName() + "\"" + LINE_END);
						sb.append("Content-Type: application/octet-stream; charset="
								+ CHARSET + LINE_END);
						sb.append(LINE_END);
						dos.write(sb.toString().getBytes());
						InputStream is = new FileInputStream(file);
						byte[] bytes = new byte[1024];
						int len = 0;
						// Copies the file in 1024-byte chunks, so it is never held in memory
						// whole.
						while ((len = is.read(bytes)) != -1) {
							dos.write(bytes, 0, len);
						}
						is.close();
						dos.write(LINE_END.getBytes());
						// The closing boundary carries two trailing dashes, which ends the
						// multipart body after its single part.
						byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END)
								.getBytes();
						dos.write(end_data);
						dos.flush();
						/**
						 * 获取响应码 200=成功
						 */
						res = conn.getResponseCode();
						Log.e(TAG, "response code:" + res);
					}

				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (conn != null)
						conn.disconnect();
				}
			};
		}.start();
	}
}
