/*
 * Handles the confirm button of a delete dialog for one download. setParam must run first to
 * supply the row id, the file path and the context. onClick then removes that id from both
 * download tables, tells DownloadActivity, clears the lesson's download record, deletes the file
 * and posts message 1 to the activity's handler.
 */
package com.velreren.houdask.ui.download;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;

import com.velreren.houdask.bean.Downloads;
import com.velreren.houdask.manager.LessonManager;

import java.io.File;

public class OnDeleteListener implements
		android.content.DialogInterface.OnClickListener {

	private long id;
	private String filename;
	Context context;
	LessonManager lessonManager;

	public void setParam(long id, String filename, Context context) {
		this.id = id;
		this.filename = filename;
		this.context = context;
		this.lessonManager = new LessonManager(context);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();

		ContentResolver contentResolver = context.getContentResolver();
		contentResolver.delete(Downloads.Execute.CONTENT_URI, "_id=" + id, null);

		contentResolver.delete(Downloads.Success.CONTENT_URI, "_id=" + id, null);
		((DownloadActivity) context).onStateChanged(id, 1);

		lessonManager.deleteDownload(id);

		File file = new File(filename);
		file.delete();

		Message msg = new Message();
		msg.what = 1;
		((DownloadActivity) context).handler.sendMessage(msg);

	}

}
