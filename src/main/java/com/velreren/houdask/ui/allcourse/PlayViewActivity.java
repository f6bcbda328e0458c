/*
 * Shows a course web page in a WebView and lets its script start playback or downloads through an
 * api bridge, set up as in AllCourseActivity but with a different start URL. prepareView loads the
 * page only when connected, and onResume reloads it once the error view shows that a connection
 * has returned. Unlike AllCourseActivity, it listens for no player broadcast and always starts
 * playback from "0". It also downloads without checking for an existing copy, and it turns the
 * back key into an exit dialog while the header button still walks history.
 */
package com.velreren.houdask.ui.allcourse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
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
import android.widget.TabHost;
import android.widget.TextView;

import com.velreren.houdask.R;
import com.velreren.houdask.SysApplication;
import com.velreren.houdask.bean.Lesson;
import com.velreren.houdask.util.BeanUtil;
import com.velreren.houdask.util.DownloadUtil;
import com.velreren.houdask.util.NetUtil;
import com.velreren.houdask.util.Utils;

import framework.system.videoplayer.util.PlayerUtil;

import org.json.JSONObject;

public class PlayViewActivity extends Activity {
	/**
	 * Initial page, and the reference passed to NetUtil.openOtherSite for deciding which links
	 * leave the app.
	 */
	private static final String PAGE_URL = "http://app.courses.example/user!level1.action";
	private WebView mWebView;
	private TextView mTitleView;
	private ImageView backHeader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Shares the webview_activity layout, so title_text, web_view, progressBar1, wifi_error
		// and backHeader must all exist in it.
		this.setContentView(R.layout.webview_activity);
		this.getWindow().setWindowAnimations(0);
		prepareView();
		SysApplication.getInstance().addActivity(this);
	}

	private void prepareView() {
		mTitleView = (TextView) this.findViewById(R.id.title_text);
		mTitleView.setText(R.string.category_allcourse);
		mWebView = (WebView) this.findViewById(R.id.web_view);
		WebSettings vSettings = mWebView.getSettings();
		vSettings.setPluginsEnabled(true);
		// Script must run for the page to call the api methods added below.
		vSettings.setJavaScriptEnabled(true);
		vSettings.setAllowFileAccess(true);
		vSettings.setUseWideViewPort(false);
		vSettings.setAppCacheEnabled(false);
		vSettings.setSupportZoom(false);
		vSettings.setBuiltInZoomControls(false);
		// No cache is used, so every load goes to the network, including the retry in onResume.
		vSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		vSettings.setDefaultTextEncodingName("GBK");
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The bar hides only at 100; any other progress value shows it again.
				if (newProgress == 100) {
					try {
						PlayViewActivity.this.findViewById(R.id.progressBar1)
								.setVisibility(View.GONE);
					} catch (Exception e) {
					}
				} else {
					PlayViewActivity.this.findViewById(R.id.progressBar1)
							.setVisibility(View.VISIBLE);
				}
				return;
			}

			@Override
			public void onReceivedTitle(WebView vView, String title) {
				// Replaces the category label with the loaded page's title.
				mTitleView.setText(title);
				return;
			}
		});

		mWebView.setWebViewClient(new WebViewClient() {
			  @Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// another site's page opens in the browser, out of reach of the api object
					if (NetUtil.openOtherSite(PlayViewActivity.this, PAGE_URL, url)) {
						return true;
					}
				        view.loadUrl(url);			  
				    return false;
				   }
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
			}
		});
		// The public methods play, download and downloadaudio become callable from page script as
		// methods of api.
		mWebView.addJavascriptInterface(this, "api");
		mWebView.setScrollBarStyle(0);
		// When offline, the visible error view is what onResume checks before it retries.
		if (NetUtil.isConnect(this)) {
			mWebView.loadUrl(PAGE_URL);
		} else {
			findViewById(R.id.wifi_error).setVisibility(View.VISIBLE);
		}

		backHeader = (ImageView) this.findViewById(R.id.backHeader);
		backHeader.setImageResource(R.drawable.btn_back_style);
		View.OnClickListener back = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The header button walks WebView history first and only then switches the parent
				// tab to home; the back key behaves differently, as onKeyDown shows.
				if (!mWebView.canGoBack()) {
					try {
						TabActivity tp = (TabActivity) getParent();
						TabHost mtTh = tp.getTabHost();
						mtTh.setCurrentTabByTag("home");

					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					mWebView.goBack();
				}
			}
		};
		backHeader.setOnClickListener(back);
	}

	@Override
	protected void onResume() {
		if (NetUtil.isConnect(this)) {
			// The error view's visibility is read before it is cleared, so a page loaded earlier
			// is not reloaded on every resume.
			if (findViewById(R.id.wifi_error).getVisibility() == View.VISIBLE) {
				mWebView.loadUrl(PAGE_URL);
			}
			findViewById(R.id.wifi_error).setVisibility(View.GONE);
		} else {
			findViewById(R.id.wifi_error).setVisibility(View.VISIBLE);
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Nothing is registered in onCreate, so there is no receiver to release here.
		super.onDestroy();
	}


	/**
	 * The page supplies only the lesson JSON, and the start position is fixed at "0". Parse or
	 * conversion errors are printed and nothing plays.
	 */
	public void play(String alesson) {
		try {
			JSONObject jo = new JSONObject(alesson);
			Lesson lesson = BeanUtil.toLesson(jo);
			PlayerUtil.play(lesson, this, "0");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Asks for confirmation, then passes the lesson to DownloadUtil with no check for an existing
	 * copy; Cancel only closes the dialog.
	 */
	public void download(String aLesson) {
		try {
			JSONObject jo = new JSONObject(aLesson);
			// Final so the positive-button listener can reach it after this method has returned.
			final Lesson lesson = BeanUtil.toLesson(jo);
			Dialog dialog = new AlertDialog.Builder(this).setTitle("提示")
					.setMessage("是否下载?")
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							})
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									DownloadUtil.download(lesson, PlayViewActivity.this);
								}
							}).create();
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Behaves exactly like download, as a separate entry point for the page with the same prompt
	 * and the same DownloadUtil call.
	 */
	public void downloadaudio(String alesson) {
		
		try {
			JSONObject jo = new JSONObject(alesson);
			final Lesson lesson = BeanUtil.toLesson(jo);
			Dialog dialog = new AlertDialog.Builder(this).setTitle("提示")
					.setMessage("是否下载?")
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							})
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									DownloadUtil.download(lesson, PlayViewActivity.this);
								}
							}).create();
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press opens the exit dialog from Utils instead of going back in WebView
		// history; repeated events of a held key fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
           Utils.ShowExitdialog(this);
           return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
