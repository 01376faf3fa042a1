/*
 * Holds the helpers the Robolectric tests share: starting and restarting the app, building
 * controllers, driving the main looper, laying out and touching screens, and reading the
 * controller grid. Most helpers idle the main looper before looking at views, because the app
 * posts its results there. waitFor is the only helper that spends real time, polling until
 * background work has shown up.
 */
package com.norrivo.ledlightmusiccontrol;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as Android does (MyApplication, then MainActivity) and waits for its background
 * work, which runs on real threads and reports on the main looper.
 */
class AppTestSupport {

	static MainActivity start() {
		// setup takes the activity through create, start and resume; the idle then runs what those
		// steps posted.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return activity;
	}

	/** Saves the list as the app does, then starts the app anew so that it reads it back. */
	static void saveAndRestart(LLMController... controllers) {
		for (LLMController c : controllers)
			MyApplication.getControllerList().add(c);
		// The wait ends once the stored list has as many entries as the live one, so the restart
		// reads what was just saved.
		MyApplication.saveControllerList();
		final int count = MyApplication.getControllerList().size();
		waitFor(() -> SettingsHelper.ReadControllerList(RuntimeEnvironment.getApplication()).size() == count);
		restart();
	}

	/** MyApplication starts anew and reads the saved list. */
	static void restart() {
		// Calls onCreate again on the same application object rather than building a new one.
		RuntimeEnvironment.getApplication().onCreate();
	}

	static LLMController controller(String name, String ip, ControllerType type, float version) {
		LLMController c = new LLMController();
		c.setName(name);
		c.setIpAddress(ip);
		c.setControllerType(type);
		c.setVersion(version);
		return c;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(BooleanSupplier condition) {
		// Sets a 10-second deadline. Between checks it idles the main looper and sleeps 20 ms, and
		// at the deadline fail throws an AssertionError.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("condition not met in 10 s");
	}

	/** Lays the screen out as on a 480 x 800 phone. */
	static void layout(MainActivity activity) {
		idle();
		View root = activity.getWindow().getDecorView();
		// Exact specs give every view the same size on each run, whatever Robolectric's default
		// display is.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	/** Drags a finger down the view, as a pull-to-refresh. */
	static void pullToRefresh(View view) {
		layout((MainActivity) view.getContext());
		// The refresh is only reported once the spinner's animation runs, which needs real view
		// animations.
		ShadowView.setUseRealViewAnimations(true);
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
		// Makes 34 moves of 20 px, from 40 to 700, all stamped with the down time.
		for (int y = 40; y <= 700; y += 20)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 700, 0));
		// The refresh is reported once the spinner's animation has run. Its start is put in the
		// past and two frames are drawn (the first starts it, the second ends it), as the renderer
		// would draw them.
		ViewGroup group = (ViewGroup) view;
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i).getAnimation() != null)
				group.getChildAt(i).getAnimation().setStartTime(-1000000);
		}
		view.getRootView().draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		idle();
		view.getRootView().draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		idle();
	}

	/** Each row of the controller grid as "name|ip|type". */
	static List<String> rows(MainActivity activity) {
		layout(activity);
		GridView grid = (GridView) activity.findViewById(R.id.controllerList);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) grid.getChildAt(i);
			rows.add(text(row, R.id.controller_name) + "|" + text(row, R.id.ip_address) + "|" + text(row, R.id.controller_type));
		}
		return rows;
	}

	static String text(View parent, int id) {
		// The view must exist under parent and be a TextView, or this throws.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
