/*
 * Opens each kind of controller screen against devices on loopback addresses and checks the bytes
 * or HTTP paths that reach them. Each test saves its controller and restarts the app, so the
 * startup probe meets the device; then it taps the row and drives a tab, button, dialog or
 * fragment method. It waits for the device's byte total before comparing the tail, and byte counts
 * include what arrived before the screen's command. frame and checked rebuild the expected bytes,
 * with unsigned values and MH checksums as they appear on the wire.
 */
package com.norrivo.ledlightmusiccontrol;

import static com.norrivo.ledlightmusiccontrol.AppTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class ControlScreensTest {

	@After
	public void endTimers() {
		// Runs 16 s of delayed main-looper work after each test, so the app's pending timers fire
		// before the next test.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
	}

	/** An LLM device from 0.4: the status reply to GetOnlineStatus, one byte to anything else. */
	static final Function<byte[], byte[]> LLM = frame -> frame[0] == CommandType.GetOnlineStatus.getValue()
			? StatusAndScanTest.llmStatus() : new byte[]{frame[0]};

	static Function<byte[], byte[]> mh(int type, boolean on) {
		// Answers only frames whose first byte is 0x81, with the status that mhStatus builds from
		// type and on; every other frame gets null.
		return frame -> frame[0] == (byte) 0x81 ? StatusAndScanTest.mhStatus(type, on) : null;
	}

	/** Starts the app with that controller saved and waits until its probe has answered. */
	static MainActivity startWith(LLMController controller) {
		saveAndRestart(controller);
		MainActivity activity = start();
		// Any answer ends the wait, OffLine included, which offlineControllerIsRefused relies on.
		waitFor(() -> listed(0).getCurrentOnlineStatus() != OnLineStatus.Unknown);
		return activity;
	}

	static LLMController listed(int index) {
		// The app's live list, so a test can change a controller in place and the open screen uses
		// the change.
		return MyApplication.getControllerList().get(index);
	}

	/** Taps the controller's row, as a user opens it. */
	static void open(MainActivity activity, int index) {
		rows(activity);
		GridView grid = (GridView) activity.findViewById(R.id.controllerList);
		grid.performItemClick(grid.getChildAt(index), index, 0);
		// Applies the fragment transaction the click started, so the opened screen can be
		// searched.
		layout(activity);
	}

	static List<String> tabs(MainActivity activity) {
		TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < tabs.getTabCount(); i++)
			titles.add(tabs.getTabAt(i).getText().toString());
		return titles;
	}

	static void selectTab(MainActivity activity, String title) {
		TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
		// The title must be one of the tabs, since indexOf gives -1 otherwise.
		tabs.getTabAt(tabs(activity).indexOf(title)).select();
		layout(activity);
	}

	static void click(MainActivity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	static byte[] tail(byte[] bytes, int length) {
		// Returns the last length bytes: length 5 from a 7-byte buffer gives bytes 2 to 6.
		return Arrays.copyOfRange(bytes, bytes.length - length, bytes.length);
	}

	static byte[] frame(int... values) {
		byte[] frame = new byte[values.length];
		// Each int is cast to a byte, so 255 becomes -1, as it is on the wire.
		for (int i = 0; i < values.length; i++)
			frame[i] = (byte) values[i];
		return frame;
	}

	/** An MH frame with its checksum, the low byte of the sum of the others, as its last byte. */
	static byte[] checked(int... values) {
		byte[] frame = Arrays.copyOf(frame(values), values.length + 1);
		int sum = 0;
		for (int value : values)
			sum += value;
		// The cast keeps the low byte: checked(0x31, 255, 0, 0, 0, 0xf0, 0x0f) sums to 559 and
		// ends with 559 - 512 = 47.
		frame[values.length] = (byte) sum;
		return frame;
	}

	/** Live threads of the app's own pools (named pool-N-thread-M) or of another kind. */
	static long threads(Predicate<Thread> kind) {
		return Thread.getAllStackTraces().keySet().stream().filter(kind).count();
	}

	static boolean poolThread(Thread thread) {
		return thread.getName().startsWith("pool-");
	}

	@Test
	public void llmColourWheelTouchGoesOutOverTcp() throws Exception {
		try (Devices.Tcp device = new Devices.Tcp("127.0.2.1", LLM)) {
			MainActivity activity = startWith(controller("Desk", "127.0.2.1", ControllerType.FLIGHTLIGHT, 0.5f));
			open(activity, 0);
			assertEquals("Desk", activity.getSupportActionBar().getTitle().toString());
			assertEquals(Arrays.asList("Colors", "Warm White", "Presets"), tabs(activity));
			ColorPicker picker = (ColorPicker) activity.findViewById(R.id.color_picker);
			// 60 px right of the centre means hue 0, so red is full while green and blue are equal
			// and lower.
			float x = picker.getWidth() / 2f + 60, y = picker.getHeight() / 2f;
			long t = SystemClock.uptimeMillis();
			picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			// Only the up reaches the picker's listener, and the frame checked below is the screen
			// sending that colour.
			picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
			int color = picker.getColor();
			assertTrue(Color.red(color) > Color.green(color));
			// The 2 bytes from before the screen's command, then the 5-byte LightOn frame.
			waitFor(() -> device.received().length == 7);
			// The second byte equals the frame's length: 5 here, and 2 in the two-byte MusicOn
			// frame.
			assertArrayEquals(frame(CommandType.LightOn.getValue(), 5, Color.red(color), Color.green(color), Color.blue(color)), tail(device.received(), 5));
			assertEquals(String.valueOf(Color.green(color)), text(activity.getWindow().getDecorView(), R.id.green_value));
		}
	}

	@Test
	public void rgbSliderDialogSendsAndOkKeepsTheColour() throws Exception {
		try (Devices.Tcp device = new Devices.Tcp("127.0.2.11", LLM)) {
			MainActivity activity = startWith(controller("Desk", "127.0.2.11", ControllerType.FLIGHTLIGHT, 0.5f));
			open(activity, 0);
			click(activity, R.id.green_holder);
			Dialog dialog = ShadowDialog.getLatestDialog();
			((SeekBar) dialog.findViewById(R.id.green_light_seekBar)).setProgress(100);
			waitFor(() -> device.received().length == 7);
			assertArrayEquals(frame(CommandType.LightOn.getValue(), 5, 1, 100, 3), tail(device.received(), 5));
			// OK closes the dialog and copies the colour to the value label and the wheel.
			dialog.findViewById(R.id.ok_button).performClick();
			idle();
			assertFalse(dialog.isShowing());
			assertEquals("100", text(activity.getWindow().getDecorView(), R.id.green_value));
			assertEquals(Color.rgb(1, 100, 3), ((ColorPicker) activity.findViewById(R.id.color_picker)).getColor());
		}
	}

	@Test
	public void llmStatusReplyIsReadIntoTheController() throws Exception {
		// The version comes as the text "0.4" and the MAC as "FFEEDD", then four single bytes, of
		// which red 255 and blue 128 are checked. (byte) 255 is -1, so reading 255 back shows it
		// was taken unsigned.
		byte[] status = {'0', '.', '4', 'F', 'F', 'E', 'E', 'D', 'D', 3, (byte) 255, 0, (byte) 128};
		try (Devices.Tcp device = new Devices.Tcp("127.0.2.14", frame -> frame[0] == CommandType.GetOnlineStatus.getValue() ? status : new byte[]{frame[0]})) {
			MainActivity activity = startWith(controller("Desk", "127.0.2.14", ControllerType.FLIGHTLIGHT, 0.5f));
			open(activity, 0);
			// Clearing the MAC, version and red first means only the reply below can set them.
			listed(0).setMacAddress("");
			listed(0).setVersion(0.5f);
			listed(0).getLLMControllerStatus().setRed(0);
			LLMFragment fragment = (LLMFragment) activity.getSupportFragmentManager().findFragmentById(R.id.activity_main);
			fragment.sendLLMCommand(CommandType.GetOnlineStatus.getValue(), 0, 0, 0);
			waitFor(() -> "FFEEDD".equals(listed(0).getMacAddress()));
			assertEquals(0.4f, listed(0).getVersion(), 0);
			assertEquals(255, listed(0).getLLMControllerStatus().getRed());
			assertEquals(128, listed(0).getLLMControllerStatus().getBlue());
		}
	}

	@Test
	public void llmPresetButtonSendsItsCommand() throws Exception {
		try (Devices.Tcp device = new Devices.Tcp("127.0.2.2", LLM)) {
			MainActivity activity = startWith(controller("Box", "127.0.2.2", ControllerType.MUSICBOX, 0.5f));
			open(activity, 0);
			selectTab(activity, "Presets");
			LinearLayout buttons = (LinearLayout) activity.findViewById(R.id.presets_buttons);
			// A Music Box shows eight preset buttons, the seventh being Music On.
			assertEquals(8, buttons.getChildCount());
			assertEquals("Music On", ((TextView) buttons.getChildAt(6)).getText().toString());
			buttons.getChildAt(6).performClick();
			waitFor(() -> device.received().length == 4);
			assertArrayEquals(frame(CommandType.MusicOn.getValue(), 2), tail(device.received(), 2));
		}
	}

	@Test
	public void oldLlmCommandGoesOutOverHttpXorEncoded() throws Exception {
		try (Devices.Http device = new Devices.Http("127.0.2.3")) {
			// Version 0.3 puts this controller on HTTP instead of TCP.
			MainActivity activity = startWith(controller("Old", "127.0.2.3", ControllerType.FLIGHTLIGHT, 0.3f));
			open(activity, 0);
			click(activity, R.id.light_red_on);
			// The first path is the probe's and the second is the click's.
			waitFor(() -> device.paths.size() == 2);
			// Each value is XORed with 109 and printed as two hex digits: code 3 gives 6E, red 255
			// gives 92, and green and blue 0 give 6D, so the path ends 6E926D6D.
			String expected = String.format("%02X%02X%02X%02X", CommandType.LightOn.getValue() ^ 109, 255 ^ 109, 109, 109);
			assertEquals("/arduino/digital/" + expected, device.paths.get(1));
		}
	}

	@Test
	public void mhColourOnALightThatIsOffSwitchesItOnFirst() throws Exception {
		try (Devices.Tcp device = new Devices.Tcp("127.0.2.4", mh(0x33, false))) {
			MainActivity activity = startWith(controller("Strip", "127.0.2.4", ControllerType.MH_RGB, 0));
			open(activity, 0);
			assertEquals(Arrays.asList("Colors"), tabs(activity));
			click(activity, R.id.light_red_on);
			// 16 bytes from before, then a 4-byte frame and the 8-byte colour frame.
			waitFor(() -> device.received().length == 16 + 4 + 8);
			byte[] sent = tail(device.received(), 12);
			// The 4-byte frame that switches the light on comes before the colour.
			assertArrayEquals(checked(0x71, 0x23, 0x0f), Arrays.copyOf(sent, 4));
			assertArrayEquals(checked(0x31, 255, 0, 0, 0, 0xf0, 0x0f), Arrays.copyOfRange(sent, 4, 12));
		}
	}

	@Test
	public void mhCommandsInABurstGoOutInOrderOnOneConnection() throws Exception {
		try (Devices.Tcp device = new Devices.Tcp("127.0.2.13", mh(0x33, true))) {
			MainActivity activity = startWith(controller("Strip", "127.0.2.13", ControllerType.MH_RGB, 0));
			open(activity, 0);
			MHFragment fragment = (MHFragment) activity.getSupportFragmentManager().findFragmentById(R.id.activity_main);
			long before = threads(ControlScreensTest::poolThread);
			// as the colour wheel sends while it is dragged
			for (int red = 1; red <= 20; red++)
				fragment.sendRGBW(red, 0, 0, 0, false);
			waitFor(() -> device.received().length == 16 + 20 * 8);
			// Red r sits at bytes 8 + 8r to 16 + 8r: red 1 follows the 16 earlier bytes, and red
			// 20 ends at 176 = 16 + 20 * 8.
			for (int red = 1; red <= 20; red++)
				assertArrayEquals(checked(0x31, red, 0, 0, 0, 0xf0, 0x0f), Arrays.copyOfRange(device.received(), 8 + red * 8, 16 + red * 8));
			// the status probe's connection and the screen's one
			assertEquals(2, device.accepted);
			// At most one new pool thread serves all twenty sends.
			assertTrue(threads(ControlScreensTest::poolThread) - before <= 1);
		}
	}

	@Test
	public void mhCommandAfterTheDeviceRestartsGoesOutOnANewConnection() throws Exception {
		// Not in try-with-resources, because the test closes it midway.
		Devices.Tcp device = new Devices.Tcp("127.0.2.12", mh(0x33, true));
		MainActivity activity = startWith(controller("Strip", "127.0.2.12", ControllerType.MH_RGB, 0));
		open(activity, 0);
		click(activity, R.id.light_red_on);
		waitFor(() -> device.received().length == 16 + 8);
		// Closing drops the screen's open connection, as a device restart would.
		device.close();
		try (Devices.Tcp restarted = new Devices.Tcp("127.0.2.12", mh(0x33, true))) {
			// the user taps again until the colour takes
			waitFor(() -> {
				click(activity, R.id.light_green_on);
				return restarted.received().length >= 8;
			});
			// The new device's first 8 bytes are the green frame, so nothing reached it before
			// that frame.
			assertArrayEquals(checked(0x31, 0, 255, 0, 0, 0xf0, 0x0f), Arrays.copyOf(restarted.received(), 8));
		}
	}

	@Test
	public void mhWarmWhiteOfType80GoesOnTheWarmChannel() throws Exception {
		try (Devices.Tcp device = new Devices.Tcp("127.0.2.15", mh(0x80, true))) {
			MainActivity activity = startWith(controller("Lamp", "127.0.2.15", ControllerType.MH_RGB, 0));
			open(activity, 0);
			assertEquals(Arrays.asList("Colors", "Warm White"), tabs(activity));
			selectTab(activity, "Warm White");
			click(activity, R.id.warm_white_255);
			waitFor(() -> device.received().length == 16 + 8);
			// 255 goes in the fifth value and the sixth stays 0, where a colour frame has 0xf0.
			assertArrayEquals(checked(0x31, 0, 0, 0, 255, 0, 0x0f), tail(device.received(), 8));
		}
	}

	@Test
	public void mhWhiteTabOfType25SendsWarmAndCoolTogether() throws Exception {
		try (Devices.Tcp device = new Devices.Tcp("127.0.2.5", mh(0x25, true))) {
			MainActivity activity = startWith(controller("Ceiling", "127.0.2.5", ControllerType.MH_RGB, 0));
			open(activity, 0);
			assertEquals(Arrays.asList("Colors", "White"), tabs(activity));
			selectTab(activity, "White");
			click(activity, R.id.cool_white_255);
			// The 16 earlier bytes and a 9-byte frame, one byte longer than a colour frame.
			waitFor(() -> device.received().length == 16 + 9);
			// warm stays at the 40 that the status gave
			assertArrayEquals(checked(0x31, 0, 0, 0, 40, 255, 0x0f, 0x0f), tail(device.received(), 9));
			// the menu's on/off item switches the light off
			shadowOf(activity).clickMenuItem(R.id.menu_liht_on_off);
			waitFor(() -> device.received().length == 16 + 9 + 4);
			assertArrayEquals(checked(0x71, 0x24, 0x0f), tail(device.received(), 4));
		}
	}

	@Test
	public void demoControllerOpensWithoutADeviceAndSendsNothing() throws Exception {
		try (Devices.Tcp device = new Devices.Tcp("127.0.2.6", frame -> null)) {
			LLMController demo = controller("Demo", "127.0.2.6", ControllerType.MH_RGB, 0);
			demo.setDemoMode(true);
			demo.setDemoMhDeviceType(DemoMhDeviceType.TYPE37);
			MainActivity activity = startWith(demo);
			// Demo mode reports OnLine without any device answering.
			assertEquals(OnLineStatus.OnLine, listed(0).getCurrentOnlineStatus());
			open(activity, 0);
			assertEquals(Arrays.asList("Colors", "White"), tabs(activity));
			click(activity, R.id.light_red_on);
			shadowOf(activity).clickMenuItem(R.id.menu_liht_on_off);
			selectTab(activity, "White");
			click(activity, R.id.warm_white_0);
			// Gives any background send 300 ms of real time to land before the count is checked.
			Thread.sleep(300);
			idle();
			assertEquals(0, device.received().length);
		}
	}

	@Test
	public void offlineControllerIsRefused() {
		// Nothing listens on this address, so the probe marks the controller OffLine.
		MainActivity activity = startWith(controller("Gone", "127.0.2.7", ControllerType.FLIGHTLIGHT, 0.5f));
		assertEquals(OnLineStatus.OffLine, listed(0).getCurrentOnlineStatus());
		open(activity, 0);
		assertEquals("Controller is offline", ShadowToast.getTextOfLatestToast());
		assertEquals("Controllers", activity.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void everyColourOrderReordersOverTcpAndHttp() throws Exception {
		// Row i is the order whose getValue is i, applied to red 10, green 20 and blue 30: GRB
		// (row 2) sends 20, 10, 30.
		int[][] expected = {{10, 20, 30}, {10, 30, 20}, {20, 10, 30}, {30, 20, 10}, {20, 30, 10}, {30, 10, 20}};
		try (Devices.Tcp device = new Devices.Tcp("127.0.2.8", LLM); Devices.Http old = new Devices.Http("127.0.2.8")) {
			MainActivity activity = startWith(controller("Order", "127.0.2.8", ControllerType.FLIGHTLIGHT, 0.5f));
			open(activity, 0);
			LLMFragment fragment = (LLMFragment) activity.getSupportFragmentManager().findFragmentById(R.id.activity_main);
			long before = threads(ControlScreensTest::poolThread);
			for (LightColorType order : LightColorType.values()) {
				int[] rgb = expected[order.getValue()];
				// over TCP, as the screen sends a colour
				listed(0).setLightColorType(order);
				// Resetting to Unknown lets the wait below end only after this send has been
				// answered.
				listed(0).setCurrentOnlineStatus(OnLineStatus.Unknown);
				fragment.sendRGBW(10, 20, 30, 0, false);
				waitFor(() -> listed(0).getCurrentOnlineStatus() == OnLineStatus.OnLine);
				assertArrayEquals(order.name(), frame(CommandType.LightOn.getValue(), 5, rgb[0], rgb[1], rgb[2]), tail(device.received(), 5));
				// over HTTP, plain
				CommandSender.getInstance().SendCommand(activity, order, "127.0.2.8", false, CommandType.LightOn.getValue(), 10, 20, 30);
				// The HTTP device gets one path per order and none from the probe, so path i
				// belongs to the order whose getValue is i.
				waitFor(() -> old.paths.size() == order.getValue() + 1);
				assertEquals(order.name(), "/arduino/digital/3/" + rgb[0] + "/" + rgb[1] + "/" + rgb[2], old.paths.get(order.getValue()));
			}
			// one thread for the screen's TCP commands, one request queue for every HTTP one
			assertTrue(threads(ControlScreensTest::poolThread) - before <= 1);
			// Four is the default number of network dispatchers in one Volley request queue.
			assertEquals(4, threads(thread -> thread instanceof NetworkDispatcher));
		}
	}

	@Test
	public void httpCommandThatFailsShowsADialog() throws Exception {
		MainActivity activity;
		try (Devices.Http device = new Devices.Http("127.0.2.9")) {
			// The device closes after startup, so the controller is listed but its command finds
			// nothing.
			activity = startWith(controller("Old", "127.0.2.9", ControllerType.WhiteStrip, 0.3f));
		}
		open(activity, 0);
		assertEquals(Arrays.asList("Warm White"), tabs(activity));
		// Warm white 0 sends Light off, whose label appears in the dialog's title.
		click(activity, R.id.warm_white_0);
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Send command \"Light off\" failed", ((TextView) dialog.getWindow().getDecorView().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
	}

	@Test
	public void customColourSlotStoredByLongPressSurvivesARestart() throws Exception {
		try (Devices.Tcp device = new Devices.Tcp("127.0.2.10", LLM)) {
			MainActivity activity = startWith(controller("Desk", "127.0.2.10", ControllerType.FLIGHTLIGHT, 0.5f));
			open(activity, 0);
			click(activity, R.id.light_blue_on);
			// The long press stores the current blue in slot 2.
			activity.findViewById(R.id.custom_color_2).performLongClick();
			View empty = activity.findViewById(R.id.custom_color_1);
			assertEquals(Color.BLUE, ((GradientDrawable) activity.findViewById(R.id.custom_color_2).getBackground()).getColor().getDefaultColor());
			assertEquals(0, ((GradientDrawable) empty.getBackground()).getColor().getDefaultColor());
			empty.performClick();
			assertEquals("Long tap to set custom color", ShadowToast.getTextOfLatestToast());

			// Waits for the stored list to hold the new slot colour before the restart reads it.
			waitFor(() -> {
				List<LLMController> saved = SettingsHelper.ReadControllerList(activity);
				return saved.size() == 1 && saved.get(0).getColor2() == Color.BLUE;
			});
			restart();
			MainActivity again = start();
			waitFor(() -> listed(0).getCurrentOnlineStatus() == OnLineStatus.OnLine);
			open(again, 0);
			// Counts what the device already holds, so the wait below looks only for the slot's
			// frame.
			int before = device.received().length;
			again.findViewById(R.id.custom_color_2).performClick();
			waitFor(() -> device.received().length == before + 5);
			assertArrayEquals(frame(CommandType.LightOn.getValue(), 5, 0, 0, 255), tail(device.received(), 5));
		}
	}
}
