/*
 * Opens the GetFileView activity with a MacroFileChooser as its "fileType" extra. The result
 * returns to the settings activity under REQUEST_PROFILE_FILE.
 */
package com.belvotor.gamekeyboard;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;

import com.belvotor.utility.GetFileView;

final class ProfileFileClickListener implements Preference.OnPreferenceClickListener
{
	private final Context context;
	final SoftKeyboardSettings settings;
	
	ProfileFileClickListener(SoftKeyboardSettings settings, Context context)
	{
		this.settings = settings;
		this.context = context;
	}
    
	@Override
	public final boolean onPreferenceClick(Preference p)
	{
		Intent openFileIntent = new Intent();
		openFileIntent.setClass(context, GetFileView.class);
		openFileIntent.putExtra("fileType", new MacroFileChooser());
		settings.startActivityForResult(openFileIntent, SoftKeyboardSettings.REQUEST_PROFILE_FILE);
		// Returning false leaves the click to the preference's default handling as well.
		return false;
	}
}
