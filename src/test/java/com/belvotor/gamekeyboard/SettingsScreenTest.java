/*
 * Opens the settings activity through SettingsHost and checks what it shows and stores. Every
 * preference that is not a group must have a title and a non-empty summary, counted by recursion.
 * The seek-bar dialogs for scale and transparency save on OK, keep the stored value on Cancel and
 * restore the resource default on the neutral button. Resetting the layout clears the stored
 * button positions, and switching custom layout on then fills them again.
 */
package com.belvotor.gamekeyboard;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.widget.SeekBar;

import com.belvotor.gamekeyboard2.ImeHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

// Settings screen: opening it, the size / opacity dialogs, layout reset and custom positions.
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest extends SettingsHost
{
	// every keyed preference found on the screen, with its summary
	private int checkSummaries(PreferenceGroup group)
	{
		// Recurses into groups and counts only leaves, so the check for more than 150 is on real
		// preferences, not categories.
		int n = 0;
		for (int i = 0; i < group.getPreferenceCount(); i++)
		{
			Preference p = group.getPreference(i);
			if (p instanceof PreferenceGroup)
				n += checkSummaries((PreferenceGroup) p);
			else
			{
				assertNotNull("title of " + p.getKey(), p.getTitle());
				assertTrue("summary of " + p.getKey(), p.getSummary() != null && p.getSummary().length() > 0);
				n++;
			}
		}
		return n;
	}

	@Test
	public void screenOpensWithEveryPreferenceAndSummary()
	{
		// A macro made only of separators must still show (empty), like one never set.
		ImeHost.store("pref_key_macro_2", "||");
		open();
		assertTrue(checkSummaries(settings.getPreferenceScreen()) > 150);
		assertNull(settings.getPreferenceScreen().findPreference("pref_key_version_code"));
		Preference hardkey = settings.getPreferenceScreen().findPreference("pref_key_hardkey_3");
		assertEquals(settings.getString(R.string.hardkey_title_prefix) + " 3", hardkey.getTitle());
		assertEquals("(empty)", hardkey.getSummary());
		assertEquals("(empty)", settings.getPreferenceScreen().findPreference("pref_key_macro_1").getSummary());
		assertEquals("(empty)", settings.getPreferenceScreen().findPreference("pref_key_macro_2").getSummary());
		assertEquals("Default", settings.getPreferenceScreen().findPreference("pref_key_button_a").getSummary());
		// 4Buttons by default: X and Y are on, L2 is off; positions show the layout's point
		assertTrue(settings.getPreferenceScreen().findPreference("pref_key_button_x").isEnabled());
		assertFalse(settings.getPreferenceScreen().findPreference("pref_key_button_l2").isEnabled());
		// Parsing checks that the position summary is a number once Center maps to 0 and Hide to
		// -1; any other text throws NumberFormatException.
		Integer.parseInt(settings.getPreferenceScreen().findPreference("pref_key_button_b_x").getSummary().toString()
				.replace("Center", "0").replace("Hide", "-1"));
	}

	/**
	 * Opens the key's dialog, sets its seekbar and presses the given button, then idles the looper
	 * so the result reaches the preferences.
	 */
	private void seekDialog(String key, int progress, int button)
	{
		click(key);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) dialog.findViewById(R.id.seekbar)).setProgress(progress);
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void sizeAndOpacityDialogsSaveCancelAndReset()
	{
		open();
		// 12 with OK is stored, 7 with Cancel leaves 12, and 7 with the neutral button resets to
		// default_scale.
		seekDialog("pref_key_scale", 12, DialogInterface.BUTTON_POSITIVE);
		assertEquals("12", prefs().getString("pref_key_scale", null));
		seekDialog("pref_key_scale", 7, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("12", prefs().getString("pref_key_scale", null));
		seekDialog("pref_key_scale", 7, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(settings.getString(R.string.default_scale), prefs().getString("pref_key_scale", null));
		// the dialog reopens at the stored value; below the minimum saves the minimum
		seekDialog("pref_key_transparency", 10, DialogInterface.BUTTON_POSITIVE);
		assertEquals("32", prefs().getString("pref_key_transparency", null));
		click("pref_key_transparency");
		assertEquals(32, ((SeekBar) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.seekbar)).getProgress());
		// 200 with the neutral button still resets to the default; the progress is ignored.
		seekDialog("pref_key_transparency", 200, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(settings.getString(R.string.default_transparency), prefs().getString("pref_key_transparency", null));
	}

	@Test
	public void resetLayoutThenCustomLayoutFillsPositions()
	{
		open();
		ListPreference ax = (ListPreference) settings.getPreferenceScreen().findPreference("pref_key_button_a_x");
		// A stored custom position with custom layout on, to see the reset clear both.
		ax.setValue("77");
		((CheckBoxPreference) settings.getPreferenceScreen().findPreference("pref_key_layout_custom_on")).setChecked(true);

		click("pref_key_layout_set_default");
		assertEquals("Done", ShadowToast.getTextOfLatestToast());
		// The reset stores empty strings for position and scale, not absent keys, since the null
		// default is never returned.
		assertEquals("", prefs().getString("pref_key_button_a_x", null));
		assertEquals("", prefs().getString("pref_key_button_a_scale", null));
		assertFalse(prefs().getBoolean("pref_key_layout_custom_on", true));

		// Turning custom layout on fills empty positions with numbers and the scale with 10, and
		// the on-screen ListPreference matches the stored value.
		CheckBoxPreference custom = (CheckBoxPreference) click("pref_key_layout_custom_on");
		assertTrue(custom.isChecked());
		int x = Integer.parseInt(prefs().getString("pref_key_button_a_x", ""));
		Integer.parseInt(prefs().getString("pref_key_button_left_stick_y", ""));
		assertEquals("10", prefs().getString("pref_key_button_a_scale", null));
		assertEquals(String.valueOf(x), ax.getValue());
		// positions already set are kept when custom layout is switched on again
		ax.setValue("55");
		// Two clicks turn custom layout off and then on again; the second must not overwrite the
		// non-empty 55.
		click("pref_key_layout_custom_on");
		click("pref_key_layout_custom_on");
		assertEquals("55", prefs().getString("pref_key_button_a_x", null));
	}
}
