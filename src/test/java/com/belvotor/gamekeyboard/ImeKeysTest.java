package com.belvotor.gamekeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import com.belvotor.gamekeyboard2.ImeHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The input method's qwerty keyboard, hardware keys and hotkey, driven as a user does. */
@RunWith(RobolectricTestRunner.class)
public class ImeKeysTest
{
	private ImeHost host;
	private KeyboardController controller;

	/** Stores the settings (key, value pairs), brings the IME up in a text field. */
	private void start(String... settings)
	{
		start(field -> { }, settings);
	}

	/** The same with the text field set up first, as its app does. */
	private void start(Consumer<EditText> app, String... settings)
	{
		ImeHost.store(settings);
		host = new ImeHost("com.example.app");
		app.accept(host.field);
		controller = ((SoftKeyboard) host.start().ime).controller;
	}

	private void idle()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Taps the keys with these codes on the keyboard the input view shows. */
	private void type(int... codes)
	{
		KeyboardView view = (KeyboardView) controller.keyboardView;
		for (int code : codes)
		{
			Keyboard.Key key = null;
			for (Keyboard.Key k : view.getKeyboard().getKeys())
				if (k.codes[0] == code)
					key = k;
			int x = key.x + key.width / 2 + view.getPaddingLeft(), y = key.y + key.height / 2 + view.getPaddingTop();
			long now = SystemClock.uptimeMillis();
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
			idle();
		}
	}

	/** A hardware key press and release; returns whether the IME took each. */
	private String hardKey(int code)
	{
		long now = SystemClock.uptimeMillis();
		boolean down = host.ime.onKeyDown(code, new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
		boolean up = host.ime.onKeyUp(code, new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
		idle();
		return down + "/" + up;
	}

	/** A tap on an overlay button. */
	private void tapButton(int button)
	{
		android.graphics.Rect r = controller.buttons[button].bounds;
		long now = SystemClock.uptimeMillis();
		controller.keyboardView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
		controller.keyboardView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
		idle();
	}

	/** Answers the IME's requests to the system; a request to hide itself hides its window. */
	private void systemHidesWindowOnRequest() throws Exception
	{
		Class<?> ops = Class.forName("com.android.internal.inputmethod.IInputMethodPrivilegedOperations");
		Object system = Proxy.newProxyInstance(ops.getClassLoader(), new Class<?>[] {ops}, (proxy, method, args) -> {
			for (Object arg : args != null ? args : new Object[0])
				if (arg instanceof CompletableFuture)
					((CompletableFuture<Object>) arg).complete(null);
			if (method.getName().equals("hideMySoftInput"))
				new Handler(Looper.getMainLooper()).post(host.ime::hideWindow);
			return null;
		});
		ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(host.ime, "mPrivOps"), "set",
				ReflectionHelpers.ClassParameter.from(ops, system));
	}

	@Test
	public void qwertyTypesWithShiftDeletesMovesEntersAndToggles()
	{
		start("pref_key_button_select", "-3");
		tapButton(18);
		assertFalse(controller.gamepadLayoutActive);
		assertSame(controller.gamepadLayoutAlt, ((KeyboardView) controller.keyboardView).getKeyboard());
		// Shift lasts for one character, Caps until it is pressed again
		type('h', 'i', -1, 'J', 'k', -5, -5, -103, 'L', 'M', -103, 'n', 10);
		assertEquals("hiLMn\n", host.field.getText().toString());
		// an editor that cannot tell the text before the cursor (null) still gets the backspace
		ReflectionHelpers.setField(host.ime, "mStartedInputConnection", new InputConnectionWrapper(
				host.ime.getCurrentInputConnection(), false) {
			@Override
			public CharSequence getTextBeforeCursor(int n, int flags) { return null; }
		});
		type(-5, -2, -10, -2);
		assertEquals(Arrays.asList("d67", "u67", "d67", "u67", "d66", "u66", "d67", "u67", "d21", "u21"), host.keys);
		type(-3);
		assertTrue(controller.gamepadLayoutActive);
		assertSame(controller.gamepadLayout, ((KeyboardView) controller.keyboardView).getKeyboard());
	}

	@Test
	public void hardKeyBoundInSettingsIsSentAsItsTargetAndUnboundKeyPassesThrough()
	{
		start("pref_key_hardkey_1", "62>96", "pref_key_button_a", "29");
		assertEquals("true/true", hardKey(KeyEvent.KEYCODE_SPACE));
		assertEquals("false/false", hardKey(KeyEvent.KEYCODE_Q));
		assertEquals(Arrays.asList("d29", "u29"), host.keys);
		assertEquals("a", host.field.getText().toString());
		// the hotkey is off: the volume key is the app's
		assertEquals("false/false", hardKey(KeyEvent.KEYCODE_VOLUME_UP));
	}

	@Test
	public void volumeHotkeyHidesAndShowsTheOverlay() throws Exception
	{
		start("pref_key_hotkey_on", "true");
		systemHidesWindowOnRequest();
		assertTrue(host.ime.isInputViewShown());
		assertEquals("true/true", hardKey(KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(host.ime.isInputViewShown());
		hardKey(KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(host.ime.isInputViewShown());
	}

	@Test
	public void qwertyFirstOpensQwertyWhereEnterRunsTheEditorsAction()
	{
		List<Integer> actions = new ArrayList<>();
		start(field -> {
			field.setSingleLine();
			field.setImeOptions(EditorInfo.IME_ACTION_SEND);
			field.setOnEditorActionListener((v, action, e) -> actions.add(action));
		}, "pref_key_qwerty_first_on", "true");
		// "qwerty first" opens the keyboard on the qwerty layout
		assertSame(controller.gamepadLayoutAlt, ((KeyboardView) controller.keyboardView).getKeyboard());
		type(10);
		assertEquals(Arrays.asList(EditorInfo.IME_ACTION_SEND), actions);
		assertEquals(Arrays.asList(), host.keys);
	}

	@Test
	public void swapMakesTheSymbolPageTheMainQwertyPage()
	{
		start("pref_key_button_select", "-3");
		tapButton(18);
		type(-2, -104);
		KeyboardView view = (KeyboardView) controller.keyboardView;
		assertSame(controller.qwertyLayoutAlt, view.getKeyboard());
		type(-2);
		assertSame(controller.gamepadLayoutAlt, view.getKeyboard());
		// the mode key first brings back the main page; swapped back, it leaves qwerty mode
		type(-3);
		assertSame(controller.qwertyLayoutAlt, view.getKeyboard());
		type(-104, -3);
		assertSame(controller.gamepadLayout, view.getKeyboard());
	}

	@Test
	public void gamepadKeyIsSentAsItsOnScreenButtonsAction()
	{
		start("pref_key_button_a", "29");
		assertEquals("true/true", hardKey(KeyEvent.KEYCODE_BUTTON_A));
		// a gamepad key whose button keeps its own key is left to the app
		assertEquals("false/false", hardKey(KeyEvent.KEYCODE_BUTTON_B));
		assertEquals(Arrays.asList("d29", "u29"), host.keys);
	}

	@Test
	public void bindingsAreIgnoredWhileHardkeyMappingIsOff()
	{
		start("pref_key_hardkey_1", "62>29", "pref_key_hardkey_mapping_on", "false");
		assertEquals("false/false", hardKey(KeyEvent.KEYCODE_SPACE));
		assertEquals(Arrays.asList(), host.keys);
	}
}
