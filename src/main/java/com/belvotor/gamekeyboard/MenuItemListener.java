/*
 * Runs the keyboard menu item picked by its row index, each row handing off to one call on the
 * shared KeyboardController or to the system input method picker. The case order must match the
 * order in which the menu lists its items, and any other index does nothing.
 */
package com.belvotor.gamekeyboard;

import android.content.DialogInterface;

import com.belvotor.utility.CharKeyMapper;

/**
 * Items of the keyboard menu (KeyboardController.showSettingsDialog): settings, input method
 * switcher, gamepad/qwerty mode toggle and layout edit mode.
 */
final class MenuItemListener implements DialogInterface.OnClickListener {
    final KeyboardController service;

    MenuItemListener(KeyboardController controllerService) {
        service = controllerService;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                service.openSettings();
                break;
            case 1:
                CharKeyMapper.showInputMethodPicker(service.getContext());
                break;
            case 2:
                service.requestKeyboardModeSwitch();
                break;
            case 3:
                service.toggleLayoutEdit();
                break;
            default:
                break;
        }
    }
}
