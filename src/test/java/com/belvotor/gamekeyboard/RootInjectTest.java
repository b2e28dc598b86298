/*
 * Starts PrivateService with the TOGGLE intent and feeds its event reader by appending lines to
 * readevent.events in the app data directory. It then checks the commands the injector writes to
 * inject.log. The reader and injector work in real time, so each feed sleeps, while posted work on
 * the main looper runs only when the test advances the paused looper. The expected screen points
 * are computed from the controller held in the service's private field.
 */
package com.belvotor.gamekeyboard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.belvotor.gamekeyboard2.ImeHost;
import com.belvotor.gamekeyboard2.PrivateService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RootInjectTest {
	private ServiceController<PrivateService> service;

	/** The pointer deltas are static: a run starts them at rest, as a new process does. */
	static void mouseAtRest() {
		for (String f : new String[] {"mouseDeltaX", "mouseDeltaY", "lastMouseDeltaX", "lastMouseDeltaY"})
			ReflectionHelpers.setStaticField(KeyboardController.class, f, 0);
	}

	private KeyboardController toggle(String... on) throws Exception {
		mouseAtRest();
		for (String k : on) ImeHost.store(k, "true");
		service = Robolectric.buildService(PrivateService.class,
				new Intent("com.belvotor.gamekeyboard.TOGGLE")).create().startCommand(0, 1);
		KeyboardController c = ReflectionHelpers.getField(service.get(), "keyboard");
		// Waits until the injector runs and the reader has logged its start, so no feed is written
		// before the reader is going.
		await(() -> c.injectService.running && log("readevent.log").contains("start"));
		return c;
	}

	static File data(String name) {
		return new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, name);
	}

	static String log(String name) {
		try { File f = data(name); return f.exists() ? new String(Files.readAllBytes(f.toPath())) : ""; } catch (Exception e) { return ""; }
	}

	static void await(BooleanSupplier cond) throws Exception {
		// Tries at most 100 rounds, each a 100 ms sleep plus 100 ms of looper clock, so about ten
		// seconds. The final check then fails the test if cond still does not hold.
		for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(cond.getAsBoolean());
	}

	static void feed(String... lines) throws Exception {
		// Opens in append mode, so each call adds after the lines already written.
		try (FileWriter w = new FileWriter(data("readevent.events"), true)) { for (String l : lines) w.write(l + "\n"); }
	}

	/** Appends reader lines, lets the reader take them and runs the posted work (msec of clock). */
	static void feedAndRun(long ms, String... lines) throws Exception {
		feed(lines);
		// The 700 ms real sleep gives the reader time to take the lines before the looper is
		// advanced to run what they post.
		Thread.sleep(700);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@After
	public void stop() throws Exception {
		if (service != null) service.destroy();
		// Waits for both logs to end with their quit lines, so the helpers have stopped before the
		// next test starts.
		await(() -> log("inject.log").endsWith("quit\n") && log("readevent.log").endsWith("q\n"));
	}

	@Test
	public void injectorGetsTouchesAtButtonStickAndPointerPoints() throws Exception {
		KeyboardController c = toggle("pref_key_read_motion_event_on", "pref_key_read_mouse_event_on",
				"pref_key_touchscreen_on", "pref_key_hotkey_on");
		// Each expected point is a button's coordinate plus screenOffsetY. scaleX(0) is the stick
		// at rest and scaleX(127) is fully right, as the glide below expects.
		int ax = c.buttons[9].bounds.centerX(), ay = c.buttons[9].bounds.centerY() + c.screenOffsetY;
		int sx = c.buttons[25].scaleX(0), sy = c.buttons[25].scaleY(0) + c.screenOffsetY;
		int px = c.buttons[26].scaleX(0), py = c.buttons[26].scaleY(0) + c.screenOffsetY;
		// BTN_A down / up, left stick full right and back, then mouse moves
		feedAndRun(200, "0 1 1 130 1", "0 1 1 130 0", "0 4 3 0 7fff");
		feedAndRun(200, "0 4 3 0 0");
		// Values are in hex: 14 is +20 in x, and fffffff6, as a 32-bit value, is -10 in y. That is
		// why the press lands at (px + 20, py - 10).
		feedAndRun(1000, "0 2 2 0 14", "0 2 2 1 fffffff6");
		// middle button short press: mouse mode; A is then the mouse button at the pointer
		feedAndRun(200, "0 1 1 112 1", "0 1 1 112 0");
		feedAndRun(200, "0 2 2 0 1e");
		feedAndRun(200, "0 2 2 0 1e");
		// Read after two 1e (30 px) moves in mouse mode. The next 1e move, made while A is held,
		// gives the move and release at mx + 30.
		int mx = c.inputHandler.pointerX, my = c.inputHandler.pointerY;
		feedAndRun(200, "0 1 1 130 1");
		feedAndRun(200, "0 2 2 0 1e");
		feedAndRun(200, "0 1 1 130 0");
		// the injector writes its log on its own: wait for the last command, then compare all
		await(() -> log("inject.log").endsWith("release " + (mx + 30) + " " + my + "\n"));
		assertEquals("start com.belvotor.gamekeyboard2.INJECT gamekeyboard\n"
				+ "press " + ax + " " + ay + "\nrelease " + ax + " " + ay + "\n"
				+ "glide " + sx + " " + sy + " " + c.buttons[25].scaleX(127) + " " + sy + "\n"
				+ "move " + c.buttons[25].scaleX(127) + " " + sy + " " + sx + " " + sy + "\nrelease " + sx + " " + sy + "\n"
				+ "press " + (px + 20) + " " + (py - 10) + "\nrelease " + (px + 20) + " " + (py - 10) + "\n"
				+ "press " + mx + " " + my + "\nmove " + mx + " " + my + " " + (mx + 30) + " " + my + "\n"
				+ "release " + (mx + 30) + " " + my + "\n", log("inject.log"));
		assertTrue(c.mouseMode);
	}
}
