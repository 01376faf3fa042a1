/*
 * Drives the controller list screen under Robolectric. Each test either seeds storage with
 * saveAndRestart or starts empty, then opens MainActivity. It acts through options menu items or
 * the grid's context menu. It then checks two things: the rows shown, as name|ip|type strings, and
 * what SettingsHelper reads back from storage. Storage is polled with waitFor until the expected
 * content appears, rather than read once right after the click. Every test that seeds storage
 * seeds a single controller, so row and list index 0 are always that controller.
 */
package com.norrivo.ledlightmusiccontrol;

import static com.norrivo.ledlightmusiccontrol.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

	@Test
	public void startShowsTheSavedControllers() {
		saveAndRestart(controller("Kitchen", "127.0.0.9", ControllerType.MUSICBOX, 0.5f));
		MainActivity activity = start();
		assertEquals("Controllers", activity.getSupportActionBar().getTitle().toString());
		assertEquals(Arrays.asList("Kitchen|127.0.0.9|Music Box"), rows(activity));
	}

	@Test
	public void addControllerSavesIt() {
		MainActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.menu_add_controller);
		// The form's fields are looked up only after idle(), once the add action has taken effect.
		idle();
		((EditText) activity.findViewById(R.id.controller_name)).setText("Porch");
		((EditText) activity.findViewById(R.id.ip_address)).setText("127.0.0.8");
		((Spinner) activity.findViewById(R.id.controller_type)).setSelection(ControllerType.WhiteStrip.getValue());
		((Spinner) activity.findViewById(R.id.light_type)).setSelection(LightColorType.GRB.getValue());
		shadowOf(activity).clickMenuItem(R.id.menu_save_controller);
		idle();
		assertEquals(Arrays.asList("Porch|127.0.0.8|White Strip"), rows(activity));
		// Read again once the wait ends, so the assertions below see the stored copy and not the
		// in-memory one.
		waitFor(() -> SettingsHelper.ReadControllerList(activity).size() == 1);
		LLMController saved = SettingsHelper.ReadControllerList(activity).get(0);
		assertEquals(LightColorType.GRB, saved.getLightColorType());
		// No version was entered in the form, yet the stored controller has 0.4.
		assertEquals(0.4f, saved.getVersion(), 0);
	}

	@Test
	public void addWithoutNameShowsValidationAndAddsNothing() {
		MainActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.menu_add_controller);
		idle();
		((EditText) activity.findViewById(R.id.ip_address)).setText("127.0.0.8");
		// Saved with the name field left empty and only an address filled in.
		shadowOf(activity).clickMenuItem(R.id.menu_save_controller);
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Controller name is required", text(dialog.getWindow().getDecorView(), android.R.id.message));
		// The in-memory list stays empty as well, not only the screen.
		assertTrue(MyApplication.getControllerList().isEmpty());
	}

	/** Long-presses the first row and picks the context menu item with that title. */
	private static void contextMenu(MainActivity activity, String title) {
		rows(activity);
		GridView grid = (GridView) activity.findViewById(R.id.controllerList);
		// Robolectric shows the context menu as a dialog whose list holds the item titles, so the
		// item is picked from the latest dialog below.
		grid.showContextMenuForChild(grid.getChildAt(0));
		idle();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Every item whose title matches is clicked. If none matches, nothing is clicked and the
		// test's own assertions then fail.
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItemAtPosition(i).toString().equals(title))
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(i);
		}
		idle();
	}

	@Test
	public void editControllerFromContextMenu() {
		saveAndRestart(controller("Kitchen", "127.0.0.9", ControllerType.MUSICBOX, 0.5f));
		MainActivity activity = start();
		// Only the name is changed, so the row keeps the address and type that the edit form
		// showed.
		contextMenu(activity, "Edit");
		((EditText) activity.findViewById(R.id.controller_name)).setText("Hall");
		shadowOf(activity).clickMenuItem(R.id.menu_save_controller);
		idle();
		assertEquals(Arrays.asList("Hall|127.0.0.9|Music Box"), rows(activity));
		// Storage is polled until the first stored controller carries the new name.
		waitFor(() -> SettingsHelper.ReadControllerList(activity).get(0).getName().equals("Hall"));
	}

	@Test
	public void deleteControllerFromContextMenuWhenConfirmed() {
		saveAndRestart(controller("Kitchen", "127.0.0.9", ControllerType.MUSICBOX, 0.5f));
		MainActivity activity = start();
		contextMenu(activity, "Delete");
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(rows(activity).isEmpty());
		waitFor(() -> SettingsHelper.ReadControllerList(activity).isEmpty());
	}
}
