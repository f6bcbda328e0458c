/*
 * Drives the catalog and upgrade paths against the shared test lesson server. The tests cover
 * first start and a later incremental update, one-key download of every lesson, an app update
 * offer that leads to the APK installer, a login reply without a declared length, catalog merges
 * with a database upgrade, and a refused device login. Server settings that a test changes are put
 * back afterwards, because the server object is static and every test class reuses it.
 */
package com.velreren.houdask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.velreren.houdask.Upgrade.AsyncUpdateRunner;
import com.velreren.houdask.bean.Course;
import com.velreren.houdask.bean.EastStudy;
import com.velreren.houdask.bean.Lesson;
import com.velreren.houdask.database.DBHelper;
import com.velreren.houdask.manager.ChatManager;
import com.velreren.houdask.manager.CourseManager;
import com.velreren.houdask.manager.LessonManager;
import com.velreren.houdask.ui.home.HomeActivity;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest extends AppTestBase {

	/**
	 * Restores the defaults the other tests expect, including device hd0001, which the
	 * refused-login test removes.
	 */
	@After
	public void restoreServer() {
		server.appVersion = "1.1.0";
		server.devices.add("hd0001");
		server.chunkDelayMillis = 0;
		server.chunked = false;
	}

	/**
	 * Wraps the nodes in one root element so that several sibling lesson nodes parse as a single
	 * document.
	 */
	private static Document xml(String nodes) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader("<root>" + nodes + "</root>")));
	}

	@Test
	public void startUpdatesTheCatalogAndLaterAsksOnlyForWhatIsNewer() throws Exception {
		startMainWithCatalog();
		assertEquals(9, new CourseManager(app).list().size());
		assertEquals(4, new LessonManager(app).list().size());
		Course course = new CourseManager(app).get(1);
		assertEquals(1, (int) course.getLeaf());
		assertEquals("罗老师", course.getTeacherid());
		assertEquals("1", course.getPath());

		// Clears the log so only the second update's requests are checked: one of them must name
		// courseid 9 and lessonid 104, taken from what is stored, and the update must not add
		// duplicate lessons.
		server.requests.clear();
		assertTrue(AsyncUpdateRunner.upgrade(app, ""));
		assertTrue(server.requests.toString(), server.requests.stream()
				.anyMatch(r -> r.startsWith("/xmlaction!sourcexml.do?") && r.endsWith("&courseid=9&lessonid=104")));
		assertEquals(4, new LessonManager(app).list().size());
	}

	@Test
	public void oneKeyDownloadQueuesAndFinishesTheLessonsNotYetDownloaded() throws Exception {
		server.chunkDelayMillis = 2;
		MainActivity main = startMain();
		HomeActivity home = (HomeActivity) main.getCurrentActivity();
		home.numbg(null);
		idle();
		// The one-key button switches to the tab at index 3.
		assertEquals(3, main.getTabHost().getCurrentTab());

		LessonManager lessons = new LessonManager(app);
		waitFor("every lesson downloaded", () -> lessons.listSuccess().size() == 4);
		for (Lesson l : lessons.list()) {
			// Status 4 is the downloaded state, and each file must match the server's bytes
			// exactly.
			assertEquals(4, (int) l.getStatus());
			assertArrayEquals(server.lessonFile(l.get_id().toString()),
					Files.readAllBytes(new File(lessons.getFilePathName(l.get_id())).toPath()));
		}

		// The reset lets the wait below match only a toast raised by the second press, when
		// nothing is left to fetch.
		ShadowToast.reset();
		home.numbg(null);
		waitFor("nothing new", () -> "暂无新课件下载".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aNewerAppVersionIsOfferedAndItsApkDownloadedAndInstalled() throws Exception {
		// Version 1.2.0 is above the 1.1.0 the other tests use, so the login reply leads to an
		// update offer.
		server.appVersion = "1.2.0";
		MainActivity main = startMain();
		((HomeActivity) main.getCurrentActivity()).numbg(null);
		waitFor("the update offer", () -> dialogTitled(app.getString(R.string.soft_update_title)));
		confirm();

		// Waits for an activity start that carries the APK MIME type, which is the form an install
		// request takes.
		waitFor("the installer", () -> {
			Intent intent = shadowOf(app).peekNextStartedActivity();
			return intent != null && "application/vnd.android.package-archive".equals(intent.getType());
		});
		File apk = new File(EastStudy.DOWNLOAD_PATH, EastStudy.APK_NAME);
		assertEquals(apk.getPath(), shadowOf(app).getNextStartedActivity().getData().getPath());
		// The server's APK body is 65536 bytes, and the file must be written whole.
		assertEquals(65536, apk.length());
	}

	@Test
	public void aLoginReplyThatDeclaresNoLengthIsStillRead() throws Exception {
		// Chunked transfer leaves the reply without a Content-Length; reaching the update offer
		// shows the body was still parsed.
		server.chunked = true;
		server.appVersion = "1.2.0";
		MainActivity main = startMain();
		((HomeActivity) main.getCurrentActivity()).numbg(null);
		waitFor("the update offer", () -> dialogTitled(app.getString(R.string.soft_update_title)));
	}

	@Test
	public void catalogUpdatesKeepDownloadStateStoreDemoLessonsAndSurviveADatabaseUpgrade() throws Exception {
		startMainWithCatalog();
		LessonManager lessons = new LessonManager(app);
		// Marks lesson 101 as downloaded so the merge below can be seen to keep that status.
		lessons.changeStatus(101L, 4);
		// a new lesson ahead of a stored one leaves the stored one's status alone
		lessons.updateLessonTable(xml("<lesson _id='300' url='u' name='新课' type='1' sort_order='0' course_id='1' photo=''/>"
				+ "<lesson _id='101' url='u' name='刑法总论 第一讲' type='1' sort_order='0' course_id='1' photo=''/>"));
		// Lesson 300 comes ahead of 101 in the update, yet 101 keeps status 4 and only the new
		// lesson starts at 0.
		assertEquals(4, (int) lessons.get(101).getStatus());
		assertEquals(0, (int) lessons.get(300).getStatus());

		lessons.updateDemoTable(xml("<lesson _id='5' url='u' name='试听' photo=''/>"));
		lessons.updateDemoTable(xml("<lesson _id='5' url='u' name='试听 新版' photo=''/>"));
		// Demo lessons are stored under 200000000 plus their id, so demo 5 is row 200000005, and
		// the second update replaced its name.
		assertEquals("试听 新版", lessons.get(200000005).getName());

		lessons.id();
		assertEquals(lessons.list().size(), lessons.lesList().size());

		DBHelper helper = new DBHelper(app);
		SQLiteDatabase db = helper.getWritableDatabase();
		// Upgrading from version 1 to 2 empties the lesson table, while the chat table keeps its
		// one row.
		helper.onUpgrade(db, 1, 2);
		db.close();
		assertEquals(0, lessons.list().size());
		assertEquals(1, new ChatManager(app).list().size());
	}

	@Test
	public void aRefusedLoginShowsTheServersMessage() throws Exception {
		server.devices.clear();
		MainActivity main = startMain();
		((HomeActivity) main.getCurrentActivity()).numbg(null);
		waitFor("the error", () -> dialogTitled(app.getString(R.string.ERROR_TIP)));
		assertEquals("该设备未授权，请联系客服",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A refused login stores no catalog.
		assertEquals(0, new LessonManager(app).list().size());
	}

	private static boolean dialogTitled(String title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() && title.equals(shadowOf(dialog).getTitle().toString());
	}
}
