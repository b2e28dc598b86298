package com.belvotor.gamekeyboard;

import android.app.AlertDialog;
import android.view.View;

final class KeyChoiceClickListener implements View.OnClickListener {
	final MacroEditDialog owner;
	
	KeyChoiceClickListener(MacroEditDialog context) {
		owner = context;
	}
	
	/**
	 * Opens a list of key names; the chosen item adds a key to the current step.
	 */
	public final void onClick(View view) {
		AlertDialog.Builder chooseDialogBuilder = new AlertDialog.Builder(owner.settings);
		
		chooseDialogBuilder.setItems(Res.Arrays2.key_names, new KeyChoiceItemListener(KeyChoiceClickListener.this));
		
		chooseDialogBuilder.create().show();
	}
}
