/*
 * Shows a fixed information page in a WebView, in portrait with no title bar, as a tab inside a
 * TabActivity. The page is loaded only when NetUtil.isConnect reports a connection; otherwise the
 * wifi_error view is shown. The back arrow always returns to the "home" tab. The Back key first
 * steps back through the WebView's history.
 */
package com.velreren.houdask.ui.info;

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
import android.widget.ImageView;
import android.widget.TextView;

import com.velreren.houdask.R;
import com.velreren.houdask.SysApplication;
import com.velreren.houdask.util.NetUtil;

public class InfoActivity extends Activity {

	private TextView mTitleView;

	private SharedPreferences mSharedPreferences;

	private WebView mWebView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.webview_activity);
		this.getWindow().setWindowAnimations(0);
		prepareView();
		SysApplication.getInstance().addActivity(this);
	}

	private ImageView backHeader;

	private void prepareView() {
		mTitleView = (TextView) findViewById(R.id.title_text);
		mTitleView.setText(R.string.info);

		backHeader = (ImageView) findViewById(R.id.backHeader);
		backHeader.setImageResource(R.drawable.btn_back_style);
		View.OnClickListener back = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TabActivity tab = (TabActivity) InfoActivity.this.getParent();
				// Relies on the activity being hosted by a TabActivity that has a tab tagged
				// "home".
				tab.getTabHost().setCurrentTabByTag("home");
			}
		};
		backHeader.setOnClickListener(back);
		mWebView = (WebView) findViewById(R.id.web_view);
		WebSettings mWebSettings = mWebView.getSettings();
		mWebSettings.setPluginsEnabled(true);
		mWebSettings.setJavaScriptEnabled(true);
		mWebSettings.setAllowFileAccess(true);
		mWebSettings.setAppCacheEnabled(false);
		// GBK is used only for pages that declare no charset of their own.
		mWebSettings.setDefaultTextEncodingName("GBK");
		mWebView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The progress bar is hidden once loading is complete. Any failure to find it is
				// ignored.
				if (newProgress == 100) {
					try {
						findViewById(R.id.progressBar1).setVisibility(View.GONE);
					} catch (Exception e) {

					}
				}
			}

		});
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		if(NetUtil.isConnect(this)){
			mWebView.loadUrl("http://content.example/info.html");
		}else{
			findViewById(R.id.wifi_error).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back press goes back in history. For example, holding the key gives a
		// repeat count of 1, which falls through to the next branch and switches to the home tab.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0 && mWebView.canGoBack()) {
			mWebView.goBack();
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			TabActivity tab = (TabActivity) this.getParent();
			tab.getTabHost().setCurrentTabByTag("home");
		} else {
			return super.onKeyDown(keyCode, event);
		}
		// Both Back branches consume the event, so the default Back handling is never reached.
		return true;
	}
}
