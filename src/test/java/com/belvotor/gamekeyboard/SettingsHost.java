package com.belvotor.gamekeyboard;

import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

// Shared by the settings screen tests: opens the screen and clicks its preferences as a user does.
abstract class SettingsHost
{
	SoftKeyboardSettings settings;

	SoftKeyboardSettings open()
	{
		settings = Robolectric.buildActivity(SoftKeyboardSettings.class).setup().get();
		return settings;
	}

	Preference click(String key)
	{
		Preference p = settings.getPreferenceScreen().findPreference(key);
		p.performClick(settings.getPreferenceScreen());
		ShadowLooper.idleMainLooper();
		return p;
	}

	static SharedPreferences prefs()
	{
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}
}
