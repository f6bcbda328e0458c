/*
 * Answers connectivity questions and sends links that lead to another host out to an external
 * viewer.
 */
package com.velreren.houdask.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

public class NetUtil {

	public static boolean isConnect(Context context) {
		return Utils.isNetworkAvailable(context);
	}

	public static boolean isWifi(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// Wi-Fi counts only when an active network exists, is connected and has the Wi-Fi type.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * 链接指向页面以外的站点时交给浏览器打开，使其页面拿不到 api 对象。
	 * @return 已交给浏览器时 true
	 */
	public static boolean openOtherSite(Activity activity, String pageUrl, String url) {
		// Host names are compared ignoring case, so a link on the page's own host stays in the app
		// and false is returned; otherwise true is returned even when no activity could take the
		// link.
		if (Uri.parse(pageUrl).getHost().equalsIgnoreCase(Uri.parse(url).getHost())) {
			return false;
		}
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
		}
		return true;
	}
}
