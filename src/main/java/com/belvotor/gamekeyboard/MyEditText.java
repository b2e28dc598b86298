/*
 * Extends EditText so that, once a MacroEditDialog is attached, every selection or cursor move
 * makes that dialog update its cursor and refresh its controls.
 */
package com.belvotor.gamekeyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class MyEditText extends EditText {
	MacroEditDialog selectionListener = null;
	boolean ignoreSelection = false;
	public MyEditText(Context context) {
		super(context);
	}
	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public MyEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	final public void setSelectionListener(MacroEditDialog listener) {
		selectionListener = listener;
	}
	/**
	 * The ignoreSelection flag lets the owner make selection changes without triggering the
	 * dialog. The dialog's updateCursor runs before its refreshControls.
	 */
	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		if (selectionListener != null) {
			if (!ignoreSelection) {
				selectionListener.updateCursor();
				selectionListener.refreshControls();
			}
		}
	}
}
