/*
 * Stores the check box state as the repeat flag of the step under the editor cursor. It then
 * rewrites the editor text and puts the cursor at the end of that step.
 */
package com.belvotor.gamekeyboard;

import android.widget.CompoundButton;

final class RepeatCheckListener implements CompoundButton.OnCheckedChangeListener {
	final MacroEditDialog owner;
	
	RepeatCheckListener(MacroEditDialog owner) {
		this.owner = owner;
	}
	
	public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
		// Changes made by refreshControls are ignored, so syncing the box to a step does not
		// rewrite that step.
		if (!owner.updating) {
			// Re-parses the editor text first, so typed edits are kept and currentStep follows the
			// cursor.
			owner.updateCursor();
			
			// Checked writes "1" into the step's third field and unchecked writes "0".
			owner.macro.setStepRepeat(owner.currentStep, isChecked);
			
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
}
