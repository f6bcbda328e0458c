/*
 * Checks the download pipeline through the pages' api objects and the download screens. It covers
 * a full download with its flow report, pausing and resuming from the saved offset with and
 * without a declared length, and row reuse in the downloading list. It also covers failure on a
 * server error or a full card, and deleting from the downloaded tab and from the clean screen.
 * Progress is read from the download provider's execute table, and a lesson counts as finished
 * once LessonManager gives it a file path.
 */
package com.velreren.houdask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.nmbb.oplayer.ui.player.VideoActivity;
import com.velreren.houdask.bean.Downloads;
import com.velreren.houdask.manager.DownloadManager;
import com.velreren.houdask.manager.LessonManager;
import com.velreren.houdask.ui.allcourse.AllCourseActivity;
import com.velreren.houdask.ui.clean.CleanListActivity;
import com.velreren.houdask.ui.download.DownloadActivity;
import com.velreren.houdask.ui.download.DownloadAdapter;
import com.velreren.houdask.ui.home.HomeActivity;
import com.velreren.houdask.ui.webview.WebView9Activity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest extends AppTestBase {

	@After
	public void restoreServer() {
		// Later tests expect the shared server at full speed and with declared lengths.
		server.chunkDelayMillis = 0;
		server.chunked = false;
	}

	/** A column of the download's row in execute (1 status, 7 downloaded_size), -1 when there is no row. */
	private long execute(long id, int column) {
		try (Cursor c = app.getContentResolver().query(Downloads.Execute.CONTENT_URI, Downloads.DOWNLOAD_MANAGER_COLUMNS,
				"_id=" + id, null, null)) {
			// A missing row yields -1, which both a completed and a never-queued download return.
			return c.moveToFirst() ? c.getLong(column) : -1;
		}
	}

	private int executeStatus(long id) {
		return (int) execute(id, 1);
	}

	private boolean finished(long id) {
		// Finished means LessonManager returns a file path for the id; deleting the lesson clears
		// that path again.
		return new LessonManager(app).getFilePathName((int) id) != null;
	}

	private byte[] fileOf(int id) throws Exception {
		return Files.readAllBytes(new File(new LessonManager(app).getFilePathName(id)).toPath());
	}

	@Test
	public void aPagesDownloadRunsToCompletionAndReportsItsFlow() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		MainActivity main = startMainWithCatalog();
		AllCourseActivity all = tab(main, MainActivity.TAB_TAG_ALLCOURSE);
		AllCourseActivity api = (AllCourseActivity) api(all);

		// Lesson 201 is served from xf101.mp4, so its bytes must equal lesson 101's file.
		api.downloadvideo(lessonJson(201, "刑法总论 试听", 1, 1, "xf101.mp4"));
		confirm();
		waitFor("the download", () -> finished(201));
		assertArrayEquals(server.lessonFile("101"), fileOf(201));
		assertEquals(4, (int) new LessonManager(app).get(201).getStatus());
		// A completed download leaves no execute row, so its status reads -1.
		assertEquals(-1, executeStatus(201));
		// The server must record 262144 bytes of flow for lesson 201.
		waitFor("the flow report", () -> Long.valueOf(262144).equals(server.flow.get("201")));

		// a lesson the catalog holds is not queued again
		api.downloadaudio(lessonJson(102, "民法总则 第一讲", 2, 1, "mf102.mp4"));
		confirm();
		// Lesson 102 already sits in the catalog, so the call ends in a toast and queues nothing.
		assertEquals("课件已存在！", ShadowToast.getTextOfLatestToast());
		assertEquals(-1, executeStatus(102));
	}

	private boolean statusShown(ListView list, int status) {
		// Creates the list's row views so the first row can be inspected.
		shadowOf(list).populateItems();
		View row = list.getChildAt(0);
		return row != null && app.getString(status).equals(((TextView) row.findViewById(R.id.status_text)).getText().toString());
	}

	@Test
	public void theStatusButtonPausesARunningDownloadAndResumesItFromItsOffset() throws Exception {
		MainActivity main = startMainWithCatalog();
		pauseAndResume(main, 101, "xf101.mp4", lessonJson(101, "刑法总论 第一讲", 1, 1, "xf101.mp4"));
		// the same when the server declares no length
		server.chunked = true;
		pauseAndResume(main, 102, "mf102.mp4", lessonJson(102, "民法总则 第一讲", 2, 1, "mf102.mp4"));
		// An id with no download has no file name.
		assertNull(DownloadManager.getInstance(app, 5).getFileName(999));
	}

	private void pauseAndResume(MainActivity main, int id, String file, String lesson) throws Exception {
		// A 100 ms delay per chunk leaves time to press pause in the middle of the transfer.
		server.chunkDelayMillis = 100;
		WebView9Activity page = tab(main, "WebView9Activity");
		((WebView9Activity) api(page)).download(lesson);
		DownloadActivity downloads = tab(main, "DownloadActivity");
		ListView list = (ListView) downloads.findViewById(R.id.downloading_list);

		waitFor("the running row", () -> statusShown(list, R.string.donwload_status_running));
		// The row's status button pauses a running download and resumes a paused one.
		list.getChildAt(0).findViewById(R.id.status_button).performClick();
		// Status 1 in execute is the paused state; column 7 then holds the bytes saved so far.
		waitFor("the pause", () -> executeStatus(id) == 1);
		long offset = execute(id, 7);
		// A partial count shows the pause landed in the middle of the transfer.
		assertTrue(offset > 0 && offset < server.lessonFile(String.valueOf(id)).length);
		waitFor("the paused row", () -> statusShown(list, R.string.donwload_status_paused));

		// Full speed again, so the resume finishes quickly.
		server.chunkDelayMillis = 0;
		list.getChildAt(0).findViewById(R.id.status_button).performClick();
		waitFor("the resumed download", () -> finished(id));
		// The resume asks only for the rest, with a range starting at the saved offset; after
		// 40000 saved bytes it asks for bytes=40000-.
		assertTrue(server.requests.contains("/files/" + file + "?null bytes=" + offset + "-"));
		// The joined file must match the server's bytes exactly.
		assertArrayEquals(server.lessonFile(String.valueOf(id)), fileOf(id));
	}

	@Test
	public void aReusedRowShowsTheProgressOfItsOwnDownload() {
		DownloadActivity downloads = tab(startMain(), "DownloadActivity");
		MatrixCursor rows = new MatrixCursor(Downloads.DOWNLOAD_MANAGER_COLUMNS);
		// Status sits in column 1 and downloaded size in column 7: the first row has status 4 with
		// 1000 done, and the second has status 3 with 500 done.
		rows.addRow(new Object[] { 101, 4, "/sdcard/a.mp4", 1000, "刑法总论 第一讲", 1, "u", 1000 });
		rows.addRow(new Object[] { 102, 3, "/sdcard/b.mp4", 1000, "民法总则 第一讲", 1, "u", 500 });
		DownloadAdapter adapter = new DownloadAdapter(downloads, rows);
		ListView parent = new ListView(downloads);
		View row = adapter.getView(0, null, parent);
		// A row with status 4 hides its status text.
		assertEquals(View.GONE, row.findViewById(R.id.status_text).getVisibility());
		// Passing the first row back as the convert view checks that reuse resets visibility: the
		// status 3 row must show its status, size and progress again.
		row = adapter.getView(1, row, parent);
		for (int id : new int[] { R.id.status_text, R.id.lesson_size, R.id.download_progress }) {
			assertEquals(View.VISIBLE, row.findViewById(id).getVisibility());
		}
	}

	@Test
	public void aServerErrorOrAFullCardMarksTheDownloadFailed() throws Exception {
		MainActivity main = startMainWithCatalog();
		WebView9Activity page = (WebView9Activity) api(tab(main, "WebView9Activity"));

		// An error reply for none.mp4 marks the download failed, with status 0 in execute and a
		// toast.
		page.download(lessonJson(901, "不存在的课件", 1, 1, "none.mp4"));
		waitFor("the failure", () -> executeStatus(901) == 0);
		waitFor("its toast", () -> "下载失败 ，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));

		// 100000 bytes register as 24 blocks of 4096, too little for this lesson, so the download
		// fails with the storage toast and leaves no file.
		freeSpace(100000);
		page.download(lessonJson(102, "民法总则 第一讲", 2, 1, "mf102.mp4"));
		waitFor("the full card", () -> executeStatus(102) == 0);
		waitFor("its toast", () -> "存储空间不足,请检查存储卡容量!".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(finished(102));
	}

	/** Starts the app and downloads two lessons from a page. */
	private MainActivity startWithTwoDownloads() throws Exception {
		MainActivity main = startMainWithCatalog();
		WebView9Activity page = (WebView9Activity) api(tab(main, "WebView9Activity"));
		page.download(lessonJson(101, "刑法总论 第一讲", 1, 1, "xf101.mp4"));
		page.download(lessonJson(102, "民法总则 第一讲", 2, 1, "mf102.mp4"));
		// Both lessons must finish before the tests act on them.
		waitFor("the downloads", () -> finished(101) && finished(102));
		return main;
	}

	@Test
	public void theDownloadedTabGroupsBySubjectAndDeletesALesson() throws Exception {
		MainActivity main = startWithTwoDownloads();
		File file = new File(new LessonManager(app).getFilePathName(101));

		DownloadActivity downloads = tab(main, "DownloadActivity");
		downloads.downloadedClick(null);
		idle();
		ExpandableListView groups = (ExpandableListView) downloads.findViewById(R.id.downloaded_list);
		assertEquals(View.VISIBLE, groups.getVisibility());
		// Nine groups are listed, and the first shows the count of its one downloaded lesson in
		// its title.
		assertEquals(9, groups.getExpandableListAdapter().getGroupCount());
		View first = groups.getExpandableListAdapter().getGroupView(0, false, null, groups);
		assertEquals("刑法 (1)", ((TextView) first.findViewById(R.id.parent_textview)).getText().toString());
		View lesson = groups.getExpandableListAdapter().getChildView(0, 0, true, null, groups);
		assertEquals("刑法总论 第一讲", ((TextView) lesson.findViewById(R.id.lesson_name)).getText().toString());
		// The child's status button plays the file in VideoActivity, with the file path as the
		// intent's data.
		lesson.findViewById(R.id.status_button).performClick();
		VideoActivity video = startedActivity(VideoActivity.class);
		assertEquals(file.getPath(), video.getIntent().getDataString());
		back(video);

		// Delete asks first; confirming removes the file and its path and resets the status to 0.
		lesson.findViewById(R.id.delete_button).performClick();
		confirm();
		assertFalse(finished(101));
		assertEquals(0, (int) new LessonManager(app).get(101).getStatus());
		assertFalse(file.exists());
		ListView listen = (ListView) tab(main, "ListenListActivity").findViewById(R.id.listen_list);
		shadowOf(listen).populateItems();
		assertEquals("刑法总论 第一讲", ((TextView) listen.getChildAt(0).findViewById(R.id.item_id)).getText().toString());
		View after = groups.getExpandableListAdapter().getGroupView(0, false, null, groups);
		// The group's title drops its count once it holds no downloads, while lesson 102 stays
		// finished.
		assertEquals("刑法", ((TextView) after.findViewById(R.id.parent_textview)).getText().toString());
		assertTrue(finished(102));
	}

	@Test
	public void cleanDeletesTheTickedDownloads() throws Exception {
		MainActivity main = startWithTwoDownloads();
		File file = new File(new LessonManager(app).getFilePathName(102));

		HomeActivity home = tab(main, "home");
		// click4 opens the clean screen, which lists both downloads.
		home.click4(null);
		CleanListActivity clean = startedActivity(CleanListActivity.class);
		ListView list = (ListView) clean.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		shadowOf(list).populateItems();
		// Finds the row holding lesson 102 by its name rather than assuming an order.
		int row = "民法总则 第一讲".equals(((TextView) list.getChildAt(0).findViewById(R.id.item_id)).getText().toString()) ? 0 : 1;
		// Clicking the row ticks it.
		shadowOf(list).performItemClick(row);

		clean.clear(null);
		// Only the ticked lesson is removed: 101 remains and the list shrinks to one row.
		confirm();
		assertFalse(file.exists());
		assertFalse(finished(102));
		assertEquals(0, (int) new LessonManager(app).get(102).getStatus());
		assertTrue(finished(101));
		assertEquals(1, ((ListView) clean.findViewById(R.id.list)).getAdapter().getCount());
	}
}
