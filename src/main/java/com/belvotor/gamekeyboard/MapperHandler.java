package com.belvotor.gamekeyboard;

import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

final class MapperHandler extends Handler {
	final GamepadKeyMapper owner;

	MapperHandler(GamepadKeyMapper owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		// Negative message codes select fixed actions; -5 and -4 send KEYCODE_BUTTON_Y and
		// KEYCODE_BUTTON_X with scan codes 308 and 307.
		case -7:
			owner.service.scheduleMouseCaptureToggle();
			break;
		case -6:
			owner.ensureShell();
			break;
		case -5:
			owner.service.dispatchKey(KeyEvent.KEYCODE_BUTTON_Y, 308, false, false, false, false);
			break;
		case -4:
			owner.service.dispatchKey(KeyEvent.KEYCODE_BUTTON_X, 307, false, false, false, false);
			break;
		default:
			// other negative codes reset the axis given by their magnitude
			if (msg.what < 0) {
				// For example, what -3 sets axis 3 to 0.
				owner.service.setAxisValue(-msg.what, 0, 0, true, true, true);
			}
			break;
		}
	}
}
