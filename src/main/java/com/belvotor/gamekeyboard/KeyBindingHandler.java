/*
 * Applies a delayed key capture to a KeyBindingPreference. A message code of zero or more is a key
 * code, and a negative code carries a modifier as its magnitude. In capture mode it saves the
 * binding and closes the dialog once a key is held; otherwise it refreshes the dialog title.
 */
package com.belvotor.gamekeyboard;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

final class KeyBindingHandler extends Handler {
    final KeyBindingPreference owner;

    KeyBindingHandler(KeyBindingPreference preference) {
        owner = preference;
    }

    @Override
    public final void handleMessage(Message msg) {
        int keyCode;
        int modifier;

        // Example: what 29 selects key 29 with no modifier; what -3 keeps the current key and sets
        // modifier 3.
        if (msg.what >= 0) {
            modifier = 0;
            keyCode = msg.what;
        } else {
            modifier = -msg.what;
            keyCode = -1;
        }

        if (keyCode >= 0) {
            owner.selectedKeyCode = keyCode;
            owner.selectedModifier = modifier;
        } else if (owner.selectedKeyCode == 0) {
            owner.selectedModifier = 0;
        } else {
            owner.selectedModifier = modifier;
        }

        if (owner.captureMode != 0) {
            if (owner.selectedKeyCode != 0) {
                Toast.makeText(owner.settings, "Key assigned", Toast.LENGTH_SHORT).show();

                // captureMode is stored as the target of the binding.
                KeyBindingPreference.saveBinding(owner.settings, owner.prefKey,
                        owner.selectedKeyCode, owner.selectedModifier, owner.captureMode);

                owner.dialog.dismiss();
            }
        } else {
            owner.dialog.setTitle(owner.buildTitle(owner.selectedKeyCode, owner.selectedModifier));
        }
    }
}
