/*
 * Hosts the settings screen of a game keyboard, along with static helpers that other classes call
 * to read button positions, scales, macro key codes and profiles. Profiles are JSON files in the
 * app's data directory. applyProfile turns a fixed list of preference keys into a JSON object when
 * saving, and when loading writes them back through one editor commit, using resource defaults for
 * anything missing. Layout coordinates flow from LayoutEditor through updateAllPositions into list
 * preferences or CharKeyMapper storage. The activity registers itself as a shared-preference
 * listener and debounces most changes into a delayed refresh message. It detaches during bulk
 * profile and layout writes and relaunches itself after a profile switch.
 */
package com.belvotor.gamekeyboard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import com.belvotor.utility.CharKeyMapper;
import com.belvotor.utility.AssetInstaller;

/**
 * Preference activity that also listens to the default shared preferences. Its instance fields
 * hold the key-list entries built for the current screen and the key-binding dialog that is
 * waiting for a captured hardware key.
 */
public class SoftKeyboardSettings extends PreferenceActivity
implements SharedPreferences.OnSharedPreferenceChangeListener
{	
	/**
	 * Message code posted to messageHandler to request a delayed summary refresh.
	 * onSharedPreferenceChanged removes any pending one before posting, so only the last of a
	 * burst survives.
	 */
	static final int WHAT_REFRESH_SUMMARIES = 2;
	/**
	 * Preference key through which a captured hardware key code arrives. isProfileKey excludes it,
	 * so writing it never schedules a summary refresh.
	 */
	private static final String HARDKEY_MAPPING_TEMP_KEY = "pref_key_hardkey_mapping_temp";
	/**
	 * Written into saved profiles under pref_key_profile_version. An imported file is compared
	 * against it, ignoring case, when it is loaded with the version check on.
	 */
	private static final String PROFILE_VERSION = "1";
	/**
	 * Display names and values for hardware-key bindings, filled by loadEntries(true) and passed
	 * to KeyBindingPreference.describeBinding. secondaryEntries holds the values at the same
	 * indexes as the names in primaryEntries.
	 */
	public CharSequence[] primaryEntries;
	public CharSequence[] secondaryEntries;
	/**
	 * Names and values for the on-screen button list preferences, filled by loadEntries(false) and
	 * applied to each button by setEntriesFor.
	 */
	public CharSequence[] altPrimaryEntries;
	public CharSequence[] altSecondaryEntries;
	private SettingsHandler messageHandler;
	/**
	 * Binding dialog that receives the next key code written under the temporary mapping key.
	 * onSharedPreferenceChanged forwards codes only while this is non-null.
	 */
	public KeyBindingPreference hardkeyMapper = null;
	/**
	 * Macros are numbered 1 to MACRO_COUNT and get key codes counting down from
	 * MACRO_KEYCODE_BEGIN, so macro 1 is -100 and macro 10 is -109.
	 */
	private static final int MACRO_COUNT = 10;
	private static final int MACRO_KEYCODE_BEGIN = -100;
	private static final int HARDKEY_COUNT = 30;
	/**
	 * User profiles are stored as name + PROFILE_EXT + ".json" and built-in ones as name +
	 * PROFILE_BUILTIN_SUFFIX + ".json". listProfileNames strips the suffix by its length, so
	 * changing PROFILE_EXT changes how every listed name is cut.
	 */
	private static final String PROFILE_EXT = "_profile";
	private static final String PROFILE_BUILTIN_SUFFIX = "_builtin";
	/**
	 * Request code for the file-picker result handled in onActivityResult.
	 */
	static final int REQUEST_PROFILE_FILE = 1;
	private static final String PREF_KEY_HOTKEY_MOUSE = "pref_key_hotkey_mouse";
	private static final String PREF_KEY_HOTKEY_GAMEPAD = "pref_key_hotkey_gamepad";
	/**
	 * Prefix to which the loops append 1 to HARDKEY_COUNT, giving pref_key_hardkey_1 to
	 * pref_key_hardkey_30.
	 */
	private static final String PREF_KEY_HARDKEY_MAPPING = "pref_key_hardkey_";
	private static final String PREF_KEY_LOAD_PROFILE = "pref_key_load_profile";
	private static final String PREF_KEY_SAVE_PROFILE = "pref_key_save_profile";
	/**
	 * Prefix to which the loops append 1 to MACRO_COUNT, giving pref_key_macro_1 to
	 * pref_key_macro_10.
	 */
	private static final String PREF_KEY_MACRO = "pref_key_macro_";
	/**
	 * Layout values compared against the keyboard layout preference in refreshSummaries to decide
	 * which optional buttons can be positioned.
	 */
	private static final String PREF_KEY_4BUTTONS = "4Buttons";
	private static final String PREF_KEY_6BUTTONS = "6Buttons";
	private static final String PREF_KEY_6BUTTONS_PANEL = "6ButtonsPanel";
	private static final String PREF_KEY_STICK_ON = "pref_key_stick_on";
	private static final String PREF_KEY_START_ON = "pref_key_start_on";
	private static final String PREF_KEY_8BUTTONS = "8Buttons";
	private static final String PREF_KEY_10BUTTONS = "10Buttons";
	private static final String PREF_KEY_DELETE_PROFILE = "pref_key_delete_profile";
	private static final String PREF_KEY_SENSOR_ON = "pref_key_sensor_on";
	private static final String PREF_KEY_BUTTON_TILT_LEFT = "pref_key_button_tilt_left";
	private static final String PREF_KEY_BUTTON_TILT_RIGHT = "pref_key_button_tilt_right";
	private static final String PREF_KEY_BUTTON_TILT_DOWN = "pref_key_button_tilt_down";
	private static final String PREF_KEY_BUTTON_TILT_UP = "pref_key_button_tilt_up";
	private static final String PREF_KEY_BUTTON_SELECT_Y = "pref_key_button_select_y";
	private static final String PREF_KEY_BUTTON_SELECT_X = "pref_key_button_select_x";
	private static final String PREF_KEY_BUTTON_START_Y = "pref_key_button_start_y";
	private static final String PREF_KEY_BUTTON_START_X = "pref_key_button_start_x";
	private static final String PREF_KEY_BUTTON_DPAD_Y = "pref_key_button_dpad_y";
	private static final String PREF_KEY_BUTTON_DPAD_X = "pref_key_button_dpad_x";
	private static final String PREF_KEY_BUTTON_R2 = "pref_key_button_r2";
	private static final String PREF_KEY_BUTTON_L2 = "pref_key_button_l2";
	private static final String PREF_KEY_BUTTON_RB = "pref_key_button_rb";
	private static final String PREF_KEY_BUTTON_LB = "pref_key_button_lb";
	private static final String PREF_KEY_BUTTON_Z = "pref_key_button_z";
	private static final String PREF_KEY_BUTTON_Y = "pref_key_button_y";
	private static final String PREF_KEY_BUTTON_X = "pref_key_button_x";
	private static final String PREF_KEY_8WAY_ON = "pref_key_8way_on";
	private static final String PREF_KEY_LEFT_STICK_UP = "pref_key_button_up";
	private static final String PREF_KEY_LEFT_STICK_DOWN = "pref_key_button_down";
	private static final String PREF_KEY_LEFT_STICK_LEFT = "pref_key_button_left";
	private static final String PREF_KEY_LEFT_STICK_RIGHT = "pref_key_button_right";
	private static final String PREF_KEY_LEFT_STICK_UP_LEFT = "pref_key_button_up_left";
	private static final String PREF_KEY_LEFT_STICK_UP_RIGHT = "pref_key_button_up_right";
	private static final String PREF_KEY_LEFT_STICK_DOWN_LEFT = "pref_key_button_down_left";
	private static final String PREF_KEY_LEFT_STICK_DOWN_RIGHT = "pref_key_button_down_right";
	private static final String PREF_KEY_BUTTON_B = "pref_key_button_b";
	private static final String PREF_KEY_BUTTON_C = "pref_key_button_c";
	private static final String PREF_KEY_BUTTON_A = "pref_key_button_a";
	private static final String PREF_KEY_BUTTON_START = "pref_key_button_start";
	private static final String PREF_KEY_BUTTON_SELECT = "pref_key_button_select";
	private static final String PREF_KEY_BUTTON_RIGHT_STICK_UP = "pref_key_button_right_stick_up";
	private static final String PREF_KEY_BUTTON_RIGHT_STICK_RIGHT = "pref_key_button_right_stick_right";
	private static final String PREF_KEY_BUTTON_RIGHT_STICK_LEFT = "pref_key_button_right_stick_left";
	private static final String PREF_KEY_BUTTON_RIGHT_STICK_DOWN = "pref_key_button_right_stick_down";
	private static final String PREF_KEY_BUTTON_RIGHT_STICK_Y = "pref_key_button_right_stick_y";
	private static final String PREF_KEY_BUTTON_RIGHT_STICK_X = "pref_key_button_right_stick_x";
	private static final String PREF_KEY_BUTTON_LEFT_STICK_Y = "pref_key_button_left_stick_y";
	private static final String PREF_KEY_BUTTON_LEFT_STICK_X = "pref_key_button_left_stick_x";
	
	/**
	 * Reads one button's stored scale from the string preference <prefix>_scale, where the prefix
	 * comes from GamepadButton.getPrefKey. An unknown button (null prefix), a missing value or
	 * text that is not an integer all yield defaultScale. For example, a stored "12" gives 12,
	 * while "" or "large" gives the default.
	 */
	public static int getScale(SharedPreferences sp, int buttonIndex, int defaultScale)
	{
		int result = defaultScale;
		String keyBase = GamepadButton.getPrefKey(buttonIndex);
		if (keyBase != null)
		{
			String keyScale = keyBase + "_scale";
			String scaleStr = sp.getString(keyScale, "");
			result = parseScale(scaleStr, result);
		}
		return result;		
	}
	
	/**
	 * List preferences on this screen keep integers as strings, so they are read with getString
	 * and parsed rather than with getInt.
	 */
	private static int getIntPref(SharedPreferences sp, String key, int defaultValue)
	{
		String str = sp.getString(key, "");
		return parseScale(str, defaultValue);
	}
	
	/**
	 * Parses a whole decimal integer and returns defaultValue when parsing fails. Integer.parseInt
	 * throws NumberFormatException for null, empty and non-numeric text and for values outside the
	 * int range, so all of these fall back. For example, "-1" gives -1, while "7.5" gives the
	 * default.
	 */
	public static int parseScale(String scaleStr, int defaultValue)
	{
		int result = defaultValue;
		try
		{
			result = Integer.parseInt(scaleStr);
		}
		catch (NumberFormatException nfe)
		{
		}
		return result;
	}
	
	/**
	 * Deletes one button's x, y and scale entries through CharKeyMapper. refreshLayoutPreferences
	 * uses it on reset for button indexes 1 to 4, which updateAllPositions does not handle.
	 */
	private static void clearPositionPrefs(Context context, int button)
	{
		String prefKeyRoot = GamepadButton.getPrefKey(button);
		String keyX = prefKeyRoot + "_x";
		String keyY = prefKeyRoot + "_y";
		String keyScale = prefKeyRoot + "_scale";
		
		CharKeyMapper.remove(context, keyX);
		CharKeyMapper.remove(context, keyY);
		CharKeyMapper.remove(context, keyScale);
	}
	
	/**
	 * Pushes one button's layout point into its x and y preferences. When apply is set it also
	 * rewrites the button's scale. points must be indexed by button number and hold a point at
	 * that index.
	 */
	private static void applyPointPrefs(Context context, PreferenceScreen preferenceScreen, int button, boolean apply, boolean useDefault, Point[] points)
	{
		int x = points[button].x;
		int y = points[button].y;
		String prefKeyRoot = GamepadButton.getPrefKey(button);
		String keyX = prefKeyRoot + "_x";
		String keyY = prefKeyRoot + "_y";
		
		updatePositionPref(context, preferenceScreen, keyX, x, apply, useDefault);
		updatePositionPref(context, preferenceScreen, keyY, y, apply, useDefault);
		
		String keyScale = prefKeyRoot + "_scale";
		if (apply)
		{
			// An empty scale means nothing is stored, so getScale falls back to its default;
			// otherwise the scale is reset to "10".
			String scaleStr = useDefault ? "" : String.valueOf(10);
			CharKeyMapper.putString(context, keyScale, scaleStr);
		}		
	}
	
	/**
	 * Writes or only displays one coordinate. When the screen has a list preference for key, apply
	 * sets its value, and the summary is refreshed either way. Without a screen or preference, the
	 * value is written to CharKeyMapper storage only when apply is set. With useDefault the stored
	 * text is empty, which later parses as no value.
	 */
	private static void updatePositionPref(Context context, PreferenceScreen preferenceScreen, String key, int value, boolean apply, boolean useDefault)
	{
		String valueStr = useDefault ? "" : String.valueOf(value);
		ListPreference listPref = null;
		if (preferenceScreen != null)
		{
			listPref = (ListPreference) preferenceScreen.findPreference(key);
		}
		
		if (listPref != null)
		{
			if (apply)
			{
				listPref.setValue(valueStr);
			}
			// An empty or non-numeric stored value is shown as the layout coordinate instead. For
			// example, value 40 with an empty preference shows "40".
			int listSelection = parseScale(listPref.getValue(), value);
			String summary = String.valueOf(listSelection);
			// 0 and -1 are shown by name; any other number is shown as its digits.
			switch (listSelection)
			{
				case 0:
					summary = "Center";
					break;
				case -1:
					summary = "Hide";
					break;
			};
			listPref.setSummary(summary);
		}
		else if (apply)
		{
			CharKeyMapper.putString(context, key, valueStr);
		}
	}
	
	/**
	 * Re-applies the selected keyboard layout and writes its button positions. With a screen, the
	 * layout value is written back unchanged. Without one, the stored layout (or the resource
	 * default) is written through CharKeyMapper, so the key exists before updateAllPositions reads
	 * it. With reset true, each handled button's x, y and scale are stored as empty strings, and
	 * indexes 1 to 4 are removed outright.
	 */
	public static void refreshLayoutPreferences(Context context, PreferenceScreen preferenceScreen, boolean reset)
	{
		ListPreference listPref = null;
		if (preferenceScreen != null) listPref = (ListPreference) preferenceScreen.findPreference("pref_key_keyboard_layout");
		if (listPref != null)
		{
			String listValue = listPref.getValue();
			listPref.setValue(listValue);
		}
		else
		{
			String def = context.getString(R.string.default_keyboard_layout);
			String pref = CharKeyMapper.getString(context, "pref_key_keyboard_layout", def);
			CharKeyMapper.putString(context, "pref_key_keyboard_layout", pref);
		}
		updateAllPositions(context, preferenceScreen, true, reset);
		if (reset)
		{
			clearPositionPrefs(context, 1);
			clearPositionPrefs(context, 2);
			clearPositionPrefs(context, 3);
			clearPositionPrefs(context, 4);		
		}
	}

	/**
	 * Builds a point for every index from 0 to 30 and lets LayoutEditor.applyLayoutPoints fill
	 * them for the selected layout, then hands fifteen buttons to applyPointPrefs. The same
	 * fifteen indexes in the same order are used by loadPointsFromPrefs, the profile save and load
	 * lists, and the position titles set in onCreate. A button added in one place is not saved,
	 * loaded or titled unless it is added to all of them.
	 */
	private static void updateAllPositions(Context context, PreferenceScreen preferenceScreen, boolean apply, boolean useDefault)
	{
		// Every slot is allocated first, so applyLayoutPoints and applyPointPrefs start from
		// non-null points up to index 30, beyond the largest index used below, 26.
		Point[] allPoints = new Point[31];
		for (int i=0; i < allPoints.length; i++)
		{
			allPoints[i] = new Point();
		}
		
		ListPreference listPref = null;
		if (preferenceScreen != null)
		{
			listPref = (ListPreference) preferenceScreen.findPreference("pref_key_keyboard_layout");
		}
		String selection;
		// Takes the layout from the list preference when the screen has one, otherwise from
		// CharKeyMapper storage with the resource default as fallback.
		if (listPref != null)
		{
			selection = listPref.getValue();
		}
		else
		{
			String def = context.getString(R.string.default_keyboard_layout);
			selection = CharKeyMapper.getString(context, "pref_key_keyboard_layout", def);
		}
		
		LayoutEditor.applyLayoutPoints(selection, allPoints);
		
		applyPointPrefs(context, preferenceScreen, 0, apply, useDefault, allPoints);

		applyPointPrefs(context, preferenceScreen, 9, apply, useDefault, allPoints);

		applyPointPrefs(context, preferenceScreen, 10, apply, useDefault, allPoints);

		applyPointPrefs(context, preferenceScreen, 11, apply, useDefault, allPoints);

		applyPointPrefs(context, preferenceScreen, 12, apply, useDefault, allPoints);

		applyPointPrefs(context, preferenceScreen, 13, apply, useDefault, allPoints);

		applyPointPrefs(context, preferenceScreen, 14, apply, useDefault, allPoints);

		applyPointPrefs(context, preferenceScreen, 15, apply, useDefault, allPoints);

		applyPointPrefs(context, preferenceScreen, 16, apply, useDefault, allPoints);

		applyPointPrefs(context, preferenceScreen, 19, apply, useDefault, allPoints);

		applyPointPrefs(context, preferenceScreen, 20, apply, useDefault, allPoints);

		applyPointPrefs(context, preferenceScreen, 17, apply, useDefault, allPoints);

		applyPointPrefs(context, preferenceScreen, 18, apply, useDefault, allPoints);

		applyPointPrefs(context, preferenceScreen, 25, apply, useDefault, allPoints);

		applyPointPrefs(context, preferenceScreen, 26, apply, useDefault, allPoints);
	}
	
	/**
	 * Writes the current preferences to <dataDir>/<name>_profile.json, so saving "race" creates or
	 * overwrites race_profile.json. The name is stored as the current profile only on success;
	 * isProfileKey excludes that key, so the write does not schedule a summary refresh. On failure
	 * a long toast is shown and the recorded name is left unchanged.
	 */
	public static void saveProfile(Context context, String name)
	{
		String dir = context.getApplicationInfo().dataDir;
		String f = name + PROFILE_EXT + ".json";
		boolean success = applyProfile(context, dir, f, true, false);
		if (success)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(PREF_KEY_SAVE_PROFILE, name);
			editor.commit();
		}
		else
		{
			Toast.makeText(context, "Problem saving profile", Toast.LENGTH_LONG).show();
		}
	}
		
	/**
	 * Reads a profile from the data directory without a version check. Built-in profiles use the
	 * _builtin suffix: loading "gamepad" with builtin true reads gamepad_builtin.json, the same
	 * name passed to AssetInstaller.install in onCreate. Built-in loads leave the recorded user
	 * profile name alone. A missing or unparsable file shows a toast and stages no preference
	 * writes.
	 */
	public static void loadProfile(Context context, String name, boolean builtin)
	{
		String dir = context.getApplicationInfo().dataDir;
		String f = name + (builtin ? PROFILE_BUILTIN_SUFFIX : PROFILE_EXT) + ".json";
		boolean success = applyProfile(context, dir, f, false, false);
		if (success)
		{
			if (!builtin)
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(PREF_KEY_SAVE_PROFILE, name);
				editor.commit();
			}
		}
		else
		{
			Toast.makeText(context, "Problem loading profile", Toast.LENGTH_LONG).show();
		}		
	}
	
	/**
	 * Appends one entry per macro, 1 to MACRO_COUNT. With useText each entry is the macro's
	 * display summary from its saved text; otherwise it is the macro's key code as text. The two
	 * modes produce parallel lists, so name i lines up with code "-100" for macro 1 through "-109"
	 * for macro 10.
	 */
	public static void addMacroNames(Context context, ArrayList<CharSequence> entries, boolean useText)
	{
		for (int i=1; i <= MACRO_COUNT; i++)
		{
			if (useText)
			{
				String macroId = PREF_KEY_MACRO + i;
				String text = MacroEditDialog.loadMacroText(context, macroId);
				String name = macroSummary(text, i);
				
				entries.add(name);
			}
			else
			{
				entries.add(String.valueOf(MACRO_KEYCODE_BEGIN - (i-1)));
			}
		}
	}

	/**
	 * Overwrites the coordinates in allPoints with values stored under each button's _x and _y
	 * keys. A coordinate is left untouched when its stored text is missing or not an integer, so
	 * callers can fill allPoints with layout defaults first. Indexes 1 to 4 are read only when
	 * rawCoords is true, and allPoints must hold non-null points up to index 26.
	 */
	public static void loadPointsFromPrefs(Context context, Point[] allPoints, boolean rawCoords)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null)
		{
			readPoint(prefs, 0, allPoints);
			if (rawCoords)
			{
				readPoint(prefs, 1, allPoints);
				readPoint(prefs, 2, allPoints);
				readPoint(prefs, 3, allPoints);
				readPoint(prefs, 4, allPoints);
			}
			readPoint(prefs, 9, allPoints);
			readPoint(prefs, 10, allPoints);
			readPoint(prefs, 11, allPoints);
			readPoint(prefs, 12, allPoints);
			readPoint(prefs, 13, allPoints);
			readPoint(prefs, 14, allPoints);
			readPoint(prefs, 15, allPoints);
			readPoint(prefs, 16, allPoints);
			readPoint(prefs, 19, allPoints);
			readPoint(prefs, 20, allPoints);
			readPoint(prefs, 17, allPoints);
			readPoint(prefs, 18, allPoints);
			readPoint(prefs, 25, allPoints);
			readPoint(prefs, 26, allPoints);
		}
	}
	
	/**
	 * Moves one fixed list of preferences between SharedPreferences and the JSON file dir/f, in
	 * the direction chosen by saving, and returns false on any file or JSON failure. Every value
	 * travels as a string: booleans as "true" or "false", positions and scales as their list text.
	 * The save and load lists name the same keys, apart from the version key, which is only
	 * written. A key added to one list must be added to the other to round-trip.
	 */
	private static boolean applyProfile(Context context, String dir, String f, boolean saving, boolean withVersion)
	{
		boolean result = true;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Resources res = context.getResources();
	
		if (saving)
		{
			HashMap<String, String> map = new HashMap<String, String>();
			// The version is read from preferences with PROFILE_VERSION as fallback. The load path
			// here never stores this key, so files normally get "1".
			putStringToMap(prefs, map, "pref_key_profile_version", PROFILE_VERSION, false);
			putBooleanToMap(prefs, map, PREF_KEY_8WAY_ON, res.getBoolean(R.bool.enable_8way));
			putBooleanToMap(prefs, map, PREF_KEY_START_ON, res.getBoolean(R.bool.enable_start_button));
			putBooleanToMap(prefs, map, PREF_KEY_STICK_ON, res.getBoolean(R.bool.enable_classic_stick));
			putStringToMap(prefs, map, PREF_KEY_LEFT_STICK_UP, res.getString(R.string.left_stick_up_default_name), false);
			putStringToMap(prefs, map, PREF_KEY_LEFT_STICK_DOWN, res.getString(R.string.left_stick_down_default_name), false);
			putStringToMap(prefs, map, PREF_KEY_LEFT_STICK_LEFT, res.getString(R.string.left_stick_left_default_name), false);
			putStringToMap(prefs, map, PREF_KEY_LEFT_STICK_RIGHT, res.getString(R.string.left_stick_right_default_name), false);
			putStringToMap(prefs, map, PREF_KEY_LEFT_STICK_UP_LEFT, res.getString(R.string.left_stick_up_left_default_name), false);
			putStringToMap(prefs, map, PREF_KEY_LEFT_STICK_UP_RIGHT, res.getString(R.string.left_stick_up_right_default_name), false);
			putStringToMap(prefs, map, PREF_KEY_LEFT_STICK_DOWN_LEFT, res.getString(R.string.left_stick_down_left_default_name), false);
			putStringToMap(prefs, map, PREF_KEY_LEFT_STICK_DOWN_RIGHT, res.getString(R.string.left_stick_down_right_default_name), false);
			putStringToMap(prefs, map, PREF_KEY_BUTTON_A, res.getString(R.string.button_a_default_name), false);
			putStringToMap(prefs, map, PREF_KEY_BUTTON_B, res.getString(R.string.button_b_default_name), false);
			putStringToMap(prefs, map, PREF_KEY_BUTTON_C, res.getString(R.string.button_c_default_name), false);
			putStringToMap(prefs, map, PREF_KEY_BUTTON_X, res.getString(R.string.button_x_default_name), false);
			putStringToMap(prefs, map, PREF_KEY_BUTTON_Y, res.getString(R.string.button_y_default_name), false);
			putStringToMap(prefs, map, PREF_KEY_BUTTON_Z, res.getString(R.string.button_z_default_name), false);
			putStringToMap(prefs, map, PREF_KEY_BUTTON_LB, res.getString(R.string.button_lb_default_name), false);
			putStringToMap(prefs, map, PREF_KEY_BUTTON_RB, res.getString(R.string.button_rb_default_name), false);
			putStringToMap(prefs, map, PREF_KEY_BUTTON_L2, res.getString(R.string.button_l2_default_name), false);
			putStringToMap(prefs, map, PREF_KEY_BUTTON_R2, res.getString(R.string.button_r2_default_name), false);
			putStringToMap(prefs, map, PREF_KEY_BUTTON_START, res.getString(R.string.button_start_default_name), false);
			putStringToMap(prefs, map, PREF_KEY_BUTTON_SELECT, res.getString(R.string.button_select_default_name), false);
			putStringToMap(prefs, map, PREF_KEY_BUTTON_TILT_UP, res.getString(R.string.button_tilt_up_default_name), false);
			putStringToMap(prefs, map, PREF_KEY_BUTTON_TILT_DOWN, res.getString(R.string.button_tilt_down_default_name), false);
			putStringToMap(prefs, map, PREF_KEY_BUTTON_TILT_LEFT, res.getString(R.string.button_tilt_left_default_name), false);
			putStringToMap(prefs, map, PREF_KEY_BUTTON_TILT_RIGHT, res.getString(R.string.button_tilt_right_default_name), false);
			putStringToMap(prefs, map, PREF_KEY_BUTTON_RIGHT_STICK_UP, res.getString(R.string.button_right_stick_up_default_name), false);
			putStringToMap(prefs, map, PREF_KEY_BUTTON_RIGHT_STICK_DOWN, res.getString(R.string.button_right_stick_down_default_name), false);
			putStringToMap(prefs, map, PREF_KEY_BUTTON_RIGHT_STICK_LEFT, res.getString(R.string.button_right_stick_left_default_name), false);
			putStringToMap(prefs, map, PREF_KEY_BUTTON_RIGHT_STICK_RIGHT, res.getString(R.string.button_right_stick_right_default_name), false);
			putStringToMap(prefs, map, "pref_key_keyboard_layout", res.getString(R.string.keyboard_layout_default_value), false);
			// Hardware-key bindings 1 to 30 are saved with the unmapped-key resource string as the
			// value for bindings never set.
			for (int i=1; i <= HARDKEY_COUNT; i++)
			{
				putStringToMap(prefs, map, PREF_KEY_HARDKEY_MAPPING + i, res.getString(R.string.unmapped_key), false);
			}
			putBooleanToMap(prefs, map, "pref_key_layout_custom_on", res.getBoolean(R.bool.enable_custom_layout));
			// Position keys use skipIfEmpty, so unset coordinates and scales are left out of the
			// file instead of being saved as empty strings.
			putPositionMap(prefs, map, 0);
			putPositionMap(prefs, map, 9);
			putPositionMap(prefs, map, 10);
			putPositionMap(prefs, map, 11);
			putPositionMap(prefs, map, 12);
			putPositionMap(prefs, map, 13);
			putPositionMap(prefs, map, 14);
			putPositionMap(prefs, map, 15);
			putPositionMap(prefs, map, 16);
			putPositionMap(prefs, map, 19);
			putPositionMap(prefs, map, 20);
			putPositionMap(prefs, map, 17);
			putPositionMap(prefs, map, 18);
			putPositionMap(prefs, map, 25);
			putPositionMap(prefs, map, 26);
			putBooleanToMap(prefs, map, "pref_key_touchscreen_on", res.getBoolean(R.bool.enable_touchscreen));
			putBooleanToMap(prefs, map, "pref_key_joystick_on", res.getBoolean(R.bool.enable_joystick));
			putBooleanToMap(prefs, map, "pref_key_digital_stick_on", res.getBoolean(R.bool.enable_digital_stick));
			putBooleanToMap(prefs, map, "pref_key_right_stick_repeat_on", res.getBoolean(R.bool.enable_right_stick_repeat));
			putBooleanToMap(prefs, map, "pref_key_pan_bounded_on", res.getBoolean(R.bool.enable_pan_bounded));
			putBooleanToMap(prefs, map, "pref_key_dpad_separate_on", res.getBoolean(R.bool.enable_separate_dpad));
			
			// The JSON object is built from a HashMap, so key order in the file is not fixed. The
			// bytes are written in the platform default charset and read back the same way below.
			JSONObject profile = new JSONObject(map);
			File file = new File(dir, f);
			try
			{
				FileOutputStream fout = new FileOutputStream(file);
				fout.write(profile.toString().getBytes());
				fout.flush();
				fout.close();
			}
			catch (FileNotFoundException e)
			{
				result = false;
			}
			catch (IOException e)
			{
				result = false;
			}
		}
		else
		{
			// Reads the whole file into a buffer sized from File.length(). If fewer bytes arrive,
			// readFully throws EOFException, an IOException, and the method returns false.
			File file = new File(dir, f);
			try
			{
				FileInputStream fin = new FileInputStream(file);
				byte[] buffer = new byte[(int) file.length()];
				new DataInputStream(fin).readFully(buffer);
				fin.close();
				String json = new String(buffer);
				JSONObject profile = new JSONObject(json);
				
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					boolean readValues = true;
					// Only imports from the file picker pass withVersion. A file whose version
					// entry is missing, or differs from "1" ignoring case, is rejected before any
					// key is staged.
					if (withVersion)
					{
						String versionStr = null;
						try
						{
							versionStr = profile.getString("pref_key_profile_version");
						}
						catch (JSONException je)
						{
						}
						boolean rightVersion = PROFILE_VERSION.equalsIgnoreCase(versionStr);
						if (!rightVersion)
						{
							readValues = false;
						}
					}
					
					if (readValues)
					{
						// Every key is staged on one editor, and nothing is stored until the
						// commit at the end, so a rejected file writes nothing. Missing strings
						// fall back to resource defaults, so loading a partial profile resets the
						// keys it lacks rather than keeping their current values.
						putBooleanFromJson(editor, profile, PREF_KEY_8WAY_ON, res.getBoolean(R.bool.enable_8way), false);
						putBooleanFromJson(editor, profile, PREF_KEY_START_ON, res.getBoolean(R.bool.enable_start_button), false);
						putBooleanFromJson(editor, profile, PREF_KEY_STICK_ON, res.getBoolean(R.bool.enable_classic_stick), false);
						putStringFromJson(editor, profile, PREF_KEY_LEFT_STICK_UP, res.getString(R.string.left_stick_up_default_name));
						putStringFromJson(editor, profile, PREF_KEY_LEFT_STICK_DOWN, res.getString(R.string.left_stick_down_default_name));
						putStringFromJson(editor, profile, PREF_KEY_LEFT_STICK_LEFT, res.getString(R.string.left_stick_left_default_name));
						putStringFromJson(editor, profile, PREF_KEY_LEFT_STICK_RIGHT, res.getString(R.string.left_stick_right_default_name));
						putStringFromJson(editor, profile, PREF_KEY_LEFT_STICK_UP_LEFT, res.getString(R.string.left_stick_up_left_default_name));
						putStringFromJson(editor, profile, PREF_KEY_LEFT_STICK_UP_RIGHT, res.getString(R.string.left_stick_up_right_default_name));
						putStringFromJson(editor, profile, PREF_KEY_LEFT_STICK_DOWN_LEFT, res.getString(R.string.left_stick_down_left_default_name));
						putStringFromJson(editor, profile, PREF_KEY_LEFT_STICK_DOWN_RIGHT, res.getString(R.string.left_stick_down_right_default_name));
						putStringFromJson(editor, profile, PREF_KEY_BUTTON_A, res.getString(R.string.button_a_default_name));
						putStringFromJson(editor, profile, PREF_KEY_BUTTON_B, res.getString(R.string.button_b_default_name));
						putStringFromJson(editor, profile, PREF_KEY_BUTTON_C, res.getString(R.string.button_c_default_name));
						putStringFromJson(editor, profile, PREF_KEY_BUTTON_X, res.getString(R.string.button_x_default_name));
						putStringFromJson(editor, profile, PREF_KEY_BUTTON_Y, res.getString(R.string.button_y_default_name));
						putStringFromJson(editor, profile, PREF_KEY_BUTTON_Z, res.getString(R.string.button_z_default_name));
						putStringFromJson(editor, profile, PREF_KEY_BUTTON_LB, res.getString(R.string.button_lb_default_name));
						putStringFromJson(editor, profile, PREF_KEY_BUTTON_RB, res.getString(R.string.button_rb_default_name));
						putStringFromJson(editor, profile, PREF_KEY_BUTTON_L2, res.getString(R.string.button_l2_default_name));
						putStringFromJson(editor, profile, PREF_KEY_BUTTON_R2, res.getString(R.string.button_r2_default_name));
						putStringFromJson(editor, profile, PREF_KEY_BUTTON_START, res.getString(R.string.button_start_default_name));
						putStringFromJson(editor, profile, PREF_KEY_BUTTON_SELECT, res.getString(R.string.button_select_default_name));
						putStringFromJson(editor, profile, PREF_KEY_BUTTON_TILT_UP, res.getString(R.string.button_tilt_up_default_name));
						putStringFromJson(editor, profile, PREF_KEY_BUTTON_TILT_DOWN, res.getString(R.string.button_tilt_down_default_name));
						putStringFromJson(editor, profile, PREF_KEY_BUTTON_TILT_LEFT, res.getString(R.string.button_tilt_left_default_name));
						putStringFromJson(editor, profile, PREF_KEY_BUTTON_TILT_RIGHT, res.getString(R.string.button_tilt_right_default_name));
						putStringFromJson(editor, profile, PREF_KEY_BUTTON_RIGHT_STICK_UP, res.getString(R.string.button_right_stick_up_default_name));
						putStringFromJson(editor, profile, PREF_KEY_BUTTON_RIGHT_STICK_DOWN, res.getString(R.string.button_right_stick_down_default_name));
						putStringFromJson(editor, profile, PREF_KEY_BUTTON_RIGHT_STICK_LEFT, res.getString(R.string.button_right_stick_left_default_name));
						putStringFromJson(editor, profile, PREF_KEY_BUTTON_RIGHT_STICK_RIGHT, res.getString(R.string.button_right_stick_right_default_name));
						putStringFromJson(editor, profile, "pref_key_keyboard_layout", res.getString(R.string.keyboard_layout_default_value));
						for (int i=1; i <= HARDKEY_COUNT; i++)
						{
							putStringFromJson(editor, profile, PREF_KEY_HARDKEY_MAPPING + i, res.getString(R.string.unmapped_key));
						}
						putBooleanFromJson(editor, profile, "pref_key_layout_custom_on", res.getBoolean(R.bool.enable_custom_layout), false);
						// Missing position entries are loaded as empty strings, which parseScale
						// and getScale treat as no value. This is how positions skipped at save
						// time come back unset.
						putPositionJson(editor, profile, 0);
						putPositionJson(editor, profile, 9);
						putPositionJson(editor, profile, 10);
						putPositionJson(editor, profile, 11);
						putPositionJson(editor, profile, 12);
						putPositionJson(editor, profile, 13);
						putPositionJson(editor, profile, 14);
						putPositionJson(editor, profile, 15);
						putPositionJson(editor, profile, 16);
						putPositionJson(editor, profile, 19);
						putPositionJson(editor, profile, 20);
						putPositionJson(editor, profile, 17);
						putPositionJson(editor, profile, 18);
						putPositionJson(editor, profile, 25);
						putPositionJson(editor, profile, 26);
						// These five flags pass keepExisting, so a profile without them leaves the
						// current setting, and the joystick and touchscreen values committed by
						// applyPreset survive a built-in profile that lacks those keys. The
						// separate-dpad flag below does not pass it, so it is reset to its default
						// when absent.
						putBooleanFromJson(editor, profile, "pref_key_touchscreen_on", res.getBoolean(R.bool.enable_touchscreen), true);
						putBooleanFromJson(editor, profile, "pref_key_joystick_on", res.getBoolean(R.bool.enable_joystick), true);
						putBooleanFromJson(editor, profile, "pref_key_digital_stick_on", res.getBoolean(R.bool.enable_digital_stick), true);
						putBooleanFromJson(editor, profile, "pref_key_right_stick_repeat_on", res.getBoolean(R.bool.enable_right_stick_repeat), true);
						putBooleanFromJson(editor, profile, "pref_key_pan_bounded_on", res.getBoolean(R.bool.enable_pan_bounded), true);
						putBooleanFromJson(editor, profile, "pref_key_dpad_separate_on", res.getBoolean(R.bool.enable_separate_dpad), false);
						
						editor.commit();
					}
					else
					{
						result = false;
					}
				}
				else
				{
					result = false;
				}
			}
			catch (FileNotFoundException e)
			{
				result = false;
			}
			catch (IOException ioe)
			{
				result = false;
			}
			catch (JSONException je)
			{					
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Copies one button's x, y and scale strings from the JSON into the editor, staging empty
	 * strings for any that are absent.
	 */
	private static void putPositionJson(SharedPreferences.Editor editor, JSONObject json, int button)
	{
		String prefKeyRoot = GamepadButton.getPrefKey(button);
		String keyX = prefKeyRoot + "_x";
		String keyY = prefKeyRoot + "_y";
		String keyScale = prefKeyRoot + "_scale";
		
		putStringFromJson(editor, json, keyX, "");
		putStringFromJson(editor, json, keyY, "");
		putStringFromJson(editor, json, keyScale, "");
	}
	
	/**
	 * Stages the JSON value for key, or defaultValue when getString throws because the key is
	 * absent. org.json's getString also converts a non-string value to its text, so a number 12 is
	 * stored as "12".
	 */
	private static void putStringFromJson(SharedPreferences.Editor editor, JSONObject profile, String key, String defaultValue)
	{
		String str = null;
		try
		{
			str = profile.getString(key);
		}
		catch (JSONException e)
		{
		}				
		if (str != null)
		{
			editor.putString(key, str);
		}
		else
		{
			editor.putString(key, defaultValue);
		}
	}
	
	/**
	 * Stages a boolean parsed from the JSON value; only the exact text "true" gives true, so
	 * "True" or "1" give false. When the key is absent, keepExisting decides whether to leave the
	 * current preference alone or to stage defaultValue.
	 */
	private static void putBooleanFromJson(SharedPreferences.Editor editor, JSONObject profile, String key, boolean defaultValue, boolean keepExisting)
	{
		String str = null;
		try
		{
			str = profile.getString(key);
		}
		catch (JSONException e)
		{
		}				
		if (str != null)
		{
			editor.putBoolean(key, str.contentEquals("true"));
		}
		else if (!keepExisting)
		{
			editor.putBoolean(key, defaultValue);
		}
	}
	
	/**
	 * Replaces a coordinate only when its stored text parses, using the point's current value as
	 * the fallback.
	 */
	private static void readPoint(SharedPreferences prefs, int button, Point[] allPoints)
	{
		String prefKeyRoot = GamepadButton.getPrefKey(button);
		String keyX = prefKeyRoot + "_x";
		String keyY = prefKeyRoot + "_y";
		
		allPoints[button].x = getIntPref(prefs, keyX, allPoints[button].x);
		allPoints[button].y = getIntPref(prefs, keyY, allPoints[button].y);
	}

	/**
	 * Adds one button's x, y and scale strings to the map, skipping each one that is unset or
	 * empty.
	 */
	private static void putPositionMap(SharedPreferences prefs, HashMap<String, String> map, int button)
	{
		String prefKeyRoot = GamepadButton.getPrefKey(button);
		String keyX = prefKeyRoot + "_x";
		String keyY = prefKeyRoot + "_y";	
		String keyScale = prefKeyRoot + "_scale";	
		putStringToMap(prefs, map, keyX, "", true);
		putStringToMap(prefs, map, keyY, "", true);
		putStringToMap(prefs, map, keyScale, "", true);
	}

	/**
	 * Reads key with defaultValue as fallback and stores the result in the map. With skipIfEmpty
	 * an empty result is left out; otherwise even an empty string is saved.
	 */
	private static void putStringToMap(SharedPreferences prefs, HashMap<String,String> map, String key, String defaultValue, boolean skipIfEmpty)
	{
		String str = prefs.getString(key, defaultValue);
		if (!skipIfEmpty || str.length() > 0)
		{
			map.put(key, prefs.getString(key, defaultValue));
		}
	}

	/**
	 * Saves a boolean preference as the text "true" or "false", which is the form
	 * putBooleanFromJson accepts.
	 */
	private static void putBooleanToMap(SharedPreferences prefs, HashMap<String,String> map, String key, boolean defaultValue)
	{
		boolean pref = prefs.getBoolean(key, defaultValue);
		map.put(key, pref ? "true" : "false");
	}

	private static void putBooleanPref(SharedPreferences.Editor editor, String key, boolean value)
	{
		editor.putBoolean(key, value);
	}

	/**
	 * Fills the load and delete list preferences with the user profile names found in the data
	 * directory, using each name as both label and value. Both preferences must be present in
	 * root.
	 */
	private void setProfileLists(PreferenceScreen root)
	{
		CharSequence[] entries = listProfileNames(this);

		ListPreference loadPreference = (ListPreference) root.findPreference(PREF_KEY_LOAD_PROFILE);
		loadPreference.setEntries(entries);
		loadPreference.setEntryValues(entries);
		
		ListPreference deletePreference = (ListPreference) root.findPreference(PREF_KEY_DELETE_PROFILE);
		deletePreference.setEntries(entries);
		deletePreference.setEntryValues(entries);
	}
	
	/**
	 * Titles one button's x and y list preferences; a title of "A" gives "A (horizontal)" and "A
	 * (vertical)".
	 */
	private static void setPositionTitles(PreferenceScreen root, int button, String title)
	{
		String prefKeyRoot = GamepadButton.getPrefKey(button);
		String keyX = prefKeyRoot + "_x";
		String keyY = prefKeyRoot + "_y";
		
		setPreferenceTitle(root, keyX, title + " (horizontal)");
		setPreferenceTitle(root, keyY, title + " (vertical)");
		
	}
	
	
	/**
	 * Gives one button's list preference the on-screen key names and values, so loadEntries(false)
	 * must already have filled altPrimaryEntries and altSecondaryEntries. When the stored value
	 * has no matching entry, the summary shows the raw value, for example "key 66".
	 */
	private void setEntriesFor(PreferenceScreen root, String key)
	{
		ListPreference preference = (ListPreference) root.findPreference(key);
		if (preference != null)
		{
			preference.setEntries(altPrimaryEntries);
			preference.setEntryValues(altSecondaryEntries);
			CharSequence name = preference.getEntry();
			if (name == null)
			{
				name = "key " + preference.getValue();
			}
			preference.setSummary(name);
		}		
	}

	private static void setPreferenceTitle(PreferenceScreen root, String key, String title)
	{
		Preference preference = root.findPreference(key);
		if (preference != null)
		{
			preference.setTitle(title);
		}
	}

	private static void setPreferenceEnabled(PreferenceScreen root, String key, boolean enable)
	{
		Preference preference = root.findPreference(key);
		if (preference != null)
		{
			preference.setEnabled(enable);
		}
	}
	
	// applies one of the controller presets and switches to its built-in profile
	static void applyPreset(SoftKeyboardSettings settings, int preset)
	{
		// Each preset commits its feature flags first and then loads a built-in profile through
		// switchProfile, which relaunches the screen. Of the flags written here, only joystick and
		// touchscreen are among the keys applyProfile touches, so the profile cannot override the
		// others. Keys a preset does not name keep their previous values; preset 4, for example,
		// leaves the analog and motion-event settings as they were. An unknown preset number
		// writes nothing.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				switch (preset)
				{
					case 1:
						putBooleanPref(editor, "pref_key_joystick_on", true);
						putBooleanPref(editor, "pref_key_touchscreen_on", false);
						putBooleanPref(editor, "pref_key_bluez_on", false);
						putBooleanPref(editor, "pref_key_read_motion_event_on", false);
						editor.commit();
						settings.switchProfile(settings, "dualshock", true);
						break;
					case 2:
						putBooleanPref(editor, "pref_key_joystick_on", true);
						putBooleanPref(editor, "pref_key_touchscreen_on", false);
						putBooleanPref(editor, "pref_key_bluez_on", true);
						putBooleanPref(editor, "pref_key_analog_on", true);
						putBooleanPref(editor, "pref_key_read_motion_event_on", false);
						editor.commit();
						settings.switchProfile(settings, "dualshock", true);
						break;
					case 3:
						putBooleanPref(editor, "pref_key_joystick_on", false);
						putBooleanPref(editor, "pref_key_touchscreen_on", true);
						putBooleanPref(editor, "pref_key_bluez_on", true);
						putBooleanPref(editor, "pref_key_analog_on", true);
						putBooleanPref(editor, "pref_key_read_motion_event_on", false);
						editor.commit();
						settings.switchProfile(settings, "dualshock", true);
						break;
					case 4:
						putBooleanPref(editor, "pref_key_joystick_on", false);
						putBooleanPref(editor, "pref_key_touchscreen_on", true);
						putBooleanPref(editor, "pref_key_bluez_on", false);
						putBooleanPref(editor, "pref_key_hardkey_mapping_on", true);
						editor.commit();
						settings.switchProfile(settings, "xperiaplay_in", true);
						break;
					case 5:
						putBooleanPref(editor, "pref_key_joystick_on", false);
						putBooleanPref(editor, "pref_key_touchscreen_on", false);
						putBooleanPref(editor, "pref_key_bluez_on", false);
						putBooleanPref(editor, "pref_key_read_motion_event_on", false);
						editor.commit();
						settings.switchProfile(settings, "xperiaplay", true);
						break;
					case 6:
						putBooleanPref(editor, "pref_key_joystick_on", false);
						putBooleanPref(editor, "pref_key_touchscreen_on", false);
						putBooleanPref(editor, "pref_key_bluez_on", true);
						putBooleanPref(editor, "pref_key_read_motion_event_on", false);
						editor.commit();
						settings.switchProfile(settings, "xperiaplay", true);
						break;
					case 7:
						putBooleanPref(editor, "pref_key_joystick_on", false);
						putBooleanPref(editor, "pref_key_touchscreen_on", false);
						putBooleanPref(editor, "pref_key_bluez_on", false);
						putBooleanPref(editor, "pref_key_read_motion_event_on", false);
						editor.commit();
						settings.switchProfile(settings, "gamepad", true);
						break;
					case 8:
						putBooleanPref(editor, "pref_key_joystick_on", false);
						putBooleanPref(editor, "pref_key_touchscreen_on", true);
						putBooleanPref(editor, "pref_key_bluez_on", false);
						putBooleanPref(editor, "pref_key_analog_on", true);
						putBooleanPref(editor, "pref_key_read_motion_event_on", true);
						putBooleanPref(editor, "pref_key_hardkey_mapping_on", true);
						editor.commit();
						settings.switchProfile(settings, "dualshock_in", true);
						break;
					default:
						break;
				}
			}
		}
	}
	
	/**
	 * Loads the user profile name + "_profile.json" and relaunches the screen. context must be the
	 * listening settings activity, because switchProfile casts it to the preference listener.
	 */
	static void loadUserProfile(SoftKeyboardSettings settings, Context context, String name)
	{
		settings.switchProfile(context, name, false);
	}
	
	/**
	 * Writes the layout positions with the listener detached, so onSharedPreferenceChanged does
	 * not see these writes. Otherwise it would uncheck the custom-layout option on the layout
	 * write and queue refreshes for the rest. The listener is attached again afterwards, and reset
	 * is passed through to refreshLayoutPreferences.
	 */
	static void resetLayout(SoftKeyboardSettings settings, PreferenceScreen screen, boolean reset)
	{
		Context context = screen.getContext();
		PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(settings);
		refreshLayoutPreferences(context, screen, reset);
		PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(settings);
	}
	
	/**
	 * Attaches the preset loader to a preset entry, or disables the entry when enable is false. A
	 * missing preference is ignored.
	 */
	private void setPresetClick(String key, int preset, boolean enable)
	{
		PreferenceScreen root = getPreferenceScreen();
		Preference preference = root.findPreference(key);
		if (preference != null)
		{
			if (enable)
			{
				preference.setOnPreferenceClickListener(new ProfileLoadClickListener(this, preset));
			}
			else
			{
				preference.setEnabled(false);
			}
		}
	}	
	
	/**
	 * Device mode fills the hardware-binding arrays used for hardkey summaries; otherwise the
	 * on-screen button arrays are filled. Each call rebuilds names and values from resources and
	 * current macro texts, so renamed macros appear on the next refresh.
	 */
	private void loadEntries(boolean forDeviceMode)
	{
		if (forDeviceMode)
		{
			primaryEntries = buildKeyEntries(this, forDeviceMode, true);
			secondaryEntries = buildKeyEntries(this, forDeviceMode, false);
		}
		else
		{
			altPrimaryEntries = buildKeyEntries(this, forDeviceMode, true);
			altSecondaryEntries = buildKeyEntries(this, forDeviceMode, false);
		}
	}

	/**
	 * True for -109 to -100 inclusive: -100 and -109 are macro keys, while -110 and -99 are not.
	 */
	public static boolean isMacroKey(int key)
	{
		return (key <= MACRO_KEYCODE_BEGIN && key >= MACRO_KEYCODE_BEGIN - (MACRO_COUNT - 1));
	}
	
	/**
	 * Saves to a caller-chosen directory and file name without recording a current profile name or
	 * showing a toast. The boolean result is left for the caller to report.
	 */
	static boolean exportProfile(Context context, String dir, String fileName)
	{
		return applyProfile(context, dir, fileName, true, false);
	}
	
	/**
	 * Decides which preference changes schedule a summary refresh. Every key counts except the
	 * saved-profile name, the temporary hardware-key slot and last_dir, and a null key counts too.
	 * For example, pref_key_button_a returns true and last_dir returns false.
	 */
	public static boolean isProfileKey(String key)
	{
		return (key == null
				|| (!key.contentEquals(PREF_KEY_SAVE_PROFILE) 
						&& !key.contentEquals(HARDKEY_MAPPING_TEMP_KEY)
						&& !key.contentEquals("last_dir")));
	}
	
	/**
	 * Lists profile files in the data directory through ProfileFileFilter and turns each file name
	 * into a profile name by cutting off the length of "_profile.json", 13 characters, so
	 * race_profile.json becomes race. The names are sorted. A missing directory, a null listing or
	 * a SecurityException gives an empty array, never null.
	 */
	public static CharSequence[] listProfileNames(Context context)
	{
		ProfileFileFilter ff = new ProfileFileFilter();
		CharSequence[] entries = null;
		try
		{
			File currentDir = new File(context.getApplicationInfo().dataDir);
			if (currentDir.exists())
			{
				String[] names = currentDir.list(ff);
				if (names != null)
				{
					entries = new CharSequence[names.length];
					for (int i=0; i < names.length; i++)
					{
						int removePostfix = PROFILE_EXT.length() + 5;
						entries[i] = names[i].substring(0, names[i].length() - removePostfix);
					}
					Arrays.sort(entries);
				}
			}
		}
		catch (SecurityException e)
		{
		}
		if (entries == null)
		{
			entries = new CharSequence[] {};
		}
				
		return entries;
	}
	
	/**
	 * Builds one half of a name/value list pair; forNames chooses both the resource array and the
	 * first entry. For names the first entry is "Clear mapping" in device mode and "Default"
	 * otherwise; for values it is "0". Macro entries are appended only when the resource array has
	 * more than 20 items, so 25 items give 1 + 25 + 10 = 36 entries. Names and values are matched
	 * by index, so the two arrays must line up.
	 */
	public static CharSequence[] buildKeyEntries(Context context, boolean forDeviceMode, boolean forNames)
	{
		int arrayId = (forNames) ? R.array.hideable_keys_device_mode : R.array.hideable_keys_user_mode;
		Resources res = context.getResources();
		CharSequence[] shortList = res.getTextArray(arrayId);
		ArrayList<CharSequence> list = new ArrayList<CharSequence>();
		String defaultName = forNames ? (forDeviceMode ? "Clear mapping" : "Default") : "0";
		list.add(defaultName);
		for (int i=0; i < shortList.length; i++)
		{
			list.add(shortList[i]);
		}
		if (shortList.length > 20)
		{
			addMacroNames(context, list, forNames);
		}
		CharSequence[] entries = new CharSequence[list.size()];
		for (int i=0; i < list.size(); i++)
		{
			entries[i] = list.get(i);
		}
		list.clear();	
		return entries;
	}

	/**
	 * Zero-based: macroKeyCode(0) is -100, the code of macro 1, and macroKeyCode(9) is -109.
	 */
	public static int macroKeyCode(int i)
	{
		return MACRO_KEYCODE_BEGIN - i;
	}

	/**
	 * Shows the part of the macro text before the first '|', with " (text)" added when
	 * MacroSequence.isPlainText says so. A positive index adds the "[M]" prefix used in key lists,
	 * while the screen passes -1 for plain summaries. For example, "Jump|x" with index 3 gives
	 * "[M] Jump". Null, "" or "|x" give "[M] Macro 3 (empty)", or "(empty)" with index -1.
	 */
	private static String macroSummary(String text, int index)
	{
		String summary;
		if (text != null && text.length() != 0)
		{
			summary = text.split("\\|", -1)[0];
		}
		else
		{
			summary = "";
		}
		if (summary == null || summary.length() == 0)
		{
			summary = "(empty)";
			if (index > 0)
			{
				summary = "[M] Macro " + index + " (empty)";
			}
		}
		else
		{
			boolean isText = MacroSequence.isPlainText(text);			
			if (isText)
			{
				summary += " (text)";
			}
			if (index > 0)
			{
				summary = "[M] " + summary;
			}
		}
		
		return summary;
	}
	
	static void showDone(Context context)
	{
		Toast.makeText(context, "Done", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Loads a profile and restarts the settings screen. The listener is detached first so the
	 * load's many writes do not queue refreshes on this instance. It is not re-attached here,
	 * because the restarted screen registers its own listener in onCreate. context must implement
	 * the preference listener, or the cast throws.
	 */
	private void switchProfile(Context context, String name, boolean builtin)
	{
		// stop watching for changes
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.unregisterOnSharedPreferenceChangeListener((SharedPreferences.OnSharedPreferenceChangeListener) context);
		// load changes directly
		loadProfile(context, name, builtin);
		// relaunch the settings screen
		context.startActivity(getIntent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION));
	}

	/**
	 * Titles the thirty hardware-key entries with the resource prefix and their number, and opens
	 * a KeyBindingPreference for each on click.
	 */
	private void setHardkeyTitles(PreferenceScreen preferenceScreen)
	{
		String prefix = getString(R.string.hardkey_title_prefix) + " ";
		for (int i=1; i <= HARDKEY_COUNT; i++)
		{
			String key = PREF_KEY_HARDKEY_MAPPING + i;
			Preference preference = preferenceScreen.findPreference(key);
			if (preference != null)
			{
				preference.setTitle(prefix + i);
				preference.setOnPreferenceClickListener(new KeyBindingPreference(this, key, 0));
			}
		}
	}

	/**
	 * Enables or disables a button's own entry together with the entries named key + "_x" and key
	 * + "_y"; missing entries are skipped.
	 */
	private static void setButtonPrefsEnabled(PreferenceScreen root, String key, boolean enabled)
	{
		setPreferenceEnabled(root, key, enabled);
		String xKey = key + "_x";
		setPreferenceEnabled(root, xKey, enabled);
		String yKey = key + "_y";
		setPreferenceEnabled(root, yKey, enabled);	
		
	}
	
	static void refreshProfileLists(SoftKeyboardSettings settings, PreferenceScreen screen)
	{
		settings.setProfileLists(screen);
	}
	
	public static boolean profileExists(Context context, String name)
	{
		String dir = context.getApplicationInfo().dataDir;
		String f = name + PROFILE_EXT + ".json";
		File file = new File(dir, f);		
		return file.exists();
	}

	/**
	 * Titles the ten macro entries with the resource prefix and their number, and opens a
	 * MacroEditDialog for each on click.
	 */
	private void setMacroTitles(PreferenceScreen preferenceScreen)
	{
		String prefix = getString(R.string.macro_title_prefix) + " ";
		for (int i=1; i <= MACRO_COUNT; i++)
		{
			String key = PREF_KEY_MACRO + i;
			Preference preference = preferenceScreen.findPreference(key);
			if (preference != null)
			{
				preference.setTitle(prefix + i);
				preference.setOnPreferenceClickListener(new MacroEditDialog(this, key, i));
			}
		}
	}

	/**
	 * Brings every derived part of the screen in line with the stored values. This covers which
	 * buttons are editable for the chosen layout, which start, stick and tilt entries apply, each
	 * button's list entries and summary, the position summaries, and the macro and hardware-key
	 * summaries. It writes no preferences, since updateAllPositions is called with apply false.
	 */
	final void refreshSummaries(PreferenceScreen preferenceScreen)
	{
		ListPreference listPref = (ListPreference) preferenceScreen.findPreference("pref_key_keyboard_layout");
		// Without a layout list preference the screen is treated as the ten-button layout, which
		// enables all eight optional buttons.
		String layout = PREF_KEY_10BUTTONS;
		if (listPref != null)
		{
			layout = listPref.getValue();
		}

		// All eight optional buttons start disabled, and each branch enables the ones its layout
		// shows. 4Buttons adds X and Y, 6Buttons and 6ButtonsPanel also add C and Z, 8Buttons adds
		// LB and RB, and 10Buttons adds L2 and R2. An unrecognised layout leaves all eight
		// disabled, and A and B are never touched.
		setButtonPrefsEnabled(preferenceScreen, PREF_KEY_BUTTON_X, false);
		setButtonPrefsEnabled(preferenceScreen, PREF_KEY_BUTTON_Y, false);
		setButtonPrefsEnabled(preferenceScreen, PREF_KEY_BUTTON_C, false);
		setButtonPrefsEnabled(preferenceScreen, PREF_KEY_BUTTON_Z, false);
		setButtonPrefsEnabled(preferenceScreen, PREF_KEY_BUTTON_LB, false);
		setButtonPrefsEnabled(preferenceScreen, PREF_KEY_BUTTON_RB, false);
		setButtonPrefsEnabled(preferenceScreen, PREF_KEY_BUTTON_L2, false);
		setButtonPrefsEnabled(preferenceScreen, PREF_KEY_BUTTON_R2, false);
		
		if (layout.contentEquals(PREF_KEY_4BUTTONS))
		{
			setButtonPrefsEnabled(preferenceScreen, PREF_KEY_BUTTON_X, true);
			setButtonPrefsEnabled(preferenceScreen, PREF_KEY_BUTTON_Y, true);
		}
		else if (layout.contentEquals(PREF_KEY_6BUTTONS))
		{
			setButtonPrefsEnabled(preferenceScreen, PREF_KEY_BUTTON_X, true);
			setButtonPrefsEnabled(preferenceScreen, PREF_KEY_BUTTON_Y, true);
			setButtonPrefsEnabled(preferenceScreen, PREF_KEY_BUTTON_C, true);
			setButtonPrefsEnabled(preferenceScreen, PREF_KEY_BUTTON_Z, true);
		}
		else if (layout.contentEquals(PREF_KEY_8BUTTONS))
		{
			setButtonPrefsEnabled(preferenceScreen, PREF_KEY_BUTTON_X, true);
			setButtonPrefsEnabled(preferenceScreen, PREF_KEY_BUTTON_Y, true);
			setButtonPrefsEnabled(preferenceScreen, PREF_KEY_BUTTON_C, true);
			setButtonPrefsEnabled(preferenceScreen, PREF_KEY_BUTTON_Z, true);
			setButtonPrefsEnabled(preferenceScreen, PREF_KEY_BUTTON_LB, true);
			setButtonPrefsEnabled(preferenceScreen, PREF_KEY_BUTTON_RB, true);
		}
		else if (layout.contentEquals(PREF_KEY_10BUTTONS))
		{
			setButtonPrefsEnabled(preferenceScreen, PREF_KEY_BUTTON_X, true);
			setButtonPrefsEnabled(preferenceScreen, PREF_KEY_BUTTON_Y, true);
			setButtonPrefsEnabled(preferenceScreen, PREF_KEY_BUTTON_C, true);
			setButtonPrefsEnabled(preferenceScreen, PREF_KEY_BUTTON_Z, true);
			setButtonPrefsEnabled(preferenceScreen, PREF_KEY_BUTTON_LB, true);
			setButtonPrefsEnabled(preferenceScreen, PREF_KEY_BUTTON_RB, true);
			setButtonPrefsEnabled(preferenceScreen, PREF_KEY_BUTTON_L2, true);
			setButtonPrefsEnabled(preferenceScreen, PREF_KEY_BUTTON_R2, true);
		}
		else if (layout.contentEquals(PREF_KEY_6BUTTONS_PANEL))
		{
			setButtonPrefsEnabled(preferenceScreen, PREF_KEY_BUTTON_X, true);
			setButtonPrefsEnabled(preferenceScreen, PREF_KEY_BUTTON_Y, true);
			setButtonPrefsEnabled(preferenceScreen, PREF_KEY_BUTTON_C, true);
			setButtonPrefsEnabled(preferenceScreen, PREF_KEY_BUTTON_Z, true);
		}
		
		// The start and select positions follow the start checkbox, except that the panel layout
		// forces them off and also disables the dpad positions. Nothing in this block changes when
		// the checkbox is missing.
		CheckBoxPreference pref = (CheckBoxPreference) preferenceScreen.findPreference(PREF_KEY_START_ON);
		boolean startOn = false;
		if (pref != null)
		{
			startOn = pref.isChecked();
			if (layout.contentEquals(PREF_KEY_6BUTTONS_PANEL))
			{
				setPreferenceEnabled(preferenceScreen, PREF_KEY_BUTTON_DPAD_X, false);
				setPreferenceEnabled(preferenceScreen, PREF_KEY_BUTTON_DPAD_Y, false);
				startOn = false;
			}
			else
			{
				setPreferenceEnabled(preferenceScreen, PREF_KEY_BUTTON_DPAD_X, true);
				setPreferenceEnabled(preferenceScreen, PREF_KEY_BUTTON_DPAD_Y, true);
			}
			setPreferenceEnabled(preferenceScreen, PREF_KEY_BUTTON_START_X, startOn);
			setPreferenceEnabled(preferenceScreen, PREF_KEY_BUTTON_START_Y, startOn);
			setPreferenceEnabled(preferenceScreen, PREF_KEY_BUTTON_SELECT_X, startOn);
			setPreferenceEnabled(preferenceScreen, PREF_KEY_BUTTON_SELECT_Y, startOn);
		}
		
		// Stick positions and right-stick direction entries follow the stick checkbox, forced off
		// in the panel layout.
		pref = (CheckBoxPreference) preferenceScreen.findPreference(PREF_KEY_STICK_ON);
		boolean stickOn = false;
		if (pref != null)
		{
			stickOn = pref.isChecked();
			if (layout.contentEquals(PREF_KEY_6BUTTONS_PANEL))
			{
				stickOn = false;
			}
			setPreferenceEnabled(preferenceScreen, PREF_KEY_BUTTON_LEFT_STICK_X, stickOn);
			setPreferenceEnabled(preferenceScreen, PREF_KEY_BUTTON_LEFT_STICK_Y, stickOn);

			setPreferenceEnabled(preferenceScreen, PREF_KEY_BUTTON_RIGHT_STICK_X, stickOn);
			setPreferenceEnabled(preferenceScreen, PREF_KEY_BUTTON_RIGHT_STICK_Y, stickOn);
			
			setPreferenceEnabled(preferenceScreen, PREF_KEY_BUTTON_RIGHT_STICK_UP, stickOn);
			setPreferenceEnabled(preferenceScreen, PREF_KEY_BUTTON_RIGHT_STICK_DOWN, stickOn);
			setPreferenceEnabled(preferenceScreen, PREF_KEY_BUTTON_RIGHT_STICK_LEFT, stickOn);
			setPreferenceEnabled(preferenceScreen, PREF_KEY_BUTTON_RIGHT_STICK_RIGHT, stickOn);
		}
		
		CheckBoxPreference sensorPref = (CheckBoxPreference) preferenceScreen.findPreference(PREF_KEY_SENSOR_ON);
		// Tilt entries are enabled when either the sensor option or the stick option is on.
		// Without a sensor checkbox they follow the stick alone, and stickOn is false when the
		// stick checkbox is missing.
		boolean sensorOn = stickOn;
		if (sensorPref != null)
		{
			sensorOn = sensorPref.isChecked() || stickOn;
		}
		setPreferenceEnabled(preferenceScreen, PREF_KEY_BUTTON_TILT_UP, sensorOn);
		setPreferenceEnabled(preferenceScreen, PREF_KEY_BUTTON_TILT_DOWN, sensorOn);
		setPreferenceEnabled(preferenceScreen, PREF_KEY_BUTTON_TILT_LEFT, sensorOn);
		setPreferenceEnabled(preferenceScreen, PREF_KEY_BUTTON_TILT_RIGHT, sensorOn);

		// The on-screen arrays must be reloaded before setEntriesFor, which reads them.
		loadEntries(false);
		setEntriesFor(preferenceScreen, PREF_KEY_BUTTON_A);
		setEntriesFor(preferenceScreen, PREF_KEY_BUTTON_B);
		setEntriesFor(preferenceScreen, PREF_KEY_BUTTON_C);
		setEntriesFor(preferenceScreen, PREF_KEY_BUTTON_X);
		setEntriesFor(preferenceScreen, PREF_KEY_BUTTON_Y);
		setEntriesFor(preferenceScreen, PREF_KEY_BUTTON_Z);
		setEntriesFor(preferenceScreen, PREF_KEY_BUTTON_LB);
		setEntriesFor(preferenceScreen, PREF_KEY_BUTTON_RB);
		setEntriesFor(preferenceScreen, PREF_KEY_LEFT_STICK_UP);
		setEntriesFor(preferenceScreen, PREF_KEY_LEFT_STICK_DOWN);
		setEntriesFor(preferenceScreen, PREF_KEY_LEFT_STICK_LEFT);
		setEntriesFor(preferenceScreen, PREF_KEY_LEFT_STICK_RIGHT);
		setEntriesFor(preferenceScreen, PREF_KEY_LEFT_STICK_UP_LEFT);
		setEntriesFor(preferenceScreen, PREF_KEY_LEFT_STICK_UP_RIGHT);
		setEntriesFor(preferenceScreen, PREF_KEY_LEFT_STICK_DOWN_LEFT);
		setEntriesFor(preferenceScreen, PREF_KEY_LEFT_STICK_DOWN_RIGHT);
		setEntriesFor(preferenceScreen, PREF_KEY_BUTTON_L2);
		setEntriesFor(preferenceScreen, PREF_KEY_BUTTON_R2);
		setEntriesFor(preferenceScreen, PREF_KEY_BUTTON_START);
		setEntriesFor(preferenceScreen, PREF_KEY_BUTTON_SELECT);
		setEntriesFor(preferenceScreen, PREF_KEY_BUTTON_TILT_UP);
		setEntriesFor(preferenceScreen, PREF_KEY_BUTTON_TILT_DOWN);
		setEntriesFor(preferenceScreen, PREF_KEY_BUTTON_TILT_LEFT);
		setEntriesFor(preferenceScreen, PREF_KEY_BUTTON_TILT_RIGHT);
		setEntriesFor(preferenceScreen, PREF_KEY_BUTTON_RIGHT_STICK_UP);
		setEntriesFor(preferenceScreen, PREF_KEY_BUTTON_RIGHT_STICK_DOWN);
		setEntriesFor(preferenceScreen, PREF_KEY_BUTTON_RIGHT_STICK_LEFT);
		setEntriesFor(preferenceScreen, PREF_KEY_BUTTON_RIGHT_STICK_RIGHT);
		
		// With apply false this only refreshes the summaries of the position lists, showing layout
		// coordinates for unset entries.
		updateAllPositions(preferenceScreen.getContext(), preferenceScreen, false, false);
		
		// The device-mode arrays are loaded before the hardware-key loop because describeBinding
		// reads primaryEntries and secondaryEntries.
		loadEntries(true);
		for (int i=1; i <= SoftKeyboardSettings.MACRO_COUNT; i++)
		{
			String key = PREF_KEY_MACRO + i;
			Preference macroPref = preferenceScreen.findPreference(key);
			if (macroPref != null)
			{
				String text = MacroEditDialog.loadMacroText(this, key);
				// An index of -1 omits the "[M]" prefix, so the summary is just the macro's first
				// segment or "(empty)".
				String name = macroSummary(text, -1);
				macroPref.setSummary(name);
			}
		}
		
		for (int i=1; i <= SoftKeyboardSettings.HARDKEY_COUNT; i++)
		{
			String key = PREF_KEY_HARDKEY_MAPPING + i;
			Preference hardkeyPref = preferenceScreen.findPreference(key);
			if (hardkeyPref != null)
			{
				// KeyBindingPreference splits the stored binding string into key code, modifier
				// and secondary key, which are then described with the device-mode names.
				String config = KeyBindingPreference.loadBinding(this, key);
				int keycode = KeyBindingPreference.parseKeyCode(config);
				int modifier = KeyBindingPreference.parseModifier(config);
				int secondaryKey = KeyBindingPreference.parseSecondaryKey(config);
				String name = KeyBindingPreference.describeBinding(keycode, modifier, secondaryKey, primaryEntries, secondaryEntries);
				hardkeyPref.setSummary(name);
			}
		}
	}
	
	/**
	 * Handles the profile file picker. With RESULT_OK and REQUEST_PROFILE_FILE, it reads the path
	 * from the selectedFile extra and imports that file with the version check on. Other request
	 * codes and cancelled results do nothing.
	 */
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent intent)
	{
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
				case REQUEST_PROFILE_FILE:
					String selectedFile = intent.getStringExtra("selectedFile");
					File file = new File(selectedFile);
					try
					{
						if (file.exists())
						{
							// stop watching for changes
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
							prefs.unregisterOnSharedPreferenceChangeListener(this);
							
							// load changes directly
							String dir = file.getParent();
							String name = file.getName();
							// With withVersion true, a file whose version entry is not "1" is
							// rejected and leaves preferences unchanged.
							boolean success = applyProfile(this, dir, name, false, true);
							if (success)
							{
								SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
								SharedPreferences.Editor editor = sp.edit();
								// On success the file name, shortened by four characters, becomes
								// the recorded profile name. The screen is relaunched below
								// whether or not the import worked.
								editor.putString(PREF_KEY_SAVE_PROFILE, name.substring(0, name.length() - 4));
								editor.commit();
								Toast.makeText(this, "Profile loaded from " + file.getPath(), Toast.LENGTH_SHORT).show();
							}
							else
							{
								Toast.makeText(this, "Problem loading profile from " + file.getPath(), Toast.LENGTH_LONG).show();
							}
							
							// relaunch the settings screen
							startActivity(getIntent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION));
						}
					}
					catch (SecurityException e)
					{
					}
					break;
			}
		}
	}

	/**
	 * When opened from the recent-tasks list, the activity starts the package's launcher entry and
	 * finishes without building the screen, creating messageHandler or registering the listener.
	 * Otherwise it inflates the preferences, installs the built-in profiles, attaches listeners to
	 * individual entries, fills summaries and finally registers for preference changes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Intent launchIntent = getIntent();
		int flags = launchIntent.getFlags();
		
		// opened from the recent tasks list: restart through the launcher entry instead
		if ((flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0)
		{
			Intent mainIntent = new Intent(Intent.ACTION_MAIN);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			mainIntent.setPackage(getPackageName());
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(mainIntent);
			finish();
		}
		else
		{
			// The screen must be inflated before any findPreference lookup below.
			addPreferencesFromResource(R.xml.prefs);
			
			// install the built-in profiles
			AssetInstaller.install(this, "dualshock_builtin.json", "dualshock_builtin.json", false, false);
			AssetInstaller.install(this, "xperiaplay_builtin.json", "xperiaplay_builtin.json", false, false);
			AssetInstaller.install(this, "xperiaplay_in_builtin.json", "xperiaplay_in_builtin.json", false, false);
			AssetInstaller.install(this, "gamepad_builtin.json", "gamepad_builtin.json", false, false);
			AssetInstaller.install(this, "dualshock_in_builtin.json", "dualshock_in_builtin.json", false, false);
			
			PreferenceScreen root = getPreferenceScreen();
			if (root != null)
			{
				// The version code entry is removed. The version name entry shows the installed
				// package's versionName, or "(unknown)" if the package lookup fails.
				Preference codePreference = root.findPreference("pref_key_version_code");
				if (codePreference != null)
				{
					root.removePreference(codePreference);
				}
				Preference namePreference = root.findPreference("pref_key_version_name");
				if (namePreference != null)
				{
					String summary = "(unknown)";
					try
					{
						PackageManager pm = getPackageManager();
						PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
						summary = pi.versionName;
					}
					catch (PackageManager.NameNotFoundException nnfe)
					{
					}

					namePreference.setSummary(summary);
				}

				Preference transPreference = root.findPreference("pref_key_transparency");
				if (transPreference != null)
				{
					transPreference.setOnPreferenceClickListener(new OpacityPreference(this, "pref_key_transparency"));
				}

				refreshSummaries(root);

				Preference pref = root.findPreference(PREF_KEY_SAVE_PROFILE);
				if (pref != null)
				{
					pref.setOnPreferenceChangeListener(new ProfileNameChangeListener(this, this, root));
				}

				setProfileLists(root);

				Preference loadPreference = root.findPreference(PREF_KEY_LOAD_PROFILE);
				if (loadPreference != null)
				{
					loadPreference.setOnPreferenceChangeListener(new ProfileSelectListener(this, this));
				}
				
				Preference deletePreference = root.findPreference(PREF_KEY_DELETE_PROFILE);
				if (deletePreference != null)
				{
					deletePreference.setOnPreferenceChangeListener(new ProfileDeleteListener(this, root));
				}

				setHardkeyTitles(root);
				setMacroTitles(root);
				
				Preference size = root.findPreference("pref_key_scale");
				if (size != null)
				{
					size.setOnPreferenceClickListener(new ButtonSizePreference(this, "pref_key_scale"));
				}
				
				Preference importPreference = root.findPreference("pref_key_import_profile");
				if (importPreference != null)
				{
					importPreference.setOnPreferenceClickListener(new ProfileFileClickListener(this, this));
				}
				
				Preference exportPreference = root.findPreference("pref_key_export_profile");
				if (exportPreference != null)
				{
					exportPreference.setOnPreferenceClickListener(new SaveProfileClickListener(this, this));
				}				
				
				// Each position entry pair is titled with its button's string, for example index 0
				// with the dpad title and index 9 with the A title, using the same fifteen indexes
				// as updateAllPositions.
				setPositionTitles(root, 0, getString(R.string.position_title_dpad));
				setPositionTitles(root, 9, getString(R.string.position_title_a));
				setPositionTitles(root, 10, getString(R.string.position_title_b));
				setPositionTitles(root, 11, getString(R.string.position_title_c));
				setPositionTitles(root, 12, getString(R.string.position_title_x));
				setPositionTitles(root, 13, getString(R.string.position_title_y));
				setPositionTitles(root, 14, getString(R.string.position_title_z));
				setPositionTitles(root, 15, getString(R.string.position_title_lb));
				setPositionTitles(root, 16, getString(R.string.position_title_rb));
				setPositionTitles(root, 19, getString(R.string.position_title_l2));
				setPositionTitles(root, 20, getString(R.string.position_title_r2));
				setPositionTitles(root, 17, getString(R.string.position_title_start));
				setPositionTitles(root, 18, getString(R.string.position_title_select));
				setPositionTitles(root, 25, getString(R.string.position_title_left_stick));
				setPositionTitles(root, 26, getString(R.string.position_title_right_stick));
				Preference preference = root.findPreference("pref_key_layout_custom_on");
				if (preference != null)
				{
					preference.setOnPreferenceChangeListener(new AutoLayoutChangeListener(this, root));
				}
				
				preference = root.findPreference("pref_key_layout_set_default");
				if (preference != null)
				{
					preference.setOnPreferenceClickListener(new ResetLayoutClickListener(this, root, this));
				}	
				
				
				preference = root.findPreference("pref_key_joystick_on");
				if (preference != null)
				{
					// Without uinput support the joystick option is disabled with an explanation,
					// and presets 1 and 2 below are disabled too.
					if (!CharKeyMapper.isUinputSupported())
					{
						preference.setEnabled(false);
						preference.setSummary("This feature only work on device with uinput support");
					}		
				}	
				
				// Preset entries are wired only when the joystick entry exists in the screen.
				preference = root.findPreference("pref_key_joystick_on");
				if (preference != null)
				{
					setPresetClick("pref_key_preset_1", 1, CharKeyMapper.isUinputSupported());
					setPresetClick("pref_key_preset_2", 2, CharKeyMapper.isUinputSupported());
					setPresetClick("pref_key_preset_3", 3, true);
					setPresetClick("pref_key_preset_4", 4, true);
					setPresetClick("pref_key_preset_5", 5, true);
					setPresetClick("pref_key_preset_6", 6, true);
					setPresetClick("pref_key_preset_7", 7, true);
					setPresetClick("pref_key_preset_8", 8, true);
				}	
				
				preference = root.findPreference(PREF_KEY_HOTKEY_MOUSE);
				if (preference != null)
				{
					preference.setOnPreferenceClickListener(new KeyBindingPreference(this, PREF_KEY_HOTKEY_MOUSE, -203));
				}	
				
				preference = root.findPreference(PREF_KEY_HOTKEY_GAMEPAD);
				if (preference != null)
				{
					preference.setOnPreferenceClickListener(new KeyBindingPreference(this, PREF_KEY_HOTKEY_GAMEPAD, -202));
				}	
				
				Preference modePref = root.findPreference("pref_key_standalone_on");
				if (modePref != null)
				{
					modePref.setOnPreferenceChangeListener(new ModeChangeListener(this, this));
				}
			}
			
			// The handler is created before the listener is registered, because
			// onSharedPreferenceChanged posts to it for most keys.
			messageHandler = new SettingsHandler(this);
		    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		    prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}
	
	/**
	 * Detaches the preference listener before the activity goes away, so no change reaches a
	 * destroyed screen. This also runs for an instance that only redirected from the recent-tasks
	 * list and never registered.
	 */
	@Override
	public void onDestroy()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
	
	/**
	 * Routes changes three ways. A nonzero captured key code goes to the waiting binding dialog,
	 * and a layout change unchecks the custom-layout option. Every other profile key restarts a
	 * one-second delay, so a burst of writes leads to a single refresh message.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	{
		if (HARDKEY_MAPPING_TEMP_KEY.equals(key))
		{
			if (hardkeyMapper != null)
			{
				// Zero is ignored, so resetting the slot to 0 is not delivered as a key.
				int keyCode = prefs.getInt(key, 0);
				if (keyCode != 0)
				{
					hardkeyMapper.scheduleCapture(keyCode);
				}
			}
		}
		else if ("pref_key_keyboard_layout".equals(key))
		{
			PreferenceScreen root = getPreferenceScreen();
			if (root != null)
			{
				CheckBoxPreference customLayoutPref = (CheckBoxPreference) root.findPreference("pref_key_layout_custom_on");
				if (customLayoutPref != null)
				{
					// Unchecking through the checkbox keeps the visible state in step; without the
					// checkbox, the stored flag is cleared through CharKeyMapper.
					customLayoutPref.setChecked(false);
				}
				else
				{
					CharKeyMapper.setBooleanPref(this, "pref_key_layout_custom_on", false);
				}
			}
		}
		else if (isProfileKey(key))
		{
			// Removing the pending message before posting debounces the refresh. Changes 200 ms
			// apart keep pushing it back, and it fires 1000 ms after the last one.
			messageHandler.removeMessages(WHAT_REFRESH_SUMMARIES);
			messageHandler.sendEmptyMessageDelayed(WHAT_REFRESH_SUMMARIES, 1000);
		}
	}
}
