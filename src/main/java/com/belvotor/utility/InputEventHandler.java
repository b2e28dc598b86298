package com.belvotor.utility;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * Turns the controller's touches, stick moves, buttons and keys into injector commands, one line
 * per call, with screen points in pixels. In mouse mode it also keeps the pointer and shows it as an
 * overlay.
 */
public final class InputEventHandler {
    final Context context;
    final InjectService injectService;
    final int icon;
    // Axis message the controller re-armed last; -1 for none.
    public int pendingAxis = -1;
    public int pointerX = 0;
    public int pointerY = 0;
    private boolean mouseDown = false;
    private ImageView overlay = null;
    private boolean overlayShown = false;

    public InputEventHandler(Context ctx, InjectService inject, int icon) {
        context = ctx;
        injectService = inject;
        this.icon = icon;
    }

    public final void sendPress(int x, int y) {
        injectService.send("press " + x + " " + y);
    }

    public final void sendRelease(int x, int y) {
        injectService.send("release " + x + " " + y);
    }

    /**
     * Moves the held touch from (fromX, fromY) to (toX, toY).
     */
    public final void sendMove(int toX, int toY, int fromX, int fromY) {
        injectService.send("move " + fromX + " " + fromY + " " + toX + " " + toY);
    }

    /**
     * Presses at the first point and moves to the second; the touch stays held.
     */
    public final void sendGlide(int fromX, int fromY, int toX, int toY) {
        injectService.send("glide " + fromX + " " + fromY + " " + toX + " " + toY);
    }

    /**
     * One whole swipe: press at the first point, move to the second and release there.
     */
    public final void sendTap(int fromX, int fromY, int toX, int toY) {
        injectService.send("tap " + fromX + " " + fromY + " " + toX + " " + toY);
    }

    /**
     * Moves the mouse pointer; with the button held it drags.
     */
    public final void movePointer(int x, int y) {
        if (mouseDown) {
            sendMove(x, y, pointerX, pointerY);
        }
        pointerX = x;
        pointerY = y;
        if (overlayShown) {
            updateOverlay(true);
        }
    }

    public final void pressMouseButton() {
        mouseDown = true;
        sendPress(pointerX, pointerY);
    }

    public final void releaseMouseButton() {
        mouseDown = false;
        sendRelease(pointerX, pointerY);
    }

    /**
     * Axis values are -128..127 on the virtual joystick: 1 left stick, 2 right stick, 3 and 4 the
     * triggers, 5 and 6 the hat.
     */
    public final void sendJoystick(int axis, int x, int y) {
        injectService.send("joystick " + axis + " " + x + " " + y);
    }

    public final void sendJoystickButton(int code, boolean down) {
        injectService.send("button " + code + " " + (down ? 1 : 0));
    }

    public final void injectKey(int keyCode, boolean down) {
        injectService.send("key " + keyCode + " " + (down ? 1 : 0));
    }

    /**
     * Creates or removes the virtual joystick; nothing is sent when it already is in that state.
     */
    public final void setJoystickDevice(boolean create, String name) {
        if (create != injectService.joystickReady) {
            injectService.send("joystick-device " + (create ? 1 : 0) + " " + name);
            injectService.joystickReady = create;
        }
    }

    public final void setMouseDevice(boolean create, String name) {
        injectService.send("mouse-device " + (create ? 1 : 0) + " " + name);
    }

    /**
     * Shows the pointer at pointerX/pointerY, or hides it.
     */
    public final void updateOverlay(boolean show) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (show) {
            if (overlay == null) {
                overlay = new ImageView(context);
                overlay.setImageResource(icon);
            }
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.x = pointerX;
            params.y = pointerY;
            if (overlayShown) {
                wm.updateViewLayout(overlay, params);
            } else {
                wm.addView(overlay, params);
                overlayShown = true;
            }
        } else if (overlayShown) {
            wm.removeView(overlay);
            overlayShown = false;
        }
    }

    /**
     * Puts a shown pointer back on top, above a keyboard window that came up.
     */
    public final void refresh() {
        if (overlayShown) {
            updateOverlay(false);
            updateOverlay(true);
        }
    }
}
