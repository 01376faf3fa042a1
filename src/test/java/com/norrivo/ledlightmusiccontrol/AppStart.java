package com.norrivo.ledlightmusiccontrol;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/**
 * Starts the app under Robolectric as Android starts it (MyApplication from the manifest, then
 * MainActivity), prints the home screen's title and rows and writes target/home.png. Not a test:
 * run it with the README's start command. -Dscan=true picks the menu's "Scan network" first;
 * -Dwait=N lets the app work N seconds before the screen is read (default 3).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		MainActivity activity = AppTestSupport.start();
		if (Boolean.getBoolean("scan"))
			shadowOf(activity).clickMenuItem(R.id.menu_scan_network);
		run(Integer.parseInt(System.getProperty("wait", "3")));

		System.out.println("Title: " + activity.getSupportActionBar().getTitle());
		List<String> rows = AppTestSupport.rows(activity);
		for (int i = 0; i < rows.size(); i++) {
			LLMController c = MyApplication.getControllerList().get(i);
			System.out.println("Row: " + rows.get(i) + "|" + c.getCurrentOnlineStatus());
		}
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/home.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/home.png");
	}

	/** Lets the app run for that many seconds, its clock moving with the real one. */
	private static void run(int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 10; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}
}
