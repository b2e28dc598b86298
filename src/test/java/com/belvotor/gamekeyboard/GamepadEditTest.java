/*
 * Tests the GamepadEdit screen under Robolectric by reading the text it draws and the preferences
 * its menus change. open() builds the activity and swaps its view's fake surface holder for
 * RecordingHolder. From then on each locked canvas appends a new list to frames, and each drawText
 * call on that canvas adds its string to that list. lastFrame() reads the newest screen. One test
 * drives keys, touches and menu items; the other checks which preferences survive tearing the
 * screen down.
 */
package com.belvotor.gamekeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.belvotor.utility.CharKeyMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The layout test screen: it shows the keys and touches it gets, and its menu. */
@RunWith(RobolectricTestRunner.class)
public class GamepadEditTest
{
	/**
	 * The test application's default preferences, which the screen also reads and writes; tests
	 * seed them before opening and assert on them afterwards.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	/** The text the screen draws on its surface, one list per frame. */
	private final List<List<String>> frames = new ArrayList<List<String>>();

	/** A surface whose frames keep the text drawn on them (Robolectric's own surface has no canvas). */
	private final class RecordingHolder extends ShadowSurfaceView.FakeSurfaceHolder
	{
		@Override
		public Canvas lockCanvas(Rect dirty)
		{
			final List<String> frame = new ArrayList<String>();
			// The frame is added when the canvas is locked, so a frame counts even if nothing is
			// written on it.
			frames.add(frame);
			// Only drawText is overridden: shapes and bitmaps still go to this throwaway 480 by
			// 800 bitmap and are not recorded.
			return new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888))
			{
				@Override
				public void drawText(String text, float x, float y, Paint paint)
				{
					frame.add(text);
				}
			};
		}

		@Override
		public Canvas lockCanvas()
		{
			// Routes the no-argument lock to the recording one, so both ways of locking produce a
			// frame.
			return lockCanvas(null);
		}
	}

	private ActivityController<GamepadEdit> open()
	{
		ActivityController<GamepadEdit> controller = Robolectric.buildActivity(GamepadEdit.class).setup();
		// The holder is replaced after setup, so anything drawn during setup is not recorded; the
		// shadow's field is set by reflection.
		ReflectionHelpers.setField(shadowOf(controller.get().keyboardView), "fakeSurfaceHolder", new RecordingHolder());
		return controller;
	}

	private List<String> lastFrame()
	{
		// Throws IndexOutOfBoundsException while frames is empty, that is, before anything has
		// locked the surface.
		return frames.get(frames.size() - 1);
	}

	private static MotionEvent touch(int action, float x, float y)
	{
		return MotionEvent.obtain(0, 0, action, x, y, 0);
	}

	@Test
	public void showsKeysAndTouchesAndItsMenuSwitchesEditModeAndShowsTheKeyboard()
	{
		GamepadEdit edit = open().get();
		// Opening the screen switches layout edit mode on by itself.
		assertTrue(prefs.getBoolean("pref_key_layout_edit_on", false));

		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
		// A gamepad key press is drawn as the key's name, with DN for the down action.
		assertTrue(lastFrame().contains(CharKeyMapper.keyCodeToString(KeyEvent.KEYCODE_BUTTON_A)));
		assertTrue(lastFrame().contains("DN"));

		TouchDebugView view = edit.keyboardView;
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 120, 300));
		// The first finger shows as one touch point, with its position drawn as x0 and y0.
		assertTrue(lastFrame().containsAll(List.of("Touch Point: 1", "DN", "x0=120", "y0=300")));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 140, 310));
		// A move keeps the finger down, marks it DN:M and redraws the new position.
		assertTrue(lastFrame().containsAll(List.of("DN:M", "x0=140", "y0=310")));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 140, 310));
		assertTrue(lastFrame().contains("UP"));
		// two seconds later the lifted touch is gone and the help shows again
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Three seconds of looper time passes the two-second delay, so the lifted touch is cleared
		// and the help text is drawn again.
		assertTrue(lastFrame().contains("Show GK to edit"));

		// Item 1 toggles edit mode, and its title always offers the opposite of the current state.
		Menu menu = shadowOf(edit).getOptionsMenu();
		assertEquals("Disable Edit Mode", menu.findItem(1).getTitle().toString());
		shadowOf(edit).clickMenuItem(1);
		assertFalse(prefs.getBoolean("pref_key_layout_edit_on", true));
		// The menu is prepared again by hand so the item titles follow the preference that just
		// changed.
		edit.onPrepareOptionsMenu(menu);
		assertEquals("Enable Edit Mode", menu.findItem(1).getTitle().toString());
		assertTrue(menu.findItem(2).isEnabled());
		// Item 2 asks the input method manager to show the soft keyboard, which the manager's
		// shadow records.
		shadowOf(edit).clickMenuItem(2);
		InputMethodManager imm = (InputMethodManager) edit.getSystemService(Context.INPUT_METHOD_SERVICE);
		assertTrue(shadowOf(imm).isSoftInputVisible());

		// Touch Mode opens the mode menu; Touchscreen Mode is stored
		edit.onOptionsItemSelected(menu.findItem(3));
		// The mode menu is built and filled by calling onCreateContextMenu directly, then item 12
		// is read and selected from it.
		ContextMenu modes = new ContextMenuBuilder(edit);
		edit.onCreateContextMenu(modes, view, null);
		assertEquals("Touchscreen Mode", modes.findItem(12).getTitle().toString());
		edit.onContextItemSelected(modes.findItem(12));
		assertTrue(prefs.getBoolean("pref_key_touchscreen_on", false));
	}

	@Test
	public void leavingRestoresOnlyWhatTheScreenChanged()
	{
		prefs.edit().putBoolean("pref_key_qwerty_first_on", true).putBoolean("pref_key_standalone_on", true).commit();
		ActivityController<GamepadEdit> controller = open();
		// Opening turns qwerty-first off for as long as the screen is up.
		assertFalse(prefs.getBoolean("pref_key_qwerty_first_on", true));
		Menu menu = shadowOf(controller.get()).getOptionsMenu();
		controller.get().onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(2).isEnabled());	// no keyboard to show in standalone mode
		// Tearing down restores qwerty-first and switches edit mode back off, because opening had
		// changed both.
		controller.pause().stop().destroy();
		assertTrue(prefs.getBoolean("pref_key_qwerty_first_on", false));
		assertFalse(prefs.getBoolean("pref_key_layout_edit_on", true));

		// With edit mode already on before opening, the screen did not change it, so leaving keeps
		// it on.
		prefs.edit().putBoolean("pref_key_layout_edit_on", true).commit();
		open().pause().stop().destroy();
		assertTrue(prefs.getBoolean("pref_key_layout_edit_on", false));
	}
}
