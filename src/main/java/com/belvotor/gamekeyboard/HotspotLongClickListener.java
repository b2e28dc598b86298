package com.belvotor.gamekeyboard;

import android.view.View;

/**
 * A long tap on the hotspot starts or stops capturing control (message 211).
 */
final class HotspotLongClickListener implements View.OnLongClickListener {
    final KeyboardController service;

    HotspotLongClickListener(KeyboardController controllerService) {
        service = controllerService;
    }

    @Override
    public final boolean onLongClick(View v) {
        KeyboardController.scheduleCaptureToggle(service);
        return true;
    }
}
