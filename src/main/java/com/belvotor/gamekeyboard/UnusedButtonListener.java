/*
 * Restores a hidden button chosen from the add-button dialog. The row indexes the parallel list of
 * button indexes, and saveButtonX stores a (0, 0) position, which also turns on the custom-layout
 * flag.
 */
package com.belvotor.gamekeyboard;

import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

final class UnusedButtonListener implements DialogInterface.OnClickListener {
	private final Context context;
	private final ArrayList buttonIndexes;
	
	UnusedButtonListener(Context context, ArrayList buttonIndexes) {
		this.context = context;
		this.buttonIndexes = buttonIndexes;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		LayoutEditor.saveButtonX(this.context,
				GamepadButton.getPrefKey(((Integer) this.buttonIndexes.get(which)).intValue()), 0);
		this.buttonIndexes.clear();
	}
}
