/*
 * Applies the gamepad style picked from the list built from the layout entries array. The same row
 * of the layout values array is saved, and the custom-layout flag that saved drags set is cleared.
 */
package com.belvotor.gamekeyboard;

import android.content.Context;
import android.content.DialogInterface;

import com.belvotor.utility.CharKeyMapper;

final class GamepadStyleListener implements DialogInterface.OnClickListener {
	private final Context context;
	
	GamepadStyleListener(Context context) {
		this.context = context;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		CharKeyMapper.putString(this.context,
				"pref_key_keyboard_layout",
				this.context.getResources().getTextArray(
						Res.ArrayRes.keyboardLayoutValues)[which].toString());
		CharKeyMapper.setBooleanPref(this.context,
				"pref_key_layout_custom_on", false);
	}
}
