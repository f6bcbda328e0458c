/*
 * Starts the main activity and checks its first screen. It covers how many tabs exist and show,
 * the home tab's title and banner gallery, the download path set at start, and the banner images
 * fetched from the test server.
 */
package com.velreren.houdask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Environment;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.velreren.houdask.bean.EastStudy;
import com.velreren.houdask.ui.home.HomeActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

	@Test
	public void mainOpensItsTabsAndHomeShowsTitleAndBanner() throws Exception {
		MainActivity main = startMain();

		TabWidget tabs = main.getTabWidget();
		// Eleven tabs are registered, but only six have visible tab buttons.
		assertEquals(11, tabs.getTabCount());
		int visible = 0;
		for (int i = 0; i < tabs.getTabCount(); i++) {
			visible += tabs.getChildTabViewAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		assertEquals(6, visible);

		HomeActivity home = (HomeActivity) main.getCurrentActivity();
		assertEquals("首页", ((TextView) home.findViewById(R.id.title_text)).getText().toString());
		Gallery gallery = (Gallery) home.findViewById(R.id.home_gallery);
		// The selected banner item already carries a drawable right after start.
		assertNotNull(((ImageView) gallery.getSelectedView().findViewById(R.id.home_img)).getDrawable());
		assertNotNull(home.findViewById(R.id.myView));

		// EastStudy.init ran at the start: downloads and images go to the storage's folder
		assertEquals(new File(Environment.getExternalStorageDirectory(), EastStudy.DOWNLOAD_DIRECTOTY).getPath(),
				EastStudy.DOWNLOAD_PATH);
		// The images arrive asynchronously, so the test polls until t3.png has been written under
		// ImagePath.
		waitFor("the banner images from the server", () -> new File(EastStudy.ImagePath, "t3.png").exists());
	}
}
