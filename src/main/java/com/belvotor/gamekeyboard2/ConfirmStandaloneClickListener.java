/*
 * Handles the dialog's confirm button. If the launcher reports that this activity can run
 * standalone, it stores operation mode "1", turns the standalone preference on and sets the
 * launcher flag. Otherwise it only clears the flag.
 */
package com.belvotor.gamekeyboard2;

import android.app.Activity;
import android.content.DialogInterface;

import com.belvotor.utility.CharKeyMapper;

final class ConfirmStandaloneClickListener implements DialogInterface.OnClickListener
{
	final Launcher launcher;
	private final Activity activity;
	
	ConfirmStandaloneClickListener(Launcher launcher, Activity activity)
	{
		this.launcher = launcher;
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		if (launcher.canRunStandalone(activity))
		{
			CharKeyMapper.putString(activity, "pref_key_set_operation_mode", "1");
			CharKeyMapper.setBooleanPref(activity, "pref_key_standalone_on", true);
			launcher.standalone = true;
		}
		else
		{
			launcher.standalone = false;
		}
		// Both branches refresh the views, so the launcher redraws from the flag just set.
		launcher.updateViews();
	}
}
