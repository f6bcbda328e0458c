/*
 * Queues a Lesson for download: it is first stored through LessonManager, then handed to the
 * shared DownloadManager, created with EastStudy.maxThreadCount threads.
 */
package com.velreren.houdask.util;

import android.content.Context;

import com.velreren.houdask.bean.EastStudy;
import com.velreren.houdask.bean.Lesson;
import com.velreren.houdask.manager.DownloadManager;
import com.velreren.houdask.manager.LessonManager;

public class DownloadUtil {

	public static void download(Lesson l,Context context){
		try{
			LessonManager lessonManager = new LessonManager(context);
			lessonManager.add(l);
			DownloadManager mDownloadManager = DownloadManager.getInstance(context, EastStudy.maxThreadCount);
			mDownloadManager.execute(l);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
