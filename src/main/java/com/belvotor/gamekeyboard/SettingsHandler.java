package com.belvotor.gamekeyboard;

import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceScreen;

final class SettingsHandler extends Handler
{
	final SoftKeyboardSettings settings;
	private SettingsHandler(SoftKeyboardSettings mIn)
	{
		this.settings = mIn;
	}
	SettingsHandler(SoftKeyboardSettings mIn, byte unused)
	{
		this(mIn);
	}
	@Override
	public final void handleMessage(Message m)
	{
		PreferenceScreen ps = settings.getPreferenceScreen();
		if(ps == null)
			return;
		
		switch(m.what)
		{
		case 2: //refresh summaries
			settings.refreshSummaries(ps);
			break;
		}
	}
}
