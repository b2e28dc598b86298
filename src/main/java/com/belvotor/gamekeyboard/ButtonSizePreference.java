/*
 * Seek-bar dialog preference for button size, with a range of 5 to 15 and a default parsed from a
 * string resource. Clicking opens the dialog. The window token is null, so the dialog is not
 * attached to a given window.
 */
package com.belvotor.gamekeyboard;

import android.preference.Preference;
import android.preference.PreferenceActivity;

public final class ButtonSizePreference extends 
		SeekBarDialogPreference implements Preference.OnPreferenceClickListener
{

	public ButtonSizePreference(PreferenceActivity activity, String key)
	{
		super(activity, 
			  null,
			  key, 
			  activity.getString(Res.StringRes.button_size_title), 
			  "增加按钮大小可能导致按钮重叠", 
			  15, 
			  5,
			  Integer.valueOf(activity.getResources().getString(Res.StringRes.button_size_default))
			  );
	}
	
	@Override
	public final boolean onPreferenceClick(Preference preference)
	{
		this.showDialog();
		return true;
	}
}
