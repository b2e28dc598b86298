/*
 * Deletes the profile named by the chosen value, stored as name + "_profile.json" in the app's
 * data directory, then rebuilds the profile lists. Returning false keeps the preference from
 * storing the chosen name.
 */
package com.belvotor.gamekeyboard;

import android.preference.Preference;
import android.preference.PreferenceScreen;

import java.io.File;

final class ProfileDeleteListener implements Preference.OnPreferenceChangeListener
{
	private final PreferenceScreen screen;
	final SoftKeyboardSettings settings;
	
	ProfileDeleteListener(SoftKeyboardSettings settings, PreferenceScreen screen)
	{
		this.settings = settings;
		this.screen = screen;
	}
	@Override
	public final boolean onPreferenceChange(Preference p, Object newValue)
	{
		String dataDir = settings.getApplicationInfo().dataDir;
		File profileToDelete = new File(dataDir, (String)newValue + "_profile.json");
		// A missing file, or a directory with that name, is skipped, but the lists are still
		// refreshed.
		if(profileToDelete.exists() && !profileToDelete.isDirectory())
		{
			profileToDelete.delete();
		}
		SoftKeyboardSettings.refreshProfileLists(settings, screen);
		return false;
	}
}
