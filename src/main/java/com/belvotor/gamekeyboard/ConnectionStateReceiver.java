/*
 * Keeps the owner's connected flag in step with state-report broadcasts.
 */
package com.belvotor.gamekeyboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ConnectionStateReceiver extends BroadcastReceiver {
	final An2AnConnector owner;
	
	ConnectionStateReceiver(An2AnConnector connector) {
		owner = connector;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		// Only intents whose sessionid extra equals this package name count. A report without the
		// connected extra sets the flag to false.
		if ((intent.getAction() != null) && "com.belvotor.gamekeyboard".equals(intent.getStringExtra("sessionid"))) {
			if (intent.getAction().equals("com.belvotor.an2an.REPORT_STATE")) {
				owner.connected = intent.getBooleanExtra("connected", false);
			}
		}
	}
}
