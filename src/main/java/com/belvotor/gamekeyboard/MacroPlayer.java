/*
 * Holds ten macro sequences, one per slot, and starts their playback through MacroPlayHandler,
 * which then drives the steps with delayed messages.
 */
package com.belvotor.gamekeyboard;

public final class MacroPlayer {
	KeyboardController service = null;
	
	/**
	 * Each slot's steps must be set before play; a slot with null steps plays nothing.
	 */
	MacroSequence[] sequences = new MacroSequence[10];
	
	MacroPlayHandler handler = null;
	
	MacroPlayer(KeyboardController controller) {
		service = controller;
		
		for (int i = 0; i < sequences.length; ++i) {
			sequences[i] = new MacroSequence();
		}
		
		handler = new MacroPlayHandler(this);
	}
	
	/**
	 * slot must be 0 to 9; message slot presses keys and slot + 10 releases them.
	 */
	public final void play(int slot) {
		boolean playing =
				handler.hasMessages(slot) || handler.hasMessages(slot + 10);
		
		// A slot with a press or release message pending keeps running, so calling play again does
		// not restart it.
		if (!playing) {
			handler.removeMessages(slot);
			handler.removeMessages(slot + 10);
			
			stop(slot);
			
			if (sequences[slot].steps != null) {
				// Starts at step 1, skipping the title.
				sequences[slot].index = 1;
				sequences[slot].stopRequested = false;
				
				if (sequences[slot].index < sequences[slot].steps.length) {
					handler.sendEmptyMessage(slot);
				}
			}
		}
	}
	
	/**
	 * The flag is only read when a repeating step is released, so non-repeating steps still play
	 * to the end.
	 */
	public final void stop(int slot) {
		sequences[slot].stopRequested = true;
	}
}
