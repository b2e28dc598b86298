package com.belvotor.gamekeyboard;

import static com.belvotor.gamekeyboard.RootInjectTest.await;
import static com.belvotor.gamekeyboard.RootInjectTest.feedAndRun;
import static com.belvotor.gamekeyboard.RootInjectTest.log;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belvotor.gamekeyboard2.ImeHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** The event reader of the IME: readevent stand-in lines in, keys / stick / capture commands out. */
@RunWith(RobolectricTestRunner.class)
public class RootReaderTest {
	private ImeHost host;

	/** Sets the boolean settings, brings the IME up in a focused text field (host.keys records its keys). */
	private KeyboardController start(String... on) {
		for (String k : on) ImeHost.store(k, "true");
		host = new ImeHost("com.example.app").start();
		return ((SoftKeyboard) host.ime).controller;
	}

	@After
	public void stop() throws Exception {
		if (host != null) {
			host.ime.onDestroy();
			if (log("readevent.log").contains("start"))
				await(() -> log("readevent.log").endsWith("q\n"));
		}
	}

	@Test
	public void readerLinesBecomeKeysAndStickMovesAndCaptureCommandsReachIt() throws Exception {
		KeyboardController c = start("pref_key_read_key_event_on", "pref_key_read_motion_event_on", "pref_key_hotkey_on");
		await(() -> c.axisRemapper.isShellRunning() && log("readevent.log").matches("start\n(j\n)?r\n(r\n)*"));
		// BTN_A press / release, then the left stick (device 4, ABS_X) full right
		feedAndRun(200, "0 1 1 130 1", "0 1 1 130 0", "0 4 3 0 7fff");
		assertEquals(127, c.buttons[25].pointerX);
		// stick right presses the tilt-right button, which defaults to d-pad right
		assertEquals("[d96, u96, d22]", host.keys.toString());
		// the volume-up hotkey hides the overlay: the reader is told to capture again
		feedAndRun(200, "0 1 1 73 1", "0 1 1 73 0");
		assertFalse(c.keyboardShown);
		await(() -> log("readevent.log").endsWith("r\nj\n"));
	}

	@Test
	public void readerStartsAgainWhenItEndsWithinThreeSeconds() throws Exception {
		KeyboardController c = start("pref_key_read_key_event_on");
		await(() -> c.axisRemapper.isShellRunning() && log("readevent.log").contains("r\n"));
		feedAndRun(0, "exit");
		await(() -> !c.axisRemapper.isShellRunning());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		await(() -> c.axisRemapper.isShellRunning() && log("readevent.log").indexOf("start", 1) > 0);
		feedAndRun(200, "0 1 1 130 1");
		// one reader at a time: the first and the restarted one
		assertEquals(2, log("readevent.log").split("start", -1).length - 1);
		assertEquals("[d96]", host.keys.toString());
	}

	/** su on the PATH refuses: run NoRoot in a JVM whose PATH starts with a su that exits 1. */
	@Test
	public void withoutRootTheReaderSaysCantGetRootAccess() throws Exception {
		File bin = Files.createTempDirectory("nosu").toFile();
		File su = new File(bin, "su");
		Files.write(su.toPath(), "#!/bin/sh\nexit 1\n".getBytes());
		su.setExecutable(true);
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Drobolectric.usePreinstrumentedJars=false", "-cp", cp, JUnitCore.class.getName(),
				NoRoot.class.getName()).redirectErrorStream(true);
		pb.environment().put("PATH", bin + File.pathSeparator + System.getenv("PATH"));
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
		assertTrue(out, out.contains("OK (1 test)"));
	}

	@RunWith(RobolectricTestRunner.class)
	public static class NoRoot {
		@Test
		public void toast() throws Exception {
			RootReaderTest t = new RootReaderTest();
			t.start("pref_key_read_key_event_on");
			await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(": Can't get root access"));
			assertFalse(log("readevent.log").contains("start"));
			t.host.ime.onDestroy();
		}
	}
}
