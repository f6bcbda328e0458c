/*
 * Shows the download list from a cursor, one row per download, with a status button and a delete
 * button on each row. getView is overridden so rows are filled by bindNewView, and the base
 * bindView path is left empty. Each button carries its row position as a tag, so onClick can move
 * the cursor back to that row. The status button pauses, resumes or dequeues the download through
 * DownloadManager, or plays a finished lesson. Delete is handed to the hosting DownloadActivity.
 */
package com.velreren.houdask.ui.download;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velreren.houdask.R;
import com.velreren.houdask.bean.EastStudy;
import com.velreren.houdask.bean.Lesson;
import com.velreren.houdask.manager.DownloadManager;
import com.velreren.houdask.manager.LessonManager;
import com.velreren.houdask.util.Utils;

import framework.system.videoplayer.util.PlayerUtil;

public class DownloadAdapter extends CursorAdapter implements View.OnClickListener {

	Context context;
	DownloadManager mDownloadManager;

	/**
	 * Passing true as autoRequery makes the adapter requery the cursor when its data changes, so
	 * status and progress updates redraw the list without a manual refresh.
	 */
	public DownloadAdapter(Context context, Cursor c) {
		super(context, c, true);
		this.context = context;
		mDownloadManager = DownloadManager.getInstance(context, EastStudy.maxThreadCount);
	}

	/**
	 * getItem moves the cursor to the position before returning it, which is why bindNewView can
	 * read columns without moving the cursor itself.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Cursor cursor = (Cursor) getItem(position);
		if (convertView == null)
			convertView = this.newView(context, cursor, parent);
		this.bindNewView(convertView, position, cursor);
		return convertView;
	}

	/**
	 * Reads columns by index: 1 status, 3 total bytes, 4 lesson name, 5 lesson type and 7
	 * downloaded bytes.
	 */
	private void bindNewView(View view, int position, Cursor cursor) {
		Button statusBtn = (Button) view.findViewById(R.id.status_button);
		// Each bind overwrites the tag, so a recycled view always points at the row it currently
		// shows.
		statusBtn.setTag(position);
		statusBtn.setOnClickListener(this);

		View deleteButton = view.findViewById(R.id.delete_button);
		deleteButton.setTag(position);
		deleteButton.setOnClickListener(this);

		ImageView iv = (ImageView) view.findViewById(R.id.imageView1);
		Integer type = cursor.getInt(5);
		// 3 表示音频课程
		if (type == 3) {
			iv.setImageResource(R.drawable.audio_img);
		} else {
			iv.setImageResource(R.drawable.video_img);
		}
		
		
		TextView staus_text = (TextView) view.findViewById(R.id.status_text);
		// A status outside the five cases changes neither the text nor the button, so the row
		// keeps whatever an earlier bind set.
		int stat = cursor.getInt(1);
		// 0失败 1暂停 2等待 3下载中 4完成
		switch (stat) {
		case EastStudy.STATUS_FAILED:
			staus_text.setText(R.string.donwload_status_failed);
			statusBtn
					.setBackgroundDrawable(context
							.getResources()
							.getDrawable(
									R.drawable.donwload_status_button_paused));
			break;

		case EastStudy.STATUS_PENDING:
			staus_text.setText(R.string.donwload_status_pedding);
			statusBtn
					.setBackgroundDrawable(context
							.getResources()
							.getDrawable(
									R.drawable.donwload_status_button_paused));
			break;

		case EastStudy.STATUS_RUNNING:
			staus_text.setText(R.string.donwload_status_running);
			statusBtn
					.setBackgroundDrawable(context
							.getResources()
							.getDrawable(
									R.drawable.donwload_status_button_running));
			break;
		case EastStudy.STATUS_PAUSED:
			staus_text.setText(R.string.donwload_status_paused);
			statusBtn
					.setBackgroundDrawable(context
							.getResources()
							.getDrawable(
									R.drawable.donwload_status_button_paused));
			break;
		// No status text is set here because the finished branch below hides the status text.
		case EastStudy.STATUS_SUCCESSFUL:
			statusBtn
					.setBackgroundDrawable(context
							.getResources()
							.getDrawable(
									R.drawable.donwload_status_button_successful));
			break;
		}

		// The progress bar uses the total size as its maximum, so 512 of 2048 bytes fills a
		// quarter of the bar.
		int totalSize = cursor.getInt(3);
		int downloadSize = cursor.getInt(7);

		// 其中downloadSize是已经下载的字节数
		if (stat != EastStudy.STATUS_SUCCESSFUL) {
			// a recycled row of a finished download gets its views and the layout's name margin back
			staus_text.setVisibility(View.VISIBLE);
			view.findViewById(R.id.lesson_size).setVisibility(View.VISIBLE);
			view.findViewById(R.id.download_progress).setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams nameLp = (RelativeLayout.LayoutParams) view.findViewById(R.id.lesson_name).getLayoutParams();
			// 8 is scaled by screen density, so on a density 2.0 screen the left margin is 16 px.
			nameLp.setMargins((int) (8 * context.getResources().getDisplayMetrics().density), 0, 0, 0);
			view.findViewById(R.id.lesson_name).setLayoutParams(nameLp);
			((TextView) view.findViewById(R.id.lesson_size))
					.setText(new StringBuilder(Utils.formatBytes(downloadSize))
							.append('/').append(Utils.formatBytes(totalSize))
							.toString());

			ProgressBar downloadProgress = (ProgressBar) view
					.findViewById(R.id.download_progress);
			// totalSize是总文件大小，是int类型
			downloadProgress.setMax(totalSize);
			downloadProgress.setProgress(downloadSize);
		}else {
			// Finished rows show only the name, with the size text and the progress bar hidden.
			staus_text.setVisibility(View.GONE);
			view.findViewById(R.id.lesson_size).setVisibility(View.GONE);
			view.findViewById(R.id.download_progress).setVisibility(View.GONE);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.findViewById(R.id.lesson_name).getLayoutParams();
			// These margins are raw pixels, not scaled by density like the 8 in the other branch.
			lp.setMargins(10, 20, 0, 0);  
			view.findViewById(R.id.lesson_name).setLayoutParams(lp);  
		}

		((TextView) view.findViewById(R.id.lesson_name)).setText(cursor
				.getString(4));

	}

	/**
	 * Left empty because getView is overridden and never reaches the base bind step.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflated with a null parent, so the layout parameters of the XML root are not applied
		// against the list.
		return LayoutInflater.from(context).inflate(
				R.layout.download_manager_item, null);
	}

	@Override
	public void onClick(View v) {
		// The tag is the row position that bindNewView set on this button.
		int position = (Integer) v.getTag();
		final Cursor cursor = (Cursor) getItem(position);

		switch (v.getId()) {
		case R.id.status_button:
			statusClicked(cursor);
			break;
		case R.id.delete_button:
			try {
				// The cast only succeeds when the adapter was built with a DownloadActivity; any
				// exception here is ignored and nothing is deleted.
				DownloadActivity activity = (DownloadActivity) context;
				activity.deleteLesson(cursor.getLong(0), cursor.getString(2));
			} catch (Exception e) {

			}
			break;
		}
	}

	/**
	 * Failed or paused downloads are restarted, pending ones are removed from the queue, and
	 * running ones are cancelled. Each of these needs a connected network and otherwise only shows
	 * a toast. Finished downloads are played.
	 */
	private void statusClicked(Cursor cursor) {
		switch (cursor.getInt(1)) {

		case EastStudy.STATUS_FAILED:
		case EastStudy.STATUS_PAUSED:
			if (isNetworkAvailable())
				mDownloadManager.execute(cursor.getLong(0));
			else
				Toast.makeText(context, "网络不可用,请确认网络连接!", Toast.LENGTH_SHORT)
						.show();
			break;

		case EastStudy.STATUS_PENDING:
			if (isNetworkAvailable())
				mDownloadManager.remove(cursor.getLong(0));
			else
				Toast.makeText(context, "网络不可用,请确认网络连接!", Toast.LENGTH_SHORT)
						.show();
			break;
		case EastStudy.STATUS_RUNNING:
			if (isNetworkAvailable())
				mDownloadManager.cancel(cursor.getLong(0));
			else
				Toast.makeText(context, "网络不可用,请确认网络连接!", Toast.LENGTH_SHORT)
						.show();
			break;
		case EastStudy.STATUS_SUCCESSFUL:
			// The id is narrowed to int and stored in EastStudy.PLAYING_LESSON_ID before the
			// lesson is loaded by that value.
			long id = cursor.getLong(0);
			EastStudy.PLAYING_LESSON_ID = (int) id;
			LessonManager lessonManager = new LessonManager(context);
			Lesson lesson = lessonManager.get(EastStudy.PLAYING_LESSON_ID);
			PlayerUtil.play(lesson,context,"0");
			break;
		}
	}
	
	/**
	 * Returns true as soon as any network reports itself connected, and false when none does or
	 * the list is empty.
	 */
	private boolean isNetworkAvailable() {
		boolean netState = false;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo[] networkInfo = cm.getAllNetworkInfo();
		for (int i = 0; i < networkInfo.length; i++) {
			if (networkInfo[i].isConnected()) {
				netState = true;
				break;
			}
		}
		return netState;
	}
}
