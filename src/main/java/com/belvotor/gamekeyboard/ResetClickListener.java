/*
 * Neutral button handler that moves the seek bar back to the default and saves it. saveProgress
 * raises the saved value to the minimum if the default is below it.
 */
package com.belvotor.gamekeyboard;

import android.content.DialogInterface;

final class ResetClickListener implements DialogInterface.OnClickListener
{
	final SeekBarDialogPreference owner;
	ResetClickListener(SeekBarDialogPreference owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		//set back to default value
		owner.seekBar.setProgress(owner.defaultValue);
		
		//store the reset value
		SeekBarDialogPreference.saveProgress(owner, owner.context, owner.prefKey);
	}
}
