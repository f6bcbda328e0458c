package com.velreren.houdask;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.velreren.houdask.bean.EastStudy;
import com.velreren.houdask.manager.DownloadManager;
import com.velreren.houdask.ui.chat.ChatActivity;

import java.io.File;
import java.util.function.BooleanSupplier;

import lessonserver.LessonServer;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the lesson server stand-in once, points the app's HTTP at it, and sets the device state a
 * phone would report (mounted storage with free space, a mobile network). App statics that survive
 * between tests are reset.
 */
public abstract class AppTestBase {
	protected static LessonServer server;

	protected Application app;

	@Before
	public void setUpDevice() throws Exception {
		// The server is static: started once per JVM and reused by every later test.
		if (server == null) {
			server = new LessonServer(new File("stubs/server/catalog.xml"));
			server.start();
		}
		server.useAsProxy();
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 1 GiB free, so downloads never fail for space unless a test lowers it.
		freeSpace(1L << 30);
		mobile();
		// These statics outlive an activity and would carry one test's state into the next.
		EastStudy.ISUPDATE = false;
		EastStudy.PLAYING_LESSON_ID = 0;
		ChatActivity.self = null;
		ReflectionHelpers.setStaticField(DownloadManager.class, "downloadManager", null);
	}

	protected void freeSpace(long bytes) {
		for (File dir : new File[] { Environment.getExternalStorageDirectory(),
				new File(Environment.getExternalStorageDirectory(), EastStudy.DOWNLOAD_DIRECTOTY) }) {
			// Counts assume 4096-byte blocks: 1 GiB gives 262144 blocks, 100000 bytes gives 24.
			// The int cast limits sizes to under 8 TiB. Both the storage root and the download
			// directory are registered.
			ShadowStatFs.registerStats(dir, (int) (bytes / 4096), (int) (bytes / 4096), (int) (bytes / 4096));
		}
	}

	/** The network a phone reports: connected, with its type and subtype names. */
	private void network(int type, String typeName, String subtypeName) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED);
		// The shadow factory takes no names, so they are set by field to match what a phone
		// reports.
		ReflectionHelpers.setField(info, "mTypeName", typeName);
		ReflectionHelpers.setField(info, "mSubtypeName", subtypeName);
		// Clearing first leaves only this network known, so a switch from Wi-Fi to mobile does not
		// keep both.
		shadowOf(cm).clearAllNetworks();
		shadowOf(cm).setActiveNetworkInfo(info);
		shadowOf(cm).setNetworkInfo(type, info);
	}

	protected void mobile() {
		network(ConnectivityManager.TYPE_MOBILE, "MOBILE", "LTE");
	}

	protected void wifi() {
		network(ConnectivityManager.TYPE_WIFI, "WIFI", "");
	}

	protected void offline() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(cm).clearAllNetworks();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, at most 15 s. */
	protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// A wall-clock deadline, because worker threads run on real time while the main looper
		// only moves when idled.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			// A short sleep gives worker threads time between idles.
			Thread.sleep(20);
		}
	}

	/** The program's start: MainActivity from the launcher intent. */
	protected MainActivity startMain() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		idle();
		return controller.get();
	}

	/** Starts the app and lets its catalog update end, so that no download races it for the database. */
	protected MainActivity startMainWithCatalog() throws InterruptedException {
		MainActivity main = startMain();
		// ISUPDATE is reset in setUp, so this waits until the app sets it again for this run.
		waitFor("the catalog", () -> EastStudy.ISUPDATE);
		return main;
	}

	/** Presses back on the activity, as the user would. */
	protected static void back(Activity activity) {
		// Calls onKeyDown directly, so the activity's own back handling runs before anything
		// finishes.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** Presses the positive button of the dialog shown last. */
	protected static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Opens the tab and returns the activity it shows. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T tab(MainActivity main, String tag) {
		main.getTabHost().setCurrentTabByTag(tag);
		idle();
		return (T) main.getCurrentActivity();
	}

	/** The lesson JSON a course page hands to the api object; path is the lesson file's address. */
	protected static String lessonJson(int lid, String name, int courseId, int type, String file) {
		// The name goes in unescaped, so it must hold no quote or backslash.
		return "{\"lid\":" + lid + ",\"name\":\"" + name + "\",\"courseid\":" + courseId + ",\"formattype\":" + type
				+ ",\"path\":\"http://hdmobile.lessons.example/files/" + file + "\",\"photo\":\"\"}";
	}

	/** The web view that shows the tab's page. */
	protected static WebView web(Activity tab) {
		return (WebView) tab.findViewById(R.id.web_view);
	}

	/** The api object the tab's page calls. */
	protected static Object api(Activity tab) {
		return shadowOf(web(tab)).getJavascriptInterface("api");
	}

	/** Builds the activity the app asked for last, as the system would start it. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T startedActivity(Class<T> cls) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		// getNextStartedActivity takes the intent off the queue, so a second call sees the next
		// one.
		if (intent == null || !cls.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + cls.getSimpleName() + " to be started, was " + intent);
		}
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return activity;
	}
}
