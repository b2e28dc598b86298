/*
 * Tests the on-screen layout editor of a running keyboard. A long Back press opens the keyboard
 * menu, and its row 3 turns edit mode on; after that, touches on the overlay view either drag
 * buttons or open menus. Each editor action is checked through what it writes to the default
 * SharedPreferences and through controller state after the main looper runs the reload. A 50 ms
 * tap with little or no movement on a button opens that button's menu, and the same tap at the top
 * middle of the overlay opens the editor menu. A 400 ms move drags. Menus are walked either by
 * index or by the first row whose text starts with a given name.
 */
package com.belvotor.gamekeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.belvotor.gamekeyboard2.ImeHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The on-screen layout editor, entered from the keyboard menu of the input method. */
@RunWith(RobolectricTestRunner.class)
public class LayoutEditorTest
{
	/**
	 * Default preferences of the application. The assertions read the keyboard's edits from here.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private ImeHost host;
	/**
	 * Set, along with host and overlay, only by enterEditMode, so every test calls that method
	 * first.
	 */
	private KeyboardController c;
	private View overlay;

	/** Brings the keyboard up in a game's text field; long Back opens its menu, "Enable Edit Mode" is chosen. */
	private void enterEditMode()
	{
		// Stored before the keyboard starts, so this Back-key action setting is in place when the
		// long press below is handled.
		ImeHost.store("pref_key_backkey_action", "1");
		host = new ImeHost("com.example.game").start();
		c = ((SoftKeyboard) host.ime).controller;
		long t = SystemClock.uptimeMillis();
		// The event carries FLAG_LONG_PRESS and repeat count 1, which is how Android marks a held
		// key, so onKeyDown sees a long press.
		host.ime.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1, 0, 0, 0,
				KeyEvent.FLAG_LONG_PRESS));
		// The assertion right after this catches a menu whose edit-mode row has moved from index
		// 3.
		pick(3);
		assertTrue(c.layoutEditMode);
		// Captured once edit mode is on, because the touches go to the view the controller holds
		// at that point.
		overlay = c.keyboardView;
	}

	/** Clicks a row of the latest dialog and lets the controller reload what it wrote. */
	private void pick(int which)
	{
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		settle();
	}

	private static void settle()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/** A finger down at (x, y), moved by (dx, dy) and lifted after the given time. */
	private void touch(int x, int y, int dx, int dy, long ms)
	{
		long t = SystemClock.uptimeMillis();
		// Down, move and up all share down time t, and the move comes at half the time, so the
		// gesture lasts ms. The tests show that a 50 ms tap with a 2,1 jitter opens a menu, while
		// a 400 ms move drags.
		overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + ms / 2, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		// Runs queued main-looper work, such as a menu the tap opens, before the caller looks up
		// the latest dialog.
		ShadowLooper.idleMainLooper();
	}

	/** A short tap on a button opens its menu; returns the rows. */
	private CharSequence[] buttonMenu(int index)
	{
		Rect b = c.buttons[index].bounds;
		touch(b.centerX(), b.centerY(), 0, 0, 50);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Requiring the button's label as the title proves the tap hit the intended button and not
		// blank space.
		assertEquals(GamepadButton.getLabel(host.ime, index), shadowOf(menu).getTitle().toString());
		return shadowOf(menu).getItems();
	}

	private int row(String name)
	{
		CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
		for (int i = 0; i < items.length; i++)
			if (items[i].toString().startsWith(name))
				return i;
		throw new AssertionError(name + " not listed");
	}

	@Test
	public void draggedButtonKeepsItsNewPlace()
	{
		enterEditMode();
		Rect before = new Rect(c.buttons[9].bounds);
		// Drags button 9 up and left by (60, 40) over 400 ms. The stored x and the custom-layout
		// flag already exist once touch returns. The delta of 2 allows the reloaded position to be
		// a couple of pixels off.
		touch(before.centerX(), before.centerY(), -60, -40, 400);
		assertTrue(prefs.contains("pref_key_button_a_x"));
		assertTrue(prefs.getBoolean("pref_key_layout_custom_on", false));
		settle();
		Rect after = c.buttons[9].bounds;
		assertEquals(before.left - 60, after.left, 2);
		assertEquals(before.top - 40, after.top, 2);
	}

	@Test
	public void draggingADpadPartMovesTheWholePad()
	{
		enterEditMode();
		// Button 0 is the whole d-pad and button 1 is one of its parts. The drag of the part is
		// stored under the d-pad's keys, not the part's own.
		Rect pad = new Rect(c.buttons[0].bounds);
		Rect up = c.buttons[1].bounds;
		touch(up.centerX(), up.centerY(), 50, -30, 400);
		assertTrue(prefs.contains("pref_key_button_dpad_x"));
		assertFalse(prefs.contains("pref_key_button_up_x"));
		settle();
		assertEquals(pad.left + 50, c.buttons[0].bounds.left, 2);
		assertEquals(pad.top - 30, c.buttons[0].bounds.top, 2);
		// a tap on a part whose finger jitters under 5 px opens its menu and leaves it in place
		Rect part = new Rect(up);
		touch(part.centerX(), part.centerY(), 2, 1, 50);
		// Rect equality requires the part's bounds to be unchanged to the pixel.
		assertEquals(part, c.buttons[1].bounds);
		assertEquals(GamepadButton.getLabel(host.ime, 1), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void aTouchCancelsAPendingInputKeyCapture()
	{
		enterEditMode();
		buttonMenu(10);
		pick(row("Input"));
		// Choosing Input arms key capture for button 10. remapTargetKey holds the waiting button's
		// index, and -1 when nothing is armed.
		assertEquals(10, c.remapTargetKey);
		touch(overlay.getWidth() / 2, 5, 0, 0, 50);
		settle();
		assertEquals(-1, c.remapTargetKey);
		assertEquals("Key Binding Cancelled", ShadowToast.getTextOfLatestToast());
		// A key pressed after the cancel binds nothing, so hardkey slot 1 stays unwritten.
		host.ime.onKeyDown(KeyEvent.KEYCODE_BUTTON_1, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_1));
		assertFalse(prefs.contains("pref_key_hardkey_1"));
	}

	@Test
	public void editMenuItemsDoTheirJob()
	{
		enterEditMode();
		int blank = overlay.getWidth() / 2;
		touch(blank, 5, 0, 0, 50);
		// The editor menu has six rows, and the picks below use indexes 0 to 5, so adding or
		// reordering rows changes what this test clicks.
		assertEquals(6, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
		pick(0);	// style
		pick(row("2 buttons"));
		assertEquals("2Buttons", prefs.getString("pref_key_keyboard_layout", null));
		// Picking a style also sets the custom-layout flag to false.
		assertFalse(prefs.getBoolean("pref_key_layout_custom_on", true));

		touch(blank, 5, 0, 0, 50);
		pick(2);	// save to the app's profile
		// The profile is saved under com.example.game, the package that ImeHost started the
		// keyboard in.
		assertTrue(SoftKeyboardSettings.profileExists(host.ime, "com.example.game"));

		// The layout is changed behind the editor so that the load below has something to restore.
		prefs.edit().putString("pref_key_keyboard_layout", "4Buttons").commit();
		settle();
		touch(blank, 5, 0, 0, 50);
		pick(1);	// load profile
		pick(row("com.example.game"));
		assertEquals("2Buttons", prefs.getString("pref_key_keyboard_layout", null));

		// Storing -1 for both coordinates is how the Remove row marks a button off, as the end of
		// buttonMenuItemsDoTheirJob shows. Button 9 is therefore disabled, which gives "add
		// button" a row for it.
		prefs.edit().putString("pref_key_button_a_x", "-1").putString("pref_key_button_a_y", "-1").commit();
		settle();
		assertFalse(c.buttons[9].enabled);
		touch(blank, 5, 0, 0, 50);
		pick(3);	// add button
		pick(row(GamepadButton.getLabel(host.ime, 9)));
		assertTrue(c.buttons[9].enabled);

		touch(blank, 5, 0, 0, 50);
		pick(4);	// restore default layout
		assertFalse(prefs.getBoolean("pref_key_layout_custom_on", true));
		// With "" as the default, this passes only if the "-1" coordinate is no longer stored.
		assertEquals("", prefs.getString("pref_key_button_a_x", ""));

		touch(blank, 5, 0, 0, 50);
		pick(5);	// exit edit mode
		assertFalse(prefs.getBoolean("pref_key_layout_edit_on", true));
		assertFalse(c.layoutEditMode);
	}

	@Test
	public void buttonMenuItemsDoTheirJob()
	{
		enterEditMode();
		// a plain button: output key, input key capture, resize, remove
		CharSequence[] rows = buttonMenu(9);
		// Row 3 shows the current output of a plain button. "Default" means no output key has been
		// stored.
		assertEquals("Output: Default", rows[3].toString());
		pick(3);
		pick(row("Button B"));
		// 97 is KEYCODE_BUTTON_B, stored under the button's own key as its output.
		assertEquals("97", prefs.getString("pref_key_button_a", null));
		buttonMenu(9);
		pick(2);
		assertEquals(9, c.remapTargetKey);
		host.ime.onKeyDown(KeyEvent.KEYCODE_BUTTON_1, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_1));
		settle();
		// Stored as "input>output": 188 is KEYCODE_BUTTON_1 and 96 is KEYCODE_BUTTON_A. The output
		// was just set to 97, so the binding names the button itself and not its chosen output.
		assertEquals("188>96", prefs.getString("pref_key_hardkey_1", null));
		assertEquals("Key Binded: " + com.belvotor.utility.CharKeyMapper.keyCodeToString(188), ShadowToast.getTextOfLatestToast());
		buttonMenu(9);
		pick(1);
		AlertDialog resize = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Resize", shadowOf(resize).getTitle().toString());
		resize.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// Confirming the resize dialog without touching it stores "10" as the scale.
		assertEquals("10", prefs.getString("pref_key_button_a_scale", null));
		buttonMenu(9);
		pick(0);
		// Remove stores -1 as x and disables the button, so the button can be added back later.
		assertEquals("-1", prefs.getString("pref_key_button_a_x", null));
		assertFalse(c.buttons[9].enabled);

		// the d-pad: rotation and its three toggles
		buttonMenu(0);
		pick(2);
		pick(row("Quarter turn"));
		// Rotation is stored as a number, and "Quarter turn" gives "1".
		assertEquals("1", prefs.getString("pref_key_dpad_rotate", null));
		// A d-pad part's menu has only three rows, so index 1 is its output. 20 is
		// KEYCODE_DPAD_DOWN, stored as the output of the Up part.
		assertEquals(3, buttonMenu(1).length);	// a d-pad part: input, output, separate
		pick(1);
		pick(row("D-pad Down"));
		assertEquals("20", prefs.getString("pref_key_button_up", null));
		boolean eightWay = c.eightWayEnabled;
		buttonMenu(0);
		pick(3);
		// Each toggle is compared with the controller's value before the pick, so the check holds
		// whatever the default is. That same value is also the read default, which makes a missing
		// key fail.
		assertNotEquals(eightWay, prefs.getBoolean("pref_key_8way_on", eightWay));
		boolean drag = c.digitalStickEnabled;
		buttonMenu(0);
		pick(4);
		assertNotEquals(drag, prefs.getBoolean("pref_key_digital_stick_on", drag));
		buttonMenu(0);
		pick(5);
		assertTrue(prefs.getBoolean("pref_key_dpad_separate_on", false));

		// the sticks: keys toggle, pan camera, remap axis
		buttonMenu(25);
		pick(3);
		// Row 3 of button 25's menu turns the left stick's key mode on.
		assertTrue(prefs.getBoolean("pref_key_digital_left_stick_on", false));
		buttonMenu(26);
		pick(4);
		// Row 4 of button 26 opens a submenu. Its row 3 turns on both the repeat flag and the
		// bounded-pan flag.
		pick(3);	// repeat (bounded)
		assertTrue(prefs.getBoolean("pref_key_right_stick_repeat_on", false));
		assertTrue(prefs.getBoolean("pref_key_pan_bounded_on", false));
		buttonMenu(26);
		pick(2);
		// Row 2 arms axis capture, holding button index 26 in remapAxis the way remapTargetKey
		// holds a key target.
		assertEquals(26, c.remapAxis);
	}
}
