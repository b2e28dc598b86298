/*
 * Handles a settings entry that maps a hardware key to a target key and stores it as a string in
 * the default shared preferences. Bindings have the form key[:modifier]>target, for example
 * "24:3>96", and live in slots pref_key_hardkey_1 to pref_key_hardkey_30; the static parse and
 * save methods read and write that form. Clicking the entry opens a dialog. In capture mode the
 * dialog waits for any key through the key listener or the handler; otherwise it lists targets
 * taken from the settings screen. While the dialog is open, settings.hardkeyMapper points at this
 * instance, and the dismiss listener clears it.
 */
package com.belvotor.gamekeyboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public final class KeyBindingPreference implements Preference.OnPreferenceClickListener {
    SoftKeyboardSettings settings = null;
    AlertDialog dialog;
    Handler handler;

    String prefKey;
    /**
     * Nonzero selects capture mode; saves made from capture pass this value as the target.
     */
    int captureMode;
    /**
     * Zero means no key is chosen; buildTitle and the listeners treat it as empty.
     */
    int selectedKeyCode = 0;
    int selectedModifier = 0;
    int selectedSecondaryKey = 0;

    /**
     * Display names and their numeric values from the settings screen, copied on each click; every
     * entryValues item must parse as an integer.
     */
    CharSequence[] entries = null;
    CharSequence[] entryValues = null;

    public KeyBindingPreference(SoftKeyboardSettings settings, String prefKey, int capture) {
        handler = new KeyBindingHandler(this);

        this.settings = settings;
        this.prefKey = prefKey;
        this.captureMode = capture;

        if (this.settings != null) {
            this.settings.hardkeyMapper = null;
        }
    }

    /**
     * Returns the number before ':' or '>', or 0 when there is no '>' or it comes first. Example:
     * "24:3>96" and "24>96" both give 24. A non-numeric key part throws NumberFormatException.
     */
    public static int parseKeyCode(String value) {
        int keyCode = 0;

        if (value != null) {
            int delim = value.indexOf('>');

            if (delim > 0) {
                String keyPart = value.substring(0, delim);

                delim = keyPart.indexOf(':');

                if (delim > 0) {
                    keyCode = Integer.valueOf(keyPart.substring(0, delim)).intValue();
                } else {
                    keyCode = Integer.valueOf(keyPart).intValue();
                }
            }
        }

        return keyCode;
    }

    /**
     * A '*' marks a key captured with a modifier; the key name stays empty when the entry arrays
     * are not loaded.
     */
    String buildTitle(int keyCode, int modifier) {
        String keyName = "";

        if (keyCode == 0) {
            keyName = "Tap Key";
        } else if (entries != null && entryValues != null) {
            keyName = keyName(keyCode, entries, entryValues, false);
            if (modifier != 0) {
                keyName = keyName + "*";
            }
        }

        return "Map [" + keyName + "] to";
    }

    /**
     * Both the key and the target must be nonzero; otherwise the summary reads (empty).
     */
    public static String describeBinding(int keyCode, int modifier, int secondaryKey, CharSequence[] entries, CharSequence[] entryValues) {
        String desc = "(empty)";

        if (keyCode != 0 && secondaryKey != 0) {
            desc = keyName(keyCode, entries, entryValues, false)
                    + (modifier == 0 ? "" : "*")
                    + " => " + keyName(secondaryKey, entries, entryValues, true);
        }

        return desc;
    }

    /**
     * Falls back to "key N" when no name is found. Example: volume up as a source gives "Vol. Up",
     * but as a target it falls through every fixed case to the entry lookup.
     */
    public static String keyName(int keyCode, CharSequence[] entries, CharSequence[] entryValues, boolean isTarget) {
        String name = "key " + keyCode;

        // Volume and back keys get fixed names only as a source key; as a target they are looked up like other keys.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (!isTarget) {
                    name = "Vol. Up";
                    break;
                }
                // fall through
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (!isTarget) {
                    name = "Vol. Dn";
                    break;
                }
                // fall through
            case KeyEvent.KEYCODE_BACK:
                if (!isTarget) {
                    name = "Circle";
                    break;
                }
                // fall through
            default:
                // Linear search; the first entry whose value equals keyCode wins.
                if (entries != null && entryValues != null) {
                    for (int i = 0; i < entryValues.length; i++) {
                        int entryKeyCode = Integer.valueOf(entryValues[i].toString()).intValue();

                        if (entryKeyCode == keyCode) {
                            name = entries[i].toString();
                            break;
                        }
                    }
                }
                break;
            // These keys get fixed names in both roles.
            case KeyEvent.KEYCODE_CALL:
                name = "Call";
                break;
            case KeyEvent.KEYCODE_ENDCALL:
                name = "End Call";
                break;
            case KeyEvent.KEYCODE_CAMERA:
                name = "Camera";
                break;
            case KeyEvent.KEYCODE_MENU:
                name = "Menu";
                break;
            case KeyEvent.KEYCODE_SEARCH:
                name = "Search";
                break;
        }

        return name;
    }

    /**
     * A missing key yields the hardkey_default string resource; the result is empty only when no
     * preference store is returned.
     */
    public static String loadBinding(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        return prefs != null
                ? prefs.getString(key, context.getString(Res.StringRes.hardkey_default)) : "";
    }

    /**
     * A zero target deletes the slot. Otherwise the same source key is first removed from every
     * other slot, so each hardware key keeps one binding. Example: key 24, modifier 3 and target
     * 96 are stored as "24:3>96". All changes go out in one commit.
     */
    public static void saveBinding(Context context, String key, int keyCode, int modifier, int secondaryKey) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (secondaryKey != 0) {
                for (int i = 1; i <= 30; i++) {
                    String prefName = "pref_key_hardkey_" + i;
                    // loadBinding reads stored values, not pending edits, so removals made earlier
                    // in this loop are not seen here.
                    boolean isKeyCode = parseKeyCode(loadBinding(context, prefName)) == keyCode;

                    if (isKeyCode && !key.equals(prefName)) {
                        editor.remove(prefName);
                    }
                }

                String binding = String.valueOf(keyCode)
                        + (modifier != 0 ? String.valueOf(':') + modifier : "")
                        + String.valueOf('>')
                        + secondaryKey;
                editor.putString(key, binding);
            } else {
                editor.remove(key);
            }

            editor.commit();
        }
    }

    /**
     * Reuses the slot already mapped to the same target, or else the lowest-numbered empty slot,
     * and saves the binding there. Returns false when GamepadButton.toKeyCode gives 0 or when all
     * 30 slots hold other targets.
     */
    public static boolean assignToFreeSlot(Context context, int keyCode, int modifier, int target) {
        int secondaryTarget = GamepadButton.toKeyCode(target);
        int freeSlot = -1;

        if (secondaryTarget != 0) {
            int existingSlot = -1;
            int i = 1;
            while (true) {
                if (i > 30) {
                    break;
                }

                int slotTarget = parseSecondaryKey(loadBinding(context, "pref_key_hardkey_" + i));

                // The first empty slot is remembered, but the scan goes on, because a later slot
                // may already hold this target.
                if (freeSlot < 0 && slotTarget == 0) {
                    freeSlot = i;
                }
                if (slotTarget == secondaryTarget) {
                    existingSlot = i;
                    break;
                }

                i++;
            }

            if (existingSlot >= 0) {
                freeSlot = existingSlot;
            }
        }

        if (freeSlot > 0) {
            saveBinding(context, "pref_key_hardkey_" + freeSlot, keyCode, modifier, secondaryTarget);
            return true;
        }

        return false;
    }

    /**
     * Reads the number after ':' in the key part, or 0 when there is none. Example: "24:3>96"
     * gives 3.
     */
    public static int parseModifier(String mapping) {
        int modifier = 0;

        if (mapping != null) {
            int delim = mapping.indexOf('>');

            if (delim > 0) {
                String keyPart = mapping.substring(0, delim);

                delim = keyPart.indexOf(':');

                if (delim > 0) {
                    modifier = Integer.valueOf(keyPart.substring(delim + 1));
                }
            }
        }

        return modifier;
    }

    /**
     * Reads the number after '>'; it is 0 when '>' is missing, first or last.
     */
    public static int parseSecondaryKey(String mapping) {
        int secondaryKey = 0;

        if (mapping != null) {
            int delim = mapping.indexOf('>');

            if (delim > 0 && delim + 1 < mapping.length()) {
                secondaryKey = Integer.valueOf(mapping.substring(delim + 1));
            }
        }

        return secondaryKey;
    }

    /**
     * The message code is a key code or a negated modifier; KeyBindingHandler applies it after 100
     * ms.
     */
    public final void scheduleCapture(int keyCode) {
        handler.sendEmptyMessageDelayed(keyCode, 100L);
    }

    /**
     * Always returns true to mark the click as handled; does nothing when settings is null.
     */
    @Override
    public final boolean onPreferenceClick(Preference preference) {
        if (settings != null) {
            entries = settings.primaryEntries;
            entryValues = settings.secondaryEntries;

            Context context = settings;
            String prefValue = loadBinding(context, prefKey);

            // A capture starts keyless, so a modifier that comes first cannot save the old key.
            selectedKeyCode = captureMode != 0 ? 0 : parseKeyCode(prefValue);
            selectedModifier = parseModifier(prefValue);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setTitle(
                    captureMode != 0 ? "Tap any key" : buildTitle(selectedKeyCode, selectedModifier));

            if (captureMode != 0) {
                // Capture mode shows only Clear and Cancel, and key presses arrive through the key
                // listener set below.
                builder.setNeutralButton(Res.StringRes.clear, new KeyClearListener(this, context));
            } else {
                // Picking a list item closes an AlertDialog built with setItems.
                builder.setItems(entries, new KeyChoiceListener(this, context, preference));
            }

            builder.setNegativeButton(Res.StringRes.cancel, new KeyCancelListener(this));

            dialog = builder.create();
            dialog.setOnDismissListener(new KeyDialogDismissListener(this));
            dialog.setOnKeyListener(new KeyDialogKeyListener(this, context));

            // Set while the dialog is shown; the dismiss listener clears it again.
            if (settings != null) {
                settings.hardkeyMapper = this;
            } else {
                dialog = builder.create();

                Window window = dialog.getWindow();
                WindowManager.LayoutParams params = window.getAttributes();

                params.token = ((View) null).getWindowToken();
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;

                window.setAttributes(params);
                window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            }

            dialog.show();
        }

        return true;
    }
}
