/*
 * Drops the settings screen's reference to the binding dialog when it closes, pairing with the
 * assignment in KeyBindingPreference.onPreferenceClick.
 */
package com.belvotor.gamekeyboard;

import android.content.DialogInterface;

final class KeyDialogDismissListener implements DialogInterface.OnDismissListener {
    final KeyBindingPreference owner;

    KeyDialogDismissListener(KeyBindingPreference preference) {
        owner = preference;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        if (owner.settings != null) {
            owner.settings.hardkeyMapper = null;
        }
    }
}
