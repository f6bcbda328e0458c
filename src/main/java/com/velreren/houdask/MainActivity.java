/*
 * Builds the main screen as a tab host. The first six tabs show in the bottom bar. Five more tabs
 * are added and have their tab views hidden, but they stay in the host so other screens can switch
 * to them by tag. On create it sets up shared study state, adds every tab and starts a chat
 * polling thread that is given this screen's handler. On destroy it interrupts that thread. The
 * handler reloads an open chat screen when a message with code 1 arrives, and otherwise posts a
 * notification.
 */
package com.velreren.houdask;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TabHost;

import com.velreren.houdask.bean.EastStudy;
import com.velreren.houdask.ui.allcourse.AllCourseActivity;
import com.velreren.houdask.ui.allcourse.PlayViewActivity;
import com.velreren.houdask.ui.ask.AskActivity;
import com.velreren.houdask.ui.chat.AsyncChatRunner;
import com.velreren.houdask.ui.chat.ChatActivity;
import com.velreren.houdask.ui.download.DownloadActivity;
import com.velreren.houdask.ui.face.FaceActivity;
import com.velreren.houdask.ui.home.HomeActivity;
import com.velreren.houdask.ui.info.InfoActivity;
import com.velreren.houdask.ui.listen.ListenListActivity;
import com.velreren.houdask.ui.mycourse.MyCourseActivity;
import com.velreren.houdask.ui.webview.WebView9Activity;
import com.velreren.houdask.ui.webview.planWebViewActivity;
import com.velreren.houdask.util.Utils;

/**
 * 主界面：底部标签，首页、全部课程、我的课程、下载、咨询、听课记录；其余标签隐藏，由各界面按标签切换。
 */
public class MainActivity extends TabActivity {

	/**
	 * Tag of the all-courses tab, exposed publicly. The tab is added with this same constant, so
	 * switching by it always finds that tab.
	 */
	public static final String TAB_TAG_ALLCOURSE = "AllCourseActivity";

	/**
	 * Kept only so onDestroy can interrupt the thread that was started in onCreate.
	 */
	private Thread chatPoller;

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 1：老师有新的回复
			if (msg.what == 1) {
				// If a chat screen is open and not finishing, it reloads its messages in place;
				// otherwise the user is told through a system notification.
				if (ChatActivity.self != null && !ChatActivity.self.isFinishing()) {
					ChatActivity.self.treadInitData();
				} else {
					Utils.setNotification(MainActivity.this);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		EastStudy.init();

		TabHost tabHost = getTabHost();
		addTab(tabHost, "home", R.string.category_home, HomeActivity.class);
		addTab(tabHost, TAB_TAG_ALLCOURSE, R.string.category_allcourse, AllCourseActivity.class);
		addTab(tabHost, "MyCourseActivity", R.string.category_mycourse, MyCourseActivity.class);
		addTab(tabHost, "DownloadActivity", R.string.category_download, DownloadActivity.class);
		addTab(tabHost, "AskActivity", R.string.category_ask, AskActivity.class);
		addTab(tabHost, "ListenListActivity", R.string.listen, ListenListActivity.class);
		// The count is taken after the six visible tabs, so it is 6. The loop below then hides
		// indexes 6 to 10, which are the five tabs added after this point. Moving an addTab call
		// across this line changes which tabs show.
		int visible = tabHost.getTabWidget().getTabCount();
		addTab(tabHost, "WebView9Activity", R.string.teacher_info, WebView9Activity.class);
		addTab(tabHost, "planWebViewActivity", R.string.sikao_info, planWebViewActivity.class);
		addTab(tabHost, "InfoActivity", R.string.info, InfoActivity.class);
		addTab(tabHost, "FaceActivity", R.string.face, FaceActivity.class);
		addTab(tabHost, "PlayViewActivity", R.string.category_allcourse, PlayViewActivity.class);
		for (int i = visible; i < tabHost.getTabWidget().getTabCount(); i++) {
			tabHost.getTabWidget().getChildTabViewAt(i).setVisibility(View.GONE);
		}

		// Polling starts after every tab exists. The handler was created on this activity's
		// thread, so any message the poller sends to it is handled there.
		chatPoller = AsyncChatRunner.requestTread(this, handler);
	}

	@Override
	protected void onDestroy() {
		// Interrupts the poller before the activity that owns its handler is torn down.
		chatPoller.interrupt();
		super.onDestroy();
	}

	/**
	 * Each tab shows its label string and launches the given activity class as its content.
	 */
	private void addTab(TabHost tabHost, String tag, int label, Class<?> cls) {
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(getString(label)).setContent(new Intent(this, cls)));
	}
}
