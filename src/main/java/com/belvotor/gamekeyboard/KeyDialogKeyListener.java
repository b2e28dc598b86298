/*
 * Captures hardware key presses while the key-binding dialog is open. Home, Back and Menu are
 * refused with a toast and reset the selection; Back with Alt held is captured like any other key.
 * Other keys become the selected key, with their scan code as the modifier. The dialog then either
 * saves and closes in capture mode or refreshes its title. Every event is consumed, so the
 * dialog's own Back handling never runs.
 */
package com.belvotor.gamekeyboard;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.Toast;

final class KeyDialogKeyListener implements DialogInterface.OnKeyListener {
    final KeyBindingPreference owner;
    private final Context context;

    KeyDialogKeyListener(KeyBindingPreference preference, Context context) {
        owner = preference;
        this.context = context;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
                // Back with Alt held skips this block and reaches the normal capture path below.
                if (keyCode != KeyEvent.KEYCODE_BACK || !event.isAltPressed()) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        owner.selectedKeyCode = 0;
                        owner.selectedModifier = 0;

                        if (owner.captureMode != 0) {
                            if (owner.selectedKeyCode != 0) {
                                Toast.makeText(owner.settings,
                                        "Key assigned", Toast.LENGTH_SHORT).show();

                                KeyBindingPreference.saveBinding(owner.settings, owner.prefKey,
                                        owner.selectedKeyCode, owner.selectedModifier, owner.captureMode);

                                owner.dialog.dismiss();
                            }
                        } else {
                            owner.dialog.setTitle(owner.buildTitle(owner.selectedKeyCode, owner.selectedModifier));
                        }

                        String name = keyCode == KeyEvent.KEYCODE_BACK ? "Back" : KeyBindingPreference.keyName(
                                keyCode, owner.entries, owner.entryValues, false);
                        Toast.makeText(context, "[" + name + "] not supported", Toast.LENGTH_SHORT).show();
                    }

                    // Returning true also swallows the up events of these keys, so Back does not
                    // close the dialog.
                    return true;
                }
        }

        // Only the first down event counts; repeats and up events are consumed and ignored.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            owner.selectedKeyCode = keyCode;
            // The scan code is stored as the modifier, so it is written after ':' in the saved
            // string, and buildTitle adds '*' whenever it is nonzero.
            owner.selectedModifier = event.getScanCode();

            if (owner.captureMode != 0) {
                if (owner.selectedKeyCode != 0) {
                    Toast.makeText(owner.settings,
                            "Key assigned", Toast.LENGTH_SHORT).show();

                    // captureMode is passed as the target, so the pressed key is mapped to that
                    // value.
                    KeyBindingPreference.saveBinding(owner.settings, owner.prefKey,
                            owner.selectedKeyCode, owner.selectedModifier, owner.captureMode);

                    owner.dialog.dismiss();
                }
            } else {
                owner.dialog.setTitle(owner.buildTitle(owner.selectedKeyCode, owner.selectedModifier));
            }
        }

        return true;
    }
}
