/*
 * Forwards each click and its view to Launcher.onSecondaryClick.
 */
package com.belvotor.gamekeyboard2;

import android.view.View;

final class SecondaryClickListener implements View.OnClickListener
{
	final Launcher launcher;
	
	SecondaryClickListener(Launcher launcher)
	{
		this.launcher = launcher;
	}

	@Override
	public final void onClick(View v)
	{
		launcher.onSecondaryClick(v);
	}
}
