/*
 * Defines what the downloads provider and its callers share: the authority, the content URIs of
 * the execute, success and lesson tables, the column order the download list reads by index, and a
 * helper that asks the provider to move a finished record.
 */
package com.velreren.houdask.bean;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;

/**
 * 下载内容提供者的约定：表 execute（下载中）、success（已完成）与 lesson。
 */
public final class Downloads {

	public static final String AUTHORITY = "com.velreren.houdask.downloads";

	/** 调用提供者把一条下载记录从 execute 移到 success */
	public static final String METHOD_MOVE_TO_SUCCESS = "moveExecuteToSuccess";
	/**
	 * Bundle key under which the final downloaded size travels to the provider call.
	 */
	public static final String EXTRA_DOWNLOADED_SIZE = "downloaded_size";

	/** DownloadAdapter 按下标读取：0 _id, 1 status, 2 filename, 3 total_size, 4 lession_name, 5 lession_type, 7 downloaded_size */
	public static final String[] DOWNLOAD_MANAGER_COLUMNS = { "_id", "status", "filename", "total_size",
			"lession_name", "lession_type", "download_url", "downloaded_size" };

	private static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY + "/downloads");

	public static final class Execute {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "execute");
	}

	public static final class Success {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "success");
	}

	public static final class Lesson {
		public static final Uri LESSON_URI = Uri.withAppendedPath(BASE_URI, "lesson");
	}

	private Downloads() {
	}

	/**
	 * 下载完成：记录以状态 4 和最终大小复制到 success，再从 execute 删除。
	 */
	public static void moveExecuteToSuccess(ContentResolver resolver, long id, long downloadedSize) {
		Bundle extras = new Bundle();
		extras.putLong(EXTRA_DOWNLOADED_SIZE, downloadedSize);
		// The id travels as a string and the provider parses it back. The copy and delete happen
		// inside the provider, not in this process's code.
		resolver.call(Execute.CONTENT_URI, METHOD_MOVE_TO_SUCCESS, String.valueOf(id), extras);
	}
}
