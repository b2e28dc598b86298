/*
 * Shows a "not started" toast for the labelled component when it is not running, then always
 * toggles the launcher between start and stop. In standalone mode the check is the start button
 * text, which StateReportReceiver keeps in sync. Otherwise the check is whether this keyboard is
 * the active input method.
 */
package com.belvotor.gamekeyboard2;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.belvotor.utility.CharKeyMapper;
import com.xunijianpans.jzp.R;

final class NotStartedClickListener implements View.OnClickListener
{
	final Launcher launcher;
	private final Activity activity;
	private final String label;

	NotStartedClickListener(Launcher launcher, Activity activity, String label)
	{
		this.launcher = launcher;
		this.activity = activity;
		this.label = label;
	}

	@Override
	public final void onClick(View view)
	{
		if (launcher.standalone)
		{
			Button button = (Button) launcher.findViewById(R.id.start);
			// "Start" is the text StateReportReceiver sets when the last state report said the
			// service was not running.
			if (button.getText().equals("Start"))
			{
				Toast.makeText(activity, label + " not started", Toast.LENGTH_SHORT).show();
			}
		}
		else if (!CharKeyMapper.isActiveInputMethod(activity))
		{
			Toast.makeText(activity, label + " not started", Toast.LENGTH_SHORT).show();
		}
		// Runs on every path, whether or not a toast was shown.
		launcher.toggleStartStop();
	}
}
