/*
 * Clear button of the capture dialog: shows a toast, then asks CharKeyMapper to remove the mapping
 * stored under the preference key.
 */
package com.belvotor.gamekeyboard;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.belvotor.utility.CharKeyMapper;

final class KeyClearListener implements DialogInterface.OnClickListener {
    final KeyBindingPreference owner;
    private final Context context;

    KeyClearListener(KeyBindingPreference preference, Context context) {
        owner = preference;
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Toast.makeText(context, "Key cleared", Toast.LENGTH_SHORT).show();

        // The button is added only in capture mode, so this check normally passes.
        if (owner.captureMode != 0) {
            CharKeyMapper.remove(context, owner.prefKey);
        }
    }
}
