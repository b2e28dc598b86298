package com.belvotor.gamekeyboard;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

/**
 * Keyboard view that draws the gamepad buttons itself and turns touches into button and stick
 * state on the attached KeyboardController.
 */
public class LatinKeyboardView extends KeyboardView implements View.OnKeyListener {

	public int activeKeyIndex = 0;

	private Context context;
	/**
	 * These colours are static, so every instance shares them, and each constructor resets them
	 * through readAttributes.
	 */
	private static int keyTextColor = Color.WHITE;

	private static int shadowColor = Color.argb(187, 0, 0, 0);
	private static int backgroundColor = Color.TRANSPARENT;
	/** Drawing scale */
	private static float scale;
	private static int keyPreviewSize;
	private static boolean pendingRedraw = false;
	private static boolean redrawing = false;
	private LayoutEditor layoutEditor;

	private KeyboardController controller;

	public long lastEventTime = 0;

	public int lastKeyIndex = 0;

	/** Off-screen bitmap used when the keyboard is drawn translucent */
	public Bitmap offscreenBitmap = null;

	/** Canvas drawing into the off-screen bitmap */
	public Canvas offscreenCanvas = null;

	/** Basic paint brush */
	private Paint textPaint;
	private Paint alphaPaint;

	private boolean touchDown = false;

	public LatinKeyboardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(attrs);
	}

	public LatinKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
	}

	/** Draws the small state indicator of button i */
	private void drawKeyIndicator(int i, Canvas canvas) {
		// Each indicator is a 5 px square on a 6 px grid set by marginX and marginY, starting 21
		// px left of centre and 3 px down. Example: width 400 and marginX 2 give x = 200 - 21 + 12
		// = 191.
		if (controller.buttons[i].enabled) {
			int centreX = canvas.getWidth() / 2;
			int centreY = 3;
			int halfWidth = 21;
			int x = centreX - halfWidth;
			int y = centreY;
			int physicalX = x + controller.buttons[i].marginX * 6;
			int physicalY = y + controller.buttons[i].marginY * 6;
			if (controller.buttons[i].pressed) {
				// Green for pressed
				textPaint.setColor(Color.GREEN);
			} else {
				// White for enabled
				textPaint.setColor(Color.WHITE);
			}
			canvas.drawRect(physicalX, physicalY, physicalX + 5, physicalY + 5,
					textPaint);
		}
	}

	/**
	 * Reads the colours from the layout attributes.
	 */
	private static void readAttributes(AttributeSet attrs) {
		// Defaults are reset first so an attribute missing from this layout does not keep a value
		// from an earlier view.
		keyTextColor = Color.WHITE;
		shadowColor = Color.argb(187, 0, 0, 0);
		backgroundColor = Color.TRANSPARENT;

		for (int i = 0; i < attrs.getAttributeCount(); i++) {
			if (attrs.getAttributeName(i).equals("keyTextColor")) {
				keyTextColor = attrs.getAttributeIntValue(i, keyTextColor);
			} else if (attrs.getAttributeName(i).equals("shadowColor")) {
				shadowColor = attrs.getAttributeIntValue(i, shadowColor);
			} else if (attrs.getAttributeName(i).equals("background")) {
				backgroundColor = attrs.getAttributeIntValue(i, backgroundColor);
			}
		}
	}

	/** Applies a touch at (x, y) to the button found there */
	private static void dispatchKeyAt(KeyboardController state, int x, int y,
			boolean pressed, boolean highlightOnly) {
		// Find the button under the point
		GamepadButton b = LayoutEditor.findButtonAt(state, x, y);

		// A touch outside every button is ignored.
		if (b != null) {
			if (b.isStickButton()) {
				if (highlightOnly) {
					b.highlighted = true;
				}

				if (pressed) {
					// The offset is scaled by 3*256/2 over the size, so a touch at the button edge
					// gives 192 and 256 is reached beyond the bounds. Example: width 120, touch 60
					// px right of centre: 3*256*60/2/120 = 192. Integer division truncates.
					state.setAxisValue(b.keyId, 
							// Centre in space of 3*w/2 * h/2
							3 * 256 * (x - b.bounds.centerX()) / 2
									/ b.bounds.width(),
							3 * 256 * (y - b.bounds.centerY()) / 2
									/ b.bounds.height(), true, true, false);
				} else {
					state.setAxisValue(b.keyId, 0, 0, true, true, false);
				}
			}
			else {
				// A nonzero outputKeyCode marks an ordinary button. Zero marks the combined buttons, which
				// are handled by keyId.
				if (b.outputKeyCode != 0) {
					if (highlightOnly) {
						b.highlighted = true;
					} else {
						// Key changed
						state.setButtonPressed(b.keyId, pressed, false, false);
					}
				} else {
					// Combined buttons press two others at once
					switch (b.keyId) {
					// 5 presses buttons 1 and 3, 6 presses 2 and 3, 7 presses 1 and 4, and 8
					// presses 2 and 4.
					case 5:
						if (highlightOnly) {
							state.buttons[1].highlighted = true;
							state.buttons[3].highlighted = true;
						} else {
							// Key changed
							state.setButtonPressed(
									state.buttons[1].keyId, pressed,
									false, false);
							state.setButtonPressed(
									state.buttons[3].keyId, pressed,
									false, false);
						}
						break;
					case 6:
						if (highlightOnly) {
							state.buttons[2].highlighted = true;
							state.buttons[3].highlighted = true;
						} else {
							// Key changed
							state.setButtonPressed(
									state.buttons[2].keyId, pressed,
									false, false);
							state.setButtonPressed(
									state.buttons[3].keyId, pressed,
									false, false);
						}
						break;
					case 7:
						if (highlightOnly) {
							state.buttons[1].highlighted = true;
							state.buttons[4].highlighted = true;
						} else {
							// Key changed
							state.setButtonPressed(
									state.buttons[1].keyId, pressed,
									false, false);
							state.setButtonPressed(
									state.buttons[4].keyId, pressed,
									false, false);
						}
						break;
					case 8:
						if (highlightOnly) {
							state.buttons[2].highlighted = true;
							state.buttons[4].highlighted = true;
						} else {
							// Key changed
							state.setButtonPressed(
									state.buttons[2].keyId, pressed,
									false, false);
							state.setButtonPressed(
									state.buttons[4].keyId, pressed,
									false, false);
						}
						break;
					}
				}

			}
		}
	}

	/** Translates a touch event into button and stick state */
	public static void handleTouchEvent(KeyboardController state,
			MotionEvent motionEvent, int visualLeft, int visualTop) {
		float x, y;
		int action = motionEvent.getAction();
		// The mask drops the pointer index bits, so secondary pointers match the POINTER_ cases.
		int actionCode = action & MotionEvent.ACTION_MASK;
		switch (actionCode) {
		case MotionEvent.ACTION_DOWN: { // 0 Pointer 1 down
			x = motionEvent.getX() + visualLeft;
			y = motionEvent.getY() + visualTop;

			dispatchKeyAt(state, (int) x, (int) y, true, false);
			break;
		}
		case MotionEvent.ACTION_POINTER_DOWN: {// 5 Pointer 2 down
			// The index comes from the action bits, and getX(index) expects exactly this index,
			// not a pointer id.
			int index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			x = motionEvent.getX(index) + visualLeft;
			y = motionEvent.getY(index) + visualTop;
			dispatchKeyAt(state, (int) x, (int) y, true, false);
			break;
		}
		case MotionEvent.ACTION_UP:// 1 Last pointer up
		case MotionEvent.ACTION_CANCEL: { // 3 Cancelled
			// Release stick
			for (int i = 0; i < state.buttons.length; i++) {
				if (state.buttons[i].isStickButton()) {
					state.setAxisValue(i, 0, 0, true, true, false);
				} else {
					if (state.buttons[i].outputKeyCode != 0) {
						if (state.buttons[i].enabled
								&& state.buttons[i].pressed) {
							state.setButtonPressed(i, false, false, false);
						}
					}

				}
			}
			break;
		}
		case MotionEvent.ACTION_POINTER_UP: {// 6 Pointer 2 up
			int index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

			x = motionEvent.getX(index) + visualLeft;
			y = motionEvent.getY(index) + visualTop;
			// This releases only the button under the lifted pointer. A finger that slid off
			// earlier was already released during MOVE.
			dispatchKeyAt(state, (int) x, (int) y, false, false);
			break;
		}
		case MotionEvent.ACTION_MOVE: { // 2 Move
			for (int i = 0; i < state.buttons.length; i++) {
				state.buttons[i].highlighted = state.buttons[i].shadowPressed;
			}

			// Every pointer is dispatched with highlightOnly set, so this pass only marks which
			// buttons are under a finger.
			for (int p = 0; p < motionEvent.getPointerCount(); p++) {
				x = motionEvent.getX(p) + visualLeft;
				y = motionEvent.getY(p) + visualTop;
				dispatchKeyAt(state, (int) x, (int) y, true, true);
			}

			// Release hover
			for (int i = 0; i < state.buttons.length; i++) {
				if (state.buttons[i].isStickButton()) {
					if (!state.buttons[i].highlighted) {
						state.setAxisValue(i, 0, 0, true, true, false);
					}
				} else {
					if (state.buttons[i].outputKeyCode != 0) {
						if (state.buttons[i].enabled
								&& state.buttons[i].pressed
								&& !state.buttons[i].highlighted) {
							// Key changed
							state.setButtonPressed(i, state.buttons[i].highlighted,
									false, false);
						}
					}

				}
			}
			// Tap only
			for (int i = 0; i < state.buttons.length; i++) {
				if (!state.buttons[i].isStickButton()) {
					if (state.buttons[i].outputKeyCode != 0) {
						if (state.buttons[i].enabled
								&& !state.buttons[i].pressed
								&& state.buttons[i].highlighted) {
							// Key changed
							state.setButtonPressed(i, state.buttons[i].highlighted,
									false, false);
						}
					}
				}
			}

			// Sleeps 50 ms on the calling thread, which throttles move handling. An interruption
			// is ignored.
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
			break;
		}
		default: {
			Toast.makeText(state.getContext(), "Unknown", Toast.LENGTH_SHORT)
					.show();
		}
		}
	}

	/**
	 * Must be called before any draw, touch or setKeyboard, since those use controller without a null
	 * check.
	 */
	public final void attachState(KeyboardController state) {

		this.controller = state;
		context = state.getContext();
		setOnKeyListener(this);

		setBackgroundDrawable(new ColorDrawable(Color.BLACK));

		Resources res = context.getResources();

		// scale is static, so the last attached view sets it for all.
		scale = state.density;

		layoutEditor = new LayoutEditor(state, this, scale);

		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(15 * scale);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTypeface(Typeface.DEFAULT);
		textPaint.setAlpha(255);

		alphaPaint = new Paint();
		alphaPaint.setAlpha(state.transparency);

		// Disable popup. Use customized drawing instead.
		super.setPreviewEnabled(false);

		keyPreviewSize = res.getDimensionPixelSize(Res.dimen.key_preview_size);
		pendingRedraw = false;
		redrawing = false;
	}

	@Override
	public void closing() {
		// touchDown is set by onTouchEvent. A synthetic UP lets the base view drop a key still
		// held when the keyboard closes.
		if (touchDown) {
			// Release the pending touch
			try {
				long eventTime = System.currentTimeMillis();
				MotionEvent upEvent = MotionEvent.obtain(eventTime,
						eventTime, MotionEvent.ACTION_UP, 0, 0, 0);
				super.onTouchEvent(upEvent);
				upEvent.recycle();
			} catch (NullPointerException e) {
			}
		}
		super.closing();
	}

	/**
	 * The key handlers only toast when pressToast is set and return false, leaving the event
	 * unhandled.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (controller != null) {
			if (controller.pressToast) {

				Toast.makeText(context, "View:dispatchKeyEvent",
						Toast.LENGTH_SHORT).show();
			}
		}
		return false;
	}

	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		if (controller != null) {
			if (controller.pressToast) {

				Toast.makeText(context, "View:dispatchKeyEventPreIme",
						Toast.LENGTH_SHORT).show();
			}
		}
		return false;
	}

	/** Override the default keyboard layout and renderer */
	public void onDraw(Canvas canvas) {
		controller.windowToken = this.getWindowToken();

		Canvas drawCanvas = canvas;
		// Below full opacity, the frame is drawn into an off-screen bitmap and composited with
		// alpha at the end.
		if (controller.transparency != 255) {
			// Check if off-screen bitmap needs re-size
			if (offscreenBitmap != null) {
				// The bitmap is recreated whenever the canvas size changes.
				if (offscreenBitmap.getWidth() != canvas.getWidth()
						|| offscreenBitmap.getHeight() != canvas.getHeight()) {
					offscreenBitmap.recycle();
					offscreenBitmap = null;
				}
			}
			if (offscreenBitmap == null) {
				offscreenCanvas = null;
				offscreenBitmap = Bitmap.createBitmap(canvas.getWidth(),
						canvas.getHeight(), Bitmap.Config.ARGB_8888);
				// Keep a reference to a new canvas
				offscreenCanvas = new Canvas(offscreenBitmap);
			}
			// Cleared every frame so earlier frames do not show through.
			offscreenBitmap.eraseColor(backgroundColor);
			drawCanvas = offscreenCanvas;
		}
		super.onDraw(drawCanvas);

		// If previous self-invoked re-draw flag is set this time, do not
		// repeat redraw once again
		if (redrawing) {
			pendingRedraw = false;
			redrawing = false;
		} else if (pendingRedraw) {
			redrawing = true;
		}

		if (controller.gamepadLayoutActive) {
			int centreX = this.getWidth() / 2;
			int centreY = this.getHeight() / 2;

			if (controller.unblockOn) {
				// Skip drawing buttons
			} else {
				int w = this.getWidth();

				if (controller.layoutEditMode) {
					if (controller.remapTargetKey >= 0) {
						// Dark band behind the centre message
						textPaint.setColor(Color.BLACK);
						drawCanvas.drawRect(0.0f, centreY - 15 * scale, w, centreY + 10 * scale, textPaint);
					} else {
						textPaint.setColor(Color.BLACK);
						drawCanvas.drawRect(0.0f, centreY - 35 * scale, w, centreY + 30 * scale, textPaint);
					}
				}

				// Buttons are drawn from last to first, so button 0 ends up on top.
				for (int i = controller.buttons.length; i > 0; i--) {
					controller.buttons[i - 1].draw(drawCanvas, controller.layoutEditMode, controller.buttons);
				}

				if (controller.layoutEditMode) {
					if (controller.remapTargetKey >= 0) {
						// Centre screen message to wait for remapping
						textPaint.setColor(Color.WHITE);
						drawCanvas.drawText("Tap a physical key",
								centreX, centreY, textPaint);
					} else if (controller.remapAxis >= 0) {
						textPaint.setColor(Color.WHITE);
						drawCanvas.drawText("Move stick to LEFT and hold 1 second",
								centreX, centreY - scale * 20, textPaint);
						drawCanvas.drawText(
								"Then make a few cycles in CLOCKWISE",
								centreX, centreY, textPaint);
						drawCanvas.drawText("Tap screen when finished",
								centreX, centreY + scale * 20, textPaint);
					} else {
						textPaint.setColor(Color.WHITE);
						drawCanvas.drawText("Drag icon to move", centreX,
								centreY - scale * 20, textPaint);
						drawCanvas.drawText("Tap icon for options",
								centreX, centreY, textPaint);
						drawCanvas.drawText("Tap empty area for more",
								centreX, centreY + scale * 20, textPaint);
					}
				}

				// LED Indicator
				if (controller.miniMapEnabled) {
					textPaint.setColor(Color.BLACK);
					if (controller.buttons[0].enabled) {
						// The band is taller when button 0 is enabled, to fit the rows for buttons
						// 1 to 4.
						drawCanvas.drawRect(this.getWidth() / 2 - 24, 2.0f, this.getWidth() / 2 + 24, 27, textPaint);

						drawKeyIndicator(1, drawCanvas);
						drawKeyIndicator(2, drawCanvas);
						drawKeyIndicator(3, drawCanvas);
						drawKeyIndicator(4, drawCanvas);
								
					} else {
						drawCanvas.drawRect(this.getWidth() / 2 - 24, 2.0f, this.getWidth() / 2 + 24, 10, textPaint);
					}
					drawKeyIndicator(9, drawCanvas);
					drawKeyIndicator(10, drawCanvas);
					drawKeyIndicator(11, drawCanvas);
					drawKeyIndicator(12, drawCanvas);
					drawKeyIndicator(13, drawCanvas);
					drawKeyIndicator(14, drawCanvas);
					drawKeyIndicator(15, drawCanvas);
					drawKeyIndicator(16, drawCanvas);
	
					drawKeyIndicator(19, drawCanvas);
					drawKeyIndicator(20, drawCanvas);
	
					drawKeyIndicator(17, drawCanvas);
					drawKeyIndicator(18, drawCanvas);
				}

			}
		}
		controller.setButtonPopupsVisible(controller.gamepadLayoutActive);

		// DARKEN keeps pixels no lighter than the background colour.
		if (backgroundColor != Color.TRANSPARENT) {
			// Background with alpha to make rest of view transparent
			drawCanvas.drawColor(backgroundColor, PorterDuff.Mode.DARKEN);
		}

		if (controller.transparency != 255) {
			alphaPaint.setAlpha(controller.transparency);
			canvas.drawBitmap(offscreenBitmap, 0, 0, alphaPaint);
		}
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		if (controller != null) {
			if (controller.pressToast) {

				Toast.makeText(context, "View:OnKey " + keyCode,
						Toast.LENGTH_SHORT).show();
			}
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (controller != null) {
			if (controller.pressToast) {
				Toast.makeText(context, "View:OnKeyDown " + keyCode,
						Toast.LENGTH_SHORT).show();

			}
		}
		return false;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (controller != null) {
			if (controller.pressToast) {

				Toast.makeText(context, "View:OnKeyPreIme " + keyCode,
						Toast.LENGTH_SHORT).show();
			}
		}
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (controller != null) {
			if (controller.pressToast) {
				Toast.makeText(context, "View:OnKey " + keyCode, Toast.LENGTH_SHORT).show();

			}
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		// Every touch clears a pending remap target first.
		controller.clearRemapTarget();

		// During axis calibration only an exact ACTION_UP ends it, and the touch does not reach
		// the button handlers.
		if (controller.remapAxis >= 0) {
			// A tap ends the axis calibration
			int action = motionEvent.getAction();
			switch (action) {
			case MotionEvent.ACTION_UP: { // 1 up
				controller.cancelAxisRemap(false);
				break;
			}
			default: {
				// Do nothing
			}
			}
		}

		else if (controller.gamepadLayoutActive) {
			if (controller.layoutEditMode) {
				layoutEditor.onTouchEvent(motionEvent);
			} else {
				int action = motionEvent.getAction();
				switch (action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN: // 0 Pointer 1 down
				{
					touchDown = true;
					break;
				}
				case MotionEvent.ACTION_UP: // 1 up
				case MotionEvent.ACTION_CANCEL: // 3 Cancelled
				{
					touchDown = false;
					break;
				}
				default: {
				}
				}
				
				handleTouchEvent(controller, motionEvent, 0, 0);
			}
		}

		// Exceptions from the base handler are swallowed. The method always returns true, so every
		// touch is consumed.
		try {
			super.onTouchEvent(motionEvent);
		} catch (ArithmeticException e) {
			
		} catch (NullPointerException e) {
		}

		return true;
	}

	/**
	 * Sync up change of keyboard.
	 * 
	 * @param keyboard
	 *            the keyboard
	 */
	public void setKeyboard(Keyboard keyboard) {
		// updatingPrefs stays true only while the layout is rebuilt.
		controller.updatingPrefs = true;
		setPopupOffset(0, 0);

		// The background is opaque only at full opacity. Otherwise onDraw's alpha compositing
		// covers it.
		if (controller.transparency == 255) {
			getBackground().setAlpha(255);
		} else {
			getBackground().setAlpha(0);
		}

		if (controller.gamepadLayoutActive) {
			// Buttons are laid out to the keyboard's minimum width before the base view gets the
			// keyboard.
			controller.layoutButtons(keyboard.getMinWidth(), scale);
			setPreviewEnabled(false);
		} else {
			controller.setButtonPopupsVisible(false);
			setPreviewEnabled(true);
		}

		controller.updatingPrefs = false;

		super.setKeyboard(keyboard);
	}

}
