/*
 * Lists finished downloads as a checkable list so the user can delete the lessons they mark, along
 * with their files. A tap on a row flips the check flag on a Lesson in the shared list field.
 * After confirmation, clear() walks that same list, removes each checked lesson's file and record,
 * then rebuilds the screen through prepareView. onResume reloads the list from
 * LessonManager.listSuccess and installs a fresh adapter, so the screen shows current data when
 * the user returns to it.
 */
package com.velreren.houdask.ui.clean;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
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
import com.velreren.houdask.bean.EastStudy;
import com.velreren.houdask.bean.Lesson;
import com.velreren.houdask.manager.LessonManager;
import com.velreren.houdask.manager.RecordManager;
import com.velreren.houdask.util.Utils;

import java.io.File;
import java.util.List;

public class CleanListActivity extends Activity{
	private TextView mTitleView;
	public RecordManager recordManager; // 观看记录
	public LessonManager lessonManager; // 下载列表
	ListView mListView;
	/**
	 * The adapter, the item click listener and clear() all read this field; each reload replaces
	 * it, so a new adapter is always built over the new list.
	 */
	List<Lesson> list;
	private SharedPreferences mSharedPreferences;
	private ImageView backHeader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.clean_list_activity);
		getWindow().setWindowAnimations(0);
		prepareView();
		SysApplication.getInstance().addActivity(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs right after onCreate too, so the list is loaded twice on first start; setting a new
		// adapter keeps the rows and the click listener on the same list object.
		list = lessonManager.listSuccess();
		mListView.setAdapter(new CleanListAdapter(CleanListActivity.this, list));
	}
	
	
	/**
	 * 初始化列表数据
	 */
	private void prepareView() {
		// Same preferences file that DownloadActivity opens; read here only for the saveDownload
		// flag in the exit dialog.
		mSharedPreferences = getSharedPreferences("eaststudy", MODE_PRIVATE);
		mTitleView = (TextView) findViewById(R.id.title_text);
		mTitleView.setText(R.string.clean);
		ImageView clear = (ImageView) findViewById(R.id.clear);
		clear.setVisibility(View.VISIBLE);
        // prepareView runs again after each deletion, so the manager, the adapter and the
        // listeners are recreated every time.
        lessonManager = new LessonManager(this);
        list = lessonManager.listSuccess();
        if(list.size()==0) {
        	Utils.showToast(this, "暂无文件");
        }
		mListView = (ListView) findViewById(R.id.list);
		backHeader = (ImageView) findViewById(R.id.backHeader);
		backHeader.setImageResource(R.drawable.btn_back_style);
		View.OnClickListener back = new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		};
		backHeader.setOnClickListener(back);
		mListView.setAdapter(new CleanListAdapter(CleanListActivity.this, list));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Lesson l = list.get(position);
				// This flag is the only selection state that clear() consults; the ListView's own
				// multiple-choice state is never read.
				l.check = !l.check;
			}
        	
        });
		mListView.setItemsCanFocus(false);
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}
	/**
	 * 退出提示
	 * */
	protected void ShowExitdialog()
	 {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定要退出吗?");

		builder.setTitle("提示");
		builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				//为false表示用户不保存下载，点击退出的时候需要删除掉下载中的课件
				Boolean b = mSharedPreferences.getBoolean("saveDownload", true);
				if(b == false){
					try{
						ContentResolver resolver = getContentResolver();
						//删除正在下载的信息					
						resolver.delete(Downloads.Execute.CONTENT_URI, null, null);
						//删除完成下载的信息
						resolver.delete(Downloads.Success.CONTENT_URI, null, null);
						//更改lesson表的数值
						ContentValues values = new ContentValues();
						values.put("status", 0);
						resolver.update(Downloads.Lesson.LESSON_URI, values, null, null);
						//删除未下载完成的文件
						File file = new File(EastStudy.DOWNLOAD_PATH);
						Utils.deleteDir(file);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				// Reached whether or not the cleanup above succeeded.
				SysApplication.getInstance().exit();
			}

		});
		builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				return;
			}

		});

		builder.create().show();

	 }
	@Override
	protected void onDestroy() {
		lessonManager.cancelDownload();
		super.onDestroy();
	}
	
	public void clear(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(CleanListActivity.this);
        builder.setMessage("确定要删除所选课件吗?");

        builder.setTitle("提示");
        builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
        			// Uses the list from the last reload; an exception for one lesson is swallowed
        			// so the remaining checked lessons are still processed.
        			for(Lesson l : list) {
        				if(l.check) {
        					// The path is looked up before the record is deleted, because the
        					// lookup is by id and the record is gone afterwards.
        					String uri = lessonManager.getFilePathName(l.get_id());
        					try {
        						File f = new File(uri);
        						f.delete();
        						// Runs whether or not f.delete() removed the file, since its
        						// boolean result is not checked.
        						lessonManager.delete(l.get_id());
        					}catch(Exception e) {
        					}
        				}
        			}
        			// Reloads the list and sets a new adapter, so the deleted lessons drop out of
        			// view.
        			prepareView();
        		}catch(Exception e) {
        		}
            }

        });
        builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                return;
            }

        });

        builder.create().show();
	}
}
