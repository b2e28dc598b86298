/*
 * Seek-bar dialog preference for opacity, with a range of 32 to 255 and a default parsed from a
 * string resource. Clicking opens the dialog. The window token is null, so the dialog is not
 * attached to a given window.
 */
package com.belvotor.gamekeyboard;

import android.preference.Preference;
import android.preference.PreferenceActivity;

public final class OpacityPreference extends
	SeekBarDialogPreference implements Preference.OnPreferenceClickListener
	{

	public OpacityPreference(PreferenceActivity activity, String key)
	{
		super(activity,
			  null, 
			  key, 
			  activity.getString(Res.StringRes.opacity_title), 
			  "使半透明会影响性能", 
			  255,
			  32,
			  Integer.valueOf(activity.getResources().getString(Res.StringRes.opacity_default))
			  );
	}
	
	@Override
	public final boolean onPreferenceClick(Preference preference)
	{
		this.showDialog();
		return true;
	}
	
	}
