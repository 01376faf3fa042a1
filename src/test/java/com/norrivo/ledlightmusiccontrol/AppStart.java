/*
 * Drives the app from system properties in one Robolectric run, with native graphics so that
 * screens draw as they would on a device. Every step is followed by run, which sleeps real time
 * and advances the main looper by the same amount. That way background threads and posted
 * callbacks progress together. What each step finds is printed to standard output, and the screen
 * is saved after the home list and again after any opened screen.
 */
package com.norrivo.ledlightmusiccontrol;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app under Robolectric as Android starts it (MyApplication from the manifest, then
 * MainActivity), prints the home screen's title and rows and writes target/home.png. Not a test:
 * run it with the README's start command. Options, in this order:
 * -Dadd=Name,IP adds a controller through the menu's edit screen; -Dscan=true picks the menu's
 * "Scan network"; -Dwait=N lets the app work N seconds (default 3); -Drefresh=true pulls the list
 * down to refresh it and waits a second;
 * -Dopen=IP taps that controller's row; -Dtab=Title picks that tab; -Dclick=a,b,... clicks each
 * view with that id name (such as light_red_on) or that text (such as Rainbow), one a second. An
 * opened screen is written to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		MainActivity activity = AppTestSupport.start();
		// With no property the split gives one empty string, so only a value with exactly one
		// comma adds a controller.
		String[] add = System.getProperty("add", "").split(",");
		if (add.length == 2) {
			shadowOf(activity).clickMenuItem(R.id.menu_add_controller);
			// Lets the edit screen open before its fields are looked up.
			run(1);
			((EditText) activity.findViewById(R.id.controller_name)).setText(add[0]);
			((EditText) activity.findViewById(R.id.ip_address)).setText(add[1]);
			shadowOf(activity).clickMenuItem(R.id.menu_save_controller);
			run(1);
		}
		if (Boolean.getBoolean("scan"))
			shadowOf(activity).clickMenuItem(R.id.menu_scan_network);
		run(Integer.parseInt(System.getProperty("wait", "3")));
		if (Boolean.getBoolean("refresh")) {
			AppTestSupport.pullToRefresh(activity.findViewById(R.id.swipe_refresh));
			run(1);
		}

		System.out.println("Title: " + activity.getSupportActionBar().getTitle());
		List<String> rows = AppTestSupport.rows(activity);
		for (int i = 0; i < rows.size(); i++) {
			// Row i is paired with list entry i, so the grid must show the list in its order.
			LLMController c = MyApplication.getControllerList().get(i);
			System.out.println("Row: " + rows.get(i) + "|" + c.getCurrentOnlineStatus());
		}
		screenshot(activity, "target/home.png");

		String open = System.getProperty("open", "");
		if (open.isEmpty())
			return;
		GridView grid = (GridView) activity.findViewById(R.id.controllerList);
		// Only laid-out rows are children of the grid, so a controller scrolled out of view cannot
		// be opened.
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (AppTestSupport.text(grid.getChildAt(i), R.id.ip_address).equals(open))
				grid.performItemClick(grid.getChildAt(i), i, 0);
		}
		run(1);
		System.out.println("Opened: " + activity.getSupportActionBar().getTitle());
		TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
		// tabs is null on a screen without a TabLayout, such as when opening was refused.
		for (int i = 0; tabs != null && i < tabs.getTabCount(); i++) {
			System.out.println("Tab: " + tabs.getTabAt(i).getText());
			// Without -Dtab the property is null, equals gives false, and no tab is picked.
			if (tabs.getTabAt(i).getText().toString().equals(System.getProperty("tab")))
				tabs.getTabAt(i).select();
		}
		run(1);
		for (String name : System.getProperty("click", "").split(",")) {
			if (name.isEmpty())
				continue;
			// Lays out again before each lookup, so views that the last click added are measured
			// and attached.
			AppTestSupport.layout(activity);
			View view = find(activity.getWindow().getDecorView(), name, activity);
			// A view with no click listener makes performClick return false, and it is also
			// reported as not found.
			System.out.println("Click: " + name + (view != null && view.performClick() ? "" : " (not found)"));
			run(1);
		}
		screenshot(activity, "target/screen.png");
	}

	private static View find(View root, String name, MainActivity activity) {
		int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
		ArrayList<View> views = new ArrayList<>();
		root.findViewsWithText(views, name, View.FIND_VIEWS_WITH_TEXT);
		// An id name wins over text; getIdentifier gives 0 for a name with no id.
		if (id != 0 && root.findViewById(id) != null && root.findViewById(id).isShown())
			return root.findViewById(id);
		for (View view : views)
			if (view.isShown() && view instanceof TextView)
				return view;
		return null;
	}

	private static void screenshot(MainActivity activity, String file) throws Exception {
		AppTestSupport.layout(activity);
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file);
	}

	/** Lets the app run for that many seconds, its clock moving with the real one. */
	private static void run(int seconds) throws InterruptedException {
		// N seconds are 10N steps of 100 ms; 0 runs nothing.
		for (int i = 0; i < seconds * 10; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}
}
