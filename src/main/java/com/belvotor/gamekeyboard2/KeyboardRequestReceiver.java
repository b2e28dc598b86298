/*
 * Sets the enabled flag of a gamekeyboard2 SoftKeyboard on REQUEST_ENABLE and clears it on
 * REQUEST_DISABLE broadcasts. The keyboard reads that flag while inactive.
 */
package com.belvotor.gamekeyboard2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class KeyboardRequestReceiver extends BroadcastReceiver
{
	final SoftKeyboard keyboard;

	KeyboardRequestReceiver(SoftKeyboard keyboard)
	{
		super();
		this.keyboard = keyboard;
	}

	@Override
	public final void onReceive(Context ctx, Intent intent)
	{
		String action = intent.getAction();
		// Intents with no action or any other action leave the flag unchanged.
		if (action == null)
			return;
		if (action.equals("com.belvotor.null.REQUEST_ENABLE"))
		{
			keyboard.enabled = true;
		}
		else if (action.equals("com.belvotor.null.REQUEST_DISABLE"))
		{
			keyboard.enabled = false;
		}
	}
}
