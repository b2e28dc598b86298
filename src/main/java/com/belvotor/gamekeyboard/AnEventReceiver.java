/*
 * Turns broadcast intents from an input source into calls on the keyboard service: stick swipes,
 * remapped key presses, relative mouse motion and text. Only intents whose "sessionid" extra
 * equals this package name are handled. Intents with any other session id, or with no action, are
 * ignored. The service is read through owner.service on each event, so the connector must have it
 * set before broadcasts arrive.
 */
package com.belvotor.gamekeyboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

final class AnEventReceiver extends BroadcastReceiver
{
	/**
	 * Connector whose service field receives every dispatched event.
	 */
	final An2AnConnector owner;
	
	AnEventReceiver(An2AnConnector an2an)
	{
		this.owner = an2an;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent.getAction() != null && "com.belvotor.gamekeyboard".equals(intent.getStringExtra("sessionid")))
		{
		    if (intent.getAction().equals("com.belvotor.an2an.EVENT_ABS"))
		    {
		        // If extras are missing, value defaults to 0 and direction to 100. Both are passed
		        // unchanged to handleStickSwipe.
		        int value = intent.getIntExtra("value", 0);
		        int direction = intent.getIntExtra("direction", 100);
		        owner.service.handleStickSwipe(direction, value);
		    }
		    else if (intent.getAction().equals("com.belvotor.an2an.EVENT_KEY"))
		    {
		        // skip emulated key reports while analog input is enabled
		        if (intent.getBooleanExtra("emulated", false) && owner.service.analogEnabled)
		        {
		        	return;
		        }

		        int key = intent.getIntExtra("key", 0);
		        int action = intent.getIntExtra("action", -1);
		        // Remapping runs for every action value, including the -1 default for a missing
		        // extra. That default matches neither branch below, so only remapKey is called for
		        // it.
		        owner.service.remapKey(action, key);
		        if (action == KeyEvent.ACTION_DOWN)
		        {
		            owner.service.dispatchKey(key, 0, true, false, false, false);
		        }
		        else if (action == KeyEvent.ACTION_UP)
		        {
		            owner.service.dispatchKey(key, 0, false, false, false, false);
		            // Clearing happens only on key-up, after the up event is dispatched, so the
		            // state set by remapKey lasts from key-down to key-up.
		            owner.service.clearRemapTarget();
		        }
		    }
		    else if (intent.getAction().equals("com.belvotor.an2an.EVENT_REL"))
		    {
		        int value = intent.getIntExtra("value", 0);
		        int direction = intent.getIntExtra("direction", -1);
		        int x = 0, y = 0;
		        
		        // Direction 0 feeds x and direction 1 feeds y. Any other direction, including the
		        // -1 default, leaves both at zero. For example, direction 1 with value -3 gives
		        // x=0, y=-3.
		        switch (direction)
		        {
		            case 0:
		                x = value;
		                break;
		            case 1:
		                y = value;
		                break;
		        }

		        // Zero motion is dropped, so a value of 0 or an unknown direction never reaches
		        // onMotion.
		        if (x != 0 || y != 0)
		        	owner.service.onMotion(KeyboardController.mouseStickIndex, 
		        			x, 
		        			y);

		    }
		    else if (intent.getAction().equals("com.belvotor.an2an.EVENT_TEXT"))
		    {
		        String value = intent.getStringExtra("value");
		        // A text event without a "value" extra is ignored.
		        if (value != null) 
		        	owner.service.onText(value);
		    }
		}
	}
	
}
