package com.belvotor.gamekeyboard2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.InputMethodService;
import android.os.Binder;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Test host: brings the input method up in a text field as Android's input method manager does. */
public final class ImeHost
{
	public final Activity activity;
	public final EditText field;
	public final SoftKeyboard ime;
	public final EditorInfo editorInfo = new EditorInfo();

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
