/*
 * Lists favourite courses through FavorListAdapter, and tapping any row rebuilds the adapter to
 * reload the list. The back header just finishes the activity. ShowExitdialog asks before quitting
 * the whole app. If the "saveDownload" preference is false, it first clears all download records,
 * resets lesson status and deletes the download folder, then calls SysApplication.exit. onDestroy
 * cancels downloads through the lesson manager.
 */
package com.velreren.houdask.ui.favor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velreren.houdask.R;
import com.velreren.houdask.SysApplication;
import com.velreren.houdask.bean.Downloads;
import com.velreren.houdask.manager.CourseManager;
import com.velreren.houdask.manager.LessonManager;
import com.velreren.houdask.util.Utils;

import java.io.File;

public class FavorCourseActivity extends Activity {
	ListView mListView;
	private ImageView backHeader;
	private SharedPreferences mSharedPreferences;
	private TextView mTitleView;
	/**
	 * Both managers are created in prepareView before the list adapter is built.
	 */
	public CourseManager courseManager;
	public LessonManager lessonManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.favor_activity);
		getWindow().setWindowAnimations(0);
		prepareView();
		SysApplication.getInstance().addActivity(this);
	}

	private void prepareView() {
		// Opened here so the exit dialog can read the "saveDownload" flag later.
		mSharedPreferences = getSharedPreferences("eaststudy",
				Context.MODE_PRIVATE);
		mTitleView = (TextView) findViewById(R.id.title_text);
		mTitleView.setText(R.string.favor);
		courseManager = new CourseManager(this);
		lessonManager = new LessonManager(this);
		mListView = (ListView) findViewById(R.id.favor_list);
		backHeader = (ImageView) findViewById(R.id.backHeader);
		backHeader.setImageResource(R.drawable.btn_back_style);
		View.OnClickListener backPress = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FavorCourseActivity.this.finish();
			}
		};
		backHeader.setOnClickListener(backPress);

		mListView.setAdapter(new FavorListAdapter(this));

		// Position and id are ignored; any tap replaces the adapter with a fresh one, which
		// reloads every row.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 更新
				mListView.setAdapter(new FavorListAdapter(
						FavorCourseActivity.this));
			}
		});

	}

	protected void ShowExitdialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定要退出吗?");

		builder.setTitle("提示");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The default is true, so a missing preference keeps the downloads.
				Boolean b = mSharedPreferences.getBoolean("saveDownload", true);
				if (!b) {
					try {
						ContentResolver contentResolver = getContentResolver();
						// A null selection deletes every row in both download tables.
						contentResolver.delete(Downloads.Execute.CONTENT_URI,
								null, null);
						contentResolver.delete(Downloads.Success.CONTENT_URI,
								null, null);

						ContentValues values = new ContentValues();
						// Sets status 0 on every lesson row, since no selection is given.
						values.put("status", 0);
						contentResolver.update(Downloads.Lesson.LESSON_URI,
								values, null, null);
						String filepath = "/mnt/sdcard/eastdownloads";
						File file = new File(filepath);
						Utils.deleteDir(file);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				SysApplication.getInstance().exit();
			}

		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	@Override
	protected void onDestroy() {
		// Pending downloads are cancelled before the activity is torn down.
		lessonManager.cancelDownload();
		super.onDestroy();
	}
}
