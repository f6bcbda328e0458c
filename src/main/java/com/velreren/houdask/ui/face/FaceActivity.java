/*
 * Shows a single fixed web page in a WebView inside a tab. Network state is checked in onCreate
 * and again in onResume. When offline, the wifi_error view is shown and no page is loaded. The
 * page is loaded again once the network returns. The back header and a back key press with no
 * WebView history switch the parent TabActivity to its "home" tab.
 */
package com.velreren.houdask.ui.face;

import android.app.Activity;
import android.app.TabActivity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.velreren.houdask.R;
import com.velreren.houdask.SysApplication;
import com.velreren.houdask.util.NetUtil;

/**
 * face activity
 *
 */
public class FaceActivity extends Activity {
	private static final String PAGE_URL = "http://www.portal.example/wechatface_bj.html";
	private ImageView backHeader;
	private WebView mWebView;
	private SharedPreferences mSharedPreferences;
	private TextView mTitleView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.webview_activity);
		getWindow().setWindowAnimations(0);
		prepareView();
		SysApplication.getInstance().addActivity(this);
	}

	/**
	 * setup UI
	 */
	private void prepareView() {
		mTitleView = (TextView) findViewById(R.id.title_text);
		mTitleView.setText(R.string.face);
		backHeader = (ImageView) findViewById(R.id.backHeader);
		backHeader.setImageResource(R.drawable.btn_back_style);
		View.OnClickListener backPress = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getParent must be a TabActivity, so this only works while the activity is hosted
				// in a tab.
				TabActivity tabActivity=(TabActivity)getParent();
				tabActivity.getTabHost().setCurrentTabByTag("home");
			}
		};
		backHeader.setOnClickListener(backPress);
		
		
		mWebView = (WebView) findViewById(R.id.web_view);
		
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setPluginsEnabled(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(false);
		webSettings.setAppCacheEnabled(true);
		webSettings.setDefaultTextEncodingName("GBK");
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// The loading bar is hidden once loading reaches 100; if the view is missing, the
				// exception is ignored.
				if (progress == 100) {
					try {
						findViewById(R.id.progressBar1).setVisibility(View.GONE);
					} catch (Exception e) {
					}
				}
			}
		});
		
		// The page is loaded only when connected; otherwise the error view stays up until onResume
		// finds a connection.
		if(NetUtil.isConnect(this)){
			mWebView.loadUrl(PAGE_URL);
		}else{
			findViewById(R.id.wifi_error).setVisibility(View.VISIBLE);
		}
		mWebView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				//在当前WebView中打开链接
				view.loadUrl(url);
				return false;
			}
		});
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
	}
	
	@Override
	protected void onResume() {
		if(NetUtil.isConnect(this)){
			// The page is reloaded only if the error view was showing, meaning the last check
			// found no network. Otherwise the page already shown is kept.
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

	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		// Only the first back event (repeat count 0) steps back through WebView history. An empty
		// history, or a held key sending repeats, switches to the home tab instead. Both cases
		// consume the event.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && mWebView.canGoBack()){ 
			mWebView.goBack(); 
		}else if (keyCode == KeyEvent.KEYCODE_BACK){
			TabActivity tabActivity=(TabActivity)getParent();
			tabActivity.getTabHost().setCurrentTabByTag("home");
		}else{
			return super.onKeyDown(keyCode, event);
		}

		return true; 
		
	}
	
	

}
