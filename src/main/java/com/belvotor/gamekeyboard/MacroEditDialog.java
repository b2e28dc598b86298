/*
 * Opens an editor dialog for one stored macro when its preference is clicked. Macro text is a
 * title followed by steps separated by "|", and each step holds "+"-joined key codes, a delay in
 * ms and a repeat flag. The listener classes share this object's fields: each one edits macro,
 * writes the result back into editor and moves the cursor. refreshControls copies the current
 * step's repeat flag and delay into the check box and seek bar. The OK and Clear buttons write to
 * the default shared preferences under prefKey.
 */
package com.belvotor.gamekeyboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

public final class MacroEditDialog implements Preference.OnPreferenceClickListener {
	SoftKeyboardSettings settings = null;
	
	String prefKey = null;
	
	private int macroIndex = 0;
	
	String macroText = null;
	
	MacroSequence macro = new MacroSequence();
	
	/**
	 * Index of the step being edited. Index 0 is the title, so editing starts at the first real
	 * step.
	 */
	int currentStep = 1;
	
	/**
	 * Set while refreshControls changes the check box, so that RepeatCheckListener ignores the
	 * change.
	 */
	boolean updating = false;
	
	CheckBox repeatCheck = null;
	
	SeekBar delaySeek = null;
	
	MyEditText editor = null;
	
	public MacroEditDialog(SoftKeyboardSettings settings, String key, int index) {
		this.settings = settings;
		prefKey = key;
		macroIndex = index;
	}
	
	public static String loadMacroText(Context context, String key) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		// An absent key yields the default macro string resource, and missing preferences yield
		// empty text.
		return (preferences != null) ? preferences.getString(key, context.getString(Res.StringRes.default_macro)) : "";
	}
	
	/**
	 * Re-parses the editor text and makes currentStep the step that holds the cursor.
	 */
	public final void updateCursor() {
		int index = 0;
		int selectedStep = 0;
		
		macro.parse(editor.getText().toString());
		
		int selectionStart = editor.getSelectionStart();
		
		if (macro.steps != null) {
			selectedStep = macro.steps.length - 1;
			
			// Subtracts each step's length and its separator from the cursor offset. In
			// "M|,100,0|30,100,0" with the cursor at 5, 5 - 1 - 1 = 3, and 3 - 6 <= 0 picks step
			// 1. A cursor past every step picks the last step.
			for (index = 0; index < macro.steps.length; ++index) {
				selectionStart -= macro.steps[index].length();
				
				if (selectionStart <= 0) {
					selectedStep = index;
					
					break;
				}
				
				--selectionStart;
			}
		} else {
			selectedStep = 1;
		}
		
		// A cursor inside the title gives step 0, which leaves currentStep unchanged.
		if (selectedStep != 0) {
			currentStep = selectedStep;
		}
	}
	
	public final void refreshControls() {
		updating = true;
		repeatCheck.setChecked(macro.isStepRepeat(currentStep));
		
		int delay = macro.getStepDelay(currentStep);
		// Maps the delay to seek notches of 100 ms: 250 gives 2, and anything under 100 gives 0.
		int progress = delay < 100 ? 0 : (delay / 100);
		delaySeek.setProgress(progress);
		updating = false;
	}
	
	public final boolean onPreferenceClick(Preference preference) {
		macroText = loadMacroText(settings, prefKey);
		
		// Empty stored text starts a macro titled with its index and one empty 100 ms step.
		if (macroText.length() == 0) {
			macroText = ("Macro " + macroIndex + "|,100,0");
		}
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(settings);
		
		dialogBuilder.setTitle(Res.StringRes.macro_editor_title);
		
		View dialogView = (settings.getLayoutInflater()).inflate(Res.LayoutRes.macro_editor, null);
		
		dialogBuilder.setView(dialogView);
		
		repeatCheck = (CheckBox)dialogView.findViewById(Res.IdResources.repeat_check);
		delaySeek = (SeekBar)dialogView.findViewById(Res.IdResources.delay_seek);
		editor = (MyEditText)dialogView.findViewById(Res.IdResources.macro_edit);
		// The editor and macro start from the same text, so the listeners' step offsets match what
		// is shown.
		editor.setText(macroText);
		macro.parse(macroText);
		
		editor.setSelectionListener(MacroEditDialog.this);
		repeatCheck.setOnCheckedChangeListener(new RepeatCheckListener(MacroEditDialog.this));
		
		delaySeek.setOnSeekBarChangeListener(new DelaySeekListener(MacroEditDialog.this));
		
		dialogView.findViewById(Res.IdResources.add_step_button).setOnClickListener(new AddStepClickListener(MacroEditDialog.this));
		
		dialogView.findViewById(Res.IdResources.remove_step_button).setOnClickListener(new RemoveLastClickListener(MacroEditDialog.this));
		
		dialogView.findViewById(Res.IdResources.add_key_button).setOnClickListener(new KeyChoiceClickListener(MacroEditDialog.this));
		
		dialogView.findViewById(Res.IdResources.remove_key_button).setOnClickListener(new ResetStepClickListener(MacroEditDialog.this));
		
		dialogBuilder.setPositiveButton(Res.StringRes.ok, new SaveMacroListener(MacroEditDialog.this));
		dialogBuilder.setNeutralButton(Res.StringRes.clear, new ClearMacroListener(MacroEditDialog.this));
		
		dialogBuilder.setNegativeButton(Res.StringRes.cancel, new CancelListener(MacroEditDialog.this));
		
		dialogBuilder.create().show();
		
		// Places the cursor at the end of the loaded text once the dialog is shown.
		editor.setSelection(Math.max(macroText.length(), 0));
		
		return true;
	}
}
