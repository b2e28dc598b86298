/*
 * Handles the dialog's negative button by doing nothing, so the macro stays unsaved when the
 * dialog closes.
 */
package com.belvotor.gamekeyboard;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnClickListener {
	final MacroEditDialog owner;
	
	CancelListener(MacroEditDialog owner) {
		this.owner = owner;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
	}
}
