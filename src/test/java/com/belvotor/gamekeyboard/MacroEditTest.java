/*
 * Drives the macro 1 dialog of the settings screen. Its text field holds the whole macro as a
 * title followed by '|'-separated steps of "keys,delay,repeat", with the keys of a step joined by
 * '+'. Add key and Remove key edit the keys of the current step, and the delay bar and repeat box
 * set its other two fields. The current step is the one the cursor sits in. The positive button
 * stores the text, the neutral button removes the preference, and the negative button leaves it as
 * it was. The text is compared after every control, so any change to this format shows up at once.
 */
package com.belvotor.gamekeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The macro editor dialog of the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class MacroEditTest
{
	private SoftKeyboardSettings settings;
	private AlertDialog dialog;

	/** Opens the settings screen (once) and clicks macro 1 as a user does. */
	private EditText open()
	{
		if (settings == null)
			settings = Robolectric.buildActivity(SoftKeyboardSettings.class).setup().get();
		PreferenceScreen root = settings.getPreferenceScreen();
		ReflectionHelpers.callInstanceMethod(root.findPreference("pref_key_macro_1"), "performClick",
				ClassParameter.from(PreferenceScreen.class, root));
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Keeps the dialog in a field for click and button, and returns only the text field.
		return (EditText) dialog.findViewById(R.id.macro_edit);
	}

	private void click(int id)
	{
		dialog.findViewById(id).performClick();
	}

	/** "Add key" and the key picked from its list. */
	private void addKey(String name)
	{
		click(R.id.add_key_button);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(list).getItems();
		for (int i = 0; i < items.length; i++)
			if (name.contentEquals(items[i]))
			{
				shadowOf(list).clickOnItem(i);
				return;
			}
		throw new AssertionError(name + " not listed");
	}

	private void button(int which)
	{
		dialog.getButton(which).performClick();
		// Idles the looper so queued work from the dialog button has run before the preference is
		// read.
		ShadowLooper.idleMainLooper();
	}

	private String stored()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
		return prefs.getString("pref_key_macro_1", null);
	}

	/** A user's tap of the right arrow on the delay bar (one step of the bar = 100 ms). */
	private void delayUp()
	{
		SeekBar seek = (SeekBar) dialog.findViewById(R.id.delay_seek);
		// The key goes straight to the SeekBar, which moves one step as on a real arrow press. Its
		// listener then writes the delay into the text.
		seek.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
	}

	@Test
	public void macroIsEditedSavedAndCleared()
	{
		EditText text = open();
		// A new macro opens as title "Macro 1" with one step that has no keys, a 100 ms delay and
		// no repeat.
		assertEquals("Macro 1|,100,0", text.getText().toString());
		addKey("Button A");
		addKey("Button B");
		// 96 and 97 are KEYCODE_BUTTON_A and KEYCODE_BUTTON_B, joined into one step.
		assertEquals("Macro 1|96+97,100,0", text.getText().toString());
		click(R.id.remove_key_button);
		// Remove key drops the last key of the step.
		assertEquals("Macro 1|96,100,0", text.getText().toString());
		click(R.id.add_step_button);
		addKey("Start");
		delayUp();
		click(R.id.repeat_check);
		// Add step appends a step and makes it current. Start (108) goes there, one delayUp raises
		// 100 to 200, and the box sets repeat to 1, while step 1 is untouched.
		assertEquals("Macro 1|96,100,0|108,200,1", text.getText().toString());
		click(R.id.add_step_button);
		// A step added and then removed leaves the text as it was.
		click(R.id.remove_step_button);
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Macro 1|96,100,0|108,200,1", stored());

		assertEquals("Macro 1|96,100,0|108,200,1", open().getText().toString());
		button(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(null, stored());

		// an emptied macro is removed rather than stored empty
		PreferenceManager.getDefaultSharedPreferences(settings).edit().putString("pref_key_macro_1", "M|62,100,0").commit();
		// An empty text is saved as a removal, not as an empty string.
		open().setText("");
		button(DialogInterface.BUTTON_POSITIVE);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).contains("pref_key_macro_1"));
	}

	@Test
	public void controlsFollowTheStepUnderTheCursor()
	{
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_key_macro_1", "T|62,100,0|66,200,1").commit();
		EditText text = open();
		CheckBox repeat = (CheckBox) dialog.findViewById(R.id.repeat_check);
		SeekBar seek = (SeekBar) dialog.findViewById(R.id.delay_seek);
		assertTrue(repeat.isChecked());
		// On open, the controls show the last step: delay 200 is progress 2, and repeat is on.
		assertEquals(2, seek.getProgress());
		// Offset 4 of "T|62,100,0|66,200,1" falls inside "62,100,0", so the controls switch to
		// step 1: progress 1 and repeat off.
		text.setSelection(4); // in step 1
		assertFalse(repeat.isChecked());
		assertEquals(1, seek.getProgress());
		addKey("Button A");
		assertEquals("T|62+96,100,0|66,200,1", text.getText().toString());
		// a cursor in the title keeps acting on the last step chosen
		text.setSelection(1);
		delayUp();
		// The new delay goes to step 1 and leaves the title as it was.
		assertEquals("T|62+96,200,0|66,200,1", text.getText().toString());
		// the Cancel button keeps the stored macro
		button(DialogInterface.BUTTON_NEGATIVE);
		// The stored text still has step 1 without 96 and at 100 ms.
		assertEquals("T|62,100,0|66,200,1", stored());
	}
}
