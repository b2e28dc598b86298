/*
 * Turns a four-row choice into two stored flags, right-stick key repeat and bounded pan, and
 * writes both on every click.
 */
package com.belvotor.gamekeyboard;

import android.content.Context;
import android.content.DialogInterface;

import com.belvotor.utility.CharKeyMapper;

final class StickOptionsListener implements DialogInterface.OnClickListener {
	private final Context context;
	
	StickOptionsListener(Context context) {
		this.context = context;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		boolean keyRepeat = false;
		boolean boundedPan = false;
		dialog.dismiss();
		// Row trace: 0 gives repeat off and bounded on; 1 gives off and off; 2 gives on and off; 3
		// gives on and on; any other row gives on and off.
		if (which != 0) {
			keyRepeat = true;
		}
		switch (which) {
		default:
			break;
		case 1:
			keyRepeat = false;
			break;
		case 2:
			break;
		case 3:
		case 0:
			boundedPan = true;
			break;
		}
		CharKeyMapper.setBooleanPref(this.context,
				"pref_key_right_stick_repeat_on", keyRepeat);
		CharKeyMapper.setBooleanPref(this.context,
				"pref_key_pan_bounded_on", boundedPan);
	}
}
