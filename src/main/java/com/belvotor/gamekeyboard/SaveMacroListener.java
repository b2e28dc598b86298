/*
 * Handles the OK button by storing the editor's current text in the default shared preferences
 * under the dialog's key.
 */
package com.belvotor.gamekeyboard;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

final class SaveMacroListener implements DialogInterface.OnClickListener {
	final MacroEditDialog owner;
	
	SaveMacroListener(MacroEditDialog owner) {
		this.owner = owner;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		// The raw editor text is saved, so typed edits count even if they were never parsed.
		owner.macroText = owner.editor.getText().toString();
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(owner.settings);
		
		if (preferences != null) {
			SharedPreferences.Editor pEditor = preferences.edit();
			
			// Empty text deletes the key, so the next load returns the default macro string
			// resource instead.
			if ((owner.macroText == null) || (owner.macroText.length() == 0)) {
				pEditor.remove(owner.prefKey);
			} else {
				pEditor.putString(owner.prefKey, owner.macroText);
			}
			
			// commit writes the change to storage synchronously.
			pEditor.commit();
		}
	}
}
