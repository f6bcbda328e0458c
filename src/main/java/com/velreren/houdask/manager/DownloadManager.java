/*
 * Queues lesson video downloads on a ThreadPool and keeps their state in a download table reached
 * through a ContentResolver. A download starts either by inserting a new row (the URL and Lesson
 * overloads of execute) or by re-reading an existing row by id, and each becomes a Task. A Task's
 * run opens an HTTP connection, resumes from the stored byte count with a Range request and writes
 * into a file with RandomAccessFile. Each Task writes its status and sizes back to the same row
 * and reports changes through mHandler to one listener. On completion the row moves to the success
 * table and the lesson status is updated, while cancel, remove, cancelAll and shutdown mark rows
 * paused instead.
 */
package com.velreren.houdask.manager;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.velreren.houdask.bean.Downloads;
import com.velreren.houdask.bean.EastStudy;
import com.velreren.houdask.bean.Lesson;
import com.velreren.houdask.util.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DownloadManager {
	private final static String TAG = "DownloadManager";
	/**
	 * Each message carries the download id as a Long in obj and the state in arg1; posting through
	 * the handler lets Task threads report while the listener runs on the thread whose Looper the
	 * handler was bound to when the manager was built.
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mOnDownloadStatusListener != null) {
				mOnDownloadStatusListener.onStateChanged((Long) msg.obj, msg.arg1);
			}
		}
	};

	/** 读取缓冲区大小 */
	private static final int BUFFER_SIZE = 1024;

	/** 用于查询下载表的列 */
	private final static String[] COLUMNS = new String[] { "download_url",
			"filename", "total_size", "downloaded_size" };

	/** 下载URL栏的索引 */
	private final static int COLUMN_DOWNLOAD_URL_INDEX = 0;
	/** 文件名列的索引 */
	private final static int COLUMN_FILENAME_INDEX = 1;
	/** 总尺寸列的索引 */
	private final static int COLUMN_TOTAL_SIZE_INDEX = 2;
	/** 下载尺寸列的索引 */
	private final static int COLUMN_DOWNLOADED_SIZE_INDEX = 3;

	private static DownloadManager downloadManager = null;
	private final ContentResolver mResolver;
	private final ThreadPool mThreadPool;

	/** 每读取多少次更新一次进度 */
	private final static int MAX_UPDATE_TIME = 500;

	private OnDownloadStatusListener mOnDownloadStatusListener;
	/**
	 * Marks a Task created from a URL before its row id is known; execute(long) rejects it.
	 */
	private final static int INVALID_ID = -1;

	private LessonManager lessonManager;
	private SharedPreferences mSharedPreferences;
	
	public DownloadManager(Context context, int max) {
		mResolver = context.getContentResolver();
		mThreadPool = new ThreadPool(max);
		lessonManager = new LessonManager(context);
		mSharedPreferences = context.getSharedPreferences("eaststudy", context.MODE_PRIVATE);
		this.context = context;
		
	}

	Context context;

	/**
	 * Only the first call builds the instance, so its context and max fix the pool size and later
	 * arguments are ignored.
	 */
	public static DownloadManager getInstance(Context context, int max) {
		if (downloadManager == null)
			downloadManager = new DownloadManager(context, max);
		return downloadManager;
	}

	/**
	 * 设置下载状态的侦听器。
	 * @param listener 下载状态变化的侦听器
	 */
	public void setOnDownloadStatusListener(OnDownloadStatusListener listener) {
		mOnDownloadStatusListener = listener;
	}

	/**
	 * 通知下载状态发生变化。<br>
	 * @param id    下载ID
	 * @param state 下载状态
	 */
	private void notifyDownloadStatusChanged(long id, int state) {
		mHandler.sendMessage(mHandler.obtainMessage(0, state, 0, Long.valueOf(id)));
	}

	/**
	 * 执行下载
	 * @param id ID
	 * @return 是否找到下载记录
	 */
	public boolean execute(long id) {
		if (id == INVALID_ID) {
			throw new IllegalArgumentException();
		}

		// The row is looked up by _id only; an id with no row returns false and queues nothing.
		Cursor cursor = mResolver.query(Downloads.Execute.CONTENT_URI, COLUMNS, "_id" + " = " + id, null, null);

		boolean downloadHasExecute = cursor.moveToFirst();
		if (downloadHasExecute) {
			Task dRunObject = new Task(id, context);
			dRunObject.filename = cursor.getString(COLUMN_FILENAME_INDEX);
			dRunObject.totalSize = cursor.getLong(COLUMN_TOTAL_SIZE_INDEX);
			dRunObject.downloadUrl = cursor.getString(COLUMN_DOWNLOAD_URL_INDEX);
			dRunObject.downloadedSize = cursor.getLong(COLUMN_DOWNLOADED_SIZE_INDEX);

			// 更新为等待状态
			ContentValues values = new ContentValues();
			// Marking the row pending before queuing shows it as waiting until the Task's run sets
			// it to running.
			values.put("status", EastStudy.STATUS_PENDING);
			mResolver.update(Downloads.Execute.CONTENT_URI, values, "_id" + " = " + dRunObject.id, null);

			mThreadPool.execute(dRunObject);
		}

		cursor.close();
		return downloadHasExecute;
	}

	/**
	 * 执行下载并返回文件名
	 * @param id ID
	 * @return 文件名
	 */
	public String getFileName(long id) {
		// Besides reading the filename, this queues the download exactly like execute(long), so
		// calling it starts a transfer for any existing row.
		Cursor cursor = mResolver.query(Downloads.Execute.CONTENT_URI, COLUMNS, "_id" + " = " + id, null, null);

		boolean downloadHasExecute = cursor.moveToFirst();
		if (downloadHasExecute) {
			Task dRunObject = new Task(id, context);
			dRunObject.filename = cursor.getString(COLUMN_FILENAME_INDEX);
			dRunObject.totalSize = cursor.getLong(COLUMN_TOTAL_SIZE_INDEX);
			dRunObject.downloadUrl = cursor.getString(COLUMN_DOWNLOAD_URL_INDEX);
			dRunObject.downloadedSize = cursor.getLong(COLUMN_DOWNLOADED_SIZE_INDEX);

			// 更新为等待状态
			ContentValues values = new ContentValues();
			values.put("status", EastStudy.STATUS_PENDING);
			mResolver.update(Downloads.Execute.CONTENT_URI, values, "_id" + " = " + dRunObject.id, null);

			mThreadPool.execute(dRunObject);
		}
		// An unknown id has no row and so no filename.
		String name = downloadHasExecute ? cursor.getString(COLUMN_FILENAME_INDEX) : null;
		cursor.close();
		return name;
	}

	/**
	 * 获取已下载课程的名称
	 * @param id ID
	 * @return 课程名称
	 */
	public String getLessonName(long id) {
		// An id with no row in the success table yields an empty string, not null.
		Cursor cursor = mResolver.query(Downloads.Success.CONTENT_URI, new String[] { "lession_name" },
				"_id" + " = " + id, null, null);
		String name = "";
		boolean downloadHasExecute = cursor.moveToFirst();
		if (downloadHasExecute) {
			name = cursor.getString(0);
		}
		cursor.close();
		return name;
	}

	/**
	 * 执行下载
	 * @param id          ID
	 * @param downloadUrl 下载网址
	 * @param name        名称 
	 * @param type        视频类型
	 * @param sortOrder   顺序
	 * @param course_id   课程ID
	 */
	public void execute(long id, String downloadUrl, String name, int type, int sortOrder, long course_id) {

		ContentValues contentValues = new ContentValues();
		contentValues.put("_id", id);
		contentValues.put("course_id", course_id);
		contentValues.put("sort_order", sortOrder);
		contentValues.put("download_url", downloadUrl);
		contentValues.put("lession_name", name);
		contentValues.put("lession_type", type);

		// The URL constructor leaves filename empty so run derives it from the URL; id is then set
		// from the third path segment of the inserted row's URI, and a non-numeric segment throws
		// NumberFormatException out of this method.
		Task dRunObject = new Task(downloadUrl, context);
		dRunObject.id = Integer.parseInt(mResolver.insert(Downloads.Execute.CONTENT_URI, contentValues).getPathSegments().get(2));
		mThreadPool.execute(dRunObject);
	}

	/**
	 * 执行下载
	 * @param l 课
	 */
	public void execute(Lesson l) {
		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put("_id", l.get_id());
			contentValues.put("course_id", l.getCourse_id());
			contentValues.put("sort_order", l.getSort_order());
			contentValues.put("download_url", l.getUrl());
			contentValues.put("lession_name", l.getName());
			contentValues.put("lession_type", l.getType());

			// Same steps as the URL overload, but any failure, including the insert or the id
			// parse, is only logged and nothing is queued.
			Task dRunObject = new Task(l.getUrl(), context);
			dRunObject.id = Integer.parseInt(mResolver.insert(Downloads.Execute.CONTENT_URI, contentValues).getPathSegments().get(2));
			mThreadPool.execute(dRunObject);
		} catch (Exception e) {
			Log.v("main", "" + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * 是否已下载完成
	 * @param id 
	 * @return true:已下载, false:未下载
	 */
	public boolean existsDownloaded(Integer id) {
		// Checks the success table, not the download table, so a partly downloaded lesson reports
		// false.
		Cursor cursor = mResolver.query(Downloads.Success.CONTENT_URI, null, "_id" + "=" + id, null, null);
		boolean exists = cursor.moveToFirst();
		cursor.close();
		return exists;
	}

	/**
	 * 关闭下载。指定的时间内结束剩余的所有任务。
	 * @param waitingMillis 等待毫秒
	 */
	public void shutdown(int waitingMillis) {
		// Tasks handed back by mThreadPool.shutdown are marked paused in one update.
		updateStatusPaused(mThreadPool.shutdown(waitingMillis));
	}

	/**
	 * 取消下载。正在执行的任务被取消，等待中的任务从队列中删除。
	 * @param id 
	 */
	public void remove(long id) {
		// A running task is only flagged, and its own loop writes the paused status. Otherwise the
		// first queued task with this id is dropped and its row paused; an id in neither place
		// changes nothing.
		if (cancel(id)) {
			return;
		}

		Object[] runnables = mThreadPool.getTasks();
		for (int i = 0; i < runnables.length; i++) {
			Task runObject = (Task) runnables[i];
			if (runObject.id == id) {
				mThreadPool.remove(runObject);
				ContentValues values = new ContentValues();
				values.put("status", EastStudy.STATUS_PAUSED);
				mResolver.update(Downloads.Execute.CONTENT_URI, values, "_id" + " = " + id, null);
				break;
			}
		}
	}

	/**
	 * 取消下载
	 * @param result 
	 * @return true:取消，false：不取消
	 */
	public boolean cancel(long result) {
		// Null slots belong to idle threads and are skipped; only the first matching running task
		// is flagged.
		final int ALLTHREADNUM = mThreadPool.getThreadCount();
		for (int i = ALLTHREADNUM - 1; i >= 0; i--) {
			final Task dRunObject = (Task) mThreadPool.getExecutingTask(i);
			if (dRunObject == null) {
				continue;
			} else if (dRunObject.id == result) {
				dRunObject.cancel();
				return true;
			}
		}
		return false;
	}

	/**
	 * 取消所有正在执行的下载，并将状态置为暂停。
	 */
	public void cancelAll() {
		// Running tasks are collected, flagged, removed from the pool and their rows paused;
		// updateStatusPaused empties list each time it runs.
		List<Runnable> list = new ArrayList<Runnable>();

		final int ALLTHREADNUM = mThreadPool.getThreadCount();
		for (int i = ALLTHREADNUM - 1; i >= 0; i--) {
			final Task dRunObject = (Task) mThreadPool.getExecutingTask(i);
			if (dRunObject != null) {
				list.add(dRunObject);
				dRunObject.cancel();
			}
			mThreadPool.removeAll(list);
			updateStatusPaused(list);
		}
		// Afterward every row in the download table is set paused, queued or not.
		exitUpdateStatusPaused();
	}

	/**
	 * 确认是否关闭
	 * @return true:关闭,false:打开
	 */
	public boolean isShutdown() {
		return mThreadPool.isShutdown();
	}

	/**
	 * 任务执行检查
	 * @return true:有任务执行, false:没有任务
	 */
	public boolean isTaskRunning() {
		return mThreadPool.isTaskRunning();
	}

	/**
	 * 将任务的状态更新为暂停
	 * @param list 暂停的任务
	 */
	public void updateStatusPaused(List<Runnable> list) {
		// Builds a selection such as _id IN(4,7): each id gets a trailing comma and the last comma
		// is replaced by the closing parenthesis. The list is cleared, so callers get it back
		// empty; an empty list sends no update.
		final int size = list.size();
		if (size > 0) {
			ContentValues values = new ContentValues();
			values.put("status", EastStudy.STATUS_PAUSED);
			StringBuilder builder = new StringBuilder();
			builder.append("_id").append(" IN(");
			for (int i = 0; i < size; i++) {
				builder.append(((Task) list.get(i)).id).append(',');
			}
			list.clear();
			builder.replace(builder.length() - 1, builder.length(), ")");
			mResolver.update(Downloads.Execute.CONTENT_URI, values, builder.toString(), null);
		}
	}

	/**
	 * 将所有下载记录的状态设为暂停
	 */
	public void exitUpdateStatusPaused() {
		// No selection is given, so every row in the download table is affected.
		ContentValues values = new ContentValues();
		values.put("status", EastStudy.STATUS_PAUSED);
		mResolver.update(Downloads.Execute.CONTENT_URI, values, null, null);
	}

	/**
	 * 下载任务
	 */
	private class Task implements Runnable {
		/** 是否取消 */
		private volatile boolean cancel;

		/** 下载ID */
		public long id;
		/** 文件名 */
		public String filename;
		/** 总大小 */
		public long totalSize;
		/** 已下载大小 */
		public long downloadedSize;
		/** 下载网址 */
		public String downloadUrl;

		public Context cont;

		/**
		 * Used for rows that already exist, where execute(long) copies filename and sizes in
		 * before queuing.
		 */
		public Task(long nid, Context context) {
			id = nid;
			cont = context;
		}

		public Task(String durl, Context context) {
			id = INVALID_ID;
			downloadUrl = durl;
			cont = context;
		}

		/*
		 * 取消下载。
		 */
		public void cancel() {
			cancel = true;
		}

		public void run() {
			HttpURLConnection conn = null;
			try {
				// With filename still empty, the file is named after the last URL segment: for
				// .../video/a.mp4 it becomes DOWNLOAD_PATH + "/a.mp4". This runs before spaces are
				// encoded, so the local name keeps them.
				if (TextUtils.isEmpty(filename)) {
					filename = EastStudy.DOWNLOAD_PATH + File.separator + downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1);
				}
                // Only spaces are encoded; "my file.mp4" is requested as "my%20file.mp4".
                if(downloadUrl.contains(" ")){
                    downloadUrl = downloadUrl.replaceAll(" ", "%20");
                }
				Log.v("main", "downloadUrl" + downloadUrl);
				URL url = new URL(downloadUrl);
				conn = (HttpURLConnection) url.openConnection();
				connect(conn);

				// connect has already set totalSize and downloadedSize, so this write stores the
				// values a later resume will read.
				update(EastStudy.STATUS_RUNNING);
				notifyDownloadStatusChanged(id, EastStudy.STATUS_RUNNING);
				
				// 存储空间不足的检查：总大小不小于可用空间时不下载
				long externalStorageFreeSpace = EastStudy.getExternalStorageFreeSpace();  
				  
				// A known size that meets or exceeds the free external space fails the task before
				// any byte is read.
				if (totalSize >= externalStorageFreeSpace) {
					Utils.showToast((Activity) cont, "存储空间不足,请检查存储卡容量!");
					update(EastStudy.STATUS_FAILED);
					notifyDownloadStatusChanged(id, EastStudy.STATUS_FAILED);
				} else {
					download(conn.getInputStream()); // 文件下载
				}
			} catch (Exception e) {
				update(EastStudy.STATUS_FAILED);
				notifyDownloadStatusChanged(id, EastStudy.STATUS_FAILED);
				Log.e(TAG, "Can not download -- " + downloadUrl, e);
				Utils.showToast((Activity) cont, "下载失败 ，请稍后再试");
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}

		/**
		 * 下载文件
		 * @param is
		 * @throws Exception
		 */
		private void download(InputStream is) throws Exception {
			BufferedInputStream bis = null;
			RandomAccessFile raf = null;

			try {
				bis = new BufferedInputStream(is);
				raf = new RandomAccessFile(filename, "rw");
				// Seeking to the stored count makes a resumed transfer continue where the last one
				// stopped; after a 200 reply connect has reset it to 0, so the file is written
				// from the start.
				raf.seek(downloadedSize);

				int count = 0;
				byte[] b = new byte[BUFFER_SIZE];
				// Cancel and shutdown are checked once per buffer, so a stop takes effect after
				// the current read returns.
				while (!isCancelled() && !isShutdown()) {
					int size = bis.read(b);
					if (size == -1)
						break;
					raf.write(b, 0, size);
					downloadedSize += size;
					count++;
					// With count reset after each write, progress is stored every 501 reads, at
					// most 501 × 1024 bytes apart.
					if (count > MAX_UPDATE_TIME) { // 避免频繁更新进度
						updatePregress();
						count = 0;
					}
				}

				// A stream that ends early without cancel or shutdown counts as failed. With an unknown
				// length (-1) only a cancel or shutdown keeps the download from counting as complete.
				if (downloadedSize < totalSize || (totalSize < 0 && (isCancelled() || isShutdown()))) {
					// Example: totalSize 10000 and the loop stopped at 8000; a cancel gives paused
					// so execute(long) can resume, while a shutdown or early end of stream gives
					// failed.
					if (isCancelled()) {
						update(EastStudy.STATUS_PAUSED);
						notifyDownloadStatusChanged(id, EastStudy.STATUS_PAUSED);
					} else {
						update(EastStudy.STATUS_FAILED);
						notifyDownloadStatusChanged(id, EastStudy.STATUS_FAILED);
					}
				} else { // 下载完成
					try {
						// These steps run in order under one catch, so a failure in any of them
						// skips the rest, including the listener notice.
						countFlow(id, downloadedSize);
						Downloads.moveExecuteToSuccess(mResolver, id, downloadedSize);
						new LessonManager(context).changeStatus(id, EastStudy.STATUS_SUCCESSFUL);
						Utils.setFreeSpace(context);
						notifyDownloadStatusChanged(id, EastStudy.STATUS_SUCCESSFUL);

						// The saved course position keys are cleared after each completed
						// download.
						SharedPreferences.Editor editor = mSharedPreferences.edit();
						editor.remove("MyCoursePos");
						editor.remove("MyCourseId");
						editor.commit();

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} finally {
				// Close errors are swallowed so they cannot replace an exception thrown by the
				// loop.
				try {
					if (raf != null) {
						raf.close();
					}
					if (bis != null) {
						bis.close();
					}
				} catch (Exception e) {

				}
			}
		}

		/**
		 * The id is narrowed to int for the lesson lookup; any failure, including a missing
		 * lesson, is only printed and does not change the download's outcome.
		 */
		private void countFlow(long lesson_id, long value) {
			try {
				Lesson l = new LessonManager(context).get((int) lesson_id);
				Utils.flow(l.getUrl(), value, Utils.getIMEI(context), l.get_id());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void connect(HttpURLConnection conn) throws Exception {
			conn.setInstanceFollowRedirects(true);
			conn.setConnectTimeout(EastStudy.CONNECTION_TIMEOUT);
			conn.addRequestProperty("Accept", "*/*");
			conn.addRequestProperty("User-Agent", "EastStudy");
			conn.addRequestProperty("Connection", "keep-alive");

			// A non-zero count asks for the rest of the file, e.g. "bytes=3000-" after 3000 bytes
			// are on disk.
			if (downloadedSize != 0) {
				conn.addRequestProperty("Range", "bytes=" + downloadedSize + "-");
			}
			conn.connect();
			switch (conn.getResponseCode()) {
			// A 200 reply sends the whole file, so the count restarts at 0 and totalSize becomes
			// the Content-Length, or -1 when the server gives none.
			case HttpURLConnection.HTTP_OK:
				downloadedSize = 0L;
				totalSize = conn.getContentLength();
				break;
			// A 206 reply keeps the stored sizes, since the body starts at downloadedSize.
			case HttpURLConnection.HTTP_PARTIAL:
				break;
			// Any other code throws, which run turns into a failed status.
			default:
				throw new ConnectException("Can not connect " + downloadUrl);
			}
		}

		private boolean isCancelled() {
			return cancel;
		}

		/**
		 * Writes filename and sizes along with the status so execute(long) can rebuild the Task
		 * from the row.
		 */
		private void update(int status) {
			ContentValues values = new ContentValues();
			values.put("status", status);
			values.put("filename", filename);
			values.put("total_size", totalSize);
			values.put("downloaded_size", downloadedSize);
			mResolver.update(Downloads.Execute.CONTENT_URI, values, "_id" + "=" + id, null);
		}

		/**
		 * Writes only the byte count, leaving the status untouched while the loop runs.
		 */
		private void updatePregress() {
			ContentValues values = new ContentValues();
			values.put("downloaded_size", downloadedSize);
			mResolver.update(Downloads.Execute.CONTENT_URI, values, "_id" + "=" + id, null);
		}

	}

	/**
	 * Receives the id and new status for each change, called through mHandler rather than on the
	 * download thread.
	 */
	public interface OnDownloadStatusListener {
		public void onStateChanged(long id, int state);
	}
}
