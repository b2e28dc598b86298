/*
 * Turns a row picked in a button's editor menu into an action on that button. The row index,
 * shifted for d-pad parts, selects a case, and keyIndex then picks the variant within it. Some
 * rows save a position or a boolean preference, some arm a remap on the shared KeyboardController
 * and redraw its view, and others open a second list whose own listener does the work. Every
 * dialog opened here is tied to the window token it is given.
 */
package com.belvotor.gamekeyboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.IBinder;
import android.view.Window;
import android.view.WindowManager;

import com.belvotor.utility.CharKeyMapper;

/**
 * The per-button menu of the layout editor. Rows follow the order LayoutEditor builds them in:
 * Remove, Resize, then Input / Output for plain buttons, Rotation / 8 Way / Drag / Separate for
 * button 0, Input / Output / Separate for d-pad parts 1 to 4, and Remap Axis / WASD or IJKL /
 * Pan Camera for the sticks 25 and 26.
 */
final class ButtonMenuListener implements DialogInterface.OnClickListener {
	private final int keyIndex;
	private final Context context;
	private final IBinder windowToken;
	private final KeyboardController controller;
	
	ButtonMenuListener(int keyIndex, Context context, IBinder windowToken,
			KeyboardController controller) {
		this.keyIndex = keyIndex;
		this.context = context;
		this.windowToken = windowToken;
		this.controller = controller;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// d-pad parts 1 to 4 start at the Input row
		if (LayoutEditor.isDpadIndex(this.keyIndex)) {
			// Example: a d-pad part's first row, Input, arrives as 0 and becomes 2, reaching the
			// hardware key remap; its second row becomes 3, the Output list; its third row becomes
			// 4, the separate toggle.
			which += 2;
		}
		String prefKey = GamepadButton.getPrefKey(this.keyIndex);
		switch (which) {
		case 0:
			// Remove is done by saving -1, -1 as the button's position.
			LayoutEditor.saveButtonPosition(this.context, prefKey, -1, -1);
			break;
		case 1:
			// The size is stored under the button's pref key with a _scale suffix.
			new SeekBarDialogPreference(this.context, this.windowToken,
					prefKey + "_scale", "Resize", "增加按钮大小可能导致按钮重叠",
					15, 5, 10).showDialog();
			break;
		case 2:
			// Row 2 depends on the button: button 0 opens the rotation list, sticks 25 and 26
			// start an axis remap, and every other button waits for a hardware key.
			if (this.keyIndex == 0) {
				showList("Rotation...", this.context.getResources().getTextArray(
						Res.ArrayRes.dpadRotateEntries), new DpadRotateListener(this.context));
			}
			else if (this.keyIndex == 25 || this.keyIndex == 26) {
				this.controller.startAxisRemap(this.keyIndex);
				this.controller.keyboardView.invalidate();
			}
			else {
				// the next hardware key down is bound to this button (KC.dispatchKey)
				this.controller.lastRemappedKey = 0;
				this.controller.remapTargetKey = this.keyIndex;
				this.controller.keyboardView.invalidate();
			}
			break;
		case 3:
			if (this.keyIndex == 0) {
				// Each toggle stores the inverse of the controller's current field, not of the
				// stored preference.
				CharKeyMapper.setBooleanPref(this.context, "pref_key_8way_on",
						!this.controller.eightWayEnabled);
			}
			else if (this.keyIndex == 25) {
				CharKeyMapper.setBooleanPref(this.context, "pref_key_digital_left_stick_on",
						!this.controller.digitalLeftStickEnabled);
			}
			else if (this.keyIndex == 26) {
				CharKeyMapper.setBooleanPref(this.context, "pref_key_digital_right_stick_on",
						!this.controller.digitalRightStickEnabled);
			}
			else {
				showList("Output", SoftKeyboardSettings.buildKeyEntries(this.context, false, true),
						new ButtonMappingListener(this.context, this.keyIndex));
			}
			break;
		case 4:
			if (this.keyIndex == 0) {
				CharKeyMapper.setBooleanPref(this.context, "pref_key_digital_stick_on",
						!this.controller.digitalStickEnabled);
			}
			else if (this.keyIndex == 26) {
				showList("Pan Camera...", new CharSequence[] {
						"Drag (Bounded)", "Drag", "Repeat", "Repeat (Bounded)"
				}, new StickOptionsListener(this.context));
			}
			else {
				// D-pad parts reach this toggle from their third row, after the shift by 2.
				CharKeyMapper.setBooleanPref(this.context, "pref_key_dpad_separate_on",
						!this.controller.dpadSeparate);
			}
			break;
		case 5:
			// Only button 0 has a sixth row, Separate, after Rotation, 8 Way and Drag.
			CharKeyMapper.setBooleanPref(this.context, "pref_key_dpad_separate_on",
					!this.controller.dpadSeparate);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Builds a cancelable list with a Cancel button and shows it as a dialog attached to the
	 * window that windowToken belongs to.
	 */
	private void showList(CharSequence title, CharSequence[] items,
			DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setTitle(title);
		builder.setCancelable(true);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setItems(items, listener);
		AlertDialog listDialog = builder.create();
		Window listWindow = listDialog.getWindow();
		WindowManager.LayoutParams listWindowParams = listWindow.getAttributes();
		listWindowParams.token = this.windowToken;
		listWindowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		listWindow.setAttributes(listWindowParams);
		// With the window focusable, this flag marks it as not interacting with the input method,
		// so the list can be placed over the keyboard.
		listWindow.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		listDialog.show();
	}
}
