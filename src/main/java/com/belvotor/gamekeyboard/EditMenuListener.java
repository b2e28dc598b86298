/*
 * Carries out the action picked from the layout edit menu. The clicked row is first shifted onto
 * one fixed action number, because the menu built in LayoutEditor has an extra first row, the
 * gamepad style choice, only outside joystick and keyboard modes. The action then opens a further
 * attached dialog, writes a preference through CharKeyMapper, or calls into SoftKeyboardSettings
 * or the controller.
 */
package com.belvotor.gamekeyboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.IBinder;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.belvotor.utility.CharKeyMapper;

final class EditMenuListener implements DialogInterface.OnClickListener {
	private final KeyboardController controller;
	private final Context context;
	private final IBinder windowToken;
	
	EditMenuListener(KeyboardController controller, Context context,
			IBinder windowToken) {
		this.controller = controller;
		this.context = context;
		this.windowToken = windowToken;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// map the shown item to the full action list
		if (!this.controller.isJoystickMode()
				&& !this.controller.isKeyboardMode()) {
			// In the six-row menu, row 0 stays 0 (gamepad style) and rows 1 to 5 become actions 3
			// to 7, so row 1 opens the profile list.
			switch (which) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				which += 2;
				break;
			default:
				break;
			}
		}
		else {
			// The five-row menu has no style row, so rows 0 to 4 become actions 3 to 7, and row 0
			// opens the profile list here.
			switch (which) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				which += 3;
				break;
			default:
				break;
			}
		}
		switch (which) {
		default:
			break;
		case 0: {
			AlertDialog.Builder styleBuilder = new AlertDialog.Builder(this.context);
			styleBuilder.setTitle("Select Gamepad Type");
			styleBuilder.setCancelable(true);
			styleBuilder.setNegativeButton(android.R.string.cancel, null);
			styleBuilder.setItems(Res.ArrayRes.keyboardLayoutEntries, new GamepadStyleListener(this.context));
			AlertDialog styleDialog = styleBuilder.create();
			Window styleWindow = styleDialog.getWindow();
			WindowManager.LayoutParams styleWindowParams = styleWindow.getAttributes();
			// The token and attached-dialog type make the dialog a sub-window of the window that
			// owns the token, and FLAG_ALT_FOCUSABLE_IM lets it sit above the input method instead
			// of interacting with it.
			styleWindowParams.token = this.windowToken;
			styleWindowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
			styleWindow.setAttributes(styleWindowParams);
			styleWindow.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			styleDialog.show();
			break;
		}
		case 1: {
			CharKeyMapper.setBooleanPref(this.context,
					"pref_key_start_on",
					!this.controller.startSelectEnabled);
			break;
		}
		case 2: {
			CharKeyMapper.setBooleanPref(this.context,
					"pref_key_stick_on", !this.controller.stickButtonsEnabled);
			break;
		}
		case 3: {
			LayoutEditor.showLoadProfileDialog(this.context, this.windowToken);
			break;
		}
		case 4: {
			// The profile is named after the package that CharKeyMapper reports as in the
			// foreground.
			String profileName = CharKeyMapper.getForegroundPackage(this.context);
			Toast.makeText(this.context,
					"Saving profile " + profileName, Toast.LENGTH_SHORT).show();
			SoftKeyboardSettings.saveProfile(this.context, profileName);
			break;
		}
		case 5: {
			LayoutEditor.showAddButtonDialog(this.controller, this.windowToken);
			break;
		}
		case 6: {
			SoftKeyboardSettings.refreshLayoutPreferences(this.context, null,
					true);
			CharKeyMapper.setBooleanPref(this.context,
					"pref_key_layout_custom_on", false);
			break;
		}
		case 7: {
			if (this.controller.isKeyboardLayoutActive()) {
				this.controller.scheduleKeyboardToggle();
			}
			else {
				CharKeyMapper.setBooleanPref(this.context,
						"pref_key_layout_edit_on", false);
			}
			break;
		}
		}
	}
}
