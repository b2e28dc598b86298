/*
 * Implements the input method service: it builds the keyboard layouts, shows or hides the keyboard
 * views and turns soft-key codes and hardware key events into editor actions. A
 * KeyboardController, created in onCreate, holds the shared layout state (active, alternate,
 * left/right layouts, layoutMode and the overlay flags) and carries out most of the actual work.
 * handleKey is the entry point for soft keys: it maps the pressed code to layout switches, shift
 * handling, key events sent through the controller, editor context-menu actions or committed text.
 * onKeyDown and onKeyUp filter hardware keys, including the back key, the volume hotkey and
 * gamepad events, before deferring to the controller or the framework. The lifecycle callbacks
 * keep the controller's visibility, current package, profile and start layout in step with the
 * editor being served.
 */
package com.belvotor.gamekeyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;
import com.belvotor.utility.CharKeyMapper;

public class SoftKeyboard extends InputMethodService
{
	KeyboardController controller;
	
	/**
	 * True for a one-shot shift, so the next typed character turns shift off again. A caps-lock
	 * press sets it to false, which makes shift stay on.
	 */
	protected boolean shiftLatched;
	/**
	 * Mirrors the shifted state of the active layout. The shift key toggles it, and
	 * resetShiftState clears it whenever a layout is set.
	 */
	protected boolean shiftOn;
    /**
     * When true, onCreate creates no controller, and the lifecycle callbacks that check this flag
     * skip all controller work.
     */
    protected boolean inactive = false;
    private long lastStartTime;

    /**
     * Set when a long back press opens settings or requests a mode switch. The following back
     * key-up then reads and clears it, so that release does not also hide the keyboard.
     */
    private boolean longPressHandled = false;
    /**
     * True between the first volume-hotkey press and its release, so that auto-repeats and the
     * key-up are treated as part of the same press.
     */
    private boolean volumeKeyHeld = false;
    private boolean volumeKeyEnabled = true;

    private boolean upgradePending = false;	// set on the first start after a version change
    /**
     * Width used for the last layout rebuild. onInitializeInterface compares it with getMaxWidth
     * to skip rebuilding when nothing changed.
     */
    private int lastMaxWidth;
    /**
     * Keeps the last known editor package; updateCurrentPackage leaves it unchanged when no editor
     * info is available.
     */
    String currentPackage = "";
    
    /**
     * Sends a full press as a down event followed by an up event through the controller.
     */
    private void sendKey(final int keyCode) {
    	controller.sendKeyEvent(keyCode, true, false, 0, false);
    	controller.sendKeyEvent(keyCode, false, false, 0, false);
    }
    
    /**
     * Unshifts whatever keyboard the input view holds and clears shiftOn. With an active editor it
     * also resets the enter key, which requires the view's keyboard to be an OffsetKeyboard.
     */
    private void resetShiftState() {
		final Keyboard keyboard = inputView.getKeyboard();
		keyboard.setShifted(false);
		shiftOn = false;

		EditorInfo editorInfo = getCurrentInputEditorInfo();
    	if (editorInfo != null) {
    		final OffsetKeyboard keyb = (OffsetKeyboard)keyboard;
    		keyb.resetEnterKey();
    	}
    }

	/**
	 * Main keyboard view, created by the controller; handleKey casts it to LatinKeyboardView, so
	 * it must be one.
	 */
	KeyboardView inputView = null;
	protected KeyboardView auxKeyboardView = null;
	/**
	 * Holding slot used only while handleKey swaps the left and right qwerty layouts.
	 */
	private OffsetKeyboard tempKeyboard;

	/**
	 * Inflates a new auxiliary view showing the fallback layout. The method also stores the view
	 * in auxKeyboardView itself, so callers that assign the returned value only store it again.
	 */
	private KeyboardView createKeyboardView() {
		LayoutInflater inflater = getLayoutInflater();
		KeyboardView keyboardView = (KeyboardView)
				inflater.inflate(Res.LayoutRes.aux_keyboard, null);
		auxKeyboardView = keyboardView;
		keyboardView.setKeyboard(controller.layoutFallback);
		return keyboardView;
	}
	
	/**
	 * Handles three cases. If the view is not showing the active layout, it restores that layout.
	 * If both left layouts exist, it flips layoutMode between 1 and 2 and applies the newly
	 * selected layout. Otherwise it closes the keyboard.
	 */
	protected final void switchKeyboardMode() {
		if (inputView != null) {
			if (inputView.getKeyboard() != controller.activeLayout) {
				inputView.setKeyboard(controller.activeLayout);
				resetShiftState();
				
			} else if (controller.gamepadLeftLayout != null &&
					controller.qwertyLeftLayout != null) {
				// toggle the layout mode
				if (controller.layoutMode == 1) {
					controller.layoutMode = 2;
				} else {
					controller.layoutMode = 1;
				}
				
				// selectLayout must run after layoutMode changes so that activeLayout reflects the
				// new mode before it is put on the view.
				controller.selectLayout();
				// switch layout
				this.inputView.setKeyboard(controller.activeLayout);
				resetShiftState();
				
				// if overlay is already visible, the aux keyboard will not be shown
				if (!controller.showOverlay) {
					// Both modes hide the keyboard and post a refresh through refreshHandler 100
					// ms later. Mode 1 sets showOverlayAlt to false and first makes sure an aux
					// view exists; mode 2 sets it to true.
					if (controller.layoutMode == 1)
					{
						if (auxKeyboardView == null) {
							auxKeyboardView = createKeyboardView();
						}

						controller.setKeyboardVisible(false);
						
						controller.showOverlayAlt = false;
						refreshHandler.sendEmptyMessageDelayed(0,100);
					} else {
						controller.setKeyboardVisible(false);
						controller.showOverlayAlt = true;
						refreshHandler.sendEmptyMessageDelayed(0,100);
					}
				}
			} else {
				closeKeyboard();
			}
		}
	}

	/**
	 * Soft-key entry point. The resolved code chooses between layout switching, key-event
	 * injection, editor context actions, shift handling and committing a character. Plain
	 * characters may call this method again to drop a one-shot shift.
	 */
	public final void handleKey(final int actionKey) {
		if (controller.pressToast) Toast.makeText(getApplicationContext(),
				"Service:OnKey "+actionKey, Toast.LENGTH_SHORT).show();
		{
			// The upgrade flag set in onCreate only lasts until the first key press after it.
			if (upgradePending) {
				upgradePending = false;
			}
		}
    	
		int keyCode = actionKey;
		if (inputView != null) {
			LatinKeyboardView latinKeyboardView = (LatinKeyboardView)inputView;
			// A nonzero activeKeyIndex on the view overrides the code passed in, and it is zeroed
			// right away. A recursive call therefore falls back to its own actionKey.
			keyCode = latinKeyboardView.activeKeyIndex;
			latinKeyboardView.activeKeyIndex = 0;
			if (keyCode == 0) keyCode = actionKey;
		}
		// arrow characters are mapped to the cursor key codes
		if (keyCode == 0x2190) keyCode = -10;
		else if (keyCode == 0x2192) keyCode = -11;
		else if (keyCode == 0x2191) keyCode = -12;
		else if (keyCode == 0x2193) keyCode = -13;
		
	    // toggle between the main and the alternate layout
	    if (keyCode == Keyboard.KEYCODE_MODE_CHANGE && this.inputView != null) {
	    	Keyboard keyboard = this.inputView.getKeyboard();
	    	// Flips between the active and alternate layouts. With no alternate layout the current
	    	// keyboard is set again, which still clears shift.
	    	if (keyboard == controller.activeLayoutAlt) {
	    		keyboard = controller.activeLayout;
	    	} else if (controller.activeLayoutAlt == null) {
	    		
	    	} else {
	    		keyboard = controller.activeLayoutAlt;
	    	}
	    	if (keyboard != null) {
	    		this.inputView.setKeyboard(keyboard);
	    		resetShiftState();
	    	}
	    }
	    else if (keyCode == -104 && this.inputView != null) {	// swap left and right layouts
	    	// Runs only when a right qwerty layout exists. Example: with left = A and right = B,
	    	// afterwards left = B and right = A, the active layout is B and the alternate is A.
	    	Keyboard keyboard = inputView.getKeyboard();
	    	if (controller.qwertyRightLayout != null) {
	    		tempKeyboard = controller.qwertyLeftLayout;
	    		controller.qwertyLeftLayout = controller.qwertyRightLayout;
	    		controller.qwertyRightLayout = tempKeyboard;
	    		controller.activeLayout = controller.qwertyLeftLayout;
	    		controller.activeLayoutAlt = controller.qwertyRightLayout;
	    		
		    	keyboard = controller.activeLayout;
		    	if (keyboard != null) {
		    		this.inputView.setKeyboard(keyboard);
		    		resetShiftState();
		    	}
	    	}
	    }
	    else switch (keyCode) {
        // Each of these codes is negated and sent as a down/up pair of that Android key code; for
        // example, -59 is sent as key code 59.
        case -142: case -141: case -140: case -139: case -138: case -137:
        case -136: case -135: case -134: case -133: case -132: case -131:
        case -124: case -113: case -112: case -111: case -59: case -57:
        	sendDownUpKeyEvents(-keyCode);
        	break;
        case -123: case -122: case -93: case -92:
        case -25: case -24: case -23: case -22: case -21: case -20:
        {
        	// Nothing at all is sent for these codes when there is no input connection.
        	InputConnection connection = getCurrentInputConnection();
        	if (connection != null) {
        		EditorInfo editorInfo = getCurrentInputEditorInfo();
        		// without a typed editor the keys are sent as plain key events
        		boolean plainKeys = editorInfo == null || editorInfo.inputType == 0;
        		switch (keyCode) {
        		case -123:	// alt + right
        			if (plainKeys) {
        				sendDownUpKeyEvents(-keyCode);
        				break;
        			}
        			// Alt goes down before the arrow and comes up after it, so the editor sees the
        			// arrow with Alt held.
        			connection.sendKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ALT_LEFT), KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
        			connection.sendKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT), KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
        			connection.sendKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT), KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
        			connection.sendKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ALT_LEFT), KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
        			break;
        		case -122:	// alt + left
        			if (plainKeys) {
        				sendDownUpKeyEvents(-keyCode);
        				break;
        			}
        			connection.sendKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ALT_LEFT), KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
        			connection.sendKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT), KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
        			connection.sendKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT), KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
        			connection.sendKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ALT_LEFT), KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
        			break;
        		case -93:	// alt + down
        			if (plainKeys) {
        				sendDownUpKeyEvents(-keyCode);
        				break;
        			}
        			connection.sendKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ALT_LEFT), KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
        			connection.sendKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN), KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
        			connection.sendKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN), KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
        			connection.sendKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ALT_LEFT), KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
        			break;
        		case -92:	// alt + up
        			if (plainKeys) {
        				sendDownUpKeyEvents(-keyCode);
        				break;
        			}
        			connection.sendKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ALT_LEFT), KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
        			connection.sendKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP), KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
        			connection.sendKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP), KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
        			connection.sendKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ALT_LEFT), KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
        			break;
        		// The selection and clipboard actions use the connection even for plain-key
        		// editors; plainKeys affects only the four Alt-arrow codes.
        		case -25: connection.performContextMenuAction(android.R.id.stopSelectingText); break;
        		case -24: connection.performContextMenuAction(android.R.id.startSelectingText); break;
        		case -23: connection.performContextMenuAction(android.R.id.selectAll); break;
        		case -22: connection.performContextMenuAction(android.R.id.paste); break;
        		case -21: connection.performContextMenuAction(android.R.id.cut); break;
        		case -20: connection.performContextMenuAction(android.R.id.copy); break;
        		}
        	}
        	break;
        }
        case -103: // capslock
        case Keyboard.KEYCODE_SHIFT: // shift
        {
            // The result differs by key. Plain shift sets the one-shot latch and caps lock clears
            // it; both toggle shiftOn on the active or alternate layout.
            boolean capsLock = keyCode == -103;
            if (this.inputView != null) {
            	Keyboard keyboard = this.inputView.getKeyboard();
            	if (keyboard == controller.activeLayout ||
            		keyboard == controller.activeLayoutAlt) {
            	
            		shiftLatched = (!capsLock);
            		shiftOn = !shiftOn;
            		inputView.setShifted(shiftOn);
            	}
            	// In addition, the gamepad alternate layout and the qwerty layout replace each
            	// other: the shifted state is carried into qwerty and cleared on the way back.
            	if (keyboard == controller.gamepadLayoutAlt) {
            		controller.gamepadLayoutAlt.setShifted(true);
        		
            		this.inputView.setKeyboard(controller.qwertyLayout);
            		controller.qwertyLayout.setShifted(true);
            	} else if (keyboard == controller.qwertyLayout) {
            		controller.qwertyLayout.setShifted(false);
            		this.inputView.setKeyboard(controller.gamepadLayoutAlt);
            		controller.gamepadLayoutAlt.setShifted(false);
            	}
            }
        	break;
        }
        // Done and -101 are consumed here and do nothing.
        case Keyboard.KEYCODE_DONE: // done
        case -101: // shift R Alt
            break;
        case -100: // settings
        	controller.openSettings();
        	break;
        // Cursor moves end a one-shot shift without unshifting the keyboard.
        case -10 : sendKey(KeyEvent.KEYCODE_DPAD_LEFT); this.shiftLatched = false; break;
        case -11 : sendKey(KeyEvent.KEYCODE_DPAD_RIGHT); this.shiftLatched = false; break;
        case -12 : sendKey(KeyEvent.KEYCODE_DPAD_UP); this.shiftLatched = false; break;
        case -13 : sendKey(KeyEvent.KEYCODE_DPAD_DOWN); this.shiftLatched = false; break;
        case Keyboard.KEYCODE_DELETE: // backspace
        {
            final InputConnection ic = getCurrentInputConnection();
            if (ic != null) {
                CharSequence cs;
                
                cs = ic.getTextBeforeCursor(1, 0);
                // An empty result clears the shift latch; null (no text to read) leaves it.
                if (cs != null && cs.length() == 0) this.shiftLatched = false;
            }
            // Backspace is sent as a key event even when there is no input connection.
            sendKey(KeyEvent.KEYCODE_DEL);
        	break;
        }
        case -3:
        	switchKeyboardMode();
        	break;

        default:
        	if (inputView != null) {

	        	// Upper-casing applies only while the view is both shown and shifted; a hidden
	        	// shifted view commits lower case.
	        	if (inputView.isShown() && inputView.isShifted()) {
	        		keyCode = Character.toUpperCase(keyCode);
	        	}
	        	
	        	switch(keyCode) {
	        	case '\n':
	        	{
	        		EditorInfo editorInfo = getCurrentInputEditorInfo();
	        		if (editorInfo != null) {
	        			// The mask keeps IME_FLAG_NO_ENTER_ACTION in the value. For example,
	        			// IME_ACTION_SEND combined with that flag matches none of the cases and
	        			// sends a plain enter. With no editor info, nothing is sent for '\n'.
	        			switch (editorInfo.imeOptions &
	        					(EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION)) {
	        			case EditorInfo.IME_ACTION_SEND:
	        			{	InputConnection connection = getCurrentInputConnection();
	        				if (connection != null) connection.performEditorAction(EditorInfo.IME_ACTION_SEND);
	        				break;	
	        			}
	        			case EditorInfo.IME_ACTION_NEXT:
	        			{	InputConnection connection = getCurrentInputConnection();
	        				if (connection != null) connection.performEditorAction(EditorInfo.IME_ACTION_NEXT);
	        				break;	
	        			}
	        			case EditorInfo.IME_ACTION_DONE:
	        			{	InputConnection connection = getCurrentInputConnection();
	        				if (connection != null) connection.performEditorAction(EditorInfo.IME_ACTION_DONE);
	        				break;	
	        			}
	        			default: sendKey(KeyEvent.KEYCODE_ENTER);	// other actions get a plain enter key
	        			}
	        		}
	        		break;
	        	}
	        	default:
	        		// When keys are being injected, the character becomes a key code plus
	        		// modifiers: Alt then Shift go down, the key is pressed, then Shift and Alt
	        		// are released in reverse order.
	        		if (controller.isInjectingKeys()) {
	        			boolean useShift = CharKeyMapper.needsShift((char) keyCode);
	        			boolean useAlt = CharKeyMapper.needsAlt((char) keyCode);
	        		
	        			int charKeyCode = CharKeyMapper.keyCodeOf((char) keyCode);
	        			
	        			if (useAlt) controller.sendKeyEvent(KeyEvent.KEYCODE_ALT_LEFT, true, false, 0, false);
	        			if (useShift) controller.sendKeyEvent(KeyEvent.KEYCODE_SHIFT_LEFT, true, false, 0, false);
	        			
	        			sendKey(charKeyCode);
	        			
	        			if (useShift) controller.sendKeyEvent(KeyEvent.KEYCODE_SHIFT_LEFT, false, false, 0, false);
	        			if (useAlt) controller.sendKeyEvent(KeyEvent.KEYCODE_ALT_LEFT, false, false, 0, false);

	        		} else {	
	        			// Otherwise the character is committed as text with the cursor placed
	        			// after it.
	        			InputConnection connection = getCurrentInputConnection();
	        			if (connection != null) {
		        			String keyString = String.valueOf((char) keyCode);
		        			connection.commitText(keyString, 1);
	        			}
	        		}
	        		// A plain shift lasts for one character: Shift is pressed again to swap back.
	        		if (shiftLatched && inputView.isShifted()) handleKey(Keyboard.KEYCODE_SHIFT);
	        		// A recursive shift call leaves shiftLatched set to true, and this line clears
	        		// it again afterwards.
	        		shiftLatched = false;
	        		break;
	        	}
        	}
        	break;
        }
	}
    
	/**
	 *  Handler and related
	 */
	private Handler refreshHandler;
	/**
	 * The handler is bound to this service when it is constructed, so delayed refresh messages
	 * from switchKeyboardMode reach this instance.
	 */
	public SoftKeyboard()
	{
		refreshHandler = new KeyboardViewHandler(this);
	}
	
	/**
	 * The batch edit makes the editor treat the commit as one update, and the cursor ends up after
	 * the inserted text.
	 */
	public final void commitSequence(CharSequence cs) {
    	final InputConnection connection = getCurrentInputConnection();
    	if (connection != null) {
    		connection.beginBatchEdit();
    		
    		connection.commitText(cs, 1);

        	connection.endBatchEdit();
    	}
	}

	/**
	 * A partial show calls showWindow directly. A full-size show asks InputMethodManager using the
	 * window token, and does nothing if there is no token yet. Without an input view it only shows
	 * the service warning, and it returns true in every case.
	 */
	protected final boolean showInputWindow(boolean fullSize) {
		if (inputView != null) {
			if (!fullSize) {
				showWindow(true);
			} else {
				Window window = getWindow().getWindow();
				WindowManager.LayoutParams params = window.getAttributes();
				IBinder token = params.token;
		        if (token != null) {
		        	Context context = getApplicationContext();
		            final InputMethodManager imm = (InputMethodManager)
		            		context.getSystemService(Context.INPUT_METHOD_SERVICE);
		            if (imm != null) {
		                imm.showSoftInputFromInputMethod(token, InputMethodManager.SHOW_IMPLICIT);
		            }
		        }
			}

		} else {
			controller.showServiceWarning(true, false);
		}
		return true;
    }
	/**
	 * Clears the one-shot shift before hiding, so the next session does not start latched.
	 */
	protected final void closeKeyboard() {
		this.shiftLatched = false;
		requestHideSelf(0);
        if (inputView != null) {
        	inputView.closing();
        }
	}
	
	@Override
    public void onComputeInsets(Insets outInsets) {
        super.onComputeInsets(outInsets);
        // outside fullscreen mode the content area starts where the visible area does
        if (!isFullscreenMode()) {
        	outInsets.contentTopInsets = outInsets.visibleTopInsets;
        }
	}

    /**
     * onCreate runs the version check before creating the controller, then initializes the
     * controller.
     */
    @Override public void onCreate() {
        super.onCreate();
        if (!inactive) {
            Context context = getApplicationContext();

            // Check for upgrade
            {
            	boolean upgraded = false;
            	int newVersionCode = 1;
            	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            	if (prefs != null) {
            		// The stored value defaults to "0", which means no version was recorded. A
            		// mismatch records "1". It counts as an upgrade only when some other version
            		// was stored: "0" gives false, while "5" gives true.
            		String versionCode = prefs.getString("pref_key_version_code", "0");
            		if (!versionCode.equals(String.valueOf(newVersionCode))) {
            			upgraded = !versionCode.equals("0");
						SharedPreferences.Editor edit = prefs.edit();
						if (edit != null) {
							edit.putString("pref_key_version_code", String.valueOf(newVersionCode));
							edit.commit();
						}
            		}
            	}
            	upgradePending = upgraded;
            }
            
            controller = new KeyboardController(this, 1);
            controller.initialize();

		}
    }
    
    @Override public View onCreateCandidatesView() {
        return null;
    }
    
    /**
     * The aux and input views are rebuilt on every call. The input view is returned only while an
     * overlay flag is set; otherwise null is returned and no input view is shown.
     */
    @Override public View onCreateInputView() {
    	// When the overlay is off, an existing keyboard is hidden before its view is replaced.
    	if (!controller.showOverlay) {
    		if (inputView != null) {
    			controller.setKeyboardVisible(false);
    		}
    	}
    	
    	KeyboardView output = null;
    	auxKeyboardView = createKeyboardView();
    	inputView = controller.createKeyboardView(controller.activeLayout);
    	if (controller.showOverlay || controller.showOverlayAlt) {
    		output = inputView;
    	}
    	
    	return output;
    }

    @Override public void onDestroy() {
    	if (!inactive) {
    		controller.destroy();
    	}
        super.onDestroy();
    }

    @Override public boolean onEvaluateInputViewShown() {
    	boolean show = true;
    	// If the controller needs a companion that is not installed, the input view is never
    	// shown.
    	if (controller.requiresCompanion() && !KeyboardController.isCompanionInstalled(this)) {
    		show = false;
    	}
    	return show;
    }

    @Override public void onFinishInput() {
        super.onFinishInput();
        if (!inactive) {
        	setCandidatesViewShown(false); // hide suggestions
        	// The layout in use is remembered as the start layout for the next input session.
        	controller.startLayout = controller.activeLayout;

        	if (inputView != null) {
        		inputView.closing();
        	}
        }
    }

    /**
     * Rebuilds every layout object from resources. On the first run it sets up the default mode 1
     * assignment; later runs reload the saved assignment. It then pushes the selected layout to
     * the views, creating them if needed.
     */
    @Override public void onInitializeInterface() {
    	Context context = getApplicationContext();
    	// On the first call activeLayout is null, so the width check is skipped and the layouts
    	// are always built.
    	if (controller.activeLayout != null) {
    		// layouts only need rebuilding when the available width changed
    		int maxWidth = getMaxWidth();
    		if (maxWidth == lastMaxWidth) {
    			return;
    		}
    		lastMaxWidth = maxWidth;
    	}
    	
    	controller.gamepadLayout = new OffsetKeyboard(context, Res.KeyboardRes.main_n);
    	controller.gamepadLayoutAlt = new OffsetKeyboard(context, Res.KeyboardRes.gamepad_alt);

    	controller.qwertyLayout = new OffsetKeyboard(context, Res.KeyboardRes.qwerty);
    	controller.qwertyLayoutAlt = new OffsetKeyboard(context, Res.KeyboardRes.main_s);
    	
    	controller.layoutFallback = new OffsetKeyboard(context, Res.KeyboardRes.main_nm);
    	
    	controller.updateGamepadBar();
    	// Default assignment: the gamepad side has no right layout, and the qwerty pair uses the
    	// gamepad alternate layout on the left and the main_s layout on the right.
    	if (controller.activeLayout == null) { //first time creation
    		controller.layoutMode = 1;
        	controller.gamepadLeftLayout = controller.gamepadLayout;
        	controller.gamepadRightLayout = null;
        	
        	controller.qwertyLeftLayout = controller.gamepadLayoutAlt;
        	controller.qwertyRightLayout = controller.qwertyLayoutAlt;
        	
        	controller.activeLayout = controller.gamepadLeftLayout;
        	controller.activeLayoutAlt = controller.gamepadRightLayout;
        	
        	controller.applyPreferences(null);
    	} else {
    		controller.loadLayouts();
    	}

    	controller.selectLayout();
    	// An existing view only has its keyboard replaced when a layout is active; a missing view
    	// is created.
    	if (inputView == null) {
    		inputView = controller.createKeyboardView(controller.activeLayout);
    	} else if (inputView != null && controller.activeLayout != null) {
    		inputView.setKeyboard(controller.activeLayout);
    	}

    	if (auxKeyboardView == null) {
    		auxKeyboardView = createKeyboardView();
    	} else {
    		auxKeyboardView.setKeyboard(controller.layoutFallback);
    	}
    }
	
	
	/**
	 *  Main key input
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Hardware key-down filter. Back and the volume hotkey get special handling, other keys go
		// to the controller, and anything left falls through to the MENU case and the framework.
		if (controller.pressToast && event.getRepeatCount() == 0) Toast.makeText(getApplicationContext(),
				"OnKeyDown "+keyCode, Toast.LENGTH_SHORT).show();
		boolean handled;
		switch (keyCode) {
		default:
			if (keyCode == KeyEvent.KEYCODE_BACK && !event.isAltPressed()) {
				// Back is tried in order: the view's own back handling on the first press, then
				// the configured long-press action (1 to 4), then a normal back while the keyboard
				// is visible. Gamepad back events skip that last step and are reported unhandled.
				if (event != null && event.getRepeatCount() == 0 && inputView != null && inputView.handleBack()) {
					handled = true;
					break;
				}
				if (controller.backkeyAction != 0 && event != null && event.isLongPress() && inputView != null &&
						inputView.isShown()) {
			        switch (controller.backkeyAction) {
			        case 1: controller.showSettingsDialog(); break;
			        case 2: longPressHandled = true; controller.openSettings(); break;
			        case 3: CharKeyMapper.runUtilityAction(getApplicationContext()); break;
			        case 4: longPressHandled = true; controller.requestKeyboardModeSwitch(); break;
			        }
					handled = true;
					break;
				}
				if (inputView != null && inputView.isShown() && !controller.isGamepadEvent(event)) {
					super.onKeyDown(keyCode, event);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			// The first press schedules a keyboard toggle unless keys are being read. Repeats
			// while held return false. A repeat arriving when no press is held clears the flag and
			// goes on to the controller.
			if (controller.hotkeyEnabled &&
					(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == controller.volumeRemapKey))
			{
				if (event.getRepeatCount() == 0) {
					if (!controller.isKeyReading()) {
						controller.scheduleKeyboardToggle();
					}
					volumeKeyHeld = true;
					handled = volumeKeyEnabled;
					break;
				}
				if (volumeKeyHeld && event.getRepeatCount() > 0) {
					handled = false;
					break;
				}
				volumeKeyHeld = false;
			}
			
			// There is no break after this block, so keys the controller does not take fall
			// through to the MENU case.
			if (controller.onKeyDown(keyCode, event, true)) {
				handled = true;
				break;
			}
			// keys the controller did not take get the default handling
		case KeyEvent.KEYCODE_MENU:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		
		// Any first press of a key other than back or menu shows a warning while key reading is
		// enabled but its shell is not running.
		if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_MENU &&
				controller.keyReaderEnabled && event.getRepeatCount() == 0)
		{
			if (!controller.isReaderShellRunning()) {
				controller.showServiceWarning(false, true);
			}
		}

		// Either flag forces the result to false, which lets the key pass through to the
		// application even after it was processed here.
		if (controller.fixAnrEnabled) {
			handled = false;
		}
		if (!controller.inputEnabled) {
			handled = false;
		}
        return handled;
	}

	/**
	 * Key-up counterpart. handled starts as true, so the volume-hotkey release is consumed. The
	 * controller gets the release through onKeyDown with false as the last argument.
	 */
	@Override public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (controller.pressToast && event.getRepeatCount() == 0) Toast.makeText(getApplicationContext(),
				"OnKeyUp "+keyCode, Toast.LENGTH_SHORT).show();
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			handled = super.onKeyUp(keyCode, event);
			break;
			
		default:
			if (keyCode == KeyEvent.KEYCODE_BACK && !event.isAltPressed()) {
				boolean skipHandling = longPressHandled;
				longPressHandled = false;
				
				// A canceled back press, or one whose long press already acted, does nothing and
				// still reports handled.
				if (event.isCanceled() || skipHandling == true) {
					// canceled, or the long press was already handled

				} else if (inputView != null && inputView.isShown() && !controller.isGamepadEvent(event)) {
					controller.setKeyboardVisible(false);
					super.onKeyUp(keyCode, event);
				} else handled = false;
				break;
			}
			if (controller.hotkeyEnabled &&
					(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == controller.volumeRemapKey)
					&& volumeKeyHeld)
			{
				volumeKeyHeld = false;
				break;
			}

			handled = controller.onKeyDown(keyCode, event, false);
			if (!handled) handled = super.onKeyUp(keyCode, event);
			break;
		}
		// The remap target is cleared after every key-up, whichever branch ran.
		controller.clearRemapTarget();
		
		if (controller.fixAnrEnabled) {
			handled = false;
		}
		if (!controller.inputEnabled) handled = false;
		
        return handled;
	}

	@Override public void onStartInput(EditorInfo attribute, boolean restarting) {
		super.onStartInput(attribute, restarting);
        if (!inactive) {
        	// updateCurrentPackage returns false in every case, so suppression here comes only
        	// from the companion check. The profile is loaded after the package name has been
        	// updated.
        	controller.suppressed = updateCurrentPackage();
        	if (!controller.suppressed) {
        		if (controller.requiresCompanion()) {
        			controller.suppressed = !KeyboardController.isCompanionInstalled(this);
        		}
				controller.loadProfileIfChanged();
	        }
        }
	}
	
	/**
	 * Copies the editor's package name into currentPackage and the controller.
	 */
	private boolean updateCurrentPackage() {
        EditorInfo editorInfo = getCurrentInputEditorInfo();
        if (editorInfo != null) {
        	currentPackage = editorInfo.packageName;
        }
        controller.currentPackageName = currentPackage;
        return false;
    }
	
	/**
	 * The extract view is never shown, even in fullscreen mode.
	 */
	@Override public void onUpdateExtractingVisibility (EditorInfo ei) {
		setExtractViewShown(false);
	}
	
	/**
	 * Prepares each new editor session. It stops macros, finishes any composing text, resets the
	 * keyboard to the start layout unshifted and may request a mode switch. It finally hides the
	 * keyboard if the required companion is missing.
	 */
	@Override public void onStartInputView(EditorInfo editorInfo, boolean restarting) {
		super.onStartInputView(editorInfo, restarting);
        if (!inactive) {
	    	controller.suppressed = updateCurrentPackage();
	    	// stop running macro
	    	controller.cancelMacros();
	    	InputConnection ic = getCurrentInputConnection();
	    	if (ic != null) ic.finishComposingText();
	    	
	    	if (!restarting) {
	    		lastStartTime = 0;
	    	}
	    	
	        // Apply the selected keyboard to the input view.
	    	if (editorInfo != null) {
		        // Both branches pick the active layout, so the input class does not change the
		        // start layout.
		        switch (editorInfo.inputType & InputType.TYPE_MASK_CLASS) {
		        case InputType.TYPE_CLASS_TEXT:
		            controller.startLayout = controller.activeLayout;
		            break;
		        default:
		            controller.startLayout = controller.activeLayout;
		        }
	        }
			if (inputView != null) {
				// startLayout is set above only when editorInfo is not null; a null
				// editorInfo here keeps the previous layout.
				controller.startLayout.setShifted(false);
				inputView.setShifted(false);
				inputView.setKeyboard(controller.startLayout);
				// closing() is called on the view after the new keyboard is set.
				inputView.closing();
			}

			{
		        // The enter key of the start layout is reset for the new editor.
		        OffsetKeyboard currentKeyboard = controller.startLayout;
		        int imeOptions = editorInfo.imeOptions;
		        currentKeyboard.resetEnterKey();
		    }
			boolean switchMode = false;
			// Macro fields and password fields switch the keyboard mode when gamepadLayoutActive
			// is set.
			if (editorInfo != null &&
					// macro input option or password field
					((editorInfo.privateImeOptions != null &&
						"gk_macro".equals(editorInfo.privateImeOptions)) ||
					(editorInfo.inputType & InputType.TYPE_MASK_VARIATION) ==
						InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
				if (controller.gamepadLayoutActive) {
					switchMode = true;
				}
			}
	        if (switchMode) {
	        	controller.requestKeyboardModeSwitch();
	        }
	        {
	        	// The controller's delay setting is refreshed at the start of each input view.
	        	controller.updateDelay();
	        }
	        if (!controller.suppressed && controller.requiresCompanion()) {
	        	controller.suppressed = !KeyboardController.isCompanionInstalled(this);
	        	if (controller.suppressed) {
	        		requestHideSelf(0);
	        	}
	        }
        }
	}
	
	/**
	 * The controller's visibility state follows the window being hidden or shown.
	 */
	@Override public void onWindowHidden() {
		super.onWindowHidden();
        if (!inactive) {
        	controller.setKeyboardVisible(false);
        }
	}
	
	@Override public void onWindowShown() {
		super.onWindowShown();
        if (!inactive) {
        	controller.setKeyboardVisible(true);
        }
	}
}
