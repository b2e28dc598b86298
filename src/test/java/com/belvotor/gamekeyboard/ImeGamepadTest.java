/*
 * Tests the soft keyboard's on-screen gamepad overlay under Robolectric, hosted by ImeHost.
 * ImeHost stores settings, starts the input method in a text field and records key events in
 * host.keys as d or u followed by a key code. start() keeps the KeyboardController, touch() feeds
 * one MotionEvent to its overlay view, and tap() presses and lifts at a button's centre. Buttons
 * are chosen by index in controller.buttons; index 9 is the one pref_key_button_a binds and index
 * 10 the one pref_key_button_b binds.
 */
package com.belvotor.gamekeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.belvotor.gamekeyboard2.ImeHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

/** The on-screen gamepad of the input method: drawn from the settings, touched as a user does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImeGamepadTest
{
	private ImeHost host;
	private KeyboardController controller;

	/** Stores the settings (key, value pairs), brings the IME up in a text field. */
	private void start(String... settings)
	{
		ImeHost.store(settings);
		host = new ImeHost("com.example.app").start();
		// The controller is reached through the SoftKeyboard the host started, so that cast must
		// hold.
		controller = ((SoftKeyboard) host.ime).controller;
	}

	/** A touch event on the overlay at view coordinates, then the posted work runs. */
	private void touch(int action, int x, int y)
	{
		long now = SystemClock.uptimeMillis();
		controller.keyboardView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		// Each event advances the looper by a full second, so a held button has that second to
		// repeat before the next event.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private void tap(int button)
	{
		Rect r = controller.buttons[button].bounds;
		touch(MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
		touch(MotionEvent.ACTION_UP, r.centerX(), r.centerY());
	}

	@Test
	public void overlayShowsChosenLayoutAtSetOpacityAndSize()
	{
		// Transparency 100 is expected back as an alpha near 100 on the button, and scale 15 as a
		// width factor of 1.5.
		start("pref_key_keyboard_layout", "8Buttons", "pref_key_transparency", "100", "pref_key_scale", "15");
		View view = controller.keyboardView;
		assertTrue(host.ime.isInputViewShown());
		assertTrue(view.isShown());
		// 8Buttons has LB / RB but no L2 / R2
		assertTrue(controller.buttons[15].enabled && controller.buttons[16].enabled);
		assertFalse(controller.buttons[19].enabled);
		Rect a = controller.buttons[9].bounds;
		// Width is 50 times 1.5 times the display density, truncated to int; at density 1 that is
		// 75 pixels.
		assertEquals((int) (50 * 1.5f * controller.density), a.width());
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// Samples a point 3/10 of the button width left of centre on the same row; for a 75-pixel
		// button that is 22 pixels left.
		int alpha = Color.alpha(bitmap.getPixel(a.centerX() - a.width() * 3 / 10, a.centerY()));
		// Two either way is allowed around the expected alpha of 100.
		assertTrue("alpha " + alpha, Math.abs(alpha - 100) <= 2);
	}

	@Test
	public void buttonTouchSendsItsKeyAndStickDragSendsDirections()
	{
		start("pref_key_button_a", "29");
		tap(9);
		assertEquals("a", host.field.getText().toString());
		Rect stick = controller.buttons[25].bounds;
		touch(MotionEvent.ACTION_DOWN, stick.centerX(), stick.centerY());
		// One pixel inside the right edge, because a Rect's right edge is outside it.
		touch(MotionEvent.ACTION_MOVE, stick.right - 1, stick.centerY());
		touch(MotionEvent.ACTION_MOVE, stick.centerX(), stick.top + 1);
		touch(MotionEvent.ACTION_UP, stick.centerX(), stick.top + 1);
		// The drag right presses 22, and the drag up releases 22 before pressing 19, so one
		// direction is held at a time; lifting releases 19.
		assertEquals(Arrays.asList("d29", "u29", "d22", "u22", "d19", "u19"), host.keys);
	}

	@Test
	public void macroButtonPlaysItsSteps()
	{
		// A macro is a name followed by bar-separated steps; 29+30 holds both keys, so they are
		// released in reverse order.
		start("pref_key_button_a", "-100", "pref_key_macro_1", "Jump|62,50,0|29+30,50,0");
		tap(9);
		assertEquals(Arrays.asList("d62", "u62", "d29", "d30", "u30", "u29"), host.keys);
		// The space comes from 62, then a and b from 29 and 30.
		assertEquals(" ab", host.field.getText().toString());
	}

	@Test
	public void macroMenuListsMacrosAndPlaysTheChosenOne()
	{
		// With B set to -200, tapping it opens the macro menu; macro 2 is plain text with no bars.
		start("pref_key_button_b", "-200", "pref_key_macro_2", "Hi!\u20ac", "pref_key_modifier_combo_on", "true");
		tap(10);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Macro 1 has no setting, so it is listed as empty.
		assertEquals("[M] Macro 1 (empty)", menu.getListView().getAdapter().getItem(0).toString());
		assertEquals("[M] Hi!\u20ac (text)", menu.getListView().getAdapter().getItem(1).toString());
		shadowOf(menu).clickOnItem(1);
		// Lets the chosen macro play out before the events are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// each character of a text macro is its key, with Shift where the character needs it; one
		// that no key types is left out
		assertEquals(Arrays.asList("d59", "d36", "u36", "u59", "d37", "u37", "d59", "d8", "u8", "u59"), host.keys);
		assertEquals("Hi!", host.field.getText().toString());
	}

	@Test
	public void dpadCornerPressesBothDirections()
	{
		start();
		tap(5);
		// Button 5 presses 19 and 21 together and releases them in the same order.
		assertEquals(Arrays.asList("d19", "d21", "u19", "u21"), host.keys);
	}

	@Test
	public void repeatStepLoopsWhileTheButtonIsHeld()
	{
		start("pref_key_button_a", "-100", "pref_key_macro_1", "Fire|62,50,1");
		Rect a = controller.buttons[9].bounds;
		touch(MotionEvent.ACTION_DOWN, a.centerX(), a.centerY());
		// Counted while the button is still held, after the second of looper time that touch
		// gives.
		int presses = host.keys.size();
		assertTrue(host.keys.toString(), presses > 4);
		touch(MotionEvent.ACTION_UP, a.centerX(), a.centerY());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// After lifting, at most one more press and release may follow.
		assertTrue(host.keys.size() <= presses + 2);
		// The sequence ends on a release, so 62 is not left held down.
		assertEquals("u62", host.keys.get(host.keys.size() - 1));
		// Each press and release pair types one space, so the text length is half the number of
		// events.
		assertEquals(host.keys.size() / 2, host.field.getText().length());
	}
}
