/*
 * Handles a pick from the target list in the non-capture key-binding dialog. The first item clears
 * the slot. Any other item binds the key already selected in the dialog to the picked entry's
 * value, saves it and updates the preference summary.
 */
package com.belvotor.gamekeyboard;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.widget.Toast;

final class KeyChoiceListener implements DialogInterface.OnClickListener {
    final KeyBindingPreference owner;
    private final Context context;
    private final Preference preference;

    KeyChoiceListener(KeyBindingPreference owner, Context context, Preference preference) {
        this.owner = owner;
        this.context = context;
        this.preference = preference;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Item 0 is the clear choice: all three fields are zeroed, so saveBinding removes the slot
        // and the summary shows (empty).
        switch (which) {
            case 0:
                owner.selectedKeyCode = 0;
                owner.selectedModifier = 0;
                owner.selectedSecondaryKey = 0;

                KeyBindingPreference.saveBinding(context, owner.prefKey,
                        owner.selectedKeyCode, owner.selectedModifier, owner.selectedSecondaryKey);

                if (preference != null) {
                    String summary = KeyBindingPreference.describeBinding(owner.selectedKeyCode,
                            owner.selectedModifier, owner.selectedSecondaryKey, owner.entries, owner.entryValues);

                    preference.setSummary(summary);
                }

                break;
            default:
                // A target with no source key is refused with a toast and nothing is saved.
                if (owner.selectedKeyCode != 0) {
                    // entryValues is indexed by the same position as the shown list, so it must
                    // line up with entries.
                    owner.selectedSecondaryKey = Integer.valueOf(owner.entryValues[which].toString()).intValue();

                    KeyBindingPreference.saveBinding(context, owner.prefKey,
                            owner.selectedKeyCode, owner.selectedModifier, owner.selectedSecondaryKey);

                    if (preference != null) {
                        String summary = KeyBindingPreference.describeBinding(owner.selectedKeyCode,
                                owner.selectedModifier, owner.selectedSecondaryKey, owner.entries, owner.entryValues);

                        preference.setSummary(summary);
                    }
                } else {
                    Toast.makeText(context, "No physical key selected", Toast.LENGTH_SHORT).show();
                }

                return;
        }
    }
}
