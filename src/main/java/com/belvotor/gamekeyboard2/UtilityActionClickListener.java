/*
 * Each click runs CharKeyMapper.runUtilityAction with the stored activity; the clicked view plays
 * no part.
 */
package com.belvotor.gamekeyboard2;

import android.app.Activity;
import android.view.View;

import com.belvotor.utility.CharKeyMapper;

final class UtilityActionClickListener implements View.OnClickListener
{
	final Launcher launcher;
	private final Activity activity;

	UtilityActionClickListener(Launcher launcher, Activity activity)
	{
		this.launcher = launcher;
		this.activity = activity;
	}

	@Override
	public final void onClick(View v)
	{
		CharKeyMapper.runUtilityAction(activity);
	}
}
