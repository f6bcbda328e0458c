/*
 * Shows one bulletin page, whose URL arrives in the "url" extra, in a WebView that keeps every
 * followed link inside itself. If no network interface reports a connection, a notice dialog is
 * shown and nothing is loaded. The activity also owns a LessonManager whose download is cancelled
 * in onDestroy, and an exit dialog that can wipe saved downloads before closing the whole app
 * through SysApplication.
 */
package com.velreren.houdask.ui.bulletin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.velreren.houdask.R;
import com.velreren.houdask.SysApplication;
import com.velreren.houdask.bean.Downloads;
import com.velreren.houdask.manager.LessonManager;
import com.velreren.houdask.util.Utils;

import java.io.File;

public class BulletinActivity extends Activity{

    private WebView mWebView;
    private ImageView backHeader;
    private TextView mTitleView;
	/**
	 * Set in prepareView and read by the exit dialog, so the dialog must not be shown before
	 * onCreate has run.
	 */
	private SharedPreferences mSharedPreferences;
	public LessonManager lessonManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
		setContentView(R.layout.bulletin_activity);
		getWindow().setWindowAnimations(0);
		// Created before prepareView and released in onDestroy via cancelDownload.
		lessonManager = new LessonManager(this);
		prepareView();
		SysApplication.getInstance().addActivity(this);
	}

	private void prepareView() {
		mSharedPreferences = this.getSharedPreferences("eaststudy", MODE_PRIVATE);
		mTitleView = (TextView)findViewById(R.id.title_text);
		mTitleView.setText(R.string.bulletin);
		
    	Intent intent = getIntent();
    	String url=intent.getStringExtra("url");
    	
    	backHeader=(ImageView)findViewById(R.id.backHeader);
    	backHeader.setImageResource(R.drawable.btn_back_style);
    	OnClickListener back=new OnClickListener(){
		@Override
		public void onClick(View v) {
			BulletinActivity.this.finish();
		}};
		backHeader.setOnClickListener(back);
		    	
        mWebView = (WebView)findViewById(R.id.web_view);
		WebSettings webSettings = mWebView.getSettings();    
		webSettings.setJavaScriptEnabled(true);  
		webSettings.setDefaultZoom(ZoomDensity.FAR);
		// mWebViewClient is a field initializer, so it already exists when onCreate reaches this
		// line.
		mWebView.setWebViewClient(mWebViewClient); 
		if(isNetworkAvailable()){    		    
	    	mWebView.loadUrl(url); 
		}else{
			// Offline, the page is never loaded; the dialog only informs, and the WebView stays
			// empty until the user leaves.
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(BulletinActivity.this);
			dlgBuilder.setTitle(R.string.network_title);
			dlgBuilder.setMessage(R.string.network_message); 
			dlgBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which){
					dialog.dismiss();
				}
			});
			dlgBuilder.create().show();
		}
	}
	
	private final WebViewClient mWebViewClient = new WebViewClient(){
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the link here and returning true keeps every navigation inside this WebView
            // instead of an external browser.
            mWebView.loadUrl(url);
            return true;
        }
    };
	
	/**
	 * True as soon as any network from getAllNetworkInfo is connected; an empty array gives false.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] info = manager.getAllNetworkInfo();
		for (int i = 0; i < info.length; i++) {
			if (info[i].isConnected()) {
				return true;
			}
		}
		return false;
	}
	
	protected void ShowExitdialog() {
		AlertDialog.Builder builder = new Builder(this);
		builder.setMessage("确定要退出吗?");
		builder.setTitle("提示");
		builder.setPositiveButton("确认",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						// saveDownload defaults to true, so cleanup only runs when false has been
						// stored.
						Boolean b = mSharedPreferences.getBoolean("saveDownload", true);
						if(!b){
			              //清除所有下载项
							try { 
								// Clears both download tables, sets status to 0 on every lesson
								// row, then removes the download folder; a failure at any step is
								// logged and skips the remaining steps.
								ContentResolver resolver = getContentResolver();  
								resolver.delete(Downloads.Execute.CONTENT_URI, null, null);//删除数据库表执行项
		          				resolver.delete(Downloads.Success.CONTENT_URI, null, null);//删除数据库表完成项
		          				ContentValues values = new ContentValues(); 
		          				values.put("status", Integer.valueOf(0));
		          				resolver.update(Downloads.Lesson.LESSON_URI,values, null, null);//修改数据状态
		          				
		          				File file=new File("/mnt/sdcard/eastdownloads");
								Utils.deleteDir(file);//删除文件夹
							}catch (Exception e) {
								e.printStackTrace();
							}   	
						}
						
						// Exit runs whether or not cleanup happened or succeeded.
						SysApplication.getInstance().exit();
					}
				});
		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
	
	@Override
	protected void onDestroy() {
		// Cancels the LessonManager's download before the activity is torn down.
		lessonManager.cancelDownload(); 
		super.onDestroy();
	}
	
}
