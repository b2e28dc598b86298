/*
 * Links the keyboard to an external Bluetooth input service through service intents and
 * broadcasts. connect registers a status receiver and a key-press receiver for the service's
 * actions, asks for the current state, then requests a connection. disconnect requests
 * disconnection and unregisters both receivers. The connecting flag keeps registration and
 * unregistration paired. The connected flag decides whether a connect or disconnect intent is sent
 * at all. Every intent carries the same session id that KeyPressReceiver checks on incoming
 * broadcasts.
 */
package com.belvotor.gamekeyboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

public final class BluezConnector
{
	/**
	 * Connection state; this class reads it but never changes it.
	 */
	boolean connected = false;
	/**
	 * True from connect until disconnect; guards receiver registration.
	 */
	private boolean connecting = false;
	KeyboardController keyboard;
	Context context;
	String name;
	
	/**
	 * Both receivers keep a reference back to this connector.
	 */
	private BroadcastReceiver statusReceiver = new BluezStateReceiver(this);
	private BroadcastReceiver keyPressReceiver = new KeyPressReceiver(this);
	
	BluezConnector(KeyboardController keyboard, String name)
	{
		this.keyboard = keyboard;
		this.name = name;
		this.context = keyboard.getContext();
	}
	
    /**
     * Asks the BluezService to connect or disconnect.
     */
    private void setConnectionRequested(boolean request)
    {
        // Connect is sent only while not connected and disconnect only while connected, so a
        // request matching the current state sends nothing.
        if (request)
        {
            if (!connected)
            {
                Intent connectIntent = new Intent("com.hexad.bluezime.connect");
                connectIntent.setClassName("com.hexad.bluezime", "com.hexad.bluezime.BluezService");
                connectIntent.putExtra("com.hexad.bluezime.sessionid", "com.belvotor.GameKeyboard");
                context.startService(connectIntent);
            }
        }
        else
        {
            if (connected)
            {
                Intent disconnectIntent = new Intent("com.hexad.bluezime.disconnect");
                disconnectIntent.setClassName("com.hexad.bluezime", "com.hexad.bluezime.BluezService");
                disconnectIntent.putExtra("com.hexad.bluezime.sessionid", "com.belvotor.GameKeyboard");
                context.startService(disconnectIntent);
            }
        }
    }
    
    public final void connect()
	{
		// A repeated connect skips registration and the state query but still sends the connection
		// request below.
		if(connecting == false)
		{
			connecting = true;
			Toast.makeText(context, name + ": connecting BluezService", Toast.LENGTH_SHORT).show();
			
			//actions to listen for
			this.context.registerReceiver(this.statusReceiver, new IntentFilter(
            		"com.hexad.bluezime.config"));
			this.context.registerReceiver(this.statusReceiver, new IntentFilter(
            		"com.hexad.bluezime.currentstate"));
			this.context.registerReceiver(this.statusReceiver, new IntentFilter(
            		"com.hexad.bluezime.connected"));
			this.context.registerReceiver(this.statusReceiver, new IntentFilter(
            		"com.hexad.bluezime.disconnected"));
			this.context.registerReceiver(this.statusReceiver, new IntentFilter(
            		"com.hexad.bluezime.error"));
	    	this.context.registerReceiver(this.keyPressReceiver, new IntentFilter(
            		"com.hexad.bluezime.directionalchange"));
	    	this.context.registerReceiver(this.keyPressReceiver, new IntentFilter(
            		"com.hexad.bluezime.keypress"));

	    	Intent getState = new Intent("com.hexad.bluezime.getstate");
	    	getState.setClassName("com.hexad.bluezime", "com.hexad.bluezime.BluezService");
	    	getState.putExtra("com.hexad.bluezime.sessionid", "com.belvotor.GameKeyboard");
	    	context.startService(getState);
		}
		setConnectionRequested(true);
	}
    
    public final void disconnect()
    {
    	// The disconnect request depends only on connected, not on whether connect was ever
    	// called.
    	this.setConnectionRequested(false);
    	// Receivers are unregistered only if connect registered them. Android throws
    	// IllegalArgumentException when unregistering a receiver that is not registered.
    	if(this.connecting == true)
    	{
    		connecting = false;
    		Toast.makeText(context, this.name + ": disconnecting BluezService", Toast.LENGTH_SHORT)
    			.show();
    		this.context.unregisterReceiver(statusReceiver);
    		this.context.unregisterReceiver(keyPressReceiver);
    	}
    }
}
