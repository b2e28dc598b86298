/*
 * Cancel button of the key-binding dialog; it does nothing itself, and the button's default
 * handling closes the dialog, which runs the dismiss listener.
 */
package com.belvotor.gamekeyboard;

import android.content.DialogInterface;

final class KeyCancelListener implements DialogInterface.OnClickListener {
    final KeyBindingPreference owner;

    KeyCancelListener(KeyBindingPreference preference) {
        owner = preference;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
