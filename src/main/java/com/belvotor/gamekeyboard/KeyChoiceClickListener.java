/*
 * Opens a list of key names and passes the chosen position to KeyChoiceItemListener. That listener
 * adds the key to the current macro step.
 */
package com.belvotor.gamekeyboard;

import android.app.AlertDialog;
import android.view.View;

final class KeyChoiceClickListener implements View.OnClickListener {
	final MacroEditDialog owner;
	
	KeyChoiceClickListener(MacroEditDialog owner) {
		this.owner = owner;
	}
	
	public final void onClick(View view) {
		AlertDialog.Builder chooseDialogBuilder = new AlertDialog.Builder(owner.settings);
		
		chooseDialogBuilder.setItems(Res.ArrayRes.key_names, new KeyChoiceItemListener(this));
		
		chooseDialogBuilder.create().show();
	}
}
