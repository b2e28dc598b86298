/*
 * Runs work for the debug view on the thread whose looper the handler was created on. Message 1
 * redraws, updates touch, button and stick state, then asks the view for the next refresh. Message
 * 3 clears the editor's preference when the mapper reports it installed, and any other message is
 * ignored.
 */
package com.belvotor.gamekeyboard;

import android.os.Handler;
import android.os.Message;

final class KeyboardHandler extends Handler {
	final TouchDebugView view;

	KeyboardHandler(TouchDebugView view) {
		super();
		this.view = view;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			this.view.invalidate();
			this.view.updateTouchState();
			this.view.updateButtonState();
			this.view.updateStickState();
			this.view.scheduleRefresh();
			break;
		case 3:
			if (com.belvotor.utility.CharKeyMapper
					.isInstalled(this.view.editor.getApplicationContext())) {
				com.belvotor.utility.CharKeyMapper.setBooleanPref(
						this.view.editor.getApplicationContext(), this.view.editor.prefKey, false);
			}
			break;
		}
	}
}
