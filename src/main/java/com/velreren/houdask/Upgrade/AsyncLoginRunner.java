/*
 * Logs in to a site server on a background thread and stores the site address it returns. It sends
 * a GET with a fixed device serial and the app version, then parses the XML reply. When the last
 * SUCCESS element's value is "1", it saves the last non-empty randserial value under key "url"
 * with Utils.add, where the other runners read their base address. Every failure is swallowed
 * silently.
 */
package com.velreren.houdask.Upgrade;

import android.content.Context;

import com.velreren.houdask.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

// 异步登陆
public class AsyncLoginRunner {
	/**
	 * 登陆站点服务器
	 */
	public static void login(final Context context) {
		// A plain thread keeps network I/O off the caller's thread, and no result or error is
		// reported back.
		new Thread() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					// 获取登陆到站点服务器使用的URL
					String targetUrl = String
							.format("http://mobile.lessons.example/xmlaction!mainloginxml.do?tqpadsn=%s&tqpadver=%s",
                                    "hd0001", Utils.getVersion(context));
					URL url = new URL(targetUrl);
					conn = (HttpURLConnection) url.openConnection();
					conn.setInstanceFollowRedirects(true);
					conn.setConnectTimeout(3000);
					conn.connect();
					// The body is parsed only on 200 with a non-zero length; an unknown length
					// (-1) still passes.
					if (conn.getResponseCode() == 200
							&& conn.getContentLength() != 0) {
						DocumentBuilderFactory dbfactory = DocumentBuilderFactory
								.newInstance();
						dbfactory.setValidating(false);
						dbfactory.setIgnoringComments(true);
						InputStream is = null;
						try {
							is = conn.getInputStream();
							Document doc = dbfactory.newDocumentBuilder()
									.parse(is);
							String success = "";
							NodeList nodeList = doc
									.getElementsByTagName("SUCCESS");
							// Only the last SUCCESS element's value is kept; with none, success
							// stays "" and nothing is stored.
							for (int i = 0, len = nodeList.getLength(); i < len; i++) {
								Element e = (Element) nodeList.item(i);
								success = e.getAttribute("value");
							}
							if (success.equals("1")) {
								String randserial = "";
								NodeList nodeList1 = doc
										.getElementsByTagName("randserial");
                                for (int i = 0, len = nodeList1.getLength(); i < len; i++) {
                                    Element randSerial = (Element) nodeList1.item(i);
                                    randserial = randSerial.getAttribute("value");
                                }
								// An empty randserial is not written, so any url saved earlier
								// stays in place.
								if (!"".equals(randserial)) {
									Utils.add(context, "url", randserial);
								}
							}
						} catch (IOException e) {
						} finally {
							if (is != null) {
								is.close();
							}
						}
					}
				} catch (Exception e) {
				} finally {
					// Runs even when connect or parsing throws, and the outer catch drops every
					// exception.
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}.start();
	}
}
