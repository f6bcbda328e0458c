/*
 * Exercises the chat screen end to end against the test server. It checks that typed and photo
 * questions are stored, listed and delivered, and that teacher answers are polled into the list
 * or, with the chat closed, into a notification. It also covers ids for messages of one moment,
 * the shutdown of background threads when the main screen goes, and the double back that ends the
 * app while a download runs. View type 1 marks the user's own messages and type 0 the others,
 * including the first row the chat opens with.
 */
package com.velreren.houdask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.velreren.houdask.bean.Chat;
import com.velreren.houdask.bean.Downloads;
import com.velreren.houdask.manager.ChatManager;
import com.velreren.houdask.ui.chat.AsyncChatRunner;
import com.velreren.houdask.ui.chat.ChatActivity;
import com.velreren.houdask.ui.home.HomeActivity;
import com.velreren.houdask.ui.webview.WebView9Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lessonserver.LessonServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends AppTestBase {

	@After
	public void restore() {
		// Later tests expect full-speed transfers from the shared server.
		server.chunkDelayMillis = 0;
	}

	/**
	 * The home button only asks for ChatActivity; startedActivity builds the activity that was
	 * asked for.
	 */
	private ChatActivity openChat(MainActivity main) {
		((HomeActivity) main.getCurrentActivity()).chatClick(null);
		return startedActivity(ChatActivity.class);
	}

	private static void send(ChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.et_sendmessage)).setText(text);
		chat.findViewById(R.id.btn_send).performClick();
		idle();
	}

	private LessonServer.Question question(int index) {
		// Server threads append questions, so the list is read under its own lock; null means the
		// question has not arrived yet.
		synchronized (server.questions) {
			return server.questions.size() > index ? server.questions.get(index) : null;
		}
	}

	@Test
	public void aTypedQuestionIsStoredListedAndSentOnWifi() throws Exception {
		wifi();
		server.questions.clear();
		ChatActivity chat = openChat(startMain());
		ListView list = (ListView) chat.findViewById(R.id.listview);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(0, list.getAdapter().getItemViewType(0));

		// An empty message is ignored, and the list stays at one row.
		send(chat, "");
		assertEquals(1, list.getAdapter().getCount());

		send(chat, "正当防卫的限度怎么认定？");
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(1, list.getAdapter().getItemViewType(1));
		List<Chat> stored = new ChatManager(app).list();
		assertEquals("正当防卫的限度怎么认定？", stored.get(1).getContent());
		waitFor("the question at the server", () -> question(0) != null);
		assertEquals("正当防卫的限度怎么认定？", question(0).content);
		// The upload carries device 1 and qid 2 along with the text.
		assertEquals("1", question(0).device);
		assertEquals("2", question(0).qid);

		// Without a network the message is refused with a toast, and no row is added.
		offline();
		send(chat, "还有一个问题");
		assertEquals("网络不可用，无法咨询", ShadowToast.getTextOfLatestToast());
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void aPhotoFromTheCameraIsListedAndUploaded() throws Exception {
		server.questions.clear();
		ChatActivity chat = openChat(startMain());
		chat.findViewById(R.id.btn_photo).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.getAction());

		// the camera writes its picture where it was asked to
		File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// A 400 by 300 blue JPEG at quality 90 gives the file real image content.
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Delivers RESULT_OK for the capture request, as the camera would after a successful shot.
		shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null);
		idle();

		ListView list = (ListView) chat.findViewById(R.id.listview);
		assertEquals(2, list.getAdapter().getCount());
		Chat mine = (Chat) list.getAdapter().getItem(1);
		assertTrue(new File(mine.getPhoto()).exists());
		waitFor("the upload", () -> question(0) != null);
		// The upload keeps the captured file's name and its bytes unchanged.
		assertEquals(photo.getName(), question(0).fileName);
		assertArrayEquals(Files.readAllBytes(photo.toPath()), question(0).photo);
	}

	@Test
	public void aTeachersAnswerIsPolledInOnceAndNotifiedWhenTheChatIsClosed() throws Exception {
		wifi();
		MainActivity main = startMain();
		ChatActivity chat = openChat(main);
		ListView list = (ListView) chat.findViewById(R.id.listview);
		// Answers for device 1 are picked up by the chat's poll without any user action.
		server.answer("1", "限度以必要为准。");
		waitFor("the answer", () -> list.getAdapter().getCount() == 2);
		assertEquals("限度以必要为准。", ((Chat) list.getAdapter().getItem(1)).getContent());
		assertEquals(0, list.getAdapter().getItemViewType(1));

		// A 6.5 s wait gives the poll time to run again; the stored count must stay at 2, so each
		// answer is added only once.
		Thread.sleep(6500);
		idle();
		assertEquals(2, new ChatManager(app).list().size());

		// With the chat closed, the next answer goes to the database and to one notification whose
		// intent reopens ChatActivity.
		chat.findViewById(R.id.btn_back).performClick();
		server.answer("1", "再补充一点。");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("the second answer", () -> new ChatManager(app).list().size() == 3);
		waitFor("the notification", () -> shadowOf(nm).getAllNotifications().size() == 1);
		Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
	}

	@Test
	public void messagesOfOneMomentGetTheirOwnIdsAndAnAnswerShowsOnlyItsOwnPicture() throws Exception {
		ChatManager chats = new ChatManager(app);
		Chat first = new Chat();
		first.setName("我");
		first.setContent("第一问");
		first.setType(1);
		first.setDate(1765000000000L);
		Chat second = new Chat();
		second.setName("我");
		second.setContent("第二问");
		second.setType(1);
		second.setDate(1765000000000L);
		// Both messages share one timestamp, yet add returns consecutive ids, so each gets its own
		// row.
		assertEquals(chats.add(first) + 1, chats.add(second));

		wifi();
		startMain();
		// The first answer links a picture on the server; only that answer may end up with a
		// stored photo file, while the text-only answer keeps a null photo.
		server.answer("1", "请看图。", LessonServer.SITE + "/images/t1.png");
		server.answer("1", "没有图。");
		waitFor("both answers", () -> chats.list().stream().filter(c -> c.getContent().equals("没有图。")).count() == 1);
		for (Chat c : chats.list()) {
			if (c.getContent().equals("请看图。")) {
				assertTrue(new File(c.getPhoto()).exists());
			} else if (c.getContent().equals("没有图。")) {
				assertNull(c.getPhoto());
			}
		}
	}

	@Test
	public void closingTheMainScreenStopsTheChatPollAndTheBannerTimer() throws Exception {
		// Threads alive before setup are subtracted, which leaves those the main screen started.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		List<Thread> started = new ArrayList<Thread>(Thread.getAllStackTraces().keySet());
		started.removeAll(before);
		List<Thread> stopping = new ArrayList<Thread>();
		for (Thread t : started) {
			String name = t.getClass().getName();
			// Keeps threads of AsyncChatRunner's nested classes and java.util.Timer threads; there
			// must be exactly two of them.
			if (name.startsWith(AsyncChatRunner.class.getName() + "$") || name.equals("java.util.TimerThread")) {
				stopping.add(t);
			}
		}
		assertEquals(2, stopping.size());
		main.pause().stop().destroy();
		for (Thread t : stopping) {
			// Each thread must end within 5 s of the activity's destroy.
			t.join(5000);
			assertFalse(t.getClass().getName(), t.isAlive());
		}
	}

	@Test
	public void backTwiceOnATopLevelScreenCancelsDownloadsAndEnds() throws Exception {
		// A 50 ms delay per chunk keeps the download running while back is pressed.
		server.chunkDelayMillis = 50;
		MainActivity main = startMain();
		WebView9Activity page = tab(main, "WebView9Activity");
		((WebView9Activity) api(page)).download(lessonJson(101, "刑法总论 第一讲", 1, 1, "xf101.mp4"));
		HomeActivity home = tab(main, "home");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

		// The first back only warns with a toast and keeps the screen open.
		assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("再按一次返回键,可直接退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());

		SecurityManager before = System.getSecurityManager();
		// The second back calls System.exit(0); this manager turns that call into a
		// SecurityException the test can catch, permits every other check, and is removed again in
		// finally.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
			fail("the app did not end");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(before);
		}
		assertTrue(home.isFinishing());
		try (Cursor c = app.getContentResolver().query(Downloads.Execute.CONTENT_URI, Downloads.DOWNLOAD_MANAGER_COLUMNS,
				null, null, null)) {
			// The download's row in execute remains with status 1, the value DownloadsTest waits
			// for after a pause.
			assertTrue(c.moveToFirst());
			assertEquals(1, c.getInt(1));
		}
	}
}
