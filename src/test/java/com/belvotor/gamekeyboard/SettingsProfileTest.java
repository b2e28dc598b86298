/*
 * Drives the settings activity through SettingsHost to check profile handling: values in the
 * default shared preferences are saved to a JSON file in the app data dir, loaded back, deleted,
 * exported to external storage and imported again through the GetFileView picker's result.
 * setUserValues, clearUserValues and assertUserValues work on the same four preferences, so each
 * test sets them, wipes them, then expects the first values back after a load. Loads, imports and
 * presets are each expected to restart the settings activity with FLAG_ACTIVITY_CLEAR_TOP, as
 * assertRelaunched checks. A last test covers macro text parsing and AssetInstaller with an asset
 * that does not exist.
 */
package com.belvotor.gamekeyboard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.widget.ListView;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.belvotor.utility.AssetInstaller;
import com.belvotor.utility.GetFileView;

// Profiles: save / load / delete, export and import through the file picker, the controller
// presets with their built-in profiles, and the character and asset rules they rest on.
@RunWith(RobolectricTestRunner.class)
public class SettingsProfileTest extends SettingsHost
{
	// opens a profile list and picks the entry named name
	private void pick(String key, String name)
	{
		// The entry's index in getEntries is used as the dialog item position, which assumes the
		// dialog lists entries in that order.
		ListPreference list = (ListPreference) click(key);
		int i = Arrays.asList(list.getEntries()).indexOf(name);
		shadowOf((AlertDialog) list.getDialog()).clickOnItem(i);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Four non-default values of different kinds (layout string, hardware key mapping, button
	 * code, boolean), so a profile round trip is checked for strings and booleans alike.
	 */
	private void setUserValues()
	{
		prefs().edit().putString("pref_key_keyboard_layout", "8Buttons").putString("pref_key_hardkey_2", "33:59>96")
			.putString("pref_key_button_a", "62").putBoolean("pref_key_stick_on", false).commit();
	}

	/**
	 * Gives each of the four a different value and removes the hardkey, so only a real load can
	 * bring the set values back.
	 */
	private void clearUserValues()
	{
		prefs().edit().putString("pref_key_keyboard_layout", "2Buttons").remove("pref_key_hardkey_2")
			.putString("pref_key_button_a", "0").putBoolean("pref_key_stick_on", true).commit();
	}

	private void assertUserValues()
	{
		assertEquals("8Buttons", prefs().getString("pref_key_keyboard_layout", null));
		assertEquals("33:59>96", prefs().getString("pref_key_hardkey_2", null));
		assertEquals("62", prefs().getString("pref_key_button_a", null));
		assertFalse(prefs().getBoolean("pref_key_stick_on", true));
	}

	/**
	 * After a load, the next started activity must be SoftKeyboardSettings with the CLEAR_TOP flag
	 * set.
	 */
	private void assertRelaunched()
	{
		Intent again = shadowOf(settings).getNextStartedActivity();
		assertEquals(SoftKeyboardSettings.class.getName(), again.getComponent().getClassName());
		assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void saveLoadAndDeleteProfile()
	{
		setUserValues();
		open();
		// The name is typed into the EditTextPreference dialog and OK is pressed; the file is that
		// name plus _profile.json in the data dir, and the name is stored as
		// pref_key_save_profile.
		EditTextPreference save = (EditTextPreference) click("pref_key_save_profile");
		save.getEditText().setText("race");
		((AlertDialog) save.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(new File(settings.getApplicationInfo().dataDir, "race_profile.json").exists());
		assertEquals("race", prefs().getString("pref_key_save_profile", null));
		ListPreference load = (ListPreference) settings.getPreferenceScreen().findPreference("pref_key_load_profile");
		// The load list is rebuilt from the saved files on the same screen, so race is its only
		// entry.
		assertEquals(Arrays.asList("race"), Arrays.asList(load.getEntries()));

		clearUserValues();
		// A different current profile name, to show that the load sets it back to the loaded one.
		prefs().edit().putString("pref_key_save_profile", "other").commit();
		pick("pref_key_load_profile", "race");
		assertUserValues();
		assertEquals("race", prefs().getString("pref_key_save_profile", null));
		assertRelaunched();

		// Deleting removes the file and empties both the load list (the same object read before)
		// and the delete list.
		pick("pref_key_delete_profile", "race");
		assertFalse(new File(settings.getApplicationInfo().dataDir, "race_profile.json").exists());
		assertEquals(0, load.getEntries().length);
		assertEquals(0, ((ListPreference) settings.getPreferenceScreen().findPreference("pref_key_delete_profile")).getEntries().length);
	}

	@Test
	public void exportAndImportThroughFilePicker() throws Exception
	{
		setUserValues();
		open();
		// The Export click writes to the fixed folder "/sdcard" (SaveProfileClickListener), which
		// this host lacks; the file goes where the picker starts, as on a device where both are
		// the external storage.
		File dir = Environment.getExternalStorageDirectory();
		dir.mkdirs();
		// exportProfile returns true on success; the .gkp file and a .txt file in the same folder
		// let the picker's filter be checked.
		assertTrue(SoftKeyboardSettings.exportProfile(settings, dir.getPath(), "mine.gkp"));
		new FileWriter(new File(dir, "notes.txt")).close();
		clearUserValues();

		// Import starts GetFileView for a result; the picker is built from that very intent, as
		// Android would build it.
		click("pref_key_import_profile");
		ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(GetFileView.class.getName(), request.intent.getComponent().getClassName());
		GetFileView picker = Robolectric.buildActivity(GetFileView.class, request.intent).setup().get();
		ListView list = picker.getListView();
		// Scans the picker rows (maps with a name key): notes.txt must be filtered out and the row
		// of mine.gkp found; pos stays -1 if it is missing.
		int pos = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			Object name = ((Map<?, ?>) list.getAdapter().getItem(i)).get("name");
			assertNotEquals("notes.txt", name);
			if ("mine.gkp".equals(name))
				pos = i;
		}
		shadowOf(list).performItemClick(pos);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertTrue(picker.isFinishing());
		// The picker's result intent goes back to settings, which loads the file; the profile name
		// is the file name without .gkp, and its folder is kept as last_dir.
		shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

		assertUserValues();
		assertEquals("mine", prefs().getString("pref_key_save_profile", null));
		assertEquals("Profile loaded from " + new File(dir, "mine.gkp").getPath(), ShadowToast.getTextOfLatestToast());
		assertEquals(dir.getAbsolutePath(), prefs().getString("last_dir", null));
		assertRelaunched();
	}

	@Test
	public void importRejectsFileWithoutProfileVersion() throws Exception
	{
		open();
		// A JSON file without a profile version field, passed straight to the activity result with
		// the selectedFile extra the picker would return, with no picker built.
		File old = new File(settings.getCacheDir(), "old.gkp");
		FileWriter w = new FileWriter(old);
		w.write("{\"pref_key_keyboard_layout\":\"2Buttons\"}");
		w.close();
		click("pref_key_import_profile");
		shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("selectedFile", old.getPath()));
		assertEquals("Problem loading profile from " + old.getPath(), ShadowToast.getTextOfLatestToast());
		// A rejected import leaves no profile name and the layout at its resource default, so
		// nothing from the file was applied.
		assertNull(prefs().getString("pref_key_save_profile", null));
		assertEquals(settings.getString(R.string.default_keyboard_layout), prefs().getString("pref_key_keyboard_layout", null));
	}

	@Test
	public void eachPresetAppliesItsBuiltInProfile()
	{
		open();
		// preset -> built-in file it loads, told apart by hardware key 1, stick and digital d-pad
		Object[][] expected = {
			{3, "188>109", true, true}, {4, "23>96", true, false}, {5, "23>96", false, true},
			{6, "23>96", false, true}, {7, "188>100", true, true}, {8, "188>109", true, false}};
		for (Object[] e : expected)
		{
			// Hardware key 1 is blanked before each click so a preset that loads nothing fails the
			// first assert; each getBoolean default is the opposite of the expected value, so a
			// missing key fails too.
			prefs().edit().putString("pref_key_hardkey_1", "").commit();
			click("pref_key_preset_" + e[0]);
			assertEquals("preset " + e[0], e[1], prefs().getString("pref_key_hardkey_1", null));
			assertEquals("preset " + e[0], e[2], prefs().getBoolean("pref_key_stick_on", !(Boolean) e[2]));
			assertEquals("preset " + e[0], e[3], prefs().getBoolean("pref_key_digital_stick_on", !(Boolean) e[3]));
			assertRelaunched();
		}
		// the preset's own flags stay: the profile doesn't carry them
		assertTrue(prefs().getBoolean("pref_key_touchscreen_on", false));
		assertTrue(prefs().getBoolean("pref_key_read_motion_event_on", false));
		// After the last preset (8) the layout is 10Buttons and no profile name is set.
		assertEquals("10Buttons", prefs().getString("pref_key_keyboard_layout", null));
		assertNull(prefs().getString("pref_key_save_profile", null));
	}

	@Test
	public void shiftedUnknownCharactersAndMissingAsset()
	{
		// a text macro becomes one key per character: '!' with Shift (59), 'é' has no key
		MacroSequence macro = new MacroSequence();
		// serialize keeps the text, then one code,50,0 entry per mapped character after '|'; é
		// adds none, so three characters give two entries.
		macro.parse("a!\u00e9|,50,0");
		macro.fromText();
		assertEquals("a!\u00e9|29,50,0|59+8,50,0", macro.serialize());

		Activity app = Robolectric.buildActivity(Activity.class).get();
		File dest = new File(app.getApplicationInfo().dataDir, "absent.json");
		// Installing an asset that does not exist returns false and leaves no file at the
		// destination.
		assertFalse(AssetInstaller.install(app, "absent.json", "absent.json", false, true));
		assertFalse(dest.exists());
	}
}
