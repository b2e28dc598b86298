package com.belvotor.gamekeyboard2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.belvotor.gamekeyboard.KeyboardController;
import com.belvotor.utility.CharKeyMapper;
import com.belvotor.utility.RootAccess;
import com.xunijianpans.jzp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

// The launcher's Start / Stop button drives PrivateService, which runs the controller in mode 2.
@RunWith(RobolectricTestRunner.class)
public class PrivateServiceTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private Launcher launcher;
	private ServiceController<PrivateService> service;

	/** su refusing root: RootAccess runs `su` by its name from the JVM's own PATH, fixed at start. */
	@Implements(RootAccess.class)
	public static class NoRoot
	{
		@Implementation
		protected static boolean isRooted()
		{
			return false;
		}
	}

	// a standalone launcher (mode already chosen) whose GET_STATE request started the service
	private void startLauncher()
	{
		CharKeyMapper.putString(app, "pref_key_set_operation_mode", "1");
		CharKeyMapper.setBooleanPref(app, "pref_key_standalone_on", true);
		launcher = Robolectric.buildActivity(Launcher.class, new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Launcher.class)).setup().get();
		Intent getState = shadowOf(app).getNextStartedService();
		assertEquals("com.belvotor.gamekeyboard.GET_STATE", getState.getAction());
		service = Robolectric.buildService(PrivateService.class, getState).create().startCommand(0, 1);
		ShadowLooper.idleMainLooper();
	}

	// clicks Start / Stop and delivers the intent it sent to the service, as Android does
	private String clickStart()
	{
		launcher.findViewById(R.id.start).performClick();
		deliver(shadowOf(app).getNextStartedService());
		return start().getText().toString();
	}

	private void deliver(Intent intent)
	{
		assertEquals(PrivateService.class.getName(), intent.getComponent().getClassName());
		service.withIntent(intent).startCommand(0, 2);
		ShadowLooper.idleMainLooper();
	}

	// the reader or injector stand-in, which run from this app's data dir
	private boolean helperRuns()
	{
		String dataDir = app.getApplicationInfo().dataDir;
		return ProcessHandle.current().descendants().anyMatch(h -> h.isAlive()
				&& h.info().commandLine().orElse("").contains(dataDir));
	}

	private Button start()
	{
		return (Button) launcher.findViewById(R.id.start);
	}

	@Test
	public void startStopRunsTheControllerInModeTwo() throws Exception
	{
		startLauncher();
		assertEquals("Start", start().getText().toString());
		assertEquals(View.VISIBLE, start().getVisibility());

		assertEquals("Stop", clickStart());
		PrivateService ps = service.get();
		KeyboardController keyboard = ps.keyboard;
		assertNotNull(keyboard);
		assertEquals(2, (int) ReflectionHelpers.getField(keyboard, "inputMode"));
		// the hotspot corner window shows; a tap on it shows the gamepad overlay window
		View hotspot = ReflectionHelpers.getField(keyboard, "hotspotView");
		assertTrue(hotspot.isAttachedToWindow());
		hotspot.performClick();
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		View overlay = ReflectionHelpers.getField(keyboard, "keyboardView");
		assertTrue(overlay.isAttachedToWindow());
		assertNotNull(shadowOf(ps).getLastForegroundNotification());
		assertTrue(ShadowToast.showedToast(app.getString(R.string.app_name) + ": started"));

		assertEquals("Start", clickStart());
		assertNull(ps.keyboard);
		assertFalse(overlay.isAttachedToWindow());
		assertFalse(hotspot.isAttachedToWindow());
		assertTrue(shadowOf(ps).isStoppedBySelf());
		// however long one waits, neither the reload queued before Stop nor the reader's
		// quick-exit restart brings a window or a root helper back
		for (int i = 0; i < 50 && helperRuns(); i++)
			Thread.sleep(100);
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		Thread.sleep(1000);	// time for a restarted helper to show
		assertFalse(((View) ReflectionHelpers.getField(keyboard, "hotspotView")).isAttachedToWindow());
		assertFalse(((View) ReflectionHelpers.getField(keyboard, "keyboardView")).isAttachedToWindow());
		assertFalse(helperRuns());

		// STOP stops it too
		assertEquals("Stop", clickStart());
		deliver(new Intent(app, PrivateService.class).setAction("com.belvotor.gamekeyboard.STOP"));
		assertNull(ps.keyboard);
		assertEquals("Start", start().getText().toString());
	}

	@Test
	@Config(shadows = NoRoot.class)
	public void withoutRootTheServiceSaysSoAndStaysStopped()
	{
		startLauncher();
		assertEquals("Start", clickStart());
		assertNull(service.get().keyboard);
		assertTrue(ShadowToast.showedToast("Can't get root access"));
		assertNull(shadowOf(service.get()).getLastForegroundNotification());
	}

	@Test
	public void configurationChangeLaysOutForTheNewWidth()
	{
		RuntimeEnvironment.setQualifiers("w320dp-h470dp-mdpi");
		startLauncher();
		clickStart();
		KeyboardController keyboard = service.get().keyboard;
		int compact = keyboard.buttons[17].bounds.width();

		RuntimeEnvironment.setQualifiers("w800dp-h470dp");
		app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		ShadowLooper.idleMainLooper();
		assertEquals(2 * compact, keyboard.buttons[17].bounds.width());
		clickStart();
	}
}
