/*
 * Holds a macro as text split on "|": step 0 is the title and each later step is
 * "keys,delay,repeat" with keys joined by "+". Getters and setters split a step on commas and
 * rebuild it, and serialize joins the steps back together. The editor listeners modify it, while
 * MacroPlayHandler reads it during playback. It uses index as the step to play and stopRequested
 * to end repetition.
 */
package com.belvotor.gamekeyboard;

import com.belvotor.utility.CharKeyMapper;

public final class MacroSequence {
	/**
	 * Null until parse receives non-empty text.
	 */
	public String[] steps = null;
	
	public int index = 0;
	
	public boolean stopRequested = false;
	
	// True when the text holds only a title, or a title and a single step without keys.
	public static boolean isPlainText(String text) {
		if (text == null) {
			return false;
		}
		
		// String.split drops trailing empty strings, so "T|" yields one part and counts as plain text.
		String[] steps = text.split("\\|");
		
		if (steps == null) {
			return false;
		} else if (steps.length == 1) {
			return true;
		} else if (steps.length != 2) {
			return false;
		}
		
		String[] params = steps[1].split(",");
		
		return (params == null) || (params.length == 0) || (params[0].length() == 0);
	}
	
	private String[] splitStep(int index) {
		// An index past the end yields null, so callers fall back to their defaults.
		if ((steps != null) && (index < steps.length)) {
			return steps[index].split(",");
		} else {
			return null;
		}
	}
	
	/**
	 * Joins the steps with "|". Because split drops trailing empty parts, parsing "T|" and
	 * serializing gives back "T".
	 */
	public final String serialize() {
		String text = "";
		
		if (steps != null) {
			text += steps[0];
			
			for (int index = 1; index < steps.length; ++index) {
				text += ("|" + steps[index]);
			}
		}
		
		return text;
	}
	
	/**
	 * Appends the key code to the step's keys: ",100,0" becomes "30,100,0", and adding 31 then
	 * gives "30+31,100,0". Steps with fewer than three fields are left unchanged.
	 */
	public final void addStepKey(int index, int keyCode) {
			String[] arg = splitStep(index);
			
			if ((arg != null) && (arg.length >= 3)) {
				steps[index] = (arg[0] + (arg[0].length() == 0 ? "" : "+") + keyCode + "," + arg[1] + "," + arg[2]);
			}
	}
	
	public final void setStepRepeat(int index, boolean on) {
		String[] arg = splitStep(index);
		
		if ((arg != null) && (arg.length >= 3)) {
			steps[index] = (arg[0] + "," + arg[1] + "," + (on ? "1" : "0"));
		}
	}
	
	public final void parse(String command) {
		steps = null;
		
		// Null or empty text leaves steps null, which getStepCount reports as 0.
		if ((command != null) && (command.length() > 0)) {
			steps = command.split("\\|");
		}
	}
	
	public final String[] getStepKeys(int index) {
		String[] arg = splitStep(index);
		
		// A step without keys yields one empty string, not an empty array.
		return ((arg != null) && (arg.length > 0)) ? arg[0].split("\\+") : null;
	}
	
	public final int getStepCount() {
		return (steps != null) ? steps.length : 0;
	}
	
	/**
	 * Drops the last key: "30+31,100,0" becomes "30,100,0", and a single key leaves ",100,0".
	 */
	public final void removeStepKey(int index) {
		String[] arg = splitStep(index);
		
		if ((arg != null) && (arg.length >= 3) && (arg[0].length() > 0)) {
			String[] keys = getStepKeys(index);
			
			if (keys != null) {
				int last = keys.length - 1;
				String keyText = "";
				
				for (int i = 0; i < keys.length; ++i) {
					if (i != last) {
						if (keyText.length() > 0) {
							keyText += "+";
						}
						
						keyText += keys[i];
					}
				}
				
				steps[index] = (keyText + "," + arg[1] + "," + arg[2]);
			}
		}
	}
	
	public final void setStepDelay(int index, int delay) {
		String[] arg = splitStep(index);
		
		if ((arg != null) && (arg.length >= 3)) {
			steps[index] = (arg[0] + "," + delay + "," + arg[2]);
		}
	}
	
	public final int getStepDelay(int index) {
		String[] arg = splitStep(index);
		
		// A missing or non-numeric delay reads as 100 ms.
		if ((arg != null) && (arg.length >= 2)) {
			try {
				return Integer.parseInt(arg[1]);
			} catch (NumberFormatException e) {
			}
		}
		
		return 100;
	}
	
	/**
	 * Replaces every step with one step per title character that CharKeyMapper maps to a non-zero
	 * key code. Each new step uses step 1's delay and has repeat off, and characters mapped to 0
	 * are skipped.
	 */
	public final void fromText() {
		String text = (steps != null) && (steps.length > 0) ? steps[0] : null;
		int delay = getStepDelay(1);
		
		if ((text != null) && (text.length() > 0)) {
			String macroText = text;
			
			for (int i = 0; i < text.length(); ++i) {
				char ch = text.charAt(i);
				int keyCode = CharKeyMapper.keyCodeOf(ch);
				
				if (keyCode != 0) {
					// 57 is the left Alt key, 59 the left Shift key
					if (CharKeyMapper.needsAlt(ch)) {
						macroText += ("|57+" + keyCode + "," + delay + ",0");
					} else if (CharKeyMapper.needsShift(ch)) {
						macroText += ("|59+" + keyCode + "," + delay + ",0");
					} else {
						macroText += ("|" + keyCode + "," + delay + ",0");
					}
				}
			}
			
			parse(macroText);
		}
	}
	
	public final boolean isStepRepeat(int index) {
		String[] arg = splitStep(index);
		
		// Only a third field equal to 1 means repeat; any other or missing value reads as off.
		if ((arg != null) && (arg.length >= 3)) {
			try {
				return Integer.parseInt(arg[2]) == 1;
			} catch (NumberFormatException e) {}
		}
		
		return false;
	}
}
