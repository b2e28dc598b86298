/*
 * Runs controller commands on this handler's thread, chosen by message code. Codes 201 to 216
 * reload preferences, refresh views, show status toasts, poll the injection service, and toggle
 * the keyboard, capture, touch and mouse modes. Codes 0 to 100 send an axis state, and negative
 * codes dispatch the negated key code. Several toggles first apply one mouse update when a mouse
 * message (209 or 212) is pending. Mouse deltas live in static fields of KeyboardController and
 * are cleared or recomputed whenever capture, touch or mouse mode changes.
 */
package com.belvotor.gamekeyboard;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.belvotor.utility.CharKeyMapper;

final class KeyboardMessageHandler extends Handler {
    final KeyboardController service;
    Context context;

    KeyboardMessageHandler(KeyboardController controllerService, Context ctx) {
        service = controllerService;
        context = ctx;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            // 201 passes no preference key and 202 passes the layout key; both then select the
            // layout again.
            case 201:
                service.applyPreferences(null);
                service.selectLayout();

                return;
            case 202:
                service.applyPreferences("pref_key_keyboard_layout");
                service.selectLayout();

                return;
            case 203:
                service.refreshSoftKeyboard();

                return;
            case 204:
                // lastRemappedKey is read when the message runs, so the toast shows whatever value
                // is current at that moment.
                String keyName = CharKeyMapper.keyCodeToString(service.lastRemappedKey);

                Toast.makeText(context, "Key Binded: " + keyName, Toast.LENGTH_SHORT).show();

                return;
            case 205:
                Toast.makeText(context, "Key Binding Failed", Toast.LENGTH_SHORT).show();

                return;
            case 206:
                Toast.makeText(context, "Key Binding Cancelled", Toast.LENGTH_SHORT).show();

                return;
            case 207:
                // Input mode 2 gets a restart hint; every other mode gets a hint to open the
                // keyboard once.
                if (service.inputMode == 2) {
                    Toast.makeText(context, service.appName
                                    + ": Service not started, try restart the app",
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, service.appName
                                    + ": Service not started, try call up " + service.appName
                                    + " once (e.g. by tap in a text input field)",
                            Toast.LENGTH_LONG).show();
                }

                return;
            case 208:
                // Polls the injection service: it marks the service running, then retries every
                // second until isReady(), and then enables the joystick and mouse devices as
                // configured. Each retry re-checks active and gamepadActive, so the polling stops
                // once either turns off.
                if (service.injectService != null && service.injectService.active && service.gamepadActive) {
                    service.injectService.setRunning(true);

                    if (service.injectService.isReady()) {
                        if (service.joystickEnabled) {
                            service.inputHandler.setJoystickDevice(true, "gamekeyboard");
                        }

                        if (service.mouseEnabled) {
                            service.inputHandler.setMouseDevice(true, "belvotor_mouse");
                        }
                    } else {
                        service.keyHandler.sendEmptyMessageDelayed(208, 1000L);
                    }
                }

                return;
            case 209:
                service.updateMouse(KeyboardController.mouseStickIndex, 1);

                return;
            case 210:
                // When a mouse update is pending and the keyboard is about to be shown, one update
                // is applied first; the queued messages still run later.
                if (!service.keyboardShown
                        && (hasMessages(209) || hasMessages(212))) {
                    service.updateMouse(KeyboardController.mouseStickIndex, 1);
                }

                service.setKeyboardVisible(!service.keyboardShown);

                // injectService is read without a null check here, so it must exist whenever
                // gamepadActive and touchscreenEnabled are on.
                if (service.gamepadActive && service.touchscreenEnabled
                        && service.injectService.active) {
                    service.inputHandler.refresh();
                }

                return;
            case 211:
                if (hasMessages(209) || hasMessages(212)) {
                    service.updateMouse(KeyboardController.mouseStickIndex, 1);
                }

                // Deltas are cleared so no pointer offset from the previous state carries over.
                KeyboardController.mouseDeltaX = 0;
                KeyboardController.mouseDeltaY = 0;
                // 211 flips input capture, makes touch follow it, resets the buttons and
                // broadcasts the new state.
                service.inputEnabled = !service.inputEnabled;
                service.touchEnabled = service.inputEnabled;
                service.updateEventCapture();
                service.resetButtons();
                KeyboardController.broadcastRequest(service, service.inputEnabled);

                Toast.makeText(context, service.appName
                        + ":" + (service.inputEnabled ? " start" : " stop")
                        + " capturing control", Toast.LENGTH_SHORT).show();

                if (!service.touchEnabled) {
                    service.inputHandler.updateOverlay(false);
                }

                return;
            case 212:
                service.updateMouse(msg.arg1, msg.arg2);

                return;
            case 213:
                // 213 does nothing unless mouse events are read. Turning touch on also turns input
                // on, while turning it off leaves input as it is.
                if (!service.readMouseEvents) {
                    return;
                }

                if (hasMessages(209) || hasMessages(212)) {
                    service.updateMouse(KeyboardController.mouseStickIndex, 1);
                }

                KeyboardController.mouseDeltaX = 0;
                KeyboardController.mouseDeltaY = 0;
                service.touchEnabled = !service.touchEnabled;

                if (service.touchEnabled) {
                    service.inputEnabled = true;
                }

                service.updateEventCapture();

                Toast.makeText(context, service.appName
                        + ":" + (service.touchEnabled ? " start capturing control"
                        : " stop capturing mouse"),
                        Toast.LENGTH_SHORT).show();

                if (!service.touchEnabled) {
                    service.inputHandler.updateOverlay(false);
                }

                return;
            case 214:
                Toast.makeText(context, service.appName
                        + ": Can't get root access", Toast.LENGTH_SHORT).show();

                return;
            case 215:
                // Either way the immediate update runs while mouseMode is false: before the flip
                // when turning the mode on, after the flip when turning it off.
                if (!service.mouseMode
                        && (hasMessages(209) || hasMessages(212))) {
                    service.updateMouse(KeyboardController.mouseStickIndex, 1);
                }

                service.mouseMode = !service.mouseMode;

                if (!service.mouseMode && (
                        hasMessages(209) || hasMessages(212))) {
                    service.updateMouse(KeyboardController.mouseStickIndex, 1);
                }

                // Without a touchscreen the mode is forced off, so the toggle has no lasting
                // effect.
                if (!service.touchscreenEnabled) {
                    service.mouseMode = false;
                }

                service.inputHandler.updateOverlay(service.mouseMode);

                // Entering mouse mode seeds the deltas with the pointer's offset from the mouse
                // stick's scaled origin; for example, a pointer at 500 with the origin at 300
                // gives a delta of 200.
                if (service.mouseMode) {
                    KeyboardController.mouseDeltaX = service.inputHandler.pointerX - service.buttons[KeyboardController.mouseStickIndex].scaleX(0);
                    KeyboardController.mouseDeltaY = service.inputHandler.pointerY - service.buttons[KeyboardController.mouseStickIndex].scaleY(0);
                } else {
                    KeyboardController.mouseDeltaX = 0;
                    KeyboardController.mouseDeltaY = 0;
                }

                return;
            case 216:
                KeyboardController.showMacroMenu(service);
                return;
            default:
                // Codes 0 to 100 are axis states, and negative codes are negated key codes, so -66
                // dispatches key 66. Codes 101 to 200 and codes above 216 are ignored.
                if (msg.what >= 0 && msg.what <= 100) {
                    service.sendAxisState(msg.what);
                } else if (msg.what < 0) {
                    service.dispatchKey(-msg.what, 0, false, false, false, false);
                }

                return;
        }
    }
}
