/*
 * Applies the built-in preset whose index was given at construction when the preference is
 * clicked. The work is done by SoftKeyboardSettings.applyPreset.
 */
package com.belvotor.gamekeyboard;

import android.preference.Preference;

final class ProfileLoadClickListener implements Preference.OnPreferenceClickListener
{
	private final int preset;
	final SoftKeyboardSettings settings;
	
	ProfileLoadClickListener(SoftKeyboardSettings settings, int preset)
	{
		this.settings = settings;
		this.preset = preset;
	}
    
    @Override
    public final boolean onPreferenceClick(Preference p)
    {
    	SoftKeyboardSettings.applyPreset(settings, preset);
		return true;
    }
}
