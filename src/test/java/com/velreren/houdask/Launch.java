package com.velreren.houdask;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.velreren.houdask.bean.EastStudy;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example: does the host's part for the README's start command. It starts the lesson
 * server stand-in, starts MainActivity from the launcher intent, lets it run until the banner
 * images the server serves are in place, and writes a screenshot of the opening screen.
 * Run with: mvn -B -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch extends AppTestBase {

	@Test
	public void start() throws Exception {
		MainActivity main = startMain();
		File banner = new File(EastStudy.ImagePath, "t3.png");
		// Waits for t3.png in the image folder, so the screenshot shows the banner pictures the
		// server sent.
		waitFor("the banner images", banner::exists);
		// the banner scrolls every 5 seconds: let it show the next picture
		Thread.sleep(5500);
		// Thread.sleep only passes real time. Idling the main looper for 2 seconds runs the scroll
		// and redraw messages that have fallen due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		View root = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is made absolute so the printed line names the real file. It is relative to the
		// working directory, which is the project root under mvn.
		File out = new File("target/start-screen.png").getAbsoluteFile();
		try (FileOutputStream fos = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
		System.out.println("Screenshot of the opening screen: " + out);
	}
}
