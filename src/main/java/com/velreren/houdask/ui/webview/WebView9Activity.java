/*
 * Shows one web page in a WebView that sits inside a tab of a parent TabActivity, with a header
 * back button and a "no connection" view. prepareView builds the header and the WebView, and it
 * loads the page only when NetUtil reports a connection. onResume reloads the page later if the
 * error view is still showing. Page JavaScript reaches play, download and downloadaudio through an
 * interface named "api", and each one turns a JSON lesson description into a Lesson for the player
 * or the download queue. Back navigation walks the WebView history first and switches the parent's
 * tab host to "home" once no history is left.
 */
package com.velreren.houdask.ui.webview;

import android.app.Activity;
import android.app.TabActivity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.velreren.houdask.R;
import com.velreren.houdask.SysApplication;
import com.velreren.houdask.bean.Lesson;
import com.velreren.houdask.util.BeanUtil;
import com.velreren.houdask.util.DownloadUtil;
import com.velreren.houdask.util.NetUtil;

import framework.system.videoplayer.util.PlayerUtil;

import org.json.JSONObject;

public class WebView9Activity extends Activity{
	private static final String PAGE_URL = "http://www.study-portal.example/wechatteacher.html?from=app";
	
	private WebView mWebView;
	private TextView mTitleView;
	private ImageView backHeader;
	private SharedPreferences mSharedPreferences;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or the window rejects the
		// request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.webview_activity);
		this.getWindow().setWindowAnimations(0);
		prepareView();
		SysApplication.getInstance().addActivity(this);
	}

	private void prepareView(){
		mTitleView = (TextView) findViewById(R.id.title_text);
		mTitleView.setText(R.string.teacher_info);
		backHeader = (ImageView)findViewById(R.id.backHeader);
		backHeader.setImageResource(R.drawable.btn_back_style);
		// The listener reads mWebView when it is clicked, not when it is created, so it works even
		// though the WebView is looked up below. getParent is cast to TabActivity, so this
		// activity must be started as a tab's content.
		OnClickListener back = new OnClickListener() {
			public void onClick(View v) {
				if(!mWebView.canGoBack()){
					TabActivity tab = (TabActivity) getParent();
					TabHost th = tab.getTabHost();
					th.setCurrentTabByTag("home");
				}else {
					mWebView.goBack();
				}
				
			}
		};
		backHeader.setOnClickListener(back);
		mWebView = (WebView)findViewById(R.id.web_view);
		WebSettings settings = mWebView.getSettings();
		settings.setPluginsEnabled(true);
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setUseWideViewPort(false);
		settings.setAppCacheEnabled(false);
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		settings.setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
		settings.setDefaultTextEncodingName("GBK");
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Only the final progress value hides the spinner. The try block swallows the
				// NullPointerException that occurs if the layout has no progressBar1.
				if(newProgress == 100){
					try {
						findViewById(R.id.progressBar1).setVisibility(View.GONE);
					}catch (Exception e) {
					}
				}
			}
		});
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// another site's page opens in the browser, out of reach of the api object
				if (NetUtil.openOtherSite(WebView9Activity.this, PAGE_URL, url)) {
					return true;
				}
				view.loadUrl(url);
				return false;
			}
			
		});
		// Page scripts can call this activity's public methods as api.play(json),
		// api.download(json) and api.downloadaudio(json).
		mWebView.addJavascriptInterface(this, "api");
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// When offline, no request is made at all. The visible wifi_error view then marks that a
		// load is still owed, and onResume checks for it.
		if(NetUtil.isConnect(this)){
			mWebView.loadUrl(PAGE_URL);
		}else{
			findViewById(R.id.wifi_error).setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onResume() {
		if(NetUtil.isConnect(this)){
			// Visibility is tested before it is cleared, so the page reloads only after an offline
			// start and not on every resume.
			if(findViewById(R.id.wifi_error).getVisibility() == View.VISIBLE){
				mWebView.loadUrl(PAGE_URL);
			}
			findViewById(R.id.wifi_error).setVisibility(View.GONE);
		}else{
			findViewById(R.id.wifi_error).setVisibility(View.VISIBLE);
		}
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	
	/**
	 * Expects a JSON object string with the keys BeanUtil reads. Malformed JSON or a player
	 * failure is only printed, so the page gets no error back. The "0" is passed unchanged to
	 * PlayerUtil.
	 */
	public void play(String json){
		try{
			JSONObject j = new JSONObject(json);
			Lesson l = BeanUtil.toLesson(j);
			PlayerUtil.play(l, this, "0");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void download(String json){
		try{
			JSONObject j = new JSONObject(json);
			Lesson l = BeanUtil.toLesson(j);
			DownloadUtil.download(l, this);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the same conversion and DownloadUtil call as download. The Lesson's type comes from the
	 * JSON formattype field.
	 */
	public void downloadaudio(String json){
		try{
			JSONObject j = new JSONObject(json);
			Lesson l = BeanUtil.toLesson(j);
			DownloadUtil.download(l, this);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        // Only the first event of a press steps back through history. A held key has a repeat
        // count above zero, so it falls to the next branch and jumps to the home tab. Example: a
        // short press with two pages of history goes back one page, and with no history it selects
        // "home". Every back key is consumed by returning true, and other keys go to the default
        // handling.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0 && mWebView.canGoBack()){  
        	mWebView.goBack();  
        }else if(keyCode == KeyEvent.KEYCODE_BACK){
        	TabActivity tab = (TabActivity) getParent();
			TabHost th = tab.getTabHost();
			th.setCurrentTabByTag("home");
        }else{
        	return super.onKeyDown(keyCode, event);
        }
        return true;  
    }
}
