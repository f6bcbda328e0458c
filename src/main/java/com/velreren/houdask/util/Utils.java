/*
 * Static helpers shared by the app's screens: toasts and text updates posted to the UI thread,
 * network checks that warn with a dialog or toast, string and int values kept in one private
 * preference file, size formatting, image loading, XML-over-HTTP server calls, a reply
 * notification, demo-lesson syncing into SQLite, wiping app data and a double-press exit.
 * getSiteUrl runs two requests in order: the first stores a base URL under "url", and the second
 * builds its login address from that stored value. The one piece of shared mutable state is the
 * last back-press time read and written by ShowExitdialog.
 */
package com.velreren.houdask.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velreren.houdask.Constans;
import com.velreren.houdask.R;
import com.velreren.houdask.bean.EastStudy;
import com.velreren.houdask.manager.DownloadManager;
import com.velreren.houdask.ui.chat.ChatActivity;

import java.io.File;
import java.io.InputStream;
import java.text.DecimalFormat;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Utils {

	/**
	 * Time in milliseconds of the last back press that showed the exit hint; it starts at 0, so
	 * the first press always takes the hint branch.
	 */
	private static long mExitTime;

	public static void showToast(final Activity activity, final String content) {
		// Posting through runOnUiThread lets worker threads call this, since a Toast has to be
		// created on a thread with a Looper.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast toast = Toast.makeText(activity, content, Toast.LENGTH_SHORT);
				toast.show();
			}
		});
	}
	
	public static void setTextViewContent(final Activity activity, final TextView textView,final String content) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// The null check runs on the UI thread when the Runnable executes, so a null view
				// makes the call a no-op.
				if(textView!=null)
				textView.setText(content);
			}
		});
	}

	/**
	 * Returns true at the first network from getAllNetworkInfo that reports isConnected, and false
	 * when none is connected or the array is empty.
	 */
	public static boolean isNetworkAvailable(Activity activity) {
		ConnectivityManager manager = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] info = manager.getAllNetworkInfo();

		for (int i = 0; i < info.length; i++) {
			if (info[i].isConnected()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same scan as the Activity overload; Java picks that overload for Activity arguments and this
	 * one for any other Context.
	 */
	public static boolean isNetworkAvailable(Context activity) {
		ConnectivityManager manager = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] info = manager.getAllNetworkInfo();

		for (int i = 0; i < info.length; i++) {
			if (info[i].isConnected()) {
				return true;
			}
		}
		return false;
	}

    /**
     * True only when the connected network it examines has type "mobile" and subtype "EDGE", both
     * compared ignoring case; with no connected network it returns false.
     */
    public static boolean isEdgeConn(Context activity) {

		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);   
		boolean mbEdgeConn = false;

		NetworkInfo[] info = cm.getAllNetworkInfo();   
		// only the first connected network is examined
		for(int i=0;i<info.length;i++) {   
			if(info[i].getState().equals(NetworkInfo.State.CONNECTED)) {
				String strNetworkName = info[i].getTypeName();

				if (info[i].getTypeName().equalsIgnoreCase("mobile") && 
						info[i].getSubtypeName().equalsIgnoreCase("EDGE")) {
					mbEdgeConn = true;
					break;
				}

				break;

			}
		}

		return mbEdgeConn;
	}
	/**
	 * Returns true when the network is unavailable, so callers continue only on false; the
	 * dialog's button listener is empty, so pressing it just closes the dialog.
	 */
	public static boolean net(Activity activity) {
		Boolean b=false;
		b=!isNetworkAvailable(activity);
if(b){

			Dialog dialog = new AlertDialog.Builder(activity).setTitle("\u63d0\u793a")
					.setMessage("\u7f51\u7edc\u4e0d\u53ef\u7528\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5")
                      .setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
                                    
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								}).create();
				dialog.show();

}
return b;
}
/**
 * Same check and return value as net, but warns with a long toast instead of a dialog.
 */
public static boolean netToast(Activity activity) {
	Boolean b=false;
	b=!isNetworkAvailable(activity);
if(b){
	Toast.makeText(activity, "\u7f51\u7edc\u4e0d\u53ef\u7528\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5", Toast.LENGTH_LONG).show();

}
return b;
}
	/**
	 * commit writes synchronously and blocks until the value is stored, so a later get sees it at
	 * once.
	 */
	public static void add(Context context, String name, String value) {

		SharedPreferences mSharedPreferences;
		mSharedPreferences = context
				.getSharedPreferences("eaststudy", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(name, value);
		editor.commit();
	}

	public static void addInt(Context context, String name, int value) {

		SharedPreferences mSharedPreferences;
		mSharedPreferences = context
				.getSharedPreferences("eaststudy", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt(name, value);
		editor.commit();
	}

	public static String get(Context context, String name) {
		String value = "";
		try {
			SharedPreferences sp = context.getSharedPreferences("eaststudy",
					Context.MODE_PRIVATE);
			// A missing key yields a fixed default base URL; the empty initial value is returned
			// only if reading the preferences throws.
			value = sp.getString(name, "http://mobile.lessons.example");
		} catch (Exception e) {

		}
		return value;
	}

	public static int getInt(Context context, String name) {
		int value = 0;
		try {
			SharedPreferences sp = context.getSharedPreferences("eaststudy",
					Context.MODE_PRIVATE);
			// Both a missing key and any exception give 0, so callers cannot tell a stored 0 from
			// an absent one.
			value = sp.getInt(name, 0);
		} catch (Exception e) {

		}
		return value;
	}

	/**
	 * Ignores the context and returns the fixed string "1"; getActualUrl and the login step of
	 * getSiteUrl send this value as the device identifier.
	 */
	public static String getTelphoneIMEI(Context context) {
		String IMEIid;
			IMEIid="1";
			return IMEIid;
	}

public static String getIMEI(Context context) {
	TelephonyManager telMager = (TelephonyManager) context
			.getSystemService(Context.TELEPHONY_SERVICE);
	// Reading the device id through TelephonyManager needs the phone-state permission and may
	// return null.
	String IMEIid = telMager.getDeviceId();

	return IMEIid;
}

	/**
	 * Converts bytes to megabytes by dividing by 1024 squared and switches to gigabytes above 1024
	 * MB, with at most one fraction digit and a trailing space. Example: 1,572,864 bytes gives
	 * "1.5MB ", and 3,221,225,472 bytes is 3072 MB, so it gives "3GB ". Separators follow the
	 * default locale.
	 */
	public static String formatBytes(long size) {
		String fo;
		DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance();
		format.setMaximumFractionDigits(1);
		if (size / (1024.0 * 1024.0) > 1024.0) {
			fo = format.format(size / (1024.0 * 1024.0) / 1024.0) + "GB ";

		} else {
			fo = format.format(size / (1024.0 * 1024.0)) + "MB ";

		}
		return fo;

	}

	public static void setFreeSpace(Context context) {
	}

	/**
	 * The local name keeps the slash, e.g. "a/b/c.png" gives "/c.png", so it joins
	 * EastStudy.ImagePath directly. The context is cast to Activity for the network check, so it
	 * must be one; an OutOfMemoryError while decoding leaves the view unchanged.
	 */
	public static void getImage(Context context,String photo,ImageView image){
		try
		{
		if(photo!=null&&!photo.equals(""))
		{
			// prefer the locally stored copy of the image
			String imageName=photo.substring(photo.lastIndexOf("/"),photo.length());
			String imageFile=EastStudy.ImagePath+imageName;
			File f = new File(imageFile); 
			if(f.exists())
			{
				 image.setImageDrawable(Drawable.createFromPath(imageFile));
			}
			else if (Utils.isNetworkAvailable((Activity) context))
			{
				// A non-null return value is applied at once; otherwise the callback sets the
				// drawable later, and only when the load produced one.
				Drawable cachedImage=AsyncImageLoader.getInstance().loadDrawable(photo, image, new AsyncImageLoader.ImageCallback() {
					

					public void imageLoaded(Drawable imageDrawable, ImageView imageView, String imageUrl) {
						if(imageDrawable!=null)
						{
							imageView.setImageDrawable(imageDrawable);
						}
					}
				});
				if(cachedImage!=null)
				  image.setImageDrawable(cachedImage);
			}
		}
		}
		catch (OutOfMemoryError e) {
		}
	}


	
	/**
	 * mUrl must already carry a query string, because the parameters are appended with "&"; the
	 * device field is the fixed value from getTelphoneIMEI.
	 */
	public static String getActualUrl(String mUrl, Context context) {
		mUrl += "&tqpadsn=";
		mUrl += "hd0001";
		mUrl +="&tqpadmac=";
		mUrl += Utils.getTelphoneIMEI(context);
		String url = GetActualUrl(mUrl);
		return url;
	}


	/**
	 * Fetches mUrl and parses the XML reply. If the last SUCCESS element has value "1", it returns
	 * the value of the last downurl element. Every other outcome returns an empty string: no
	 * stream, any other SUCCESS value, or any exception. The error texts assigned to mLessonUrl in
	 * the failure branches are never returned.
	 */
	public static String GetActualUrl(String mUrl) {
		InputStream inputStream = null;
		boolean bRet = true;
		String mLessonUrl = "";

		try {
			Log.v("main", mUrl);
			inputStream = HttpUtil.getInputStream(mUrl);

			if (inputStream != null) {
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				factory.setValidating(false);
				factory.setIgnoringComments(true);
				Document doc = factory.newDocumentBuilder()
						.parse(inputStream);
				String retVal = "";
				NodeList nodes = doc.getElementsByTagName("SUCCESS");
				// When several elements match, the last one wins. A missing element or attribute
				// leaves an empty string, so the later comparison with "1" fails.
				for (int i = 0, length = nodes.getLength(); i < length; i++) {
					Element element = (Element) nodes.item(i);
					retVal = element.getAttribute("value");
				}
				if (retVal.equals("1")) {
					nodes = doc.getElementsByTagName("downurl");
					for (int i = 0, length = nodes.getLength(); i < length; i++) {
						Element element = (Element) nodes.item(i);
						mLessonUrl = element.getAttribute("value");
					}
					bRet = true;
				} else {
					nodes = doc.getElementsByTagName("errormsg");
					for (int i = 0, length = nodes.getLength(); i < length; i++) {
						Element element = (Element) nodes.item(i);
						mLessonUrl = element.getAttribute("emsg");
					}
					bRet = false;
				}
			} else {
				mLessonUrl = "\u7f51\u7edc\u8fde\u63a5\u4e0d\u53ef\u7528\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u914d\u7f6e";
				bRet = false;
			}

		} catch (Exception e) {
			return "";
		} finally {
			// The stream is closed on every path, including the early return from the catch block.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
				}
			}
		}
		if (!bRet)
			return "";
		else
			return mLessonUrl;

	}

	public static String getVersion(Context context) {

		// Fixed version string sent as the version parameter in the server requests.
		return "1.1.0";

	}public static int getSiteUrl(Context context) {
		// Result codes: 1 means both steps succeeded, 0 means the login reply did not report
		// success, 2 means any network, parse or missing-value failure, and 3 means the server
		// returned an update address, which is stored under "updateurl". The second step runs only
		// when the first has stored a non-empty "url".
		InputStream inputStream = null;
		int bRet = 1;
    //base url

			try {

				String loginUri = String
						.format("http://mobile.lessons.example/xmlaction!mainloginxml.do?tqpadsn=%s&tqpadver=%s",
								"hd0001", Utils.getVersion(context));
				Log.v("main", loginUri);
				inputStream = HttpUtil.getInputStream(loginUri);
				// A null stream returns 2 right away; the finally block then has nothing to close.
				if (inputStream == null)
					return 2;
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				factory.setValidating(false);
				factory.setIgnoringComments(true);
				Document doc = factory.newDocumentBuilder()
						.parse(inputStream);
				String retVal = "";
				NodeList nodes = doc.getElementsByTagName("SUCCESS");
				for (int i = 0, length = nodes.getLength(); i < length; i++) {
					Element element = (Element) nodes.item(i);
					retVal = element.getAttribute("value");
				}
				if (retVal.equals("1")) {
					bRet = 1;
					String siteUrl = "";
					nodes = doc.getElementsByTagName("randserial");
					for (int i = 0, length = nodes.getLength(); i < length; i++) {
						Element element = (Element) nodes.item(i);
						siteUrl = element.getAttribute("value");
					}
					;

					// An empty randserial value returns 2 before the login step, so that step
					// never reads an unset "url".
					if (!"".equals(siteUrl))
						Utils.add(context, "url", siteUrl);

					else {
						bRet = 2;
						return bRet;
					}
				} else if (retVal.equals("2")) {

					NodeList nodesNew = doc.getElementsByTagName("randserial");
					String new_app_url = "";
					for (int i = 0, length = nodesNew.getLength(); i < length; i++) {
						Element element = (Element) nodesNew.item(i);
						new_app_url = element.getAttribute("value");
					}
					;
					if ("".equals(new_app_url) == false) {
						Utils.add(context, "updateurl", new_app_url);
						bRet = 3;
						return bRet;
					}

					else {
						bRet = 2;
						return bRet;
					}
				} else {
					bRet = 2;
					return bRet;
				}

			} catch (Exception e) {
				bRet = 2;
				return bRet;
			} finally {

				if (inputStream != null)
					try {
						inputStream.close();
					} catch (Exception e) {
					}
			}
       //login

			try {
				
				String imei = getTelphoneIMEI(context);
				// Reads the base URL that the first step has just committed, so the login request
				// goes to the address the server handed out.
				String mainurl = Utils.get(context, "url");
				String loginUri = String
						.format(mainurl+"/xmlaction!loginxml.do?tqpadver=%s&tqpadmac=%s&tqpadsn=%s",
								getVersion(context), imei, "hd0001");

				Log.v("main", "1 LOGIN " + loginUri);

				inputStream = HttpUtil.getInputStream(loginUri);
				if (inputStream != null) {
					DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();
					factory.setValidating(false);
					factory.setIgnoringComments(true);
					Document doc = factory.newDocumentBuilder().parse(
							inputStream);
					String retVal = "";
					NodeList nodes = doc.getElementsByTagName("SUCCESS");
					for (int i = 0, length = nodes.getLength(); i < length; i++) {
						Element element = (Element) nodes.item(i);
						retVal = element.getAttribute("value");
					}
					if (retVal.equals("1")) {

						nodes = doc.getElementsByTagName("randserial");
						for (int i = 0, length = nodes.getLength(); i < length; i++) {
							Element element = (Element) nodes.item(i);
							element.getAttribute("value");
							// Each randserial element overwrites the stored "weibo" value, so the
							// last element's attribute is kept.
							String weibo = element.getAttribute("weibo");
							Log.v("main", "main  weibo" + weibo);
							Utils.add(context, "weibo", weibo);
						}
						; 
						bRet = 1;

					} else {
						// A rejected login returns 0, which callers can tell apart from the 2 used
						// for network and parse failures.
						bRet = 0;
						nodes = doc.getElementsByTagName("errormsg");
						for (int i = 0, length = nodes.getLength(); i < length; i++) {
							Element element = (Element) nodes.item(i);
							retVal = element.getAttribute("emsg");
						}
					}
					
				} else {
					bRet = 2;
					return bRet;
				}
			} catch (Exception e) {
				bRet = 2;
				return bRet;
			} finally {

				if (inputStream != null)
					try {
						inputStream.close();
					} catch (Exception e) {
					}
			}

		return bRet;
	}
	

	public static void setNotification(Context context) {  

       NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);  

       // The ticker and the title use the same text; the content line is empty.
       Notification nf = new Notification(R.drawable.logo, "\u60a8\u6709\u65b0\u7684\u56de\u590d", System.currentTimeMillis());  

     // opens the chat screen when tapped
     PendingIntent pi = PendingIntent.getActivity(context, 0, new Intent(context,ChatActivity.class), 0);  
  
       nf.setLatestEventInfo(context, "\u60a8\u6709\u65b0\u7684\u56de\u590d", "", pi);  
  
     // dismiss the notification once it has been tapped
       nf.flags |= Notification.FLAG_AUTO_CANCEL;  
  
      // A fixed id of 0 means each new notice replaces the previous one instead of stacking.
      nManager.notify(0, nf);  
      }  
	

	/**
	 * Upserts every lesson element into the lesson table within one transaction. This method
	 * begins it and marks it successful, but the changes commit only when the caller later calls
	 * endTransaction. Rows get type 2, course_id -1 and sort_order 0.
	 */
	public static void updateDemoTable(Document doc, SQLiteDatabase db) {

		NodeList nodes = doc.getElementsByTagName("lesson");
		ContentValues values = new ContentValues();

		db.beginTransaction();
		for (int i = 0, length = nodes.getLength(); i < length; i++) {
			Element element = (Element) nodes.item(i);
			String id=element.getAttribute("_id");
			// Long.valueOf throws on a non-numeric _id attribute; "15" is stored as 200000015.
			values.put("_id",Long.valueOf(id)+200000000);
			values.put("url", element.getAttribute("url"));
			values.put("name", element.getAttribute("name"));
			values.put("type",2);
            values.put("sort_order",0);
			values.put("course_id",-1);
			values.put("photo", element.getAttribute("photo"));
			// a demo lesson is stored, and so looked up, under its id plus 200000000
			String[] demoId = { String.valueOf(Long.valueOf(id)+200000000) };
			String sql="SELECT _id FROM lesson WHERE _id = ?";
			Cursor cursor=db.rawQuery(sql,demoId);
				if (cursor.moveToFirst()) {
					// update
					db.update("lesson", values, " _id = ?",
							demoId);
				} else { 
					// status is set only for new rows and removed afterwards, because the same
					// ContentValues is reused: without the removal, later updates would reset
					// status on existing rows.
					values.put("status", 0);
					// insert
					db.insert("lesson", null, values);
					values.remove("status");
			}
				cursor.close();
			}
		
		db.setTransactionSuccessful();
		

		}
	public static void flow(String mUrl,Long FlowSize, String tag,int mLessonID) {
		
		// FlowSize is unboxed for this comparison, so it must not be null; a size of 0 sends
		// nothing.
		if(FlowSize != 0){
			
			try {
				// Reports the size, the lesson id and the tag as the imei parameter; exceptions
				// are printed and not rethrown, so callers never see a failure.
				String HttpUrl = "http://hdmobile.lessons.example/xmlaction!ReduceCnt.do?tqpadsn=hd0001&stss=" +FlowSize + "&lid=" + mLessonID + "&imei=" + tag + "&uid=1" ;
				Log.v("main",HttpUrl);
				HttpUtil.getResponseCode(HttpUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
	}
	
	public static void log(String result){
		if(Constans.DEBUG){
			// Output appears only when Constans.DEBUG is true.
			Log.v("main", result);
		}
	}
	
	/**
	 * Deletes everything in the application's data directory except "lib".
	 * @param context
	 */
	public static void clearApplicationData(Context context) {
        File cache = context.getCacheDir();  
        // The data directory is taken as the parent of the cache directory, so the cache itself is
        // deleted too.
        File appDir = new File(cache.getParent());  
        if (appDir.exists()) {  
            String[] children = appDir.list();  
            for (String s : children) {  
                if (!s.equals("lib")) {  
                    deleteDir(new File(appDir, s));   
                }  
            }  
        }     
    }  
    
    /**
     * Deletes depth-first because File.delete fails on a non-empty directory. It returns false at
     * the first child that cannot be deleted, leaving the remaining entries in place; a plain file
     * is deleted directly.
     */
    public static boolean deleteDir(File dir) {  
        if (dir != null && dir.isDirectory()) {  
            String[] children = dir.list();  
            for (int i = 0; i < children.length; i++) {  
                boolean success = deleteDir(new File(dir, children[i]));  
                if (!success) {  
                    return false;  
                }  
            }  
        } 

        return dir.delete();
    }

    
    /**
     * A second press within 2000 ms exits. Example: a press at 10,000 ms shows the hint and stores
     * that time; a press at 11,500 ms (gap 1500) exits; a press at 12,500 ms (gap 2500) shows the
     * hint again. The context must be an Activity.
     */
    public static void ShowExitdialog(Context context) {
		if ((System.currentTimeMillis() - mExitTime) > 2000) {
			Toast.makeText(context, "\u518d\u6309\u4e00\u6b21\u8fd4\u56de\u952e,\u53ef\u76f4\u63a5\u9000\u51fa\u7a0b\u5e8f",
					Toast.LENGTH_SHORT).show();
			mExitTime = System.currentTimeMillis();
		} else {
			((Activity) context).finish();
			// Downloads are cancelled before the process is killed, because killProcess ends their
			// threads with no further cleanup.
			DownloadManager mDownloadManager = DownloadManager.getInstance(context, EastStudy.maxThreadCount);
			mDownloadManager.cancelAll();
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		}
	}

}
