/*
 * Models one on-screen gamepad control: its rectangle, the key codes it reads and sends, its press
 * flags and, for sticks, a pointer offset. Static tables turn a key id into a preference key, a
 * label, a drawable or an Android key code, and fromKeyCode reverses the code mapping for ids 1 to
 * 4 and 9 to 20. Placing a button takes three steps: setBounds for size, setPositionFromAxis or
 * moveRelativeTo for position, and applyDrawableBounds so the icon follows. draw paints onto a
 * shared canvas, while updatePopup shows the same button in its own PopupWindow holding a
 * ButtonView.
 */
package com.belvotor.gamekeyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.belvotor.gamekeyboard.res.DrawableRes;
import com.belvotor.gamekeyboard.res.StringRes;

public final class GamepadButton {
	/**
	 * Width and height come from setBounds and the corner from the positioning methods; the popup,
	 * the icon and the pointer all read it.
	 */
	public Rect bounds = null;
	public int inputKeyCode = 0;
	public int outputKeyCode = 0;
	public int marginX;
	public int marginY;
	public int axisX; // relative margin used by setPositionFromAxis
	public int axisY;
	public int scale = 10; // graphical scale of the button, 10 is standard size
	public int shapeType = 0;
	public int pointerX = 0; // stick pointer offset from the center, see scaleX/scaleY
	public int pointerY = 0;
	
	public int sentX = 0;
	public int sentY = 0;
	public int peakX = 0;
	public int peakY = 0; 

	public boolean pressed = false;
	public boolean shadowPressed = false;
	public boolean highlighted = false;
	public boolean enabled = false;
	/**
	 * Holds the last value given to setEnabled; setAxis can clear enabled without touching it.
	 */
	public boolean enabledSnapshot = false;
	public int keyId = -1;
	/**
	 * Set once in the constructor; while it is false, icon and paint stay null and draw and
	 * applyDrawableBounds do nothing.
	 */
	public boolean hasIcon = false;
	private Drawable icon = null;
	private Paint paint = null;
	private PopupWindow popup = null;
	private int[] location = null; // reused buffer for the host view location
	/**
	 * Set by setPopupPending; the next updatePopup reapplies transparency and size, repositions
	 * the popup, and then clears it.
	 */
	private boolean popupPending = false;

	/**
	 * Key ids 25 and 26 become stick shapes 3 and 4. Every id with an icon loads it at once, so
	 * that id needs an entry in getDrawableRes.
	 */
	GamepadButton(Context context, int keyId) {
		bounds = new Rect(0, 0, 0, 0);
		location = new int[2];
		enabled = false;
		pressed = false;
		shadowPressed = false;
		highlighted = false;
		this.keyId = keyId;
		this.outputKeyCode = 0;
		// direction sub-buttons have no icon of their own
		if ((keyId < 5 || keyId > 8)
			&& (keyId < 21 || keyId > 24)
			&& (keyId < 27 || keyId > 30))
			hasIcon = true;
		if (hasIcon) icon = context.getResources().getDrawable(getDrawableRes(this.keyId));
		if (keyId == 25 || keyId == 26)
		{
			shapeType = keyId == 25 ? 3 : 4;
		}
		if (hasIcon) {
			paint = new Paint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(0xff800000);
			paint.setAntiAlias(true);
			paint.setStrokeWidth(5);
			paint.setTextSize(16);
		}
	}

	/**
	 * Returns the left or top edge of a box whose center is given by relativeMargin. With
	 * available 480 and size 100, margin 60 gives 10, margin -60 gives 370 and margin 0 gives 190.
	 */
	private static int computeStart(int available, int size, int relativeMargin) {
		if (relativeMargin > 0) {
			return relativeMargin - size / 2; // measure from left top
		} else if (relativeMargin < 0) {
			return available + relativeMargin - size / 2; // measure from right bottom
		}
		return (available - size) / 2; // center position
	}

	/**
	 * Turns a left edge into the center margin that computeStart reads: positive counts from the
	 * left, negative from the right, 0 is centered. With screenWidth 800 and width 100, requestedX
	 * 100 returns 150, and requestedX 600 (center 650, past 400) returns -150. computeStart(800,
	 * 100, …) maps these back to 100 and 600.
	 */
	public static int clampPosition(int screenWidth, int width, int requestedX, int requestedDir) {
		int newX = requestedX + width / 2;
		int dir = 0;
		if (requestedDir == 0) {
			// calculate nearest boundary
			if (newX < (screenWidth / 2)) {
				dir = 1;
			} else if (newX > (screenWidth / 2)) {
				dir = -1;
			}
		} else {
			dir = requestedDir;
		}
		if (dir < 0) {
			newX = newX - screenWidth; // measured from right
		} else if (dir == 0) {
			newX = 0; // centered
		}
		return newX;
	}
	
	/**
	 * Ids with no stored setting, such as 5 to 8 and 21 to 24, give null.
	 */
	public static String getPrefKey(int buttonId) {
		String keyResId = null;
		switch (buttonId) {
		case 0:	keyResId = "pref_key_button_dpad"; break;
		case 1:	keyResId = "pref_key_button_up"; break;
		case 2:	keyResId = "pref_key_button_down"; break;
		case 3:	keyResId = "pref_key_button_left"; break;
		case 4:	keyResId = "pref_key_button_right"; break;
		case 9:	keyResId = "pref_key_button_a"; break;
		case 10:	keyResId = "pref_key_button_b"; break;
		case 11:	keyResId = "pref_key_button_c"; break;
		case 12:	keyResId = "pref_key_button_x"; break;
		case 13:	keyResId = "pref_key_button_y"; break;
		case 14:	keyResId = "pref_key_button_z"; break;
		case 15:	keyResId = "pref_key_button_lb"; break;
		case 16:	keyResId = "pref_key_button_rb"; break;
		case 17:	keyResId = "pref_key_button_start"; break;
		case 18:	keyResId = "pref_key_button_select"; break;
		case 19:	keyResId = "pref_key_button_l2"; break;
		case 20:	keyResId = "pref_key_button_r2"; break;
		case 25:	keyResId = "pref_key_button_left_stick"; break;
		case 26:	keyResId = "pref_key_button_right_stick"; break;
		}
		return keyResId;
	}

	/**
	 * Covers the same ids as getPrefKey plus the diagonals 5 to 8; any other id gives null.
	 */
	public static String getLabel(Context context, int buttonId) {
		String keyResId = null;
		switch (buttonId) {
		case 0:	keyResId = context.getString(StringRes.button_dpad); break;
		case 1:	keyResId = context.getString(StringRes.button_up); break;
		case 2:	keyResId = context.getString(StringRes.button_down); break;
		case 3:	keyResId = context.getString(StringRes.button_left); break;
		case 4:	keyResId = context.getString(StringRes.button_right); break;
		case 5:	keyResId = context.getString(StringRes.button_up_left); break;
		case 6:	keyResId = context.getString(StringRes.button_down_left); break;
		case 7:	keyResId = context.getString(StringRes.button_up_right); break;
		case 8:	keyResId = context.getString(StringRes.button_down_right); break;
		case 9:	keyResId = context.getString(StringRes.button_a); break;
		case 10:	keyResId = context.getString(StringRes.button_b); break;
		case 11:	keyResId = context.getString(StringRes.button_c); break;
		case 12:	keyResId = context.getString(StringRes.button_x); break;
		case 13:	keyResId = context.getString(StringRes.button_y); break;
		case 14:	keyResId = context.getString(StringRes.button_z); break;
		case 15:	keyResId = context.getString(StringRes.button_lb); break;
		case 16:	keyResId = context.getString(StringRes.button_rb); break;
		case 17:	keyResId = context.getString(StringRes.button_start); break;
		case 18:	keyResId = context.getString(StringRes.button_select); break;
		case 19:	keyResId = context.getString(StringRes.button_l2); break;
		case 20:	keyResId = context.getString(StringRes.button_r2); break;
		case 25:	keyResId = context.getString(StringRes.button_left_stick); break;
		case 26:	keyResId = context.getString(StringRes.button_right_stick); break;
		default:
			break;
		}
		return keyResId;
	}

	/**
	 * The radius is a sixth of the button width, and pX and pY are in the coordinates of the
	 * canvas passed in.
	 */
	void drawPointer(Canvas canvas, int pX, int pY) {
		canvas.drawCircle(pX, pY, bounds.width() / 6, paint);
	}
	
	/**
	 * Ids with no hardware key, such as 0, 5 to 8, 25 and 26, give 0.
	 */
	public static int toKeyCode(int keyId) {
		int code = 0;
		switch (keyId) {
		case 1:	code = KeyEvent.KEYCODE_DPAD_UP; break;
		case 2:	code = KeyEvent.KEYCODE_DPAD_DOWN; break;
		case 3:	code = KeyEvent.KEYCODE_DPAD_LEFT; break;
		case 4:	code = KeyEvent.KEYCODE_DPAD_RIGHT; break;
		case 9:	code = KeyEvent.KEYCODE_BUTTON_A; break;
		case 10:	code = KeyEvent.KEYCODE_BUTTON_B; break;
		case 11:	code = KeyEvent.KEYCODE_BUTTON_C; break;
		case 12:	code = KeyEvent.KEYCODE_BUTTON_X; break;
		case 13:	code = KeyEvent.KEYCODE_BUTTON_Y; break;
		case 14:	code = KeyEvent.KEYCODE_BUTTON_Z; break;
		case 15:	code = KeyEvent.KEYCODE_BUTTON_L1; break;
		case 16:	code = KeyEvent.KEYCODE_BUTTON_R1; break;
		case 17:	code = KeyEvent.KEYCODE_BUTTON_START; break;
		case 18:	code = KeyEvent.KEYCODE_BUTTON_SELECT; break;
		case 19:	code = KeyEvent.KEYCODE_BUTTON_L2; break;
		case 20:	code = KeyEvent.KEYCODE_BUTTON_R2; break;
		}
		return code;
	}

	/**
	 * Reverses toKeyCode; an unmatched code gives -1, the same value keyId starts with.
	 */
	public static int fromKeyCode(int keyCode) {
		int keyId = -1;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:	keyId = 1; break;
		case KeyEvent.KEYCODE_DPAD_DOWN:	keyId = 2; break;
		case KeyEvent.KEYCODE_DPAD_LEFT:	keyId = 3; break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:	keyId = 4; break;
		case KeyEvent.KEYCODE_BUTTON_A:	keyId = 9; break;
		case KeyEvent.KEYCODE_BUTTON_B:	keyId = 10; break;
		case KeyEvent.KEYCODE_BUTTON_C:	keyId = 11; break;
		case KeyEvent.KEYCODE_BUTTON_X:	keyId = 12; break;
		case KeyEvent.KEYCODE_BUTTON_Y:	keyId = 13; break;
		case KeyEvent.KEYCODE_BUTTON_Z:	keyId = 14; break;
		case KeyEvent.KEYCODE_BUTTON_L1:	keyId = 15; break;
		case KeyEvent.KEYCODE_BUTTON_R1:	keyId = 16; break;
		case KeyEvent.KEYCODE_BUTTON_START:	keyId = 17; break;
		case KeyEvent.KEYCODE_BUTTON_SELECT:	keyId = 18; break;
		case KeyEvent.KEYCODE_BUTTON_L2:	keyId = 19; break;
		case KeyEvent.KEYCODE_BUTTON_R2:	keyId = 20; break;
		}
		return keyId;
	}

	private static int getDrawableRes(int buttonId) {
		int keyResId = 0;
		switch (buttonId) {
		case 0:	keyResId = DrawableRes.button_dpad; break;
		case 1:	keyResId = DrawableRes.button_up; break;
		case 2:	keyResId = DrawableRes.button_down; break;
		case 3:	keyResId = DrawableRes.button_left; break;
		case 4:	keyResId = DrawableRes.button_right; break;
		case 9:	keyResId = DrawableRes.button_a; break;
		case 10:	keyResId = DrawableRes.button_b; break;
		case 11:	keyResId = DrawableRes.button_c; break;
		case 12:	keyResId = DrawableRes.button_x; break;
		case 13:	keyResId = DrawableRes.button_y; break;
		case 14:	keyResId = DrawableRes.button_z; break;
		case 15:	keyResId = DrawableRes.button_lb; break;
		case 16:	keyResId = DrawableRes.button_rb; break;
		case 17:	keyResId = DrawableRes.button_start; break;
		case 18:	keyResId = DrawableRes.button_select; break;
		case 19:	keyResId = DrawableRes.button_l2; break;
		case 20:	keyResId = DrawableRes.button_r2; break;
		case 25:	keyResId = DrawableRes.button_left_stick; break;
		case 26:	keyResId = DrawableRes.button_right_stick; break;
		}
		return keyResId;
	}

	/**
	 * postInvalidate lets this run off the UI thread; it does nothing until a popup has been
	 * created.
	 */
	public final void invalidatePopup() {
		if (popup != null)
			popup.getContentView().postInvalidate();
	}
	
	public final void setBounds(int w, int h) {
		bounds.set(0, 0, w, h);
	}

	/**
	 * The axis value is scaled, halved and used as a center margin. For example, axisX 100 at
	 * scale 1.5 gives 75, which puts the center 75 pixels from the left edge.
	 */
	public final void setPositionFromAxis(int width, int height, float scale) {
		final int x = computeStart(width, bounds.width(), (int)(axisX * scale / 2));
		final int y = computeStart(height, bounds.height(), (int)(axisY * scale / 2));
		bounds.offsetTo(x, y);
	}

	/**
	 * @param canvas
	 * @param mainPressed if true, pressed buttons are drawn dimmed and pressed d-pad directions are outlined.
	 * @param allButtons all buttons indexed by key id; entries 1 to 4 are checked for the d-pad.
	 */
	public final void draw(Canvas canvas, boolean mainPressed, GamepadButton[] allButtons) {
		if (hasIcon && enabled) {
			if (hasIcon) {
				// The icon is dimmed only while the main control is also pressed. Alpha is set on
				// every call because the drawable keeps the last value.
				if (pressed && mainPressed)
					icon.setAlpha(112);
				else
					icon.setAlpha(255);
				icon.draw(canvas);
			}
			// After applyDrawableBounds the icon and button centers match, so the pointer lands at
			// scaleX and scaleY.
			if (isStickButton())
				drawPointer(canvas, icon.getBounds().centerX() - bounds.centerX()
					+ scaleX(pointerX), 
					icon.getBounds().centerY() - bounds.centerY()
					+ scaleY(pointerY));
			if (keyId == 0 && mainPressed) {
				if (allButtons[1].pressed)
					canvas.drawRect(allButtons[1].bounds, paint);
				if (allButtons[2].pressed)
					canvas.drawRect(allButtons[2].bounds, paint);
				if (allButtons[3].pressed)
					canvas.drawRect(allButtons[3].bounds, paint);
				if (allButtons[4].pressed)
					canvas.drawRect(allButtons[4].bounds, paint);
			}
		}
	}
	
	/**
	 * The offsets are multiplied by the screen factor and by this button's scale over 20. For
	 * example, x 40 at scale 2 with this.scale 10 puts the left edge at main left + 40.
	 */
	public final void moveRelativeTo(GamepadButton main, int x, int y, float scale) {
		final Rect mainBounds = main.bounds;
		bounds.offsetTo(
			mainBounds.left + (int) (x * scale * this.scale / 20.0F),
			mainBounds.top + (int)(y * scale * this.scale / 20.0F));
	}

	/**
	 * Dismisses the popup when the button is disabled or mainPressed is false, and creates it on
	 * first use. It is resized only when new or pending, and moved only when new, pending or
	 * hidden, so moving a visible popup needs setPopupPending first.
	 */
	public final void updatePopup(KeyboardController keyboard, boolean mainPressed) {
		if (!enabled || !mainPressed) {
			if (popup != null && popup.isShowing())
				popup.dismiss();
			return;
		}

		boolean showPopup = false;
		if (popup == null) {
			final ImageView content = new ButtonView(this, keyboard);
			content.setBackgroundResource(getDrawableRes(keyId));
			popup = new PopupWindow(keyboard.getContext());
			// Clipping, background and animation are turned off, and the popup never takes the
			// input method.
			popup.setClippingEnabled(false);
			popup.setBackgroundDrawable(null);
			popup.setAnimationStyle(0);
			popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
			popup.setContentView(content);
			popup.setTouchable(true);
			popup.setOutsideTouchable(false);
			
			showPopup = true;
		}
		if (popupPending) {
			showPopup = true;
			popupPending = false;
		}
		if (showPopup) {
			final Drawable contentBackground = popup.getContentView().getBackground();
			if (contentBackground != null)
				contentBackground.setAlpha(keyboard.transparency);
			if (popup.getWidth() != bounds.width())
				popup.setWidth(bounds.width());
			if (popup.getHeight() != bounds.height())
				popup.setHeight(bounds.height());
		}
		if (showPopup || !popup.isShowing()) {
			final View host = keyboard.getKeyboardView();
			if (host != null) {
				// Bounds are relative to the keyboard view, so they are shifted by the view's
				// place in the window, less the keyboard height offset. For example, left 50 and
				// top 30 with the view at (0, 600) and an offset of 20 give window position (50,
				// 610).
				final int bezelMargin = keyboard.keyboardHeightOffset();
				host.getLocationInWindow(location);
				final int offsetX = 0 - location[0];
				final int offsetY = bezelMargin - location[1];
				if (popup.isShowing()) {
					popup.update(bounds.left - offsetX, bounds.top - offsetY, bounds.width(), bounds.height());
				} else {
					popup.showAtLocation(host,
						Gravity.NO_GRAVITY,
						bounds.left - offsetX, bounds.top - offsetY);
				}
			}
		}
	}
	
	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
		this.enabledSnapshot = enabled;
	}

	public final void setPopupPending() {
		this.popupPending = true;
	}

	/**
	 * A -1 on either axis disables the button. No value enables it again, and enabledSnapshot
	 * keeps the value from setEnabled.
	 */
	public final void setAxis(int x, int y) {
		if (x == -1 || y == -1) {
			this.enabled = false;
		}
		this.axisX = x;
		this.axisY = y;
	}

	/**
	 * Must follow positioning, because draw paints the icon at whatever bounds it was last given.
	 */
	public final void applyDrawableBounds() {
		if (hasIcon)
			icon.setBounds(bounds.left, bounds.top + 0,
				bounds.right, bounds.bottom + 0);
	}
	
	/**
	 * Computes width × jx × 2 / 3 / 256 in integer steps, left to right. With width 90 and jx 128
	 * that is 23040, then 7680, then 30, so the result is center + 30.
	 */
	public final int scaleX(int jx) {
		return bounds.centerX() + bounds.width() * jx * 2/3 / 256;
	}
	
	/**
	 * Shapes 3, 4 and 7 get the pointer circle, both in draw and in ButtonView.
	 */
	public final boolean isStickButton() {
		return shapeType == 3 || shapeType == 4 || shapeType == 7;
	}

	public final int scaleY(int jy) {
		return bounds.centerY() + bounds.height() * jy * 2/3 / 256;
	}

}
