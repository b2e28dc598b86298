/*
 * Appends an empty step to the macro and selects it. It then syncs the repeat and delay controls
 * to that step and puts the editor cursor at the end of its text.
 */
package com.belvotor.gamekeyboard;

import android.view.View;

final class AddStepClickListener implements View.OnClickListener {
	final MacroEditDialog owner;
	
	AddStepClickListener(MacroEditDialog owner) {
		this.owner = owner;
	}
	
	public final void onClick(View view) {
		// The new step has no keys, a 100 ms delay and repeat off. It builds on the last parsed
		// macro rather than on the editor text.
		owner.macro.parse(owner.macro.serialize() + "|,100,0");
		owner.editor.setText(owner.macro.serialize());
		owner.currentStep = owner.macro.getStepCount() - 1;
		owner.refreshControls();
		
		int index = 0;
		int selectionStart = 0;
		int selectedStep = owner.currentStep;
		
		if (owner.macro.steps != null) {
			// Adds each step's length plus one separator up to the selected step. For
			// "M|,100,0|30,100,0" and step 2 this gives 1+1+6+1+8 = 17, the end of the text.
			for (index = 0; index < owner.macro.steps.length; ++index) {
				selectionStart += owner.macro.steps[index].length();
				
				if (index >= selectedStep) {
					break;
				}
				
				++selectionStart;
			}
		}
		
		if (selectionStart > owner.editor.getText().length()) {
			selectionStart = owner.editor.getText().length();
		}
		
		owner.editor.setSelection(selectionStart);
	}
}
