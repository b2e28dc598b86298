/*
 * A click opens LayoutEditor's load-profile dialog for the activity, passing the window token of
 * the clicked view.
 */
package com.belvotor.gamekeyboard2;

import android.app.Activity;
import android.view.View;

import com.belvotor.gamekeyboard.LayoutEditor;

final class HideKeyboardClickListener implements View.OnClickListener
{
	final Launcher launcher;
	private final Activity activity;

	HideKeyboardClickListener(Launcher launcher, Activity activity)
	{
		this.launcher = launcher;
		this.activity = activity;
	}

	@Override
	public final void onClick(View view)
	{
		LayoutEditor.showLoadProfileDialog(activity, view.getWindowToken());
	}
}
