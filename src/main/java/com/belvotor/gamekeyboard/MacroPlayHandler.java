/*
 * Plays macro steps one message at a time. A slot message presses the current step's keys and
 * schedules a release message. The release lets the keys up and schedules the next step.
 */
package com.belvotor.gamekeyboard;

import android.os.Handler;
import android.os.Message;

final class MacroPlayHandler extends Handler {
	final MacroPlayer player;
	
	MacroPlayHandler(MacroPlayer context) {
		player = context;
	}
	
	public final void handleMessage(Message msg) {
		// Both message kinds map to the same slot, so messages 3 and 13 both act on sequence 3.
		int slot = msg.what % 10;
		MacroSequence sequence = player.sequences[slot];
		int stepId = sequence.index;
		String[] keys = sequence.getStepKeys(stepId);
		int delay = sequence.getStepDelay(stepId);
		boolean repeat = sequence.isStepRepeat(stepId);
		
		// Messages below 10 press the step's keys, messages from 10 up release them.
		if (msg.what < 10) {
			for (int i = 0; i < keys.length; ++i) {
				// A step without keys splits into one empty string, which fails to parse and is
				// skipped.
				try {
					player.service.sendKeyWithFlags(Integer.parseInt(keys[i]), true, false, -1);
				} catch (NumberFormatException e) {
				}
			}
			
			// Holds the keys for the step's delay, but never less than 10 ms.
			player.handler.sendEmptyMessageDelayed(slot + 10, delay > 10 ? delay : 10);
		} else {
			// Releases keys in reverse order, so a leading modifier such as Shift goes up last.
			for (int i = keys.length - 1; i >= 0; --i) {
				try {
					player.service.sendKeyWithFlags(Integer.parseInt(keys[i]), false, false, -1);
				} catch (NumberFormatException e) {
				}
			}
			
			// A repeating step sends playback back to step 1 until stop is requested. A
			// non-repeating step moves on to the next one, and playback ends after the last step.
			int nextIndex = repeat ? (sequence.stopRequested ? sequence.steps.length : 1) : (stepId + 1);
			
			if (nextIndex < sequence.steps.length) {
				player.sequences[slot].index = nextIndex;
				player.handler.sendEmptyMessageDelayed(slot, 10);
			}
		}
	}
}
