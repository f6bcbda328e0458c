/*
 * Robolectric tests for the tabs that show web pages. Online, each tab loads its site's page;
 * offline, it shows a wifi error panel. Each tab keeps links to its own host inside the WebView
 * and hands other hosts to the browser, and it takes calls from the page through an api object
 * that switch tabs, dial, text or play. Bulletins are fetched from the test server, then listed
 * and opened, and the user is shown both the server's refusal and a missing network. Network state
 * and the server's device list change during tests, so the device list is restored after each one.
 */
package com.velreren.houdask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velreren.houdask.ui.allcourse.AllCourseActivity;
import com.velreren.houdask.ui.ask.AskActivity;
import com.velreren.houdask.ui.bulletin.BulletinActivity;
import com.velreren.houdask.ui.bulletin.BulletinListActivity;
import com.velreren.houdask.ui.face.FaceActivity;
import com.velreren.houdask.ui.home.HomeActivity;
import com.velreren.houdask.ui.info.InfoActivity;
import com.velreren.houdask.util.DateUtil;

import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebTabsTest extends AppTestBase {
	/**
	 * The tags of the six tabs whose screen is a WebView page; each loop below visits them in this
	 * order.
	 */
	private static final String[] WEB_TABS = { MainActivity.TAB_TAG_ALLCOURSE, "WebView9Activity", "planWebViewActivity",
			"InfoActivity", "FaceActivity", "PlayViewActivity" };

	/**
	 * The bulletin test clears the server's authorised devices, so putting hd0001 back keeps the
	 * next test's requests authorised.
	 */
	@After
	public void restoreServer() {
		server.devices.add("hd0001");
	}

	@Test
	public void webTabsLoadTheirPageOnlineAndShowWifiErrorOffline() throws Exception {
		MainActivity main = startMain();
		for (String tag : WEB_TABS) {
			Activity tab = tab(main, tag);
			assertTrue(tag, shadowOf(web(tab)).getLastLoadedUrl().startsWith("http://"));
			assertEquals(tag, View.GONE, tab.findViewById(R.id.wifi_error).getVisibility());
		}
		AllCourseActivity all = tab(main, MainActivity.TAB_TAG_ALLCOURSE);
		assertEquals("http://newapp.courses.example/user!level1.action", shadowOf(web(all)).getLastLoadedUrl());
		// A page title reported by the WebView replaces the tab's header text.
		shadowOf(web(all)).getWebChromeClient().onReceivedTitle(web(all), "刑法课程");
		assertEquals("刑法课程", ((TextView) all.findViewById(R.id.title_text)).getText().toString());
		// The header's back button returns to the home tab once the looper has run.
		all.findViewById(R.id.backHeader).performClick();
		idle();
		assertEquals("home", main.getTabHost().getCurrentTabTag());

		// Going offline and starting main again builds a fresh activity without network, so every
		// page tab skips its load and shows the error panel.
		offline();
		main = startMain();
		for (String tag : WEB_TABS) {
			Activity tab = tab(main, tag);
			assertNull(tag, shadowOf(web(tab)).getLastLoadedUrl());
			assertEquals(tag, View.VISIBLE, tab.findViewById(R.id.wifi_error).getVisibility());
		}
		// back online, a page tab that shows it again loads its page
		mobile();
		// With the network back, switching to home and then back to each tab reloads its page and
		// hides the panel; InfoActivity is left out of this check.
		for (String tag : WEB_TABS) {
			if (!tag.equals("InfoActivity")) {
				tab(main, "home");
				Activity tab = tab(main, tag);
				assertTrue(tag, shadowOf(web(tab)).getLastLoadedUrl().startsWith("http://"));
				assertEquals(tag, View.GONE, tab.findViewById(R.id.wifi_error).getVisibility());
			}
		}
	}

	@Test
	public void pageTabsLeaveOtherKeysAloneAndOpenOtherSitesInTheBrowser() {
		MainActivity main = startMain();
		for (String tag : WEB_TABS) {
			Activity tab = tab(main, tag);
			// A volume key passed to the tab's onKeyDown must leave the current tab unchanged.
			tab.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
			idle();
			assertEquals(tag, main.getTabHost().getCurrentTabTag());
			// The info and face tabs are left out of the link checks below.
			if (tab instanceof InfoActivity || tab instanceof FaceActivity) {
				continue;
			}
			// only the tab's own site gets the api object
			String page = shadowOf(web(tab)).getLastLoadedUrl();
			// A link to another host returns true, meaning it is handled there: the WebView keeps
			// its page, and an ACTION_VIEW intent carries the link to the browser.
			assertTrue(tag, shadowOf(web(tab)).getWebViewClient().shouldOverrideUrlLoading(web(tab), "http://other.example/"));
			assertEquals(tag, page, shadowOf(web(tab)).getLastLoadedUrl());
			Intent browser = shadowOf(app).getNextStartedActivity();
			assertEquals(tag, Intent.ACTION_VIEW, browser.getAction());
			assertEquals(tag, "http://other.example/", browser.getDataString());
			String next = page.substring(0, page.indexOf('/', 7)) + "/next.html";
			assertFalse(tag, shadowOf(web(tab)).getWebViewClient().shouldOverrideUrlLoading(web(tab), next));
			assertEquals(tag, next, shadowOf(web(tab)).getLastLoadedUrl());
		}
	}

	@Test
	public void pageCallsSwitchTabs() {
		MainActivity main = startMain();
		AllCourseActivity all = tab(main, MainActivity.TAB_TAG_ALLCOURSE);
		((AllCourseActivity) api(all)).plan();
		// The plan call from the page switches to planWebViewActivity only after the looper runs,
		// hence the idle; freecoures then switches back.
		idle();
		assertEquals("planWebViewActivity", main.getTabHost().getCurrentTabTag());
		((AllCourseActivity) api(all)).freecoures();
		idle();
		assertEquals(MainActivity.TAB_TAG_ALLCOURSE, main.getTabHost().getCurrentTabTag());
		((HomeActivity) tab(main, "home")).click9(null);
		// click9 on the home tab switches tabs with no idle needed.
		assertEquals("WebView9Activity", main.getTabHost().getCurrentTabTag());
	}

	@Test
	public void askDialsTextsKeepsItsOwnLinksAndShowsTheLocalPageOffline() throws Exception {
		MainActivity main = startMain();
		AskActivity ask = tab(main, "AskActivity");
		assertEquals("http://app.example/ask.html", shadowOf(web(ask)).getLastLoadedUrl());
		AskActivity api = (AskActivity) api(ask);
		// tel and sms start dial and send-to intents built with tel: and smsto: URIs.
		api.tel("4006001234");
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4006001234", dial.getDataString());
		api.sms("4006001234");
		Intent sms = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:4006001234", sms.getDataString());

		// Links on app.example stay in the WebView, and any other host goes to the browser.
		assertFalse(shadowOf(web(ask)).getWebViewClient().shouldOverrideUrlLoading(web(ask), "http://app.example/faq.html"));
		assertEquals("http://app.example/faq.html", shadowOf(web(ask)).getLastLoadedUrl());
		assertTrue(shadowOf(web(ask)).getWebViewClient().shouldOverrideUrlLoading(web(ask), "http://other.example/"));
		assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());

		// Offline, the ask tab shows its bundled asset page instead, and that page still calls
		// api.sms(, so texting works from it.
		offline();
		ask = tab(startMain(), "AskActivity");
		assertEquals("file:///android_asset/weixin/ask.html", shadowOf(web(ask)).getLastLoadedUrl());
		assertTrue(new String(app.getAssets().open("weixin/ask.html").readAllBytes(), "UTF-8").contains("api.sms("));
	}

	@Test
	public void bulletinsAreListedAndOpenedAndTheServersErrorIsShown() throws Exception {
		MainActivity main = startMain();
		((HomeActivity) main.getCurrentActivity()).bulletinClick(null);
		BulletinListActivity bulletins = startedActivity(BulletinListActivity.class);
		ListView list = (ListView) bulletins.findViewById(R.id.bulletin_list);
		// The list fills asynchronously from the server, so the test waits for both bulletins.
		waitFor("the bulletins", () -> list.getAdapter().getCount() == 2);
		shadowOf(list).populateItems();
		View first = list.getChildAt(0);
		assertEquals("2026年司考课程安排", ((TextView) first.findViewById(R.id.bulletin_item_id)).getText().toString());
		// The time cell formats the bulletin's timestamp with DateUtil.toString and a null
		// pattern, so the expected text is built the same way.
		assertEquals(DateUtil.toString(new Date(1764547200000L), null),
				((TextView) first.findViewById(R.id.bulletin_item_time_id)).getText().toString());

		// Clicking the second bulletin opens its page by id, notice/2.html.
		shadowOf(list).performItemClick(1);
		BulletinActivity bulletin = startedActivity(BulletinActivity.class);
		assertEquals("http://mobile.lessons.example/notice/2.html", shadowOf(web(bulletin)).getLastLoadedUrl());

		// With no devices authorised, the server answers with an error: its message appears as a
		// toast and the list stays empty.
		server.devices.clear();
		((HomeActivity) main.getCurrentActivity()).bulletinClick(null);
		bulletins = startedActivity(BulletinListActivity.class);
		waitFor("the server's error", () -> "该设备未授权，请联系客服".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, ((ListView) bulletins.findViewById(R.id.bulletin_list)).getAdapter().getCount());

		// Offline, opening the list brings up the network dialog instead; it appears
		// asynchronously, hence the wait.
		offline();
		((HomeActivity) main.getCurrentActivity()).bulletinClick(null);
		startedActivity(BulletinListActivity.class);
		waitFor("the network dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& app.getString(R.string.network_title).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
	}
}
