package com.belvotor.gamekeyboard;

/**
 * Starts the event reader off the UI thread, since the root check blocks. Without root it asks for
 * the message 214 toast; otherwise it waits until the reader shell runs and sends it the first
 * capture command.
 */
final class KeyReaderThread extends Thread {
    final KeyboardController service;

    KeyReaderThread(KeyboardController controller) {
        service = controller;
    }

    @Override
    public final void run() {
        GamepadKeyMapper reader = service.axisRemapper;
        if (!reader.ensureShell()) {
            service.keyHandler.sendEmptyMessage(214);
            return;
        }
        while (service.keyReaderEnabled && !reader.isShellRunning()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
        service.updateEventCapture();
    }
}
