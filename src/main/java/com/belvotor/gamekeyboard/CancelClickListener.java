/*
 * Cancel handler for the seek-bar dialog. It saves nothing, so the stored preference keeps its
 * previous value.
 */
package com.belvotor.gamekeyboard;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener
{
	final SeekBarDialogPreference owner;
	CancelClickListener(SeekBarDialogPreference owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		//nothing to do for cancel
	}
}
