/*
 * Rejects a mode change while CharKeyMapper.isActiveInputMethod reports true. In that case it
 * opens the input method picker, shows a toast asking the user to switch keyboards, and returns
 * false so the new value is not stored. Otherwise the change is accepted.
 */
package com.belvotor.gamekeyboard;

import android.content.Context;
import android.preference.Preference;
import android.widget.Toast;

import com.belvotor.utility.CharKeyMapper;

final class ModeChangeListener implements Preference.OnPreferenceChangeListener
{
	private final Context context;
	final SoftKeyboardSettings settings;
	
	ModeChangeListener(SoftKeyboardSettings settings, Context context)
	{
		this.settings = settings;
		this.context = context;
	}
	
	@Override
	public final boolean onPreferenceChange(Preference preference, Object value)
    {
		boolean isKeyboardActive = false;
    	if(CharKeyMapper.isActiveInputMethod(context) == true)
    	{
    		CharKeyMapper.showInputMethodPicker(context);
    		isKeyboardActive = true;
    	}

    	if(isKeyboardActive)
    	{
    		Toast.makeText(context, "Please switch to other soft keyboard before change mode", 
    				Toast.LENGTH_LONG).show();
    		return false;
    	}
    	return true;
    }
}
