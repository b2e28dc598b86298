/*
 * Keeps the owning preference's seek bar at or above its minimum while the user drags it.
 */
package com.belvotor.gamekeyboard;

import android.widget.SeekBar;

final class MinProgressListener implements SeekBar.OnSeekBarChangeListener
{
	final SeekBarDialogPreference owner;
	MinProgressListener(SeekBarDialogPreference owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void onStartTrackingTouch(SeekBar seekBar)
	{
	}
	
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
	{
		// Only user touches are clamped; programmatic setProgress calls are left alone. For
		// example, with a minimum of 5, dragging to 3 snaps the bar back to 5.
		if(fromTouch)
		{
			if(progress < owner.minValue)
				seekBar.setProgress(owner.minValue);
		}
	}
	
	@Override
	public final void onStopTrackingTouch(SeekBar seekBar)
	{
	}
}
