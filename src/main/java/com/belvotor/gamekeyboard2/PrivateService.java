/*
 * Runs the keyboard controller as a started service driven by intents. TOGGLE starts or stops it,
 * STOP only stops it, and GET_STATE only reports. Starting needs root, builds a KeyboardController
 * and goes to the foreground with an ongoing notification. Start attempts and stops end with a
 * toast and a REPORT_STATE broadcast carrying the running flag and the caller's session id.
 */
package com.belvotor.gamekeyboard2;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.widget.Toast;

import com.belvotor.gamekeyboard.KeyboardController;
import com.belvotor.utility.CharKeyMapper;
import com.belvotor.utility.RootAccess;
import com.xunijianpans.jzp.R;

public class PrivateService extends Service
{
	KeyboardController keyboard;
	/**
	 * Cached root check. Once true, isRooted is not called again; a false result is retried on the
	 * next TOGGLE.
	 */
	private boolean rootGranted = false;
	private boolean running = false;
	/**
	 * Set for the duration of a start or stop, so requests that arrive meanwhile are ignored.
	 */
	private boolean busy = false;

	public BroadcastReceiver configReceiver = new ConfigurationReceiver(this);

	private void showStateToast()
	{
		Toast.makeText(this, getString(R.string.app_name) + ": " + (running ? "started" : "stopped"), Toast.LENGTH_SHORT).show();
	}

	private static void broadcastState(Context service, boolean running, String sessionId)
	{
		Intent intent = new Intent("com.belvotor.gamekeyboard.REPORT_STATE");
		intent.putExtra("connected", running);
		if (sessionId != null)
			intent.putExtra("sessionid", sessionId);
		service.sendBroadcast(intent);
	}

	private void stop(String sessionId)
	{
		// Returns at once when already stopped or mid-transition. Otherwise it resets the key
		// mapping, destroys the controller and drops it, so the next start builds a fresh one.
		if (!running || busy)
			return;
		busy = true;
		CharKeyMapper.reset(this);
		keyboard.destroy();
		keyboard = null;
		running = false;
		busy = false;
		showStateToast();
		broadcastState(this, running, sessionId);
		stopSelf();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		CharKeyMapper.reset(this);

		// listen for configuration changes
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
		registerReceiver(configReceiver, filter);
	}

	@Override
	public void onDestroy()
	{
		unregisterReceiver(configReceiver);
		// Stops the keyboard if it is still running; stop() does nothing otherwise.
		stop("");
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			String sessionId = intent.getStringExtra("sessionid");

			if ("com.belvotor.gamekeyboard.GET_STATE".equals(action))
			{
				broadcastState(this, running, sessionId);
			}
			else if ("com.belvotor.gamekeyboard.TOGGLE".equals(action))
			{
				if (running)
				{
					stop(sessionId);
				}
				else if (!running && !busy)
				{
					if (!rootGranted)
						rootGranted = RootAccess.isRooted();
					if (rootGranted)
					{
						busy = true;
						if (keyboard == null)
							keyboard = new KeyboardController(this, 2);
						keyboard.initialize();
						keyboard.applyPreferences(null);
						keyboard.createKeyboardView(null);
						running = true;
						busy = false;

						String notificationTitle = getString(R.string.app_name);
						Intent notificationIntent = new Intent(this, PrivateService.class);
						notificationIntent.setAction("com.belvotor.gamekeyboard.TOGGLE");
						notificationIntent.putExtra("sessionid", getPackageName());
						// Tapping the notification sends TOGGLE with the package name as session
						// id. Since the service is running then, that request stops it.
						PendingIntent contentIntent = PendingIntent.getService(this, 0, notificationIntent, 0);

						Notification notification = new Notification(R.drawable.icon32, null, 0);
						notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
						notification.setLatestEventInfo(this, notificationTitle, "started: Tap to stop", contentIntent);
						startForeground(1, notification);
					}
					else
					{
						Toast.makeText(this, "Can't get root access", Toast.LENGTH_SHORT).show();
					}

					// Reached on success and on root failure alike, so a failed start still
					// reports running as false.
					showStateToast();
					broadcastState(this, running, sessionId);
				}
			}
			else if ("com.belvotor.gamekeyboard.STOP".equals(action))
			{
				if (running)
					stop(sessionId);
			}
		}
		// A sticky restart may deliver a null intent, which the check above skips.
		return Service.START_STICKY;
	}

}
