/*
 * Reacts to Bluez-IME status broadcasts on behalf of one BluezConnector, reading and writing that
 * connector's connected flag and showing short toasts through its context. Only intents that carry
 * an action and this app's session id are handled. A currentstate report that says connected also
 * starts a LedRumbleTask on a new thread.
 */
package com.belvotor.gamekeyboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

final class BluezStateReceiver extends BroadcastReceiver
{
	final BluezConnector owner;
	
	BluezStateReceiver(BluezConnector connector)
	{
		this.owner = connector;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
    {
    	// Intents with no action or another session id are dropped here, so the getAction().equals
    	// calls below never run on a null action.
    	if(intent.getAction() != null && 
    		"com.belvotor.GameKeyboard".equals(intent.getStringExtra("com.hexad.bluezime.sessionid")))
    	{
	        if (intent.getAction().equals("com.hexad.bluezime.config"))
	        {
	            Toast.makeText(owner.context, "Bluez-IME version " + intent.getIntExtra("version", 0), Toast.LENGTH_SHORT).show();
	        }
	        else if (intent.getAction().equals("com.hexad.bluezime.currentstate"))
	        {
	            owner.connected = intent.getBooleanExtra("connected", false);
	            if (owner.connected)
	            {
	            	// The task runs on its own thread, so onReceive returns at once.
	            	new Thread(new LedRumbleTask(this)).start();
	            }
	        }
	        else if (intent.getAction().equals("com.hexad.bluezime.connected"))
	        {
	        	owner.connected = true;
	            Toast.makeText(owner.context, owner.name + ": BluezService connected", Toast.LENGTH_SHORT).show();
	        }
	        else if (intent.getAction().equals("com.hexad.bluezime.disconnected"))
	        {
	        	owner.connected = false;
	            Toast.makeText(owner.context, owner.name + ": BluezService disconnected", Toast.LENGTH_SHORT).show();
	        }
	        else if (intent.getAction().equals("com.hexad.bluezime.error"))
	        {
	        	Toast.makeText(owner.context, "Error: " + intent.getStringExtra("message"), Toast.LENGTH_SHORT).show();
	        	// On error the flag is cleared after the toast, just as a disconnect would clear
	        	// it.
	        	owner.connected = false;
	        }
    	}
    }
}
