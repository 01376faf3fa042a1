package com.norrivo.ledlightmusiccontrol;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as Android does (MyApplication, then MainActivity) and waits for its background
 * work, which runs on real threads and reports on the main looper.
 */
class AppTestSupport {

	static MainActivity start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return activity;
	}

	/** Saves the list as the app does, then starts the app anew so that it reads it back. */
	static void saveAndRestart(LLMController... controllers) {
		for (LLMController c : controllers)
			MyApplication.getControllerList().add(c);
		MyApplication.saveControllerList();
		final int count = MyApplication.getControllerList().size();
		waitFor(() -> SettingsHelper.ReadControllerList(RuntimeEnvironment.getApplication()).size() == count);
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

	/** Each row of the controller grid as "name|ip|type". */
	static List<String> rows(MainActivity activity) {
		idle();
		GridView grid = (GridView) activity.findViewById(R.id.controllerList);
		grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 480, 800);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) grid.getChildAt(i);
			rows.add(text(row, R.id.controller_name) + "|" + text(row, R.id.ip_address) + "|" + text(row, R.id.controller_type));
		}
		return rows;
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
