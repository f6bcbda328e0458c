/*
 * Shows the home screen as a tab inside a TabActivity, with a header carousel built from
 * GalleryAdapter and a FlowIndicator that follows the selected position. A Timer fires every five
 * seconds on a background thread, and its task only posts SCROLL_ACTION to mHandler, so the
 * simulated fling runs on the main thread. The click handlers named in the layout either start
 * other activities or switch the parent's tab by tag. onCreate also starts the update and scroll
 * runners, and onDestroy cancels the timer.
 */
package com.velreren.houdask.ui.home;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.TabHost;
import android.widget.TextView;

import com.velreren.houdask.MainActivity;
import com.velreren.houdask.R;
import com.velreren.houdask.SysApplication;
import com.velreren.houdask.Upgrade.AsyncScrollRunner;
import com.velreren.houdask.Upgrade.AsyncUpdateRunner;
import com.velreren.houdask.Upgrade.OneKeyLoginTask;
import com.velreren.houdask.Upgrade.OneKeyTask;
import com.velreren.houdask.bean.EastStudy;
import com.velreren.houdask.manager.DownloadManager;
import com.velreren.houdask.manager.LessonManager;
import com.velreren.houdask.ui.bulletin.BulletinListActivity;
import com.velreren.houdask.ui.chat.ChatActivity;
import com.velreren.houdask.ui.clean.CleanListActivity;
import com.velreren.houdask.ui.favor.FavorCourseActivity;
import com.velreren.houdask.ui.widget.FlowIndicator;
import com.velreren.houdask.util.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class HomeActivity extends Activity {

	private LessonManager lessonManager;
	
	private SharedPreferences mSharedPreferences;

	public DownloadManager downloadManager;

	FlowIndicator mMyView;
	Gallery mGallery;
	GalleryAdapter mGalleryAdapter;

	Timer mTimer;

	static final int SCROLL_ACTION = 0;
	/**
	 * Built during field initialisation on the activity's thread, so messages sent from the Timer
	 * thread are handled where the Gallery may be touched.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SCROLL_ACTION:
				// simulate a swipe so the gallery advances to the next picture
				MotionEvent e1 = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
						MotionEvent.ACTION_DOWN, 89.333336f, 265.33334f, 0);
				MotionEvent e2 = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
						MotionEvent.ACTION_UP, 300, 238.00003f, 0);
				// Gallery takes the fling from velocityX, and the negative value sets the
				// direction in which it moves to the next picture.
				mGallery.onFling(e1, e2, -2300, 0.0f);
				break;
			}
		}
	};

	int[] tags = new int[5];
	String[][] childs = new String[5][10];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSharedPreferences = this.getSharedPreferences("eaststudy",Context.MODE_PRIVATE);
		setContentView(R.layout.home_activity);
		downloadManager = DownloadManager.getInstance(this, EastStudy.maxThreadCount);
		lessonManager = new LessonManager(this);
		prepareView();
		mTimer = new Timer();
		// A zero delay makes the first fling happen at once. After that it fires every 5000 ms at
		// a fixed rate, measured from the scheduled start times rather than from when each run
		// ended.
		mTimer.scheduleAtFixedRate(new MyTask(), 0, 5000);
		SysApplication.getInstance().addActivity(this);
		// Only configured here: it is indeterminate and cannot be cancelled. Nothing in this class
		// shows it.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("Please wait while loading...");
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(false);

		AsyncUpdateRunner.update(HomeActivity.this);
		
		AsyncScrollRunner.scrollTread(HomeActivity.this);

	}
	private void prepareView() {
		TextView title = (TextView) findViewById(R.id.title_text);
		title.setText(R.string.category_home);

		LayoutInflater inflater = LayoutInflater.from(this);
		View view2 = inflater.inflate(R.layout.header_view, null);

		mGallery = (Gallery) view2.findViewById(R.id.home_gallery);
		mMyView = (FlowIndicator) view2.findViewById(R.id.myView);

		mGalleryAdapter = new GalleryAdapter(this);

		// The indicator gets the same count of 1000 as the adapter, so every position passed to
		// setSeletion falls inside its range.
		int cnt = mGalleryAdapter.getCount();

		mMyView.setCount(cnt);
		mGallery.setAdapter(mGalleryAdapter);
		mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mMyView.setSeletion(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		FrameLayout view = (FrameLayout) findViewById(R.id.gallerlinearLayout);
		// The header was inflated with a null parent, so it takes default layout params when it is
		// added to this FrameLayout.
		view.addView(view2);

	}

	@Override
	protected void onDestroy() {
		// Stopping the timer first means no more SCROLL_ACTION messages are posted to a gallery
		// that is being torn down.
		mTimer.cancel();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean back = false;
		// Checking for a repeat count of 0 means holding Back opens the exit dialog only once.
		// Returning true consumes the key, so the activity is not finished by default.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			Utils.ShowExitdialog(HomeActivity.this);
			back = true;
		} else {
			back = super.onKeyDown(keyCode, event);
		}
		return back;
	}
	/**
	 * Runs on the Timer's thread, so it only sends a message and leaves the view work to the
	 * handler.
	 */
	private class MyTask extends TimerTask {

		@Override
		public void run() {
			mHandler.sendEmptyMessage(SCROLL_ACTION);
		}

	}
	
	public void favorClick(View v) {
		Intent mIntent = new Intent();
		mIntent.setClass(this, FavorCourseActivity.class);
		this.startActivity(mIntent);
	}

	public void bulletinClick(View v) {
		Intent mIntent = new Intent();
		mIntent.setClass(this, BulletinListActivity.class);
		this.startActivity(mIntent);
	}

	public void click9(View v) {
		try {

			// Any failure, such as having no TabActivity parent, is caught and ignored, so the
			// click simply does nothing.
			TabActivity tab = (TabActivity) this.getParent();
			tab.getTabHost().setCurrentTabByTag("WebView9Activity");
		} catch (Exception e) {

		}
	}

	public void chatClick(View v) {
		Intent intent = new Intent(this, ChatActivity.class);
		this.startActivity(intent);
	}

	/**
	 * Does nothing when Utils.netToast returns true. Otherwise EastStudy.ISUPDATE chooses between
	 * OneKeyLoginTask, whose last argument is taken from Utils.isEdgeConn, and OneKeyTask. Both
	 * branches then click the parent's tab view at index 3. Unlike the other handlers, this one
	 * has no try block, so a missing parent throws.
	 */
	public void numbg(View v) {
		if (!Utils.netToast(HomeActivity.this)) {
			if (!EastStudy.ISUPDATE) {
				if (Utils.isEdgeConn(HomeActivity.this)) {
					new OneKeyLoginTask(true, this, true).execute("");
				} else
					new OneKeyLoginTask(true, this, false).execute("");

				TabActivity tab = (TabActivity) this.getParent();
				tab.getTabWidget().getChildTabViewAt(3).performClick();
			} else {
				new OneKeyTask(this).execute();
				TabActivity tab = (TabActivity) this.getParent();
				tab.getTabWidget().getChildTabViewAt(3).performClick();
			}
		}

	}

	public void click3(View v) {
		try {
			TabActivity tab = (TabActivity) this.getParent();
			tab.getTabHost().setCurrentTabByTag("WebView3Activity");
		} catch (Exception e) {
		}
	}

	public void click1(View v) {
		try {
			Intent mIntent = new Intent();
			mIntent.setClass(this, BulletinListActivity.class);
			this.startActivity(mIntent);
		} catch (Exception e) {
		}
	}

	public void click4(View v) {
		try {
			Intent mIntent = new Intent();
			mIntent.setClass(this, CleanListActivity.class);
			this.startActivity(mIntent);
		} catch (Exception e) {
		}
	}

	public void click10(View v) {
		try {
			TabActivity tab = (TabActivity) this.getParent();
			TabHost mTabHost = tab.getTabHost();
			// The only handler here that uses the shared constant instead of a string literal for
			// the tab tag.
			mTabHost.setCurrentTabByTag(MainActivity.TAB_TAG_ALLCOURSE);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void click11(View v) {
		try {
			TabActivity tab = (TabActivity) this.getParent();
			tab.getTabHost().setCurrentTabByTag("InfoActivity");
		} catch (Exception e) {
			Log.v("main", e.getMessage());
		}

	}

	public void click13(View v) {
		try {
			TabActivity tab = (TabActivity) this.getParent();
			tab.getTabHost().setCurrentTabByTag("WebView13Activity");
		} catch (Exception e) {
			Log.v("main", e.getMessage());
		}

	}

	public void click14(View v) {
		try {
			TabActivity tab = (TabActivity) this.getParent();
			tab.getTabHost().setCurrentTabByTag("planWebViewActivity");
		} catch (Exception e) {
			Log.v("main", e.getMessage());
		}
	}
	public void click12(View v) {
		try {
			TabActivity tab = (TabActivity) this.getParent();
			tab.getTabHost().setCurrentTabByTag("FaceActivity");
		} catch (Exception e) {
			Log.v("main", e.getMessage());
		}
	}

	ProgressDialog mProgressDialog;
	
}
