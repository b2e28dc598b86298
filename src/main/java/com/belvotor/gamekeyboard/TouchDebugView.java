/*
 * Shows incoming input on a full surface for testing: key presses, and the current touch pointers
 * with their coordinates. Key and touch callbacks both end in drawDebugInfo, which locks the
 * surface, draws the event and keeps a copy of any touch in motionCopy so later redraws can show
 * it again. Each event restarts message 1 on the handler two seconds ahead, and the update and
 * refresh methods choose whether a redraw shows the kept touch or the help text. The view reports
 * itself as a text editor so the input method attaches to it.
 */
package com.belvotor.gamekeyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.text.InputType;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.belvotor.utility.CharKeyMapper;

final class TouchDebugView extends SurfaceView implements SurfaceHolder.Callback
{
	/**
	 * Shared with the owning editor: isOwnPackage gates back-key handling and the startup message,
	 * and the input connection is cached there.
	 */
	final GamepadEdit editor;
	boolean needsInit = true;
	/**
	 * A private copy of the last touch, recycled before it is replaced or once the touch has
	 * ended.
	 */
	MotionEvent motionCopy = null;
	MotionEvent pendingEvent = null;
	private Paint[] pointerPaints = new Paint[10];
	private int[] pointerColors = new int[10];
	private Paint textPaint;
	private Context context;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Set in surfaceChanged relative to a 480-pixel reference; every text size and offset is
	 * multiplied by it.
	 */
	private float scale;
	Handler handler;
	/**
	 * The label of the last action that was not a move, shown before ":M" on later moves.
	 */
	String lastAction;
	
	public TouchDebugView(GamepadEdit editor, Context ctx) {
		super(ctx);
		this.editor = editor;
		this.scale = 1;
		this.handler = new KeyboardHandler(this);
		this.lastAction = null;
		init(ctx);
	}

	/**
	 * getSource exists from Gingerbread on; earlier platforms, or a missing method, give 0.
	 */
	private static int getSourceId(InputEvent m) {
		int src = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			try { src = m.getSource(); }
			catch (NoSuchMethodError ignore) {}
		}
		return src;
	}
	
	final void drawHelpText() {
		SurfaceHolder holder = getHolder();
		if (holder == null) return;
		// lockCanvas gives null while no surface is ready, and then nothing is drawn.
		Canvas canvas = holder.lockCanvas();
		if (canvas == null) return;
		canvas.drawColor(Color.BLACK);
		canvas.drawText("Show GK to edit", 10*scale, 15*scale, textPaint);
		canvas.drawText("Hide GK to test touch emulation", 10*scale, 30*scale, textPaint);
		holder.unlockCanvasAndPost(canvas);
	}

	/**
	 * type is a bit set: 1 mouse motion, 2 mouse button, 8 key, 0x10 trackball and 0x20 touch.
	 * This class sends only 8 and 0x20, and 0 redraws just the kept touch. m must be non-null for
	 * 1, 0x10 and 0x20, and k must be non-null for 8.
	 */
	final void drawDebugInfo(int type, int src, int devId, MotionEvent m, KeyEvent k)
	{
		Canvas canvas = null;
		final SurfaceHolder holder = getHolder(); 
		try {
			synchronized(holder) {
				canvas = holder.lockCanvas(null);
				if (canvas != null) {
					final int indent = (int)(10*scale);
					final int firstLineY = (int)(15*scale);
					final int secondLineY = (int)(35*scale);
					
					// A pending redraw is cancelled and restarted below for any real event, so
					// message 1 fires two seconds after the latest event.
					handler.removeMessages(1);
					canvas.drawColor(Color.BLACK);
					if ((type & 1) != 0) {
						canvas.drawText("Mouse Motion detected", indent, firstLineY, textPaint);
						canvas.drawText("src:"+ Integer.toHexString(src) +" deviceID:"+ devId
								+" x="+ m.getX() +" y="+ m.getY(),
								indent, secondLineY, textPaint);
					}
					if ((type & 2) != 0)
					{
						canvas.drawText("Mouse Button detected", indent, firstLineY, textPaint);
					}
					if ((type & 0x10) != 0) {
						canvas.drawText("Trackball Motion detected", indent, firstLineY, textPaint);
						canvas.drawText("src:"+ Integer.toHexString(src) +" deviceID:"+ devId
								+" x="+ String.format("%.2f", m.getX())
								+" y="+ String.format("%.2f", m.getY()),
								indent, secondLineY, textPaint);
					}
					if ((type & 8) != 0) {
						final int code = k.getKeyCode();
						canvas.drawText("" + (code == KeyEvent.KEYCODE_BACK && !k.isAltPressed() ? "Back" : CharKeyMapper.keyCodeToString(code)),
							indent, firstLineY, textPaint);
						canvas.drawText(k.getAction() == KeyEvent.ACTION_DOWN ? "DN" : "UP",
							screenWidth - 55*scale, firstLineY, textPaint);
					}
					if ((type & 0x20) != 0) {
						if (motionCopy != null) motionCopy.recycle();
						// The platform may reuse the dispatched event, so a copy is kept; the
						// older copy goes back to the pool first.
						motionCopy = MotionEvent.obtain(m);
					}
					if (motionCopy != null) {
						drawTouchPoints(canvas, motionCopy);
					}
					if (type != 0) {
						handler.sendEmptyMessageDelayed(1, 2000);
					}
				}
			}
		} finally {
			// Unlocking in finally releases the surface even if drawing throws.
			if (canvas != null)
				holder.unlockCanvasAndPost(canvas);
		}
	}
	
	private void init(Context ctx) {
		this.context = ctx;
		this.textPaint = new Paint();
		textPaint.setColor(Color.GRAY);
		textPaint.setTextSize(16*scale);
		textPaint.setAntiAlias(true);
		pointerColors[0] = Color.BLUE;
		pointerColors[1] = Color.RED;
		pointerColors[2] = Color.GREEN;
		pointerColors[3] = Color.YELLOW;
		pointerColors[4] = Color.CYAN;
		pointerColors[5] = Color.MAGENTA;
		pointerColors[6] = Color.DKGRAY;
		pointerColors[7] = Color.WHITE;
		pointerColors[8] = Color.LTGRAY;
		pointerColors[9] = Color.GRAY;
		for (int i = 0; i < 10; ++i) {
			this.pointerPaints[i] = new Paint();
			this.pointerPaints[i].setColor(pointerColors[i]);
		}
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		getHolder().addCallback(this);
	}
	
	/**
	 * Draws a header with the pointer count and action label. Then, for each pointer id 0 to 4, it
	 * draws a crosshair, a text row and a circle, filled while held and outlined for the pointer
	 * going up.
	 */
	private void drawTouchPoints(Canvas canvas, MotionEvent m)
	{
		final int total = m.getPointerCount();
		final int max = Math.min(10, total);
		if (canvas != null) {
			String actionDesc;
			int fingerIndex = 0;
			boolean hasFingers = false;
			float secondColumnX = 70*scale;
			final int headerY = (int)(55*scale);
			final float indent = 10*scale;
			canvas.drawText("Touch Point: "+ max, indent, headerY, textPaint);
			switch (m.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: hasFingers = true; actionDesc = "DN"; break;
			case MotionEvent.ACTION_UP: hasFingers = false; actionDesc = "UP"; break;
			case MotionEvent.ACTION_MOVE: hasFingers = true; actionDesc = lastAction != null ? lastAction+":M" : "MOVE"; break;
			case MotionEvent.ACTION_CANCEL: hasFingers = true; actionDesc = "CANCEL"; break;
			case MotionEvent.ACTION_OUTSIDE: hasFingers = true; actionDesc = "OUTSIDE"; break;
			case MotionEvent.ACTION_POINTER_DOWN:
				actionDesc = "PDN";
				hasFingers = true;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// Index of the pointer going up. For every other action fingerIndex stays 0, so
				// pointer 0 takes hasFingers and ACTION_UP draws it outlined.
				fingerIndex = (m.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
				actionDesc = "PUP";
				hasFingers = false;
				break;
			default: actionDesc = "unknown"; hasFingers = true;
			}
			// Moves keep the earlier label, giving for example "PDN:M" after a second finger goes
			// down.
			if (m.getAction() != MotionEvent.ACTION_MOVE) {
				lastAction = actionDesc;
			}
			canvas.drawText(actionDesc, screenWidth - 55*scale, headerY, textPaint);
			for (int fi = 0; fi < max; fi++)
			{
				final int id = m.getPointerId(fi);
				if (id > 4) continue;
				final int x = (int)m.getX(fi), y = (int)m.getY(fi);
				final Paint touchColor = pointerPaints[id];
				final float pressure = m.getPressure(fi);
				final float sizeValue = m.getSize(fi);
				boolean upDownAffected = true;
				if (fingerIndex == fi) { // pointer affected by this action
					upDownAffected = hasFingers;
				}
				// The paints are shared across calls, so the fill style is restored before the
				// stroke style may be set again.
				touchColor.setStyle(Paint.Style.FILL);
				canvas.drawLine(0, y, screenWidth, y, touchColor);
				canvas.drawLine(x, 0, x, screenHeight, touchColor);
				// Each pointer id has its own row below the header at ((id + 3) × 20 + 15) ×
				// scale, for example 75 for id 0 and 155 for id 4 at scale 1.
				final int rowY = (int)((((id+2) + 1) * 20 + 15) * scale);
				canvas.drawText("x"+id+"="+x, indent, rowY, textPaint);
				canvas.drawText("y"+id+"="+y, secondColumnX, rowY, textPaint);
				canvas.drawText("id"+id+"="+id, screenWidth - 55*scale, rowY, textPaint);
				if (!upDownAffected) {
					touchColor.setStyle(Paint.Style.STROKE);
				}
				canvas.drawCircle(x, y, 40*scale, touchColor);
			}
		}
		if (m.getPointerCount() <= 0) {
			canvas.drawColor(Color.BLACK);
		}
	}
	
	/**
	 * Redraws what the view holds now: the last touch points, or the help text when none is
	 * left. Message 1 does the work, so a pending one is replaced.
	 */
	static void refresh(TouchDebugView view) {
		view.handler.removeMessages(1);
		view.handler.sendEmptyMessage(1);
	}

	/**
	 * A touch that has ended (up or cancel) is dropped, so the next redraw no longer shows it.
	 */
	final void updateTouchState() {
		if (motionCopy != null) {
			int action = motionCopy.getAction() & MotionEvent.ACTION_MASK;
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				motionCopy.recycle();
				motionCopy = null;
			}
		}
	}

	/**
	 * With no finger left, the down / up label is forgotten, so a new move reads "MOVE".
	 */
	final void updateButtonState() {
		if (motionCopy == null) {
			lastAction = null;
		}
	}

	/**
	 * A motion still waiting to be shown is dropped; only the kept touch is redrawn.
	 */
	final void updateStickState() {
		if (pendingEvent != null) {
			pendingEvent.recycle();
			pendingEvent = null;
		}
	}

	/**
	 * Draws the screen from the kept state and, while a touch is still held, checks again in two
	 * seconds.
	 */
	final void scheduleRefresh() {
		if (motionCopy == null) {
			drawHelpText();
		} else {
			drawDebugInfo(0, 0, 0, null, null);
			handler.sendEmptyMessageDelayed(1, 2000);
		}
	}

	// =================== event forwarding ===================
	private void logKeyEvent(KeyEvent event) {
		int src = getSourceId(event);
		invalidate();
		drawDebugInfo(8, src, event.getDeviceId(), null, event);
	}

	/**
	 * Whether a back key coming from the "gamekeyboard" input device is consumed here.
	 */
	private boolean isEmulatedGamepad(int keyCode, KeyEvent event) {
		// Consumed only for the back key from a device named "gamekeyboard", on Gingerbread or
		// later, with editor.isOwnPackage set; anything else falls through to the default
		// handling.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD &&
			editor.isOwnPackage &&
			keyCode == KeyEvent.KEYCODE_BACK &&
			event.getDevice() != null &&
			"gamekeyboard".equals(event.getDevice().getName());
	}

    /**
     * Returning true lets the input method connect to this view.
     */
    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
    	// Sets input type none with the "gk_test" private option. When the superclass gives no
    	// connection, one BaseInputConnection is made and cached in the editor for later calls.
    	InputConnection ret = super.onCreateInputConnection(outAttrs);
    	outAttrs.inputType = InputType.TYPE_NULL;
    	outAttrs.privateImeOptions = "gk_test";
    	if (ret == null) {
			if (editor.inputConnection == null) {
				editor.inputConnection = new BaseInputConnection(this, false);
			}
    		ret = editor.inputConnection;
    	}
        return ret;
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key is shown, including the ones passed on to the default handling.
		logKeyEvent(event);
		return isEmulatedGamepad(keyCode, event) || super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		logKeyEvent(event);
		return isEmulatedGamepad(keyCode, event) || super.onKeyUp(keyCode, event);
	}

	/**
	 * Down, up, move and pointer down or up are drawn and other actions are ignored. true is
	 * always returned, so the view keeps receiving the gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent m) {
		int srcId = getSourceId(m);
		switch (m.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			invalidate();
			drawDebugInfo(0x20, srcId, m.getDeviceId(), m, null);
			if ((m.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
				// Moves also pause the calling thread for 10 ms after drawing.
				try { Thread.sleep(10); } catch (InterruptedException e) {}
			}
			break;
		default: break;
		}

		return true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// needsInit lets message 3 go out only on the first surface change, 500 ms later, and only
		// for the own package.
		if (this.needsInit) {
			this.needsInit = false;
			if (editor.isOwnPackage) {
				this.handler.sendEmptyMessageDelayed(3, 500);
			}
		}
		screenWidth = width;
		screenHeight = height;
		// The larger side sets the scale. For example, a 1080 × 1920 surface gives 1920 / 480 = 4
		// and 64-pixel text.
		if (screenWidth > screenHeight) {
			this.scale = (float)screenWidth / 480;
		} else {
			this.scale = (float)screenHeight / 480;			
		}
		textPaint.setTextSize(16*scale);
		drawHelpText();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

}
