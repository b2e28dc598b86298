package com.belvotor.utility;

import java.io.File;
import java.util.List;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.inputmethodservice.InputMethodService;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.belvotor.gamekeyboard.SoftKeyboardSettings;

/**
 * Static helpers: preferences, screen metrics, characters to key codes, input method state,
 * packages and intents.
 */
public final class CharKeyMapper
{
	private CharKeyMapper()
	{
	}

	// preferences, all in the default SharedPreferences

	public static void putString(Context context, String key, String value)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
	}

	public static String getString(Context context, String key, String defValue)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
	}

	public static void setBooleanPref(Context context, String key, boolean value)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
	}

	public static boolean getBooleanPref(Context context, String key)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
	}

	public static void remove(Context context, String key)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove(key).commit();
	}

	// The density is cached in pref_key_density by KeyboardController; dropping it makes the next
	// controller measure the screen again.
	public static void reset(Context context)
	{
		remove(context, "pref_key_density");
	}

	// The enable / disable request is a plain broadcast that the input method registers for
	// itself: nothing has to be set up before it is sent.
	public static void prepareRequest(Context context)
	{
	}

	// screen

	public static float getDensity(Context context)
	{
		return context.getResources().getDisplayMetrics().density;
	}

	private static DisplayMetrics getScreenMetrics(Context context)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	public static int getScreenWidth(Context context)
	{
		return getScreenMetrics(context).widthPixels;
	}

	public static int getScreenHeight(Context context)
	{
		return getScreenMetrics(context).heightPixels;
	}

	// characters and key codes

	// The key press (without its modifier presses) that types ch, or null when no key does.
	private static KeyEvent keyEventOf(char ch)
	{
		KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(new char[] {ch});
		if (events != null)
		{
			for (KeyEvent event : events)
			{
				if (event.getAction() == KeyEvent.ACTION_DOWN && !KeyEvent.isModifierKey(event.getKeyCode()))
					return event;
			}
		}
		return null;
	}

	// 0 when no key types ch
	public static int keyCodeOf(char ch)
	{
		KeyEvent event = keyEventOf(ch);
		return event != null ? event.getKeyCode() : 0;
	}

	public static boolean needsShift(char ch)
	{
		KeyEvent event = keyEventOf(ch);
		return event != null && (event.getMetaState() & KeyEvent.META_SHIFT_ON) != 0;
	}

	public static boolean needsAlt(char ch)
	{
		KeyEvent event = keyEventOf(ch);
		return event != null && (event.getMetaState() & KeyEvent.META_ALT_ON) != 0;
	}

	// "A", "DPAD_UP", "BUTTON_X"; the number itself for a code without a name
	public static String keyCodeToString(int keyCode)
	{
		String name = KeyEvent.keyCodeToString(keyCode);
		return name.startsWith("KEYCODE_") ? name.substring(8) : name;
	}

	// input methods

	// whether this app's input method is the one the system uses
	public static boolean isActiveInputMethod(Context context)
	{
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
		ComponentName component = id != null ? ComponentName.unflattenFromString(id) : null;
		return component != null && component.getPackageName().equals(context.getPackageName());
	}

	// whether this app's input method is enabled in the system's input method list
	public static boolean isInstalled(Context context)
	{
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		for (InputMethodInfo info : imm.getEnabledInputMethodList())
		{
			if (info.getPackageName().equals(context.getPackageName()))
				return true;
		}
		return false;
	}

	public static void showInputMethodPicker(Context context)
	{
		((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showInputMethodPicker();
	}

	public static void showKeyboard(Context context, View view, boolean forced)
	{
		view.requestFocus();
		((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
			.showSoftInput(view, forced ? InputMethodManager.SHOW_FORCED : 0);
	}

	// Hides the soft keyboard shown for view. Returns true when it is gone: with nothing focused,
	// when it was hidden, or always when forced.
	public static boolean dismissKeyboard(Context context, View view, boolean forced)
	{
		if (view == null)
			return true;
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		return imm.hideSoftInputFromWindow(view.getWindowToken(),
				forced ? 0 : InputMethodManager.HIDE_IMPLICIT_ONLY) || forced;
	}

	// packages

	public static boolean isPackageInstalled(Context context, String packageName)
	{
		try
		{
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	// The package the user works in: the editor's app inside the input method, else the top task,
	// else this app. Profiles are saved and loaded under this name.
	@SuppressWarnings("deprecation")
	public static String getForegroundPackage(Context context)
	{
		if (context instanceof InputMethodService)
		{
			EditorInfo editorInfo = ((InputMethodService) context).getCurrentInputEditorInfo();
			if (editorInfo != null && editorInfo.packageName != null)
				return editorInfo.packageName;
		}
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null)
			return tasks.get(0).topActivity.getPackageName();
		return context.getPackageName();
	}

	// devices

	// whether the kernel offers uinput, needed for the virtual joystick and mouse
	public static boolean isUinputSupported()
	{
		return new File("/dev/uinput").exists() || new File("/dev/input/uinput").exists();
	}

	// intents

	public static Intent getSettingsIntent(Context context)
	{
		return new Intent(context, SoftKeyboardSettings.class);
	}

	// the launcher activity of packageName
	public static Intent createLaunchIntent(String packageName)
	{
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setPackage(packageName);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	// The utility action (long Back in the input method, the launcher's menu): go to the home
	// screen.
	public static void runUtilityAction(Context context)
	{
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
