/*
 * Finishes the activity on click, but only when CharKeyMapper.dismissKeyboard returns true for the
 * currently focused view; otherwise the activity stays open.
 */
package com.belvotor.gamekeyboard2;

import android.app.Activity;
import android.view.View;

import com.belvotor.utility.CharKeyMapper;

final class FinishActivityClickListener implements View.OnClickListener
{
	final Launcher launcher;
	private final Activity activity;
	
	FinishActivityClickListener(Launcher launcher, Activity activity)
	{
		this.launcher = launcher;
		this.activity = activity;
	}

	@Override
	public final void onClick(View v)
	{
		if (CharKeyMapper.dismissKeyboard(activity, activity.getCurrentFocus(), true))
			activity.finish();
	}
}
