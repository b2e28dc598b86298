/*
 * Save button handler that stores the seek bar's current progress under the preference key, raised
 * to the minimum if it is below it.
 */
package com.belvotor.gamekeyboard;

import android.content.DialogInterface;

final class SaveClickListener implements DialogInterface.OnClickListener
{
	final SeekBarDialogPreference owner;
	SaveClickListener(SeekBarDialogPreference owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		SeekBarDialogPreference.saveProgress(owner, owner.context, owner.prefKey);
	}
}
