package com.belvotor.gamekeyboard;

import android.preference.Preference;

final class ProfileLoadClickListener implements Preference.OnPreferenceClickListener
{
	private final int index;
	final SoftKeyboardSettings settings;
	
	ProfileLoadClickListener(SoftKeyboardSettings settings, int i)
	{
		this.settings = settings;
		index = i;
	}
    
    @Override
    public final boolean onPreferenceClick(Preference p)
    {
    	SoftKeyboardSettings.applyPreset(settings, index);
		return true;
    }
}
