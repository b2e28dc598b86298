/*
 * Sets the launcher's menuType to 2 and then opens the context menu of the stored view. The order
 * matters: the menu opened for the view sees value 2.
 */
package com.belvotor.gamekeyboard2;

import android.app.Activity;
import android.view.View;

final class ModeTwoMenuClickListener implements View.OnClickListener
{
	final Launcher launcher;
	private final Activity activity;
	private final View view;

	ModeTwoMenuClickListener(Launcher launcher, Activity activity, View view)
	{
		this.launcher = launcher;
		this.activity = activity;
		this.view = view;
	}

	@Override
	public final void onClick(View v)
	{
		launcher.menuType = 2;
		activity.openContextMenu(view);
	}
}
