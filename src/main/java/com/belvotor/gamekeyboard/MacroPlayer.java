package com.belvotor.gamekeyboard;

/**
 * Plays up to ten macros at once, one per slot, each driven by handler messages.
 */
public final class MacroPlayer {
	KeyboardController service = null;
	
	MacroSequence[] stacks = new MacroSequence[10];
	
	MacroPlayHandler handler = null;
	
	MacroPlayer(KeyboardController controller) {
		service = controller;
		
		for (int i = 0; i < stacks.length; ++i) {
			stacks[i] = new MacroSequence();
		}
		
		handler = new MacroPlayHandler(this);
	}
	
	/**
	 * stackId must be 0 to 9; message stackId presses keys and stackId + 10 releases them.
	 */
	public final void play(int stackId) {
		boolean playing =
				handler.hasMessages(stackId) || handler.hasMessages(stackId + 10);
		
		// A macro already playing is not restarted; a new play waits until it ends.
		if (!playing) {
			handler.removeMessages(stackId);
			handler.removeMessages(stackId + 10);
			
			stop(stackId);
			
			if (stacks[stackId].steps != null) {
				stacks[stackId].index = 1;
				stacks[stackId].stopRequested = false;
				
				// Playback starts at step 1 since step 0 is the title; a macro with only a title
				// sends nothing.
				if (stacks[stackId].index < stacks[stackId].steps.length) {
					handler.sendEmptyMessage(stackId);
				}
			}
		}
	}
	
	public final void stop(int stackId) {
		stacks[stackId].stopRequested = true;
	}
}
