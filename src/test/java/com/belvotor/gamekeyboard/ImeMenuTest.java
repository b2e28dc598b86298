/*
 * Checks each item of the long-Back menu, and that pref_key_backkey_action set to 0 opens no menu.
 * longBack() sends a single down event flagged as a long press and reports whether the keyboard
 * consumed it. clickMenuItem() opens the menu, requires exactly four items and clicks one, so each
 * item's effect can be asserted. PickerShadow replaces InputMethodManager.showInputMethodPicker
 * with a counter, so no picker is shown.
 */
package com.belvotor.gamekeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import com.belvotor.gamekeyboard2.ImeHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/** Job 7: the keyboard menu that a long Back opens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImeMenuTest.PickerShadow.class)
public class ImeMenuTest
{
	/** Counts the input method pickers the framework is asked to show (ModeSwitchTest uses it too). */
	@Implements(InputMethodManager.class)
	public static class PickerShadow extends ShadowInputMethodManager
	{
		/**
		 * Static, so a test must reset it before counting.
		 */
		static int pickers;

		@Implementation
		protected void showInputMethodPicker()
		{
			pickers++;
		}
	}

	private ImeHost host;
	private KeyboardController controller;

	private void start(String backkeyAction)
	{
		ImeHost.store("pref_key_backkey_action", backkeyAction);
		host = new ImeHost("com.example.app").start();
		controller = ((SoftKeyboard) host.ime).controller;
	}

	/** Holds Back down until the system marks it a long press, as a user's long tap does. */
	private boolean longBack()
	{
		long t = SystemClock.uptimeMillis();
		// Only the down event is sent and no up follows, so the menu must open on the long-press
		// down itself.
		boolean handled = host.ime.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(t, t, KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_BACK, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
		// Runs posted work so the dialog exists before it is looked up.
		ShadowLooper.idleMainLooper();
		return handled;
	}

	private void clickMenuItem(int which)
	{
		// Cleared so getLatestAlertDialog returns this press's menu, not an older one.
		ShadowAlertDialog.reset();
		assertTrue(longBack());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(4, shadowOf(menu).getItems().length);
		shadowOf(menu).clickOnItem(which);
		// Gives the clicked item's work 300 ms of looper time.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	@Test
	public void longBackMenuItemsEachDoTheirJob()
	{
		start("1");
		clickMenuItem(2);	// mode toggle: the qwerty layout replaces the gamepad
		// Layout mode 2 is the one that puts qwertyLeftLayout in the input view, and the item's
		// title then offers gamepad mode.
		assertEquals(2, controller.layoutMode);
		assertEquals(controller.qwertyLeftLayout, ((SoftKeyboard) host.ime).inputView.getKeyboard());
		assertEquals("Gamepad mode", shadowOf(menuAfterLongBack()).getItems()[2].toString());
		// Dismissed so the next long press opens a fresh menu.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		clickMenuItem(3);	// layout edit mode on
		assertTrue(controller.layoutEditMode);
		assertEquals("Disable Edit Mode", shadowOf(menuAfterLongBack()).getItems()[3].toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// Reset because the static count may hold calls from earlier tests.
		PickerShadow.pickers = 0;
		clickMenuItem(1);
		assertEquals(1, PickerShadow.pickers);

		clickMenuItem(0);
		// Item 0 shows up as the application's next started activity, the settings screen.
		Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SoftKeyboardSettings.class.getName(), settings.getComponent().getClassName());
	}

	private AlertDialog menuAfterLongBack()
	{
		// Unlike clickMenuItem, this neither checks that the press was handled nor clicks
		// anything; it only returns the new menu so its titles can be read.
		ShadowAlertDialog.reset();
		longBack();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void longBackWithoutMenuActionOpensNoMenu()
	{
		start("0");
		longBack();
		// With action 0, a long Back opens no dialog at all.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
