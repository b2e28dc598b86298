/*
 * Drives a running keyboard hosted by ImeHost through a per-app profile switch and through a live
 * preference change, reading and writing the default SharedPreferences of the Robolectric
 * application. A profile is saved by committing the layout preference and then calling
 * SoftKeyboardSettings.saveProfile. A field switch is simulated by calling startInput on the
 * service's input-method interface with an EditorInfo that names another package. The main looper
 * is then idled so the keyboard's posted reloads run before the assertions read the controller's
 * buttons, the latest toast and the stored layout.
 */
package com.belvotor.gamekeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.belvotor.gamekeyboard2.ImeHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Jobs 8 and 9: the per-app profile on a field switch, and a setting changed while the keyboard is up. */
@RunWith(RobolectricTestRunner.class)
public class ImeProfileTest
{
	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	private static void idle()
	{
		// Advances the paused main looper by 300 ms of clock, so work posted after a focus or
		// preference change has run before anything is asserted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/** Saves the current settings with this layout as the profile of the named app. */
	private void saveProfile(String layout, String packageName)
	{
		prefs.edit().putString("pref_key_keyboard_layout", layout).commit();
		// The layout is committed before saveProfile so that the profile captures it.
		SoftKeyboardSettings.saveProfile(app, packageName);
	}

	/** Focuses a text field of another app in the running keyboard, as the system does. */
	private static void focusFieldOf(ImeHost host, String packageName)
	{
		Activity other = Robolectric.buildActivity(Activity.class).setup().get();
		EditText field = new EditText(other);
		other.setContentView(field);
		field.requestFocus();
		EditorInfo info = new EditorInfo();
		info.packageName = packageName;
		InputMethodService.InputMethodImpl impl =
				(InputMethodService.InputMethodImpl) host.ime.onCreateInputMethodInterface();
		// The EditText's InputConnection and the EditorInfo reach the service as they would on a
		// real field switch, and packageName selects which profile loads.
		impl.startInput(field.onCreateInputConnection(info), info);
		idle();
	}

	private static KeyboardController controllerOf(ImeHost host)
	{
		return ((SoftKeyboard) host.ime).controller;
	}

	@Test
	public void fieldOfAnotherAppLoadsItsProfile()
	{
		saveProfile("6Buttons", "com.other.game");
		// Saved last, so the settings in force when the keyboard starts are the 2-button ones.
		saveProfile("2Buttons", "com.example.app");
		ImeHost host = new ImeHost("com.example.app").start();
		idle();
		KeyboardController controller = controllerOf(host);
		assertFalse(controller.buttons[11].enabled);	// C is not on the 2-button pad

		focusFieldOf(host, "com.other.game");
		assertEquals("Loading profile com.other.game", ShadowToast.getTextOfLatestToast());
		assertEquals("6Buttons", prefs.getString("pref_key_keyboard_layout", null));
		assertTrue(controller.buttons[11].enabled);

		focusFieldOf(host, "com.example.app");
		assertFalse(controller.buttons[11].enabled);
	}

	@Test
	public void appWithoutProfileKeepsTheSettings()
	{
		saveProfile("6Buttons", "com.example.app");
		ImeHost host = new ImeHost("com.example.app").start();
		idle();
		focusFieldOf(host, "com.no.profile");
		// No toast appears: a package without a profile loads nothing and keeps the 6-button
		// settings.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertTrue(controllerOf(host).buttons[11].enabled);
	}

	@Test
	public void settingChangedWhileUpReloadsOverlay()
	{
		ImeHost host = new ImeHost("com.example.app").start();
		KeyboardController controller = controllerOf(host);
		assertFalse(controller.buttons[11].enabled);	// default: 4 buttons
		// Both keys change while the keyboard is up. The checks after idle show the overlay
		// reloaded with the new layout and transparency and still shown.
		prefs.edit().putString("pref_key_keyboard_layout", "6Buttons").putString("pref_key_transparency", "100").commit();
		idle();
		assertTrue(controller.buttons[11].enabled);
		assertEquals(100, controller.transparency);
		assertTrue(controller.keyboardView.isShown());
	}
}
