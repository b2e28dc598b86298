/*
 * Loads the saved profile whose name sits at the clicked row. The name array must be the same one
 * shown as the dialog's items, so that rows and names line up.
 */
package com.belvotor.gamekeyboard;

import android.content.Context;
import android.content.DialogInterface;

final class ProfileChoiceListener implements DialogInterface.OnClickListener {
	private final Context context;
	private final CharSequence[] profileNames;
	
	ProfileChoiceListener(Context context, CharSequence[] profileNames) {
		this.context = context;
		this.profileNames = profileNames;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		SoftKeyboardSettings.loadProfile(this.context,
				this.profileNames[which].toString(), false);
	}
}
