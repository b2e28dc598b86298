/*
 * Adds the chosen key to the step under the editor cursor. It then rewrites the editor text with
 * the cursor at the end of that step.
 */
package com.belvotor.gamekeyboard;

import android.content.DialogInterface;

final class KeyChoiceItemListener implements DialogInterface.OnClickListener {
	final KeyChoiceClickListener owner;
	
	KeyChoiceItemListener(KeyChoiceClickListener owner) {
		this.owner = owner;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		owner.owner.updateCursor();
		// List position which reads entry which + 1 of settings.secondaryEntries, and that entry's
		// text must parse as an integer key code. The key is joined to the step's existing keys
		// with a plus sign.
		owner.owner.macro.addStepKey(owner.owner.currentStep, Integer.parseInt(owner.owner.settings.secondaryEntries[which + 1].toString()));
		owner.owner.editor.setText(owner.owner.macro.serialize());
		
		int index = 0;
		int selectionStart = 0;
		int selectedStep = owner.owner.currentStep;
		
		// With step 1 of "T|30,100,0" selected, this adds 1 + 1 + 8 = 10, the end of that step.
		if (owner.owner.macro.steps != null) {
			for (index = 0; index < owner.owner.macro.steps.length; ++index) {
				selectionStart += owner.owner.macro.steps[index].length();
				
				if (index >= selectedStep) {
					break;
				}
				
				++selectionStart;
			}
		}
		
		if (selectionStart > owner.owner.editor.getText().length()) {
			selectionStart = owner.owner.editor.getText().length();
		}
		
		owner.owner.editor.setSelection(selectionStart);
	}
}
