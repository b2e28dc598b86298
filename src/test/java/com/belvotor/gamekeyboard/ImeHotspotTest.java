/*
 * Drives the keyboard controller through hotspot clicks, preference changes, sensor samples and
 * popup touches. Each test may store settings through ImeHost.store, then starts the input method
 * in a text field. After each step it idles the main looper for 300 ms so that changed preferences
 * and posted work take effect. Private controller fields such as hotspotView and each button's
 * popup are read by reflection. Results are checked on controller flags, host.keys, toasts and the
 * sensor manager's registered listeners.
 */
package com.belvotor.gamekeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.belvotor.gamekeyboard2.ImeHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

/** Jobs 10-12: the hotspot corner window, the tilt sensor and unblock mode's popups. */
@RunWith(RobolectricTestRunner.class)
public class ImeHotspotTest
{
	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private ImeHost host;
	private KeyboardController controller;

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/** Starts the keyboard in a text field (host.keys records the key events reaching it). */
	private void start()
	{
		// Settings from ImeHost.store must come before this call; later changes go through prefs
		// while the keyboard runs.
		host = new ImeHost("com.example.app").start();
		controller = ((SoftKeyboard) host.ime).controller;
		idle();
	}

	@Test
	public void hotspotTapTogglesOverlayLongTapTogglesCapture()
	{
		start();
		// With the default corner setting, the hotspot window is attached once the keyboard
		// starts.
		View hotspot = ReflectionHelpers.getField(controller, "hotspotView");
		assertTrue(hotspot.isAttachedToWindow());
		// One tap hides the overlay and the next tap shows it again.
		hotspot.performClick();
		idle();
		assertFalse(controller.keyboardShown);
		hotspot.performClick();
		idle();
		assertTrue(controller.keyboardShown);
		assertTrue(controller.keyboardView.isShown());

		// A long tap turns capture off and announces it with a toast.
		hotspot.performLongClick();
		idle();
		assertFalse(controller.inputEnabled);
		assertTrue(ShadowToast.getTextOfLatestToast().toString().endsWith(" stop capturing control"));
		long t = SystemClock.uptimeMillis();	// while not capturing, a gamepad key goes on to the app
		// False means the keyboard did not consume the key.
		assertFalse(host.ime.onKeyDown(KeyEvent.KEYCODE_BUTTON_A,
				new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0)));
		hotspot.performLongClick();
		idle();
		assertTrue(controller.inputEnabled);
		assertTrue(ShadowToast.getTextOfLatestToast().toString().endsWith(" start capturing control"));
	}

	@Test
	public void hotspotCornerSetting()
	{
		ImeHost.store("pref_key_hotspot_corner", "0");
		start();
		View hotspot = ReflectionHelpers.getField(controller, "hotspotView");
		// Corner 0 leaves no attached hotspot, whether the view was never made or is detached.
		assertTrue(hotspot == null || !hotspot.isAttachedToWindow());
		// Changing the setting while running is enough; the controller reacts by the end of the
		// idle.
		prefs.edit().putString("pref_key_hotspot_corner", "3").commit();
		idle();
		hotspot = ReflectionHelpers.getField(controller, "hotspotView");
		assertTrue(hotspot.isAttachedToWindow());
		// Corner 3 puts the window at the top left.
		assertEquals(Gravity.TOP | Gravity.LEFT, ((WindowManager.LayoutParams) hotspot.getLayoutParams()).gravity);
	}

	/** Enables the tilt sensor with W on tilt up; the device has an accelerometer and a compass. */
	private SensorManager startWithSensors(boolean sensorOn)
	{
		ImeHost.store("pref_key_sensor_on", String.valueOf(sensorOn),
				"pref_key_button_tilt_up", String.valueOf(KeyEvent.KEYCODE_W));
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Both sensors are added before start, so they exist when the controller registers for
		// them.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		start();
		return sensors;
	}

	/** One accelerometer and one compass sample; gx, gy, gz is gravity in device axes (portrait). */
	private static void tilt(SensorManager sensors, float gx, float gy, float gz)
	{
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
				sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] {gx, gy, gz}).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
				sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), new float[] {0f, 30f, -30f}).build());
		idle();
	}

	@Test
	public void tiltPressesTiltButtons()
	{
		SensorManager sensors = startWithSensors(true);
		// 4.9 and 8.5 are 9.8 times sin 30 and cos 30: gravity with the screen tipped back 30
		// degrees.
		tilt(sensors, 0f, 4.9f, 8.5f);	// held at the 30 degree playing angle: nothing pressed
		assertEquals(Arrays.asList(), host.keys);
		tilt(sensors, 0f, 0f, 9.8f);	// top tipped away: tilt up (W)
		tilt(sensors, 0f, 4.9f, 8.5f);
		tilt(sensors, 5f, 4.9f, 7.1f);	// rolled left: tilt left (d-pad left by default)
		tilt(sensors, -5f, 4.9f, 7.1f);	// rolled right
		tilt(sensors, 0f, 4.9f, 8.5f);
		// Rolling straight from left to right releases 21 before 22 is pressed, and each direction
		// is released at the next neutral sample.
		assertEquals(Arrays.asList("d51", "u51", "d21", "u21", "d22", "u22"), host.keys);

		tapHotspot();	// a hidden overlay stops listening
		// No sensor listener is left registered once the overlay is hidden.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	@Test
	public void tiltSensorOffOrRefused()
	{
		SensorManager sensors = startWithSensors(false);
		// With the sensor setting off, nothing is registered at start.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		shadowOf(sensors).setForceListenersToFail(true);	// the device refuses the sensors
		// The setting is turned on while running; the two hotspot taps then hide and show the
		// overlay, so a sensor start is attempted.
		prefs.edit().putBoolean("pref_key_sensor_on", true).commit();
		idle();
		tapHotspot();
		tapHotspot();	// shown again: the sensor cannot start
		// The refused registration is reported by toast and leaves no listener behind.
		assertEquals("Cannot detect Accelerometer", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	/**
	 * Needs hotspotView to exist: a null field makes the click throw NullPointerException.
	 */
	private void tapHotspot()
	{
		((View) ReflectionHelpers.getField(controller, "hotspotView")).performClick();
		idle();
	}

	/** Starts in unblock mode; the screen draws the overlay, which hands its buttons to popups. */
	private void startUnblocked()
	{
		ImeHost.store("pref_key_unblock_on", "true");
		start();
		View overlay = controller.keyboardView;
		// The bitmap is only a drawing target and is discarded; the view must already have a
		// non-zero size, or createBitmap throws.
		overlay.draw(new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888)));
		idle();
	}

	@Test
	public void editModeTakesButtonsOutOfPopups()
	{
		startUnblocked();
		assertTrue(popupOf(9).isShowing());
		// Turning layout edit mode on while running switches unblock mode off and hides the
		// popups.
		prefs.edit().putBoolean("pref_key_layout_edit_on", true).commit();
		idle();
		assertFalse(controller.unblockOn);
		assertFalse(popupOf(9).isShowing());
	}

	private PopupWindow popupOf(int button)
	{
		// Null for a button that never got a popup, which is why some callers check for null
		// before isShowing.
		return ReflectionHelpers.getField(controller.buttons[button], "popup");
	}

	@Test
	public void unblockButtonsInOwnPopups()
	{
		startUnblocked();
		// The buttons expected on the default layout in unblock mode, each in a showing popup.
		for (int button : new int[] {0, 9, 10, 12, 13, 17, 18, 25, 26})
			assertTrue("button " + button, popupOf(button).isShowing());
		assertTrue(popupOf(11) == null || !popupOf(11).isShowing());	// C is not on the 4-button pad
		// A popup is as wide as the button it holds.
		assertEquals(controller.buttons[9].bounds.width(), popupOf(9).getWidth());

		View a = popupOf(9).getContentView();
		long t = SystemClock.uptimeMillis();
		// Coordinates are local to the popup's content view, so 10,10 lands inside the button.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		idle();
		// With no binding set, the A popup sends key code 96, KEYCODE_BUTTON_A.
		assertEquals(Arrays.asList("d96", "u96"), host.keys);

		tapHotspot();
		// Hiding the overlay with the hotspot closes the popups too.
		assertFalse(popupOf(9).isShowing());
	}
}
