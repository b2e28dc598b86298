package com.belvotor.gamekeyboard2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's host under Robolectric (README: start command): starts the launcher as Android's
 * launcher does and the input method in a text field as the input method manager does, and draws
 * both screens to PNG files under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		int width = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity launcher = Robolectric.buildActivity(Launcher.class, launch).setup().get();
		ShadowLooper.idleMainLooper();
		System.out.println("launcher screen: "
				+ ImeHost.draw(launcher.getWindow().getDecorView(), width, "target/launcher.png"));

		ImeHost host = new ImeHost("com.example.game").start();
		System.out.println("gamepad overlay: "
				+ ImeHost.draw(host.ime.getWindow().getWindow().getDecorView(), width, "target/gamepad.png"));
	}
}
