/*
 * Opens HTTP connections that follow redirects and use the app's connect timeout, and either hands
 * back the body of a 200 reply or only reads the status code.
 */
package com.velreren.houdask.util;

import com.velreren.houdask.bean.EastStudy;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {

	private static HttpURLConnection open(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setInstanceFollowRedirects(true);
		conn.setConnectTimeout(EastStudy.CONNECTION_TIMEOUT);
		conn.connect();
		return conn;
	}

	/**
	 * @return 应答为 200 时的内容，否则 null
	 */
	public static InputStream getInputStream(String url) {
		try {
			HttpURLConnection conn = open(url);
			// On 200 the connection stays open for the caller, who must close the returned stream;
			// any other code disconnects and yields null.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				return conn.getInputStream();
			}
			conn.disconnect();
		} catch (Exception e) {
			Utils.log("HttpUtil " + url + " " + e);
		}
		return null;
	}

	/**
	 * @return 应答码，连接失败时 -1
	 */
	public static int getResponseCode(String url) {
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			return conn.getResponseCode();
		} catch (Exception e) {
			return -1;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
