/*
 * Shows one gamepad button as an image view inside its popup. Stick buttons get the pointer circle
 * drawn over the image. Every touch is forwarded with the button's top-left corner and always
 * reported as consumed.
 */
package com.belvotor.gamekeyboard;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.ImageView;

final class ButtonView extends ImageView {
	final GamepadButton owner;
	KeyboardController host;

	public ButtonView(GamepadButton owner, KeyboardController host) {
		super(host.getContext());
		this.owner = owner;
		this.host = host;
	}
	
	@Override
	public final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (owner.isStickButton()) {
			// The pointer position is made local to this view by subtracting the button's top-left
			// corner.
			int pX = owner.scaleX(owner.pointerX) - owner.bounds.left;
			int pY = owner.scaleY(owner.pointerY) - owner.bounds.top;
			owner.drawPointer(canvas, pX, pY);
		}
	}
	
	@Override
	public final boolean onTouchEvent(MotionEvent m) {
		LatinKeyboardView.handleTouchEvent(host, m, owner.bounds.left, owner.bounds.top);
		return true;
	}
}
