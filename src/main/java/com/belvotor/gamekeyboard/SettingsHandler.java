/*
 * Refreshes the settings summaries on WHAT_REFRESH_SUMMARIES. Every message is dropped while the
 * settings activity has no preference screen, and other message codes do nothing.
 */
package com.belvotor.gamekeyboard;

import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceScreen;

final class SettingsHandler extends Handler
{
	final SoftKeyboardSettings settings;
	SettingsHandler(SoftKeyboardSettings settings)
	{
		this.settings = settings;
	}
	@Override
	public final void handleMessage(Message m)
	{
		PreferenceScreen ps = settings.getPreferenceScreen();
		if(ps == null)
			return;
		
		switch(m.what)
		{
		case SoftKeyboardSettings.WHAT_REFRESH_SUMMARIES:
			settings.refreshSummaries(ps);
			break;
		}
	}
}
