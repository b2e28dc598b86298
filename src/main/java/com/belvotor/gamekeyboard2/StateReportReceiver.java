/*
 * Updates the launcher's start button from REPORT_STATE broadcasts sent by PrivateService. The
 * button reads Stop while the service reports running, and Start otherwise.
 */
package com.belvotor.gamekeyboard2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import com.xunijianpans.jzp.R;

final class StateReportReceiver extends BroadcastReceiver
{
	final Launcher launcher;

	StateReportReceiver(Launcher launcher)
	{
		super();
		this.launcher = launcher;
	}

	@Override
	public final void onReceive(Context ctx, Intent intent)
	{
		String action = intent.getAction();
		if (action == null)
			return;
		if (action.equals("com.belvotor.gamekeyboard.REPORT_STATE"))
		{
			// A report without the connected extra counts as stopped.
			boolean running = intent.getBooleanExtra("connected", false);
			Button start = (Button) launcher.findViewById(R.id.start);
			start.setText(running ? "Stop" : "Start");
			// The launcher's own handling runs only when its refreshOnReport flag is set.
			if (launcher.refreshOnReport)
			{
				launcher.handleStateReport();
			}
		}
	}
}
