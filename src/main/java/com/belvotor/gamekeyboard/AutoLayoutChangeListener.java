/*
 * Restores a default layout when the auto-layout option is switched on, unless button A's x
 * position already holds an integer. The change itself is always accepted.
 */
package com.belvotor.gamekeyboard;

import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

final class AutoLayoutChangeListener implements Preference.OnPreferenceChangeListener
{
	private final PreferenceScreen screen;
	final SoftKeyboardSettings settings;
	
	AutoLayoutChangeListener(SoftKeyboardSettings settings, PreferenceScreen screen)
	{
		this.settings = settings;
		this.screen = screen;
	}
    
	@Override
	public final boolean onPreferenceChange(Preference preference, Object newValue)
    {
    	// Only a switch to true triggers the check; switching off does nothing here.
    	if(newValue.equals(true))
    	{
    		ListPreference buttonA_x = (ListPreference)
					screen.findPreference("pref_key_button_a_x");
    		
    		boolean needsDefaultLayout = true;
    		if(buttonA_x != null)
    		{
    			// A null or non-numeric value makes parseInt throw NumberFormatException, which
    			// leaves needsDefaultLayout true. A missing preference also leaves it true.
    			try
    			{
    				Integer.parseInt(buttonA_x.getValue());
    				needsDefaultLayout = false;
    			}
    			catch(NumberFormatException nfe) {}
    		}

    	    if(needsDefaultLayout == true)
    	    {
    	    	SoftKeyboardSettings.resetLayout(settings, screen, false);
    	    }
    	}
    	return true;
    }
}
