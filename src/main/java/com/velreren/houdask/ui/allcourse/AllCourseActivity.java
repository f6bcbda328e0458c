/*
 * Hosts the all-courses web page inside a tab and connects it to native playback, downloads and
 * tab switching. prepareView sets up the WebView, registers this activity as the page's api
 * object, and loads the page only when NetUtil reports a connection. Otherwise it shows the error
 * view, which onResume later treats as its cue to retry. Page script calls the public methods to
 * switch tabs, start playback or queue downloads. When the player broadcasts su.player.end, the
 * receiver hands the reported position back to the page through javaSeekTo. Back navigation walks
 * WebView history first, then falls back to the home tab.
 */
package com.velreren.houdask.ui.allcourse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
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
import android.widget.Toast;

import com.velreren.houdask.MainActivity;
import com.velreren.houdask.R;
import com.velreren.houdask.SysApplication;
import com.velreren.houdask.bean.Lesson;
import com.velreren.houdask.manager.LessonManager;
import com.velreren.houdask.util.BeanUtil;
import com.velreren.houdask.util.DownloadUtil;
import com.velreren.houdask.util.NetUtil;

import framework.system.videoplayer.util.PlayerUtil;

import org.json.JSONObject;

/**
 * 全部课程
 * 
 */
public class AllCourseActivity extends Activity {
	/**
	 * Start page, loaded on create and again on recovery in onResume; it is also passed to
	 * NetUtil.openOtherSite as the reference for deciding which links leave the app.
	 */
	private static final String PAGE_URL = "http://newapp.courses.example/user!level1.action";
	private WebView mWebView;
	private TextView mTitleView;
	private ImageView backHeader;
/**
 * Set when the instance is built, so it is the same object as AllCourseActivity.this; the dialog
 * listeners and LessonManager use it as their context.
 */
Context context=this;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.setContentView(R.layout.webview_activity);
		this.getWindow().setWindowAnimations(0);
		prepareView();
		SysApplication.getInstance().addActivity(this);
		// The receiver uses mWebView, so it is registered only after prepareView has set that
		// field; onDestroy unregisters it.
		IntentFilter intentFilter2 = new IntentFilter(
				"su.player.end");
		this.registerReceiver(bcrIntenal2, intentFilter2);
	}

	// 视频返回：定位滚动到当前位置
	private BroadcastReceiver bcrIntenal2 = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v("main",
					"surx>>>>>>>>>>>>>>>>>>>>>>>>>>>dong--su2.bluetooth.false");
			// A missing extra yields -1, which is still forwarded: a position of 12.5 becomes the
			// call javaSeekTo(12.5), and no extra becomes javaSeekTo(-1.0).
			float crtPos = intent.getFloatExtra("vcurrpos", -1);
			intent.getFloatExtra("vduation", -1);
			String strjs = "javascript:javaSeekTo(" + String.valueOf(crtPos) + ")";
			// Loading a javascript: URL runs the snippet in the page currently shown instead of
			// navigating away from it.
			mWebView.loadUrl(strjs);
		}
	};

	private void prepareView() {
		mTitleView = (TextView) this.findViewById(R.id.title_text);
		mTitleView.setText(R.string.category_allcourse);
		mWebView = (WebView) this.findViewById(R.id.web_view);
		WebSettings vSettings = mWebView.getSettings();
		vSettings.setPluginsEnabled(true);
		// Script must run both for the api bridge added below and for the javaSeekTo call made by
		// the receiver.
		vSettings.setJavaScriptEnabled(true);
		vSettings.setAllowFileAccess(true);
		vSettings.setUseWideViewPort(false);
		vSettings.setAppCacheEnabled(false);
		vSettings.setSupportZoom(false);
		vSettings.setBuiltInZoomControls(false);
		// With the app cache off and LOAD_NO_CACHE, every load goes to the network, including the
		// retry in onResume.
		vSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Pages that declare no charset are decoded as GBK.
		vSettings.setDefaultTextEncodingName("GBK");
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Only the final value of 100 hides the bar; any lower value, such as a new page's
				// first report, shows it again.
				if (newProgress == 100) {
					try {
						AllCourseActivity.this
								.findViewById(R.id.progressBar1).setVisibility(
										View.GONE);
					} catch (Exception e) {
					}
				} else {
					AllCourseActivity.this.findViewById(R.id.progressBar1)
							.setVisibility(View.VISIBLE);
				}
				return;
			}

			@Override
			public void onReceivedTitle(WebView vView, String title) {
				// Once the page reports its own title, it replaces the category label set at the
				// start of prepareView.
				mTitleView.setText(title);
				return;
			}
		});

		mWebView.setWebViewClient(new WebViewClient() {
			  @Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// another site's page opens in the browser, out of reach of the api object
				if (NetUtil.openOtherSite(AllCourseActivity.this, PAGE_URL, url)) {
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
		// Exposes this activity's public methods to page script under the name api, so freecoures,
		// plan, play, downloadvideo and downloadaudio are the page's entry points into native
		// code.
		mWebView.addJavascriptInterface(this, "api");
		mWebView.setScrollBarStyle(0);
		// When offline, nothing is loaded and the error view stays visible; onResume treats that
		// visible view as the signal to load later.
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
				// History takes priority, and the button leaves this tab only when none is left; a
				// missing or non-tab parent just prints the exception.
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
		// Reloads only when the error view was showing, so a page that is already loaded keeps its
		// state; the visibility is read before it is reset below.
		if (NetUtil.isConnect(this)) {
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
		super.onDestroy();
		// Pairs with the registration in onCreate.
		this.unregisterReceiver(bcrIntenal2);
	}

	/**
	 * Switches the parent tab host to the all-courses tab using MainActivity's tag. Any failure,
	 * such as the activity not being inside a TabActivity, is printed and ignored.
	 */
	public void freecoures() {
		try {
			TabActivity tp = (TabActivity) getParent();
			TabHost mtTh = tp.getTabHost();
			mtTh.setCurrentTabByTag(MainActivity.TAB_TAG_ALLCOURSE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same pattern as freecoures, but it targets the planWebViewActivity tab and logs only the
	 * exception message.
	 */
	public void plan() {
		try {
			TabActivity tp = (TabActivity) getParent();
			TabHost mtTh = tp.getTabHost();
			mtTh.setCurrentTabByTag("planWebViewActivity");
		} catch (Exception e) {
			Log.v("main", "" + e.getMessage());
		}
	}

	/**
	 * alesson is a JSON object string converted by BeanUtil.toLesson, and sec goes to
	 * PlayerUtil.play unchanged. Malformed JSON or a failed conversion is printed and nothing
	 * plays.
	 */
	public void play(String alesson, String sec) {
		try {
			JSONObject jo = new JSONObject(alesson);
			Lesson lesson = BeanUtil.toLesson(jo);
			PlayerUtil.play(lesson, this, sec);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void downloadvideo(String alesson) {
		try {
			JSONObject jo = new JSONObject(alesson);
			final Lesson lesson = BeanUtil.toLesson(jo);
			final int id = lesson.get_id();
			// The id and manager are final so the positive-button listener can use them after this
			// method has returned.
			final LessonManager lm=new LessonManager(context);
			// The dialog asks whether to put the courseware in the download list; Cancel only
			// closes it.
			Dialog dialog = new AlertDialog.Builder(this).setTitle("提示")
					.setMessage("是否将课件放入下载列表?")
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
									// When checkType returns true the download starts; when it
									// returns false a toast says the courseware already exists.
									if(lm.checkType(id)){
									DownloadUtil.download(lesson, AllCourseActivity.this);
									}else{
										Toast.makeText(context, "课件已存在！", Toast.LENGTH_SHORT).show();
									}
								}
							}).create();
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same flow as downloadvideo, with the same prompt, check and download call, but parse errors
	 * are logged by message instead of printed.
	 */
	public void downloadaudio(String alesson) {
		try {
			JSONObject jo = new JSONObject(alesson);
			final Lesson lesson = BeanUtil.toLesson(jo);
			final int id = lesson.get_id();
			final LessonManager lm=new LessonManager(context);
			Dialog dialog = new AlertDialog.Builder(this).setTitle("提示")
					.setMessage("是否将课件放入下载列表?")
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
									if(lm.checkType(id)){
									DownloadUtil.download(lesson, AllCourseActivity.this);
									}else{
										Toast.makeText(context, "课件已存在！", Toast.LENGTH_SHORT).show();
									}
								}
							}).create();
			dialog.show();
		} catch (Exception e) {
			Log.d("taaag", "" + e.getMessage());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a held back key walks history; repeats fall to the next branch,
		// so holding back switches to the home tab even when history remains.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
				&& mWebView.canGoBack()) {
			mWebView.goBack();
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// back with no page to go back to returns to the home tab
			TabActivity tp = (TabActivity) getParent();
			// Unlike the header button, this cast has no try around it, so this branch requires
			// the activity to be hosted in a TabActivity.
			TabHost mtTh = tp.getTabHost();
			mtTh.setCurrentTabByTag("home");
		} else {
			// Other keys keep the default handling; both back branches return true to consume the
			// event.
			return super.onKeyDown(keyCode, event);
		}

		return true;
	}

}
