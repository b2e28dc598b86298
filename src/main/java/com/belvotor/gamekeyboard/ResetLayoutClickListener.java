/*
 * Resets the layout to defaults, turns off the custom layout option and shows a confirmation
 * through showDone. When the checkbox is on the current screen, it is unchecked there so the
 * screen matches the stored value. Otherwise the preference is written directly through
 * CharKeyMapper.
 */
package com.belvotor.gamekeyboard;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.belvotor.utility.CharKeyMapper;

final class ResetLayoutClickListener implements Preference.OnPreferenceClickListener
{
	private final Context context;
	private final PreferenceScreen screen;
	final SoftKeyboardSettings settings;
	
	ResetLayoutClickListener(SoftKeyboardSettings settings, PreferenceScreen screen, Context context)
	{
		this.settings = settings;
		this.screen = screen;
		this.context = context;
	}
	
	@Override
	public final boolean onPreferenceClick(Preference p)
	{
	    SoftKeyboardSettings.resetLayout(settings, screen, true);
	    CheckBoxPreference customize = (CheckBoxPreference)
	    	screen.findPreference("pref_key_layout_custom_on");
	    if(customize != null)
	    	customize.setChecked(false);
	    else
	    	CharKeyMapper.setBooleanPref(context, "pref_key_layout_custom_on", false);

	    SoftKeyboardSettings.showDone(context);
	    return true;
	}
}
