package com.belvotor.gamekeyboard;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputConnection;

import com.belvotor.utility.CharKeyMapper;

/**
 * Hosts TouchDebugView for editing the on-screen layout. While open it changes shared preferences,
 * and onDestroy restores them.
 */
public class GamepadEdit extends Activity {


    boolean isOwnPackage;
    /** Cleared by the view's message 3 once this test field is up: the "Service not started,
     *  call it up once in a text field" warning has served its purpose */
    String prefKey = "pref_key_warning_message_on";
    InputConnection inputConnection = null;
    TouchDebugView keyboardView = null;
    /** Layout edit mode state before this activity turned it on */
    private boolean layoutEditOn;
    /** Pending context menu mode */
    private int pendingMenuMode = 0;

    /** Qwerty-first state before this activity turned it off */
    private boolean qwertyFirstOn;


    /**
     * Redraws the view so the layout follows the new size or orientation.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (keyboardView != null) {
            TouchDebugView.refresh(keyboardView);
        }
    }

    /**
     * Ids 11 to 13 are the mode items built in onCreateContextMenu. Each sets both prefs, so at
     * most one mode is on. Any other id changes nothing.
     */
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case 11:
                CharKeyMapper.setBooleanPref(this, "pref_key_touchscreen_on", false);
                CharKeyMapper.setBooleanPref(this, "pref_key_joystick_on", false);
                break;
            case 12:
                CharKeyMapper.setBooleanPref(this, "pref_key_touchscreen_on", true);
                CharKeyMapper.setBooleanPref(this, "pref_key_joystick_on", false);
                break;
            case 13:
                CharKeyMapper.setBooleanPref(this, "pref_key_touchscreen_on", false);
                CharKeyMapper.setBooleanPref(this, "pref_key_joystick_on", true);
                break;

            default:
                return true;
        }

        return true;
    }


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Menus and preference changes apply only when the package name has this prefix. In any
        // other package the activity just shows the view.
        isOwnPackage = getPackageName().startsWith("com.belvotor.gamekeyboard");
        keyboardView = new TouchDebugView(this, this);

        setContentView(keyboardView);
        if (isOwnPackage) {
            registerForContextMenu(keyboardView);

            // Auto turn on layout edit mode
            layoutEditOn = CharKeyMapper.getBooleanPref(GamepadEdit.this, "pref_key_layout_edit_on");
            // The saved value lets onDestroy turn edit mode back off only if this activity turned
            // it on.
            if (!layoutEditOn) {
                CharKeyMapper.setBooleanPref(GamepadEdit.this, "pref_key_layout_edit_on",
                        true);
            }

            // Temporarily turn off qwerty-first mode
            qwertyFirstOn = CharKeyMapper.getBooleanPref(GamepadEdit.this, "pref_key_qwerty_first_on");
            // The saved value lets onDestroy turn qwerty-first back on only if it was on before.
            if (qwertyFirstOn) {
                CharKeyMapper.setBooleanPref(GamepadEdit.this, "pref_key_qwerty_first_on",
                        false);
            }

        }
    }

    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuItem modeItem;
        // Only mode 1 builds items. Option 3 sets this mode before it opens the menu.
        switch (pendingMenuMode) {
            case 1: {
                // Touch mode selection
                boolean touchScreenOn = CharKeyMapper.getBooleanPref(GamepadEdit.this,
                        "pref_key_touchscreen_on");
                boolean joystickOn = CharKeyMapper.getBooleanPref(GamepadEdit.this,
                        "pref_key_joystick_on");
                modeItem = menu.add(1, 11, 0, "Keyboard Mode");
                // Keyboard is checked when neither pref is on. Joystick is checked only when
                // touchscreen is off, so touchscreen wins if both are set.
                modeItem.setChecked(!touchScreenOn && !joystickOn);
                modeItem = menu.add(1, 12, 0, "Touchscreen Mode");
                modeItem.setChecked(touchScreenOn);
                modeItem = menu.add(1, 13, 0, "Joystick Mode");
                modeItem.setChecked(joystickOn && !touchScreenOn);
                // The joystick entry stays visible but is disabled when joysticks are not
                // supported.
                modeItem.setEnabled(CharKeyMapper.isUinputSupported());
                menu.setGroupCheckable(1, true, true);
                break;
            }
            default:
                // Do nothing
                break;
        }

    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        if (isOwnPackage) {

            boolean layoutEditModeOn = CharKeyMapper.getBooleanPref(GamepadEdit.this,
                    "pref_key_layout_edit_on");
            menu.add(0, 1, 0, (layoutEditModeOn ? "Disable" : "Enable")
                    + " Edit Mode");

            menu.add(0, 2, 0, "Show Keyboard");
            menu.add(0, 3, 0, "Touch Mode");
        }

        // Returning false shows no options menu outside the own package.
        return isOwnPackage;
    }

    public void onDestroy() {
        if (isOwnPackage) {
            // Turn off layout edit mode if it was off before
            if (!layoutEditOn) {
                CharKeyMapper.setBooleanPref(GamepadEdit.this, "pref_key_layout_edit_on",
                        false);
            }
            // Restore qwerty keyboard on
            if (qwertyFirstOn) {
                CharKeyMapper.setBooleanPref(GamepadEdit.this, "pref_key_qwerty_first_on",
                        true);
            }
        }

        // Drops pending message 1 so the handler no longer reaches the view after destroy.
        // keyboardView is set in onCreate, so it is non-null here.
        keyboardView.handler.removeMessages(1);
        keyboardView = null;

        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1: {
                boolean layoutEditModeOn = CharKeyMapper.getBooleanPref(GamepadEdit.this,
                        "pref_key_layout_edit_on");
                CharKeyMapper.setBooleanPref(this, "pref_key_layout_edit_on",
                        !layoutEditModeOn);
                break;
            }
            case 2: {
                CharKeyMapper.showKeyboard(this, keyboardView, false);
                break;
            }
            case 3: {
                pendingMenuMode = 1;
                openContextMenu(keyboardView);
                break;
            }
        }

        return true;
    }

    public synchronized void onPause() {
        super.onPause();
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Items 1 and 2 come from onCreateOptionsMenu, which adds them only in the own package.
        MenuItem editModeItem = menu.findItem(1);
        boolean layoutEditModeOn = CharKeyMapper.getBooleanPref(GamepadEdit.this, "pref_key_layout_edit_on");
        editModeItem.setTitle((layoutEditModeOn ? "Disable" : "Enable")
                + " Edit Mode");

        MenuItem showKeyboardItem = menu.findItem(2);
        boolean standaloneOn = CharKeyMapper.getBooleanPref(GamepadEdit.this,
                "pref_key_standalone_on");
        // Show Keyboard is disabled while standalone mode is on.
        showKeyboardItem.setEnabled(!standaloneOn);

        return true;
    }

    public synchronized void onResume() {
        super.onResume();

        if (keyboardView != null) {
            TouchDebugView.refresh(keyboardView);
        }
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

}
