/*
 * Extends KeyboardView with an onDraw that only logs, so the view paints nothing. It keeps a
 * reference to the hosting SoftKeyboard service.
 */
package com.belvotor.gamekeyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.util.Log;

public class NullKeyboardView extends KeyboardView {
	SoftKeyboard host;
	public NullKeyboardView(Context context, AttributeSet attrs) {
		// The cast needs the view to be inflated with a SoftKeyboard as its context. Any other
		// context throws ClassCastException.
		super(context, attrs);
		host = (SoftKeyboard)context;
	}
	public NullKeyboardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		host = (SoftKeyboard)context;
	}
	@Override
	public void onDraw(Canvas canvas) {
		Log.d("gamepad", "NullKeyboardView: onDraw");
	}
}
