/*
 * Loads the profile named by the selected value through loadUserProfile. Returning false keeps the
 * preference itself from storing the selection.
 */
package com.belvotor.gamekeyboard;

import android.content.Context;
import android.preference.Preference;

final class ProfileSelectListener implements Preference.OnPreferenceChangeListener
{
	private final Context context;
	final SoftKeyboardSettings settings;
	
	ProfileSelectListener(SoftKeyboardSettings settings, Context context)
	{
		this.settings = settings;
		this.context = context;
	}
	@Override
	public final boolean onPreferenceChange(Preference p, Object newValue)
	{
		SoftKeyboardSettings.loadUserProfile(settings, context, (String)newValue);
		return false;
	}
}
