package com.belvotor.gamekeyboard2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.InputMethodService;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Test host: brings the input method up in a text field as Android's input method manager does. */
public final class ImeHost
{
	public final Activity activity;
	public final EditText field;
	public final SoftKeyboard ime;
	public final EditorInfo editorInfo = new EditorInfo();
	/** The key events that reach the field once started: "d29" for a down, "u29" for an up. */
	public final List<String> keys = new ArrayList<>();

	/** Stores settings (key, value pairs; keys ending in _on are booleans) as the IME loads them. */
	public static void store(String... settings)
	{
		SharedPreferences.Editor edit =
				PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		for (int i = 0; i < settings.length; i += 2)
			if (settings[i].endsWith("_on"))
				edit.putBoolean(settings[i], Boolean.parseBoolean(settings[i + 1]));
			else
				edit.putString(settings[i], settings[i + 1]);
		edit.commit();
	}

	/** Creates the service and a text field of the given app; start() binds them. */
	public ImeHost(String packageName)
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		field = new EditText(activity);
		activity.setContentView(field);
		field.requestFocus();
		ime = Robolectric.buildService(SoftKeyboard.class).create().get();
		// Android's inflater for a service inflates in the service's own context.
		ReflectionHelpers.setField(ime, "mInflater", LayoutInflater.from(ime).cloneInContext(ime));
		editorInfo.packageName = packageName;
	}

	/** onCreateInputView, onStartInput(View), window shown: what the system does on focus. */
	public ImeHost start()
	{
		IBinder token = new Binder();
		ReflectionHelpers.setField(ime, "mToken", token);
		ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(ime, "mWindow"), "setToken",
				ReflectionHelpers.ClassParameter.from(IBinder.class, token));
		InputMethodService.InputMethodImpl impl =
				(InputMethodService.InputMethodImpl) ime.onCreateInputMethodInterface();
		impl.startInput(field.onCreateInputConnection(editorInfo), editorInfo);
		ime.showWindow(true);
		ShadowLooper.idleMainLooper();
		// As on a device, the app's window keeps the input focus while the IME window shows.
		((ShadowViewRootImpl) Shadow.extract(field.getRootView().getViewRootImpl())).callWindowFocusChanged(true);
		field.setOnKeyListener((v, code, e) -> !keys.add((e.getAction() == KeyEvent.ACTION_DOWN ? "d" : "u") + code));
		return this;
	}

	/** Lays a view out at the given width and writes what it draws to a PNG file. */
	public static File draw(View view, int width, String path) throws IOException
	{
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.AT_MOST));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File(path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getAbsoluteFile();
	}
}
