package com.belvotor.gamekeyboard;

import android.content.DialogInterface;

/**
 * Plays the macro chosen in the macro menu once, as a tap on a macro button would.
 */
final class MacroMenuListener implements DialogInterface.OnClickListener {
    final KeyboardController service;

    MacroMenuListener(KeyboardController controllerService) {
        service = controllerService;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        service.macros.play(which);
        service.macros.stop(which);
    }
}
