/*
 * Removes the last key of the step under the editor cursor. It then rewrites the editor text with
 * the cursor at the end of that step.
 */
package com.belvotor.gamekeyboard;

import android.view.View;

final class ResetStepClickListener implements View.OnClickListener {
	final MacroEditDialog owner;
	
	ResetStepClickListener(MacroEditDialog owner) {
		this.owner = owner;
	}
	
	public final void onClick(View view) {
		// Re-parses the editor first, so typed edits survive and the edited step follows the
		// cursor.
		owner.updateCursor();
		
		// A step without keys, or with fewer than three fields, is left unchanged.
		owner.macro.removeStepKey(owner.currentStep);
		
		owner.editor.setText(owner.macro.serialize());
		
		int index = 0;
		int selectionStart = 0;
		int selectedStep = owner.currentStep;
		
		if (owner.macro.steps != null) {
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
