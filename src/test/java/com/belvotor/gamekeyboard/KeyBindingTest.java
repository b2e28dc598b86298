/*
 * Exercises the binding dialogs of the settings activity by clicking a preference as a user does,
 * then driving the AlertDialog that Robolectric records as the latest. A hardkey slot stores
 * "key>action", with the tapped Android key code before '>'. For example, KEYCODE_BUTTON_A is 96
 * and KEYCODE_DPAD_UP is 19, so binding Button A to D-pad Up stores "96>19". The hotkey dialogs
 * take their key either from a press in the dialog or, for the gamepad hotkey, from an int temp
 * preference that the test writes directly. The tests also check that system keys are refused,
 * that an action chosen with no key does nothing, and that a key moves out of a slot that already
 * held it.
 */
package com.belvotor.gamekeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Hardware-key bindings and the two hotkeys, set in their dialogs on the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class KeyBindingTest
{
	/**
	 * Created lazily by open and then reused, so a second open in one test works on the same
	 * screen and the same Preference objects whose summaries are asserted.
	 */
	private SoftKeyboardSettings settings;

	/** Opens the settings screen (once) and clicks the preference as a user does; returns its dialog. */
	private AlertDialog open(String key)
	{
		if (settings == null)
			settings = Robolectric.buildActivity(SoftKeyboardSettings.class).setup().get();
		PreferenceScreen root = settings.getPreferenceScreen();
		// Calls performClick(PreferenceScreen) by reflection, so the preference opens its dialog
		// as it would from a tap on its row.
		ReflectionHelpers.callInstanceMethod(root.findPreference(key), "performClick",
				ClassParameter.from(PreferenceScreen.class, root));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog dialog, int keyCode)
	{
		// Sends only an ACTION_DOWN, with zero times and repeat count 0. The title checks after
		// each press show the dialogs react to the down event alone.
		dialog.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0));
	}

	private SharedPreferences prefs()
	{
		return PreferenceManager.getDefaultSharedPreferences(settings);
	}

	private int itemOf(AlertDialog dialog, String name)
	{
		// Matches the whole label with contentEquals, so a row that only starts with the name is
		// not taken. An absent name fails the test instead of clicking the wrong row.
		CharSequence[] items = shadowOf(dialog).getItems();
		for (int i = 0; i < items.length; i++)
			if (name.contentEquals(items[i]))
				return i;
		throw new AssertionError(name + " not listed");
	}

	@Test
	public void hardkeyIsBoundToTheChosenActionAndCleared()
	{
		AlertDialog dialog = open("pref_key_hardkey_1");
		assertEquals("Map [Tap Key] to", shadowOf(dialog).getTitle().toString());
		press(dialog, KeyEvent.KEYCODE_BUTTON_A);
		assertEquals("Map [Button A] to", shadowOf(dialog).getTitle().toString());
		shadowOf(dialog).clickOnItem(itemOf(dialog, "D-pad Up"));
		// Choosing the action stores the binding at once, without any confirm button.
		assertEquals("96>19", prefs().getString("pref_key_hardkey_1", null));
		Preference pref = settings.getPreferenceScreen().findPreference("pref_key_hardkey_1");
		assertEquals("Button A => D-pad Up", pref.getSummary().toString());

		// On reopening, the title shows the stored key, so the dialog starts from the saved
		// binding rather than from "Tap Key".
		dialog = open("pref_key_hardkey_1");
		assertEquals("Map [Button A] to", shadowOf(dialog).getTitle().toString());
		shadowOf(dialog).clickOnItem(itemOf(dialog, "Clear mapping"));
		// Clearing removes the key instead of storing an empty value. The same summary object then
		// reads "(empty)".
		assertFalse(prefs().contains("pref_key_hardkey_1"));
		assertEquals("(empty)", pref.getSummary().toString());
	}

	@Test
	public void hotkeysTakeTheTappedKeyAndClear()
	{
		// the mouse hotkey: the key tapped in its dialog
		AlertDialog dialog = open("pref_key_hotkey_mouse");
		assertEquals("Tap any key", shadowOf(dialog).getTitle().toString());
		press(dialog, KeyEvent.KEYCODE_BUTTON_SELECT);
		// 109 is KEYCODE_BUTTON_SELECT. One press stores the binding, shows a toast and closes the
		// dialog.
		assertEquals("109>-203", prefs().getString("pref_key_hotkey_mouse", null));
		assertEquals("Key assigned", ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isShowing());

		// the gamepad hotkey: the key the input method captured and handed on through the temp pref
		dialog = open("pref_key_hotkey_gamepad");
		// No key is pressed here: the key arrives as an int in the temp preference. After 200 ms
		// of looper clock, the dialog has stored it with KEYCODE_BUTTON_MODE (110) before '>' and
		// has closed.
		prefs().edit().putInt("pref_key_hardkey_mapping_temp", KeyEvent.KEYCODE_BUTTON_MODE).commit();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals("110>-202", prefs().getString("pref_key_hotkey_gamepad", null));
		assertFalse(dialog.isShowing());

		dialog = open("pref_key_hotkey_mouse");
		// The neutral button clears the binding. Idling the looper lets queued work from the click
		// run before the checks.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(prefs().getString("pref_key_hotkey_mouse", null));
		assertEquals("Key cleared", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void systemKeysAreRefusedAndAKeyHasOneBinding()
	{
		// Back, Home and Menu are not taken
		AlertDialog dialog = open("pref_key_hotkey_mouse");
		press(dialog, KeyEvent.KEYCODE_BACK);
		// The refusal shows a toast naming the key and writes nothing.
		assertEquals("[Back] not supported", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs().contains("pref_key_hotkey_mouse"));
		// an action chosen before any key is tapped binds nothing
		dialog = open("pref_key_hardkey_2");
		shadowOf(dialog).clickOnItem(itemOf(dialog, "D-pad Up"));
		assertEquals("No physical key selected", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs().contains("pref_key_hardkey_2"));
		// binding a key already bound in another slot moves it there
		prefs().edit().putString("pref_key_hardkey_3", "96>20").commit();
		press(dialog = open("pref_key_hardkey_2"), KeyEvent.KEYCODE_BUTTON_A);
		shadowOf(dialog).clickOnItem(itemOf(dialog, "Start"));
		assertEquals("96>108", prefs().getString("pref_key_hardkey_2", null));
		assertFalse(prefs().contains("pref_key_hardkey_3"));
	}
}
