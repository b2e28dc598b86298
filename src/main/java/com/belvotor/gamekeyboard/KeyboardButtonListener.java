/*
 * Click listener that asks the keyboard controller to schedule a keyboard toggle.
 */
package com.belvotor.gamekeyboard;

import android.view.View;

final class KeyboardButtonListener implements View.OnClickListener {
    final KeyboardController service;

    KeyboardButtonListener(KeyboardController controllerService) {
        service = controllerService;
    }

    @Override
    public final void onClick(View v) {
        service.scheduleKeyboardToggle();
    }
}
