/*
 * Runnable that Loader queues on the Swing event thread to construct MainWindow.
 */
package it.sirius;

import it.sirius.flasher.MainWindow;

final class AppStarter implements Runnable {
    @Override
    public final void run() {
        new MainWindow();
    }
}
