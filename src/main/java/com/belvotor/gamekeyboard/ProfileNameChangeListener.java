/*
 * Exports a profile when a name is entered. exportProfile is called with the app's data directory
 * and the name + "_profile.json", and the profile lists are then rebuilt. For example, "race"
 * becomes race_profile.json. Returning true lets the entered name be stored.
 */
package com.belvotor.gamekeyboard;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceScreen;

final class ProfileNameChangeListener implements Preference.OnPreferenceChangeListener
{
	final SoftKeyboardSettings settings;
	private final Context context;
	private final PreferenceScreen screen;
	
	ProfileNameChangeListener(SoftKeyboardSettings settings, Context context, PreferenceScreen screen)
	{
		this.settings = settings;
		this.context = context;
		this.screen = screen;
	}
	
	@Override
	public final boolean onPreferenceChange(Preference preference, Object newValue)
	{
		String dataDir = context.getApplicationInfo().dataDir;
		SoftKeyboardSettings.exportProfile(context, dataDir, (String)newValue + "_profile.json");
		SoftKeyboardSettings.refreshProfileLists(settings, screen);
		return true;
	}
}
