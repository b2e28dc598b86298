/*
 * Checks the standalone-mode checkbox of the settings screen under two different system default
 * input methods, each written to Settings.Secure before the activity is built. When the default is
 * the gamekeyboard2 SoftKeyboard, the tap opens the input-method picker once and shows a toast,
 * and it leaves both the box and the preference false. With another keyboard as the default, the
 * tap turns both on without opening a picker. PickerShadow, taken from ImeMenuTest, counts picker
 * openings in a static field.
 */
package com.belvotor.gamekeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;

import com.belvotor.gamekeyboard.ImeMenuTest.PickerShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;


/** The standalone-mode switch of the settings screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PickerShadow.class)
public class ModeSwitchTest
{
	/** Sets the system's default input method, opens settings and taps the standalone switch. */
	private static CheckBoxPreference tapStandalone(String defaultIme)
	{
		Application app = RuntimeEnvironment.getApplication();
		// Written before the activity is built, so the default input method is in place when the
		// tap is handled.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, defaultIme);
		SoftKeyboardSettings settings = Robolectric.buildActivity(SoftKeyboardSettings.class).setup().get();
		PreferenceScreen root = settings.getPreferenceScreen();
		CheckBoxPreference pref = (CheckBoxPreference) root.findPreference("pref_key_standalone_on");
		// Invoked by reflection so that the checkbox handles the click as it would a tap on its
		// row.
		ReflectionHelpers.callInstanceMethod(pref, "performClick", ClassParameter.from(PreferenceScreen.class, root));
		return pref;
	}

	@Test
	public void switchWhileThisKeyboardIsActiveOpensThePicker()
	{
		// The counter is static and would keep counts from other tests, so each test resets it
		// first.
		PickerShadow.pickers = 0;
		CheckBoxPreference pref = tapStandalone("com.belvotor.gamekeyboard2/com.belvotor.gamekeyboard2.SoftKeyboard");
		assertEquals(1, PickerShadow.pickers);
		assertEquals("Please switch to other soft keyboard before change mode", ShadowToast.getTextOfLatestToast());
		assertFalse(pref.isChecked());
		// Also read from storage, which proves the refusal wrote nothing and did not merely leave
		// the box unchecked.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(pref.getContext()).getBoolean("pref_key_standalone_on", false));
	}

	@Test
	public void switchWithAnotherKeyboardActiveTurnsStandaloneOn()
	{
		PickerShadow.pickers = 0;
		CheckBoxPreference pref = tapStandalone("com.example.ime/.OtherKeyboard");
		assertEquals(0, PickerShadow.pickers);
		assertTrue(pref.isChecked());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(pref.getContext()).getBoolean("pref_key_standalone_on", false));
	}
}
