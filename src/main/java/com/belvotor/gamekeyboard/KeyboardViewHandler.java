/*
 * Runs soft keyboard view changes on this handler's thread. Message 0 swaps the input view and
 * shows the keyboard; other message codes are ignored.
 */
package com.belvotor.gamekeyboard;

import android.os.Handler;
import android.os.Message;

final class KeyboardViewHandler extends Handler
{
	final SoftKeyboard keyboard;
	KeyboardViewHandler(SoftKeyboard keyboard)
	{
		this.keyboard = keyboard;
	}
	
	@Override
	public final void handleMessage(Message m)
	{
		switch(m.what)
		{
		case 0: //swap the input view and show the keyboard
			// showOverlayAlt selects inputView, otherwise the auxiliary view. In both cases the
			// keyboard is made visible afterwards.
			if(keyboard.controller.showOverlayAlt)
				keyboard.setInputView(keyboard.inputView);
			else
				keyboard.setInputView(keyboard.auxKeyboardView);
				
			keyboard.controller.setKeyboardVisible(true);
			break;
		}
	}
}
