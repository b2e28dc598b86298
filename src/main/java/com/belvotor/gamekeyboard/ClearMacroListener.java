/*
 * Handles the dialog's neutral button by deleting the stored macro from the default shared
 * preferences under the dialog's key.
 */
package com.belvotor.gamekeyboard;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

final class ClearMacroListener implements DialogInterface.OnClickListener {
	final MacroEditDialog owner;
	
	ClearMacroListener(MacroEditDialog owner) {
		this.owner = owner;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		// Because macroText is emptied here, the branch below always removes the key.
		// loadMacroText then falls back to the default macro string resource.
		owner.macroText = "";
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(owner.settings);
		
		if (preferences != null) {
			SharedPreferences.Editor pEditor = preferences.edit();
			
			if ((owner.macroText == null) || (owner.macroText.length() == 0)) {
				pEditor.remove(owner.prefKey);
			} else {
				pEditor.putString(owner.prefKey, owner.macroText);
			}
			
			pEditor.commit();
		}
	}
}
