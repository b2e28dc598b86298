package com.belvotor.gamekeyboard;

import static com.belvotor.gamekeyboard.RootInjectTest.await;
import static com.belvotor.gamekeyboard.RootInjectTest.feedAndRun;
import static com.belvotor.gamekeyboard.RootInjectTest.log;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.belvotor.gamekeyboard2.ImeHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Remap Axis from the layout editor's per-button menu, fed by the readevent stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AxisRemapTest {
	private ImeHost host;
	private KeyboardController c;
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@After
	public void stop() throws Exception {
		if (host == null) return;
		host.ime.onDestroy();
		await(() -> log("readevent.log").endsWith("q\n"));
	}

	private void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		c.keyboardView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Taps the left stick in the editor, picks Remap Axis, moves axes 0x10 then 0x11, taps to end. */
	private AlertDialog remapLeftStick() throws Exception {
		Rect r = c.buttons[25].bounds;
		touch(MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
		touch(MotionEvent.ACTION_UP, r.centerX(), r.centerY());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(25, c.remapAxis);
		feedAndRun(0, "0 9 3 10 80", "0 9 3 10 3c", "0 9 3 10 14");
		feedAndRun(0, "0 9 3 11 80", "0 9 3 11 3c", "0 9 3 11 14", "0 9 3 11 c8");
		touch(MotionEvent.ACTION_UP, 1, 1);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void remapAxisPicksSavesAndMapsTheStickAndResetClearsIt() throws Exception {
		ImeHost.store("pref_key_layout_edit_on", "true", "pref_key_read_motion_event_on", "true");
		host = new ImeHost("com.example.app").start();
		c = ((SoftKeyboard) host.ime).controller;
		await(() -> c.axisRemapper.isShellRunning());
		AlertDialog horizontal = remapLeftStick();
		assertEquals(-1, c.remapAxis);
		// the axis that moved first is marked as the horizontal one
		assertEquals("*Axis 16 (20 to 128) ", horizontal.getListView().getAdapter().getItem(0).toString());
		shadowOf(horizontal).clickOnItem(0);
		AlertDialog vertical = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("*Axis 17 (20 to 200) ", vertical.getListView().getAdapter().getItem(1).toString());
		shadowOf(vertical).clickOnItem(1);
		assertEquals("16,20,128,0", prefs.getString("pref_key_axis_left_x", null));
		assertEquals("17,20,200,0", prefs.getString("pref_key_axis_left_y", null));
		// axis 0x10 now drives the left stick (once the saved settings reloaded): its low end is full left
		feedAndRun(1000);
		feedAndRun(0, "0 9 3 10 14");
		assertEquals(-128, c.buttons[25].pointerX);

		remapLeftStick().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prefs.contains("pref_key_axis_left_x"));
		assertTrue(prefs.contains("pref_key_axis_left_y"));
		assertEquals(-1, c.axisRemapper.axisLeftX.code);
	}

	@Test
	public void anAxisMovedToBothEndsKeepsTheMidpointOfItsRangeAsCenter()
	{
		AxisState axis = new AxisState(null, 0, 255);
		axis.reset();
		for (long value : new long[] {150, 200, 100})
			axis.track(value);
		assertEquals(0, axis.distanceFromCenter(150));
	}
}
