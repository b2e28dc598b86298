/*
 * Removes the macro's last step and selects the new last step. It then syncs the repeat and delay
 * controls and moves the editor cursor to the end of that step.
 */
package com.belvotor.gamekeyboard;

import android.view.View;

final class RemoveLastClickListener implements View.OnClickListener {
	final MacroEditDialog owner;
	
	RemoveLastClickListener(MacroEditDialog owner) {
		this.owner = owner;
	}
	
	public final void onClick(View view) {
		String macroText = "";
		
		// The title at index 0 is always kept, so a macro that holds only its title stays
		// unchanged.
		if (owner.macro.steps != null) {
			int last = owner.macro.steps.length - 1;
			
			macroText += owner.macro.steps[0];
			
			for (int index = 1; index < owner.macro.steps.length; ++index) {
				if (index != last) {
					macroText += ("|" + owner.macro.steps[index]);
				}
			}
		}
		
		// Builds on the last parsed macro rather than on the editor text.
		owner.macro.parse(macroText);
		owner.editor.setText(owner.macro.serialize());
		// With only the title left this is 0, and with no text at all it is -1.
		owner.currentStep = owner.macro.getStepCount() - 1;
		owner.refreshControls();
		
		int index = 0;
		int selectionStart = 0;
		int selectedStep = owner.currentStep;
		
		if (owner.macro.steps != null) {
			for (index = 0; index < owner.macro.steps.length; ++index) {
				// For "M|,100,0" with step 1 selected, this adds 1 + 1 + 6 = 8, the end of the
				// text.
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
