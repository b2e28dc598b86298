/*
 * Writes the seek bar position as the delay of the step under the editor cursor. It then rewrites
 * the editor text and puts the cursor at the end of that step.
 */
package com.belvotor.gamekeyboard;

import android.widget.SeekBar;

final class DelaySeekListener implements SeekBar.OnSeekBarChangeListener {
	final MacroEditDialog owner;
	
	DelaySeekListener(MacroEditDialog owner) {
		this.owner = owner;
	}
	
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Ignoring changes not made by the user keeps setProgress in refreshControls from
		// rewriting the macro.
		if (fromUser) {
			// Re-parses the editor text first, so typed edits are kept and currentStep follows the
			// cursor.
			owner.updateCursor();
			
			// Each notch is 100 ms, so progress 3 stores a delay of 300.
			owner.macro.setStepDelay(owner.currentStep, progress * 100);
			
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
	
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}
	
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
