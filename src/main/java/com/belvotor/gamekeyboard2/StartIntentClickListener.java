/*
 * On click, builds a launch intent for the launcher's launchTarget through CharKeyMapper and
 * starts it from the launcher activity.
 */
package com.belvotor.gamekeyboard2;

import android.view.View;

import com.belvotor.utility.CharKeyMapper;

final class StartIntentClickListener implements View.OnClickListener
{
	final Launcher launcher;
	
	StartIntentClickListener(Launcher launcher)
	{
		this.launcher = launcher;
	}

	@Override
	public final void onClick(View v)
	{
		launcher.startActivity(
					CharKeyMapper.createLaunchIntent(launcher.launchTarget));
	}
}
