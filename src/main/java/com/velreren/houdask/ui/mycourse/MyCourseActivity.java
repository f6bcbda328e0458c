/*
 * Shows the user's course records in a portrait list reusing the listen_list_activity layout and
 * drawn by the mycourse ListAdapter. prepareView, which that adapter also calls after a delete,
 * recreates the managers, reloads the records and sets a new adapter with a row-click handler that
 * does nothing. onResume reloads and resets the adapter, and clear deletes every record after
 * confirmation before rebuilding. The hardware back key opens the exit dialog, and onDestroy
 * cancels downloads through LessonManager.
 */
package com.velreren.houdask.ui.mycourse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velreren.houdask.R;
import com.velreren.houdask.SysApplication;
import com.velreren.houdask.bean.Record;
import com.velreren.houdask.manager.LessonManager;
import com.velreren.houdask.manager.RecordManager;
import com.velreren.houdask.util.Utils;

import java.util.List;

public class MyCourseActivity extends Activity {
	ListView mListView;
	private TextView mTitleView;
	public LessonManager lessonManager;
	public RecordManager recordManager;
	List<Record> list;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title bar has to be removed before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.listen_list_activity);
		getWindow().setWindowAnimations(0);
		
		// The fields onResume reads are first set here, so prepareView must run before it.
		prepareView();
		
		SysApplication.getInstance().addActivity(this);
		
	}
	
	 protected void onResume() {
		 super.onResume();
		 // This reload also runs right after onCreate, so the list is read twice on first start.
		 list = recordManager.list();
		mListView.setAdapter(new ListAdapter(this, list));
	 }
	
	public void prepareView() {
		mTitleView = (TextView) findViewById(R.id.title_text);
		mTitleView.setText(R.string.category_mycourse);
		ImageView imageView = (ImageView) findViewById(R.id.clear);
		imageView.setVisibility(View.VISIBLE);
		
		lessonManager=new LessonManager(this);
		recordManager = new RecordManager(this);
		list = recordManager.list();
		// The empty toast also appears after a clear or after the last record is deleted, since
		// both rerun this method.
		if (list.size()==0){
			Utils.showToast(this,"暂无记录");
		}
	
		mListView = (ListView) findViewById(R.id.listen_list);
		mListView.setAdapter(new ListAdapter(this, list));
		// Row taps do nothing; playback and deletion start only from the icon and button inside
		// each row.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
	}

	public boolean onKeyDown(int nKeyCode, KeyEvent mEvent) {
		// Only the first press opens the dialog, and returning true stops the default finish.
		if (nKeyCode == KeyEvent.KEYCODE_BACK && mEvent.getRepeatCount() == 0) {
			Utils.ShowExitdialog(MyCourseActivity.this);
			return true;
		}
		return super.onKeyDown(nKeyCode, mEvent);
	}

	
	@Override
	protected void onDestroy() {
		// This cancels through the LessonManager from the most recent prepareView.
		lessonManager.cancelDownload();
		
		super.onDestroy();
	}
	
	public void clear(View view){
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setMessage("确定要清空听课记录吗?");
		builder.setTitle("提示");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					recordManager.deleteAll();
					// Exceptions from deleting or rebuilding are swallowed, so the dialog just
					// closes.
					prepareView();
				} catch (Exception e) {
				}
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
	
	
}
