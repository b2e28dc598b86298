package com.belvotor.gamekeyboard;

import static com.belvotor.gamekeyboard.RootInjectTest.await;
import static com.belvotor.gamekeyboard.RootInjectTest.log;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.belvotor.gamekeyboard2.ImeHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The Bluez IME and An2An apps' side: the services they are asked for and the broadcasts they send. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> started = new ArrayList<>();
	private ImeHost host;
	/** The permission the broadcasts' sender holds (none: any app). */
	private String senderPermission;

	private KeyboardController start(String... on) {
		for (String k : on) ImeHost.store(k, "true");
		RootInjectTest.mouseAtRest();
		host = new ImeHost("com.example.app").start();
		return ((SoftKeyboard) host.ime).controller;
	}

	/** Actions (with ledid / rumble extras) of the services started since the last call. */
	private List<String> services() {
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null)
			started.add(i.getComponent().getPackageName() + " " + i.getAction()
					+ (i.hasExtra("ledid") ? " " + i.getIntExtra("ledid", 0) + i.getBooleanExtra("rumble", false) : ""));
		return started;
	}

	private void send(String action, String session, Object... extras) {
		Intent i = new Intent(action).putExtra(session.startsWith("com.belvotor.G") ? "com.hexad.bluezime.sessionid" : "sessionid", session);
		for (int k = 0; k < extras.length; k += 2) {
			if (extras[k + 1] instanceof Integer) i.putExtra((String) extras[k], (Integer) extras[k + 1]);
			else if (extras[k + 1] instanceof Boolean) i.putExtra((String) extras[k], (Boolean) extras[k + 1]);
			else i.putExtra((String) extras[k], (String) extras[k + 1]);
		}
		app.sendBroadcast(i, senderPermission);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	@Test
	public void bluezConnectsAndItsKeysAndDirectionsDriveTheGamepad() throws Exception {
		KeyboardController c = start("pref_key_bluez_on");
		assertTrue(services().contains("com.hexad.bluezime com.hexad.bluezime.getstate"));
		assertTrue(services().contains("com.hexad.bluezime com.hexad.bluezime.connect"));
		String s = "com.belvotor.GameKeyboard";
		send("com.hexad.bluezime.keypress", s, "key", 96, "action", 0);
		send("com.hexad.bluezime.keypress", s, "key", 96, "action", 1);
		send("com.hexad.bluezime.directionalchange", s, "direction", 1, "value", -128);
		assertEquals(-128, c.buttons[25].pointerY);
		assertEquals("[d96, u96, d19]", host.keys.toString());
		send("com.hexad.bluezime.currentstate", s, "connected", true);
		await(() -> services().contains("com.hexad.bluezime com.hexad.bluezime.featurechange 1false"));
		assertTrue(services().contains("com.hexad.bluezime com.hexad.bluezime.featurechange 2true"));
		host.ime.onDestroy();
		assertTrue(services().contains("com.hexad.bluezime com.hexad.bluezime.disconnect"));
	}

	@Test
	public void an2anKeyAbsRelAndTextBecomeKeysStickPointerAndText() throws Exception {
		KeyboardController c = start("pref_key_an2an_on", "pref_key_touchscreen_on", "pref_key_hotkey_on");
		assertTrue(services().contains("com.belvotor.an2an com.belvotor.an2an.GET_STATE"));
		assertTrue(services().contains("com.belvotor.an2an com.belvotor.an2an.CONNECT"));
		String s = "com.belvotor.gamekeyboard";
		// another app, without the An2An app's permission, is not heard
		send("com.belvotor.an2an.EVENT_TEXT", s, "value", "no");
		senderPermission = An2AnConnector.SENDER_PERMISSION;
		send("com.belvotor.an2an.EVENT_TEXT", s, "value", "hi");
		send("com.belvotor.an2an.EVENT_KEY", s, "key", KeyEvent.KEYCODE_X, "action", 0);
		send("com.belvotor.an2an.EVENT_KEY", s, "key", KeyEvent.KEYCODE_X, "action", 1);
		assertEquals("hix", host.field.getText().toString());
		send("com.belvotor.an2an.EVENT_ABS", s, "direction", 2, "value", 100);
		assertEquals(100, c.buttons[26].pointerX);
		// the volume-up hotkey hides the overlay (the system then hides the IME window)
		host.ime.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		host.ime.getWindow().hide();
		await(() -> c.injectService.running);
		send("com.belvotor.an2an.EVENT_REL", s, "direction", 0, "value", 20);
		int x = c.buttons[26].scaleX(0) + 20, y = c.buttons[26].scaleY(0) + c.screenOffsetY;
		await(() -> log("inject.log").endsWith("press " + x + " " + y + "\n"));
		// a settings reload while A is held lifts A's touch
		int ax = c.buttons[9].bounds.centerX(), ay = c.buttons[9].bounds.centerY() + c.screenOffsetY;
		send("com.belvotor.an2an.EVENT_KEY", s, "key", KeyEvent.KEYCODE_BUTTON_A, "action", 0);
		ImeHost.store("pref_key_vibrate_on", "true");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		await(() -> log("inject.log").contains("press " + ax + " " + ay + "\nrelease " + ax + " " + ay + "\n"));
		host.ime.onDestroy();
		await(() -> log("inject.log").endsWith("quit\n"));
	}
}
