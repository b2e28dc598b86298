/*
 * Checks the input method that ImeHost starts with the standalone preference on. It should start
 * inactive, with no input view and nothing shown. It should swallow letter and gamepad keys and
 * pass Back and D-pad keys to the app. The test then creates one PrivateService and sends it
 * TOGGLE commands. After two commands the IME should pass letter and gamepad keys through, and
 * after a third it should swallow them again.
 */
package com.belvotor.gamekeyboard2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;

import com.belvotor.utility.CharKeyMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

// The input method while PrivateService runs the controller standalone.
@RunWith(RobolectricTestRunner.class)
public class StandaloneImeTest
{
	/**
	 * The preference store is taken from this application, so the pref set in the test reaches the
	 * hosted IME.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private ImeHost host;

	// whether the IME takes the key press from the app
	private boolean consumes(int keyCode)
	{
		// The down and up results must match, so a key taken on press but let through on release
		// fails the test.
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
		boolean consumed = host.ime.onKeyDown(keyCode, down);
		assertEquals(consumed, host.ime.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode)));
		return consumed;
	}

	/**
	 * Idling the main looper runs the work the command posts before the next key is checked.
	 */
	private static void toggle(ServiceController<PrivateService> service)
	{
		service.withIntent(new Intent(RuntimeEnvironment.getApplication(), PrivateService.class)
				.setAction("com.belvotor.gamekeyboard.TOGGLE")).startCommand(0, 1);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void inactiveImeSwallowsKeysWhileTheControllerEnablesIt()
	{
		// This is set before start so the IME already sees the standalone mode when it comes up.
		CharKeyMapper.setBooleanPref(app, "pref_key_standalone_on", true);
		host = new ImeHost("com.example.app").start();
		// This reads the private field by name, so renaming it in the IME breaks this line.
		assertTrue((boolean) ReflectionHelpers.getField(host.ime, "inactive"));
		assertNull(host.ime.onCreateInputView());
		assertFalse(host.ime.onEvaluateInputViewShown());
		assertTrue(consumes(KeyEvent.KEYCODE_A));
		assertTrue(consumes(KeyEvent.KEYCODE_BUTTON_A));
		assertFalse(consumes(KeyEvent.KEYCODE_BACK));
		assertFalse(consumes(KeyEvent.KEYCODE_DPAD_LEFT));

		// the running controller sends REQUEST_ENABLE as it starts, REQUEST_DISABLE as it stops
		ServiceController<PrivateService> service = Robolectric.buildService(PrivateService.class).create();
		toggle(service);
		toggle(service);
		assertFalse(consumes(KeyEvent.KEYCODE_A));
		assertFalse(consumes(KeyEvent.KEYCODE_BUTTON_A));
		toggle(service);
		assertTrue(consumes(KeyEvent.KEYCODE_A));
		// A fourth toggle ends the run, with nothing asserted after it.
		toggle(service);
	}
}
