/*
 * Extends the base soft keyboard with an inactive mode, chosen when the standalone preference is
 * on. In that mode no input view is created or shown, interface setup is skipped, and key events
 * bypass the base handler. While inactive, the enabled flag decides whether printing keys and
 * gamepad buttons are swallowed; KeyboardRequestReceiver toggles that flag through broadcasts.
 */
package com.belvotor.gamekeyboard2;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.inputmethodservice.InputMethodService;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.belvotor.utility.CharKeyMapper;

public class SoftKeyboard extends com.belvotor.gamekeyboard.SoftKeyboard
{
	/**
	 * Only read while inactive; when false, every key passes through to the app.
	 */
	boolean enabled = true;
	public BroadcastReceiver requestReceiver = new KeyboardRequestReceiver(this);


	// printing keys and gamepad buttons are consumed while running standalone
	private static boolean shouldConsumeKey(int keyCode, KeyEvent event)
	{
		if (event.isPrintingKey())
			return true;
		// Inclusive range check on key codes, from BUTTON_A to BUTTON_MODE.
		if (keyCode >= KeyEvent.KEYCODE_BUTTON_A && keyCode <= KeyEvent.KEYCODE_BUTTON_MODE)
			return true;
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return false;
		return false;
	}

	@Override
	public void onComputeInsets(InputMethodService.Insets outInsets)
	{
		super.onComputeInsets(outInsets);
		// Outside fullscreen, the content inset is set equal to the visible inset.
		if (!isFullscreenMode())
			outInsets.contentTopInsets = outInsets.visibleTopInsets;
	}

	@Override
	public void onCreate()
	{
		// inactive is decided once per service creation, from the stored preference.
		if (CharKeyMapper.getBooleanPref(this, "pref_key_standalone_on"))
			inactive = true;
		super.onCreate();

		// create and register broadcast receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.belvotor.null.REQUEST_ENABLE");
        filter.addAction("com.belvotor.null.REQUEST_DISABLE");
        registerReceiver(requestReceiver, filter);
	}

	@Override
	public View onCreateInputView()
	{
		return !inactive ? super.onCreateInputView() : null;
	}

	@Override
	public void onDestroy()
	{
		unregisterReceiver(requestReceiver);

		super.onDestroy();
	}

	@Override
	public boolean onEvaluateInputViewShown()
	{
		return !inactive ? super.onEvaluateInputViewShown() : false;
	}

	@Override
	public void onInitializeInterface()
	{
		if (!inactive)
			super.onInitializeInterface();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// While inactive, returning true consumes the event and false passes it on to the focused
		// app.
		return !inactive ? super.onKeyDown(keyCode, event) : 
			enabled ? shouldConsumeKey(keyCode, event) : false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return !inactive ? super.onKeyUp(keyCode, event) : 
			enabled ? shouldConsumeKey(keyCode, event) : false;
	}

	@Override
	public void onUpdateExtractingVisibility(EditorInfo ei)
	{
		// Super is not called, so the extract view stays hidden in every mode.
		setExtractViewShown(false);
	}
}
