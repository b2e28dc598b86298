/*
 * Turns broadcasts from the Bluetooth input service into keyboard calls: directional changes
 * become stick swipes, and key presses are remapped and dispatched. Only intents carrying this
 * app's session id in the service's sessionid extra are handled.
 */
package com.belvotor.gamekeyboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

final class KeyPressReceiver extends BroadcastReceiver
{
	final BluezConnector owner;
	
	KeyPressReceiver(BluezConnector connector)
	{
		this.owner = connector;
	}

    /**
     * A broadcast receiver to manage key presses from the BluezService.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
    	if(intent.getAction() != null
			&& "com.belvotor.GameKeyboard".equals(intent.getStringExtra("com.hexad.bluezime.sessionid")))
    	{
	        if (intent.getAction().equals("com.hexad.bluezime.directionalchange"))
	        {
	            int value = intent.getIntExtra("value", 0);
	            // If extras are missing, direction defaults to 100 and value to 0.
	            int direction = intent.getIntExtra("direction", 100);
	            owner.keyboard.handleStickSwipe(direction, value);
	        }
	        else if (intent.getAction().equals("com.hexad.bluezime.keypress"))
	        {
	            // skip emulated key reports while analog input is enabled
	            if (intent.getBooleanExtra("emulated", false) && owner.keyboard.analogEnabled)
	            {
	                return;
	            }
	
	            int key = intent.getIntExtra("key", 0);
	            // A missing action defaults to 100, which matches neither ACTION_DOWN nor
	            // ACTION_UP. Such an event only reaches remapKey.
	            int action = intent.getIntExtra("action", 100);
	            owner.keyboard.remapKey(action, key);
	            if (action == KeyEvent.ACTION_DOWN)
	            {
	                owner.keyboard.dispatchKey(key, 0, true, false, false, false);
	            }
	            else if (action == KeyEvent.ACTION_UP)
	            {
	                owner.keyboard.dispatchKey(key, 0, false, false, false, false);
	                // The remap target is cleared only on key-up, after the up event has been
	                // dispatched.
	                owner.keyboard.clearRemapTarget();
	            }
	        }
    	}
    }
}
