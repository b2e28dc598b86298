/*
 * Forwards each click and its view to Launcher.onPrimaryClick.
 */
package com.belvotor.gamekeyboard2;

import android.view.View;

final class PrimaryClickListener implements View.OnClickListener
{
	final Launcher launcher;
	
	PrimaryClickListener(Launcher launcher)
	{
		this.launcher = launcher;
	}

	@Override
	public final void onClick(View v)
	{
		launcher.onPrimaryClick(v);
	}
}
