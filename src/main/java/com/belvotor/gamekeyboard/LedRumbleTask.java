/*
 * Signals a new connection by asking the input service for LED 2 with rumble, waiting one second,
 * then switching to LED 1 without rumble. The one-second sleep blocks whichever thread runs this
 * task.
 */
package com.belvotor.gamekeyboard;

import android.content.Intent;

final class LedRumbleTask implements Runnable
{
	final BluezStateReceiver owner;
	LedRumbleTask(BluezStateReceiver receiver)
	{
		owner = receiver;
	}

	@Override
	public void run()
    {
        // Briefly flash the LED and vibrate to signal that the connection is
        // established.
        Intent ledIntent = new Intent("com.hexad.bluezime.featurechange");
        ledIntent.setClassName("com.hexad.bluezime", "com.hexad.bluezime.BluezService");
        ledIntent.putExtra("ledid", 2);
        ledIntent.putExtra("rumble", true);
        owner.owner.context.startService(ledIntent);
        // An interrupt cuts the wait short, but the second intent is still sent.
        try { Thread.sleep(1000); } catch (InterruptedException e)
        {
        }
        // The same intent is reused; putExtra replaces the earlier ledid and rumble values.
        ledIntent.putExtra("ledid", 1);
        ledIntent.putExtra("rumble", false);
        owner.owner.context.startService(ledIntent);
    }
}
