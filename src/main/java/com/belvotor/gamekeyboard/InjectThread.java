package com.belvotor.gamekeyboard;

/**
 * Starts the injector off the UI thread, since su blocks. Message 208 then creates the virtual
 * devices once the injector is ready; a thread that started the injector stays to read its output
 * until it ends.
 */
final class InjectThread extends Thread {
    final KeyboardController service;

    InjectThread(KeyboardController controller) {
        service = controller;
    }

    @Override
    public final void run() {
        boolean started = service.injectService.start();
        service.keyHandler.sendEmptyMessage(208);
        if (started) {
            service.injectService.readOutput();
        }
    }
}
