/*
 * Stores the key chosen for one gamepad button. A click closes the dialog, rebuilds the key entry
 * list, and writes the entry at the clicked row under that button's preference key.
 */
package com.belvotor.gamekeyboard;

import android.content.Context;
import android.content.DialogInterface;

final class ButtonMappingListener implements DialogInterface.OnClickListener {
	private final Context context;
	private final int buttonIndex;
	
	ButtonMappingListener(Context context, int buttonIndex) {
		this.context = context;
		this.buttonIndex = buttonIndex;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		CharSequence[] keyEntries;
		dialog.dismiss();
		// A null list, or a row past the end of the rebuilt list, writes nothing.
		if ((keyEntries = SoftKeyboardSettings.buildKeyEntries(this.context,
				false, false)) != null
				&& which < keyEntries.length) {
			com.belvotor.utility.CharKeyMapper.putString(
					this.context, GamepadButton.getPrefKey(this.buttonIndex),
					keyEntries[which].toString());
		}
	}
}
