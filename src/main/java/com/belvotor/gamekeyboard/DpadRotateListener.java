/*
 * Saves the d-pad rotation picked in a list dialog. The clicked row indexes the rotation values
 * array, so that array must line up row for row with the entries the dialog shows.
 */
package com.belvotor.gamekeyboard;

import android.content.Context;
import android.content.DialogInterface;

import com.belvotor.utility.CharKeyMapper;

final class DpadRotateListener implements DialogInterface.OnClickListener {
	private final Context context;
	
	DpadRotateListener(Context context) {
		this.context = context;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		CharKeyMapper.putString(this.context,
				"pref_key_dpad_rotate",
				this.context.getResources().getTextArray(
						Res.ArrayRes.dpadRotateValues)[which].toString());
	}
}
