/*
 * Edits the on-screen gamepad layout by touch and builds the dialogs used while editing.
 * onTouchEvent keeps the touched button, the touch-down point and that button's original corner in
 * fields across one down, move and up sequence. A quick release opens that button's menu, a longer
 * one saves its dragged position to shared preferences, and a release with nothing selected opens
 * the general edit menu. The static helpers find buttons by point, attach dialogs to the
 * keyboard's window and write positions, and a separate listener class handles each dialog's
 * choice.
 */
package com.belvotor.gamekeyboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.belvotor.utility.CharKeyMapper;

import java.util.ArrayList;

public final class LayoutEditor {
	private KeyboardController keyboard;
	private View overlayView;
	/**
	 * This field is static, so each new editor replaces the scale that every instance uses when
	 * saving positions.
	 */
	private static float scale;
    /**
     * Holds the button being moved or tapped; it is set on touch down and cleared on release.
     */
    public GamepadButton selected = null;
    /**
     * These hold the raw touch-down point and the selected part's top-left corner at that moment;
     * drag moves are applied relative to both.
     */
    private float touchDownX, touchDownY;
    private int originX, originY;
    
    LayoutEditor(KeyboardController keyboard, View overlayView, float scale) {
		this.keyboard = keyboard;
		this.overlayView = overlayView;
		LayoutEditor.scale = scale;
	}
	
	/**
	 * Returns the first enabled button, in index order from 1, whose bounds contain the point.
	 * Button 0 is tested first and only acts as a container: when it is hit, the scan stops at
	 * index 9 and returns button 0 in layout edit mode or null otherwise, so only buttons 1 to 8
	 * can win inside it. Example: a point inside button 0 that no button from 1 to 8 contains
	 * returns button 0 while editing. A miss everywhere returns null.
	 */
	public static GamepadButton findButtonAt(KeyboardController view, int x, int y) {
		boolean hit = view.buttons[0].enabled && view.buttons[0].bounds
				.contains(x, y);
		for (int i = 1; i < view.buttons.length; i++) {
			GamepadButton button = view.buttons[i];
			// while button 0 is hit, only buttons 1 to 8 can be picked
			if (hit && i > 8) {
				if (view.layoutEditMode) {
					button = view.buttons[0];
				}
				else {
					button = null;
				}
				return button;
			}
			if (button.enabled
					&& button.bounds.contains(x, y)) {
				return button;
			}
		}
		return null;
	}
	
	/**
	 * Builds the menu label, adding a stick suffix when stick buttons are enabled.
	 */
	private static String getAddButtonLabel(KeyboardController view) {
		return new StringBuilder("Add Button").append(view.stickButtonsEnabled ? "/Stick" : "")
		        .toString();
	}
	
	/**
	 * Lists saved profile names in an attached dialog. With none saved it shows a message and no
	 * rows, so ProfileChoiceListener is only created when there is something to pick.
	 */
	public static void showLoadProfileDialog(Context context, IBinder windowToken) {
	    CharSequence[] profileNames = SoftKeyboardSettings.listProfileNames(context);
	    AlertDialog dialog;
	    android.app.AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
	    dialogBuilder.setTitle("选择配置文件");
	    dialogBuilder.setCancelable(true);
	    dialogBuilder.setNegativeButton(android.R.string.cancel, null);
	    if (profileNames.length == 0) {
	    	dialogBuilder.setMessage("(No saved profile)");
	    }
	    else {
	        dialogBuilder.setItems(profileNames, new ProfileChoiceListener(context, profileNames));
	    }
	    dialog = dialogBuilder.create();
	    Window dialogWindow = dialog.getWindow();
	    WindowManager.LayoutParams windowParams = dialogWindow.getAttributes();
	    windowParams.token = windowToken;
	    windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
	    dialogWindow.setAttributes(windowParams);
	    dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	    dialog.show();
	}
	
	/**
	 * Stores a position with y fixed at 0; it is used when a hidden button is brought back.
	 */
	static void saveButtonX(Context context, String prefKey, int x) {
		saveButtonPosition(context, prefKey, x, 0);
	}
	
	/**
	 * Writes the position as strings under the key plus _x and _y, so key K gives K_x and K_y, and
	 * sets the custom-layout flag in the same commit. A null key, preferences or editor writes
	 * nothing. commit is synchronous, so the values are stored when it returns.
	 */
	static void saveButtonPosition(Context context, String prefKey, int x, int y) {
	    SharedPreferences sharedPrefs;
	    SharedPreferences.Editor editor;
		if (prefKey != null
				&& (sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)) != null
				&& (editor = sharedPrefs.edit()) != null) {
			editor.putString(new StringBuilder(String.valueOf(prefKey)).append("_x").toString(), String.valueOf(x));
			editor.putString(new StringBuilder(String.valueOf(prefKey)).append("_y").toString(), String.valueOf(y));
			editor.putBoolean("pref_key_layout_custom_on", true);
			editor.commit();
		}
	}
	
	/**
	 * Marks one button for highlighting, restarts its counter and requests a redraw at once.
	 */
	static void setHighlight(KeyboardController keyboard, int index) {
		keyboard.highlightIndex = index;
		keyboard.highlightCounter = 0;
		keyboard.keyboardView.invalidate();
	}
	
	/**
	 * Offers every button that has an icon, was enabled in the snapshot and is disabled now.
	 * Labels and indexes go into two parallel lists, so row n of the dialog maps to
	 * unusedButtonIndexes[n]. A button whose label is null is left out of both lists, which keeps
	 * them aligned.
	 */
	static void showAddButtonDialog(KeyboardController keyboard, IBinder windowToken) {
		int entryIndex = 0;
		Context menuContext = keyboard.getContext();
		ArrayList unusedButtonLabels = new ArrayList();
		ArrayList unusedButtonIndexes = new ArrayList();
		for (int buttonIndex = 0; buttonIndex < keyboard.buttons.length; buttonIndex++) {
			GamepadButton button = keyboard.buttons[buttonIndex];
			if (button.hasIcon && button.enabledSnapshot
					&& !button.enabled) {
				String buttonLabel = GamepadButton
						.getLabel(menuContext, button.keyId);
				if (buttonLabel != null) {
					unusedButtonLabels.add(buttonLabel);
					unusedButtonIndexes.add(Integer.valueOf(buttonIndex));
				}
			}
		}
		CharSequence[] unusedButtonEntries = new CharSequence[unusedButtonLabels
				.size()];
		for (; entryIndex < unusedButtonLabels.size(); entryIndex++) {
			unusedButtonEntries[entryIndex] = (CharSequence) unusedButtonLabels
					.get(entryIndex);
		}
		// The labels have been copied into the array, so that list is emptied, while the index
		// list stays alive for the listener.
		unusedButtonLabels.clear();
		android.app.AlertDialog.Builder buttonMenuBuilder = new AlertDialog.Builder(
				menuContext);
		buttonMenuBuilder.setTitle(getAddButtonLabel(keyboard));
		buttonMenuBuilder.setCancelable(true);
		buttonMenuBuilder.setNegativeButton(android.R.string.cancel, null);
		if (unusedButtonEntries.length == 0) {
			buttonMenuBuilder.setMessage(
					new StringBuilder("(No unused button")
					.append(keyboard.stickButtonsEnabled ? "/stick" : "")
					.append(")").toString());
		}
		else {
			buttonMenuBuilder.setItems(unusedButtonEntries,
					new UnusedButtonListener(menuContext, unusedButtonIndexes));
		}
		AlertDialog buttonMenuDialog = buttonMenuBuilder.create();
		Window buttonMenuWindow = buttonMenuDialog.getWindow();
		WindowManager.LayoutParams buttonMenuWindowParams = buttonMenuWindow.getAttributes();
		buttonMenuWindowParams.token = windowToken;
		buttonMenuWindowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		buttonMenuWindow.setAttributes(buttonMenuWindowParams);
		buttonMenuWindow.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		buttonMenuDialog.show();
	}
	
	/**
	 * Fills default positions for buttons 0 to 4, 9 to 20, 25 and 26, then overrides some of them
	 * by exact, case-sensitive layout name; unknown names keep the defaults. The array needs at
	 * least 27 elements and non-null points at those indexes. Example: "4Buttons" moves 9, 10, 12
	 * and 13 and leaves 11 and 14 at their defaults.
	 */
	public static void applyLayoutPoints(String layoutName, Point[] buttonPoints) {
		buttonPoints[0].set(150, -150);
		buttonPoints[1].set(150, -250);
		buttonPoints[2].set(150, -50);
		buttonPoints[3].set(50, -150);
		buttonPoints[4].set(250, -150);
		buttonPoints[17].set(0, -200);
		buttonPoints[18].set(0, -100);
		buttonPoints[25].set(340, -450);
		buttonPoints[26].set(-340, -450);
		buttonPoints[9].set(-50, -75);
		buttonPoints[10].set(-150, -75);
		buttonPoints[11].set(-250, -75);
		buttonPoints[12].set(-50, -225);
		buttonPoints[13].set(-150, -225);
		buttonPoints[14].set(-250, -225);
		buttonPoints[15].set(100, -350);
		buttonPoints[16].set(-100, -350);
		buttonPoints[19].set(100, -450);
		buttonPoints[20].set(-100, -450);
		if (layoutName.contentEquals("2Buttons")) {
			buttonPoints[9].set(-75, -225);
			buttonPoints[10].set(-225, -75);
		}
		else if (layoutName.contentEquals("4Buttons")) {
			buttonPoints[9].set(-50, -150);
			buttonPoints[10].set(-150, -50);
			buttonPoints[12].set(-150, -250);
			buttonPoints[13].set(-250, -150);
		}
		else if (layoutName.contentEquals("6Buttons")
				|| layoutName.contentEquals("8Buttons")
				|| layoutName.contentEquals("10Buttons")) {
			buttonPoints[9].set(-50, -75);
			buttonPoints[10].set(-150, -75);
			buttonPoints[11].set(-250, -75);
			buttonPoints[12].set(-50, -225);
			buttonPoints[13].set(-150, -225);
			buttonPoints[14].set(-250, -225);
			if (layoutName.contentEquals("8Buttons")
					|| layoutName.contentEquals("10Buttons")) {
				buttonPoints[15].set(100, -350);
				buttonPoints[16].set(-100, -350);
			}
			if (layoutName.contentEquals("10Buttons")) {
				buttonPoints[19].set(100, -450);
				buttonPoints[20].set(-100, -450);
			}
		}
		else if (layoutName.contentEquals("6ButtonsPanel")) {
			buttonPoints[9].set(50, -50);
			buttonPoints[10].set(150, -50);
			buttonPoints[11].set(250, -50);
			buttonPoints[12].set(-50, -50);
			buttonPoints[13].set(-150, -50);
			buttonPoints[14].set(-250, -50);
		}
		else if (layoutName.contentEquals("iMpulse")) {
			buttonPoints[9].set(-50, -150);
			buttonPoints[10].set(-150, -50);
			buttonPoints[12].set(-150, -250);
			buttonPoints[13].set(-250, -150);
			buttonPoints[15].set(100, -350);
			buttonPoints[16].set(-100, -350);
		}
	}
	
	/**
	 * True for 1 to 8 inclusive; 0 and anything from 9 upward are false.
	 */
	public static boolean isDpadIndex(int index) {
		return index > 0 && index <= 8;
	}
	
	public final void onTouchEvent(MotionEvent event) {
		// Masks off the pointer index, leaving the action.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			this.selected = findButtonAt(this.keyboard,
					(int) (event.getX() + 0.0f),
					(int) (0.0f + event.getY()));
			if (this.selected == null) {
				break;
			}
			GamepadButton hitButton = this.selected;
			// Parts 1 to 8 are moved through button 0. Keys 5 to 8 select button 0 outright, and
			// when button 0 has an icon its corner becomes the drag origin even for keys 1 to 4,
			// which stay selected until a real drag starts.
			if (isDpadIndex(this.selected.keyId)) {
				boolean onlyDiagonalDrag = this.selected.keyId >= 5
						&& this.selected.keyId <= 8;
				if (onlyDiagonalDrag) {
					// buttons 5 to 8 move button 0 instead
					this.selected = this.keyboard.buttons[0];
				}
				if (this.keyboard.buttons[0].hasIcon) {
					hitButton = this.keyboard.buttons[0];
				}
			}
			// A target without an icon can't be dragged, so nothing stays selected and the release
			// opens the general edit menu.
			if (hitButton.hasIcon) {
				this.touchDownX = event.getX();
				this.touchDownY = event.getY();
				this.originX = hitButton.bounds.left;
				this.originY = hitButton.bounds.top;
			} else {
				this.selected = null;
			}
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			if (selected != null) {
				float dx = event.getX() - touchDownX;
				float dy = event.getY() - touchDownY;
				// A move under 5 pixels on an axis counts as none, so a tap's jitter doesn't shift
				// the button. Example: down at (100, 200) and now at (103, 230) gives dx 0 and dy
				// 30, moving the corner to originX, originY + 30.
				if (Math.abs(dx) < 5.0f) dx = 0;
				if (Math.abs(dy) < 5.0f) dy = 0;
				if (dx != 0 || dy != 0) {
					// Once a real drag starts on keys 1 to 4, the drag moves button 0, matching
					// the origin recorded on touch down.
					if (isDpadIndex(this.selected.keyId)) {
						if (this.keyboard.buttons[0].hasIcon) {
							this.selected = this.keyboard.buttons[0];
						}
					}
				} else if (isDpadIndex(this.selected.keyId) && this.keyboard.buttons[0].hasIcon) {
					// The origin is button 0's, so a part still selected for its menu stays put.
					break;
				}
				// The position is origin plus total delta rather than an increment, so missed move
				// events don't add up to an error.
				this.selected.bounds.offsetTo((int) (originX + dx),
						(int) (originY + dy));
				this.selected.applyDrawableBounds();
				this.overlayView.invalidate();
			}
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			final KeyboardController controller;
			IBinder windowToken;
			if (selected != null) {
				// a short tap opens the button menu, a drag saves the new position
				if (event.getEventTime() - event.getDownTime() < 200) {
					controller = this.keyboard;
					windowToken = this.keyboard.getWindowToken();
					final int keyIndex = this.selected.keyId;
					Context context = controller.getContext();
					final CharSequence[] keyDescriptions = SoftKeyboardSettings.buildKeyEntries(
							context, false, true);
					final CharSequence[] keyBindingEntries = SoftKeyboardSettings.buildKeyEntries(
							context, false, false);
					// An inputKeyCode of 0 means no custom input key, so the default code for this index
					// is used.
					int keyCode = controller.buttons[keyIndex].inputKeyCode;
					if (keyCode == 0) {
						keyCode = GamepadButton.toKeyCode(keyIndex);
					}
					final String inputKeyLabel = CharKeyMapper.keyCodeToString(keyCode);
					final String outputKeyLabel;
					// An output equal to the index's default key code is shown as Default rather
					// than by name.
					if (controller.buttons[keyIndex].outputKeyCode == GamepadButton.toKeyCode(keyIndex)) {
						outputKeyLabel = "Default";
					}
					else {
						outputKeyLabel = KeyBindingPreference.keyName(
								controller.buttons[keyIndex].outputKeyCode, keyDescriptions, keyBindingEntries, true);
					}
					int itemCount;
					// Row counts per index: button 0 gets 6 rows, keys 1 to 4 get 3, index 26 gets
					// 5 and any other index gets 4. The next switch must fill exactly that many.
					switch (keyIndex) {
					default:
						itemCount = 4;
						break;
					case 0:
						itemCount = 6;
						break;
					case 1:
					case 2:
					case 3:
					case 4:
						itemCount = 3;
						break;
					case 26:
						itemCount = 5;
						break;
					}
					CharSequence[] items = new CharSequence[itemCount];
					items[0] = "Remove";
					items[1] = "Resize";
					switch (keyIndex) {
					default:
						items[2] = "Input: " + inputKeyLabel;
						items[3] = "Output: " + outputKeyLabel;
						break;
					case 0:
						items[2] = "Rotation...";
						items[3] = new StringBuilder("8 Way: ")
						.append(controller.eightWayEnabled ? "On" : "Off").toString();
						items[4] = new StringBuilder("Drag: ")
						.append(controller.digitalStickEnabled ? "On" : "Off").toString();
						items[5] = new StringBuilder("Separate: ")
						.append(controller.dpadSeparate ? "On" : "Off").toString();
						break;
					case 1:
					case 2:
					case 3:
					case 4:
						// Keys 1 to 4 overwrite Remove and Resize, so they offer only Input,
						// Output and Separate.
						items[0] = "Input: " + inputKeyLabel;
						items[1] = "Output: " + outputKeyLabel;
						items[2] = new StringBuilder("Separate: ")
						.append(controller.dpadSeparate ? "On" : "Off").toString();
						break;
					case 25:
						items[2] = "Remap Axis";
						items[3] = new StringBuilder("Input Keys (WASD): ")
						.append(controller.digitalLeftStickEnabled ? "On" : "Off").toString();
						break;
					case 26:
						items[2] = "Remap Axis";
						items[3] = new StringBuilder("Input Keys (IJKL): ")
						.append(controller.digitalRightStickEnabled ? "On" : "Off").toString();
						items[4] = "Pan Camera...";
						break;
					}
					CharSequence label = GamepadButton.getLabel(context, keyIndex);
					AlertDialog dialog;
					android.app.AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
					dialogBuilder.setTitle(label);
					dialogBuilder.setCancelable(true);
					dialogBuilder.setNegativeButton(android.R.string.cancel, null);
					dialogBuilder.setItems(items, new ButtonMenuListener(keyIndex, context, windowToken, controller));
					dialog = dialogBuilder.create();
					Window dialogWindow = dialog.getWindow();
					WindowManager.LayoutParams windowParams = dialogWindow.getAttributes();
					windowParams.token = windowToken;
					windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
					dialogWindow.setAttributes(windowParams);
					dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
					dialog.show();
				}
				else if (selected.hasIcon) {
					controller = this.keyboard;
					View parentView = this.overlayView;
					GamepadButton button = this.selected;
					Context context = controller.getContext();
					int viewWidth = context.getResources().getDisplayMetrics().widthPixels;
					int viewHeight = context.getResources().getDisplayMetrics().heightPixels;
					// Example: scale 2.0 and scalePercent 5 give a positionScale of 1.0, so a
					// clamped x of 150 is stored as 300.
					float positionScale = scale * controller.scalePercent;
					positionScale /= 10;
					int[] location = new int[2];
					parentView.getLocationInWindow(location);
					int x = GamepadButton.clampPosition(viewWidth, button.bounds.width(),
							button.bounds.left, button.axisX);
					int y = GamepadButton.clampPosition(viewHeight, button.bounds.height(),
							(int) (controller.screenOffsetY + button.bounds.top - 2.0f * positionScale),
							button.axisY);
					int pixelInputX = (int) (x * 2.0f / positionScale);
					int pixelInputY = (int) (y * 2.0f / positionScale);
					pixelInputX = (pixelInputX == -1) ? -2 : pixelInputX;
					pixelInputY = (pixelInputY == -1) ? -2 : pixelInputY;
					String prefKey = GamepadButton.getPrefKey(button.keyId);
					saveButtonPosition(context, prefKey, pixelInputX, pixelInputY);
				}
				this.selected = null;
				break;
			}
			// With nothing selected, a release on empty space opens the general edit menu.
			controller = this.keyboard;
			windowToken = this.keyboard.getWindowToken();
			Context context = controller.getContext();
			CharSequence[] items;
			// Outside joystick and keyboard modes the menu gets a leading style row, which
			// EditMenuListener undoes when it shifts the clicked row.
			if (controller.isJoystickMode()
					|| controller.isKeyboardMode()) {
				items = new CharSequence[] {
						"选择配置文件",
						"Save to App Profile",
						getAddButtonLabel(controller),
						"Restore Default Layout",
						"Exit Edit Mode"
				};
			}
			else {
				items = new CharSequence[] {
						"Select Gamepad Style",
						"选择配置文件",
						"Save to App Profile",
						getAddButtonLabel(controller),
						"Restore Default Layout",
						"Exit Edit Mode"
				};
			}
			AlertDialog dialog;
			android.app.AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
			dialogBuilder.setTitle("选择行动");
			dialogBuilder.setCancelable(true);
			dialogBuilder.setNegativeButton(android.R.string.cancel, null);
			dialogBuilder.setItems(items, new EditMenuListener(controller, context, windowToken));
			dialog = dialogBuilder.create();
			Window dialogWindow = dialog.getWindow();
			WindowManager.LayoutParams windowParams = dialogWindow.getAttributes();
			windowParams.token = windowToken;
			windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
			dialogWindow.setAttributes(windowParams);
			dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			dialog.show();
			break;
		}
		}
	}

}
