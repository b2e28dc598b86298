/*
 * Exports a profile to a ".gkp" file under /sdcard and reports the result in a toast. The file is
 * named after the saved profile name preference, or the default profile name string when none is
 * saved. For example, a saved name "race" gives /sdcard/race.gkp. Success shows a short toast;
 * failure shows a long one.
 */
package com.belvotor.gamekeyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.Toast;

final class SaveProfileClickListener implements Preference.OnPreferenceClickListener
{
	private final Context context;
	final SoftKeyboardSettings settings;
	
	SaveProfileClickListener(SoftKeyboardSettings settings, Context context)
	{
		this.settings = settings;
		this.context = context;
	}
	@Override
	public final boolean onPreferenceClick(Preference p)
	{
		SharedPreferences globalPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String currentSave = globalPrefs.getString("pref_key_save_profile", settings.getString(Res.StringRes.profile_default_name));
		currentSave = currentSave + ".gkp";
		String dir = "/sdcard";

		if(SoftKeyboardSettings.exportProfile(context, dir, currentSave))
			Toast.makeText(context, "Profile saved to " + dir + "/" + currentSave, Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(context, "Problem saving profile to " + dir + "/" + currentSave, Toast.LENGTH_LONG).show();
		return true;
	}
}
