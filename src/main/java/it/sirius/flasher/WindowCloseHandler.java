/*
 * On window close, stops the connection monitor and closes the serial link, pausing 100 ms after
 * each. It then disposes the window and exits; shutdown exceptions are ignored, so exit still
 * runs.
 */
package it.sirius.flasher;

import it.sirius.serial.SerialLink;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class WindowCloseHandler extends WindowAdapter {

    private MainWindow w;

    WindowCloseHandler(MainWindow window) {
        this.w = window;
    }

    @Override
    public final void windowClosing(WindowEvent e) {
        try {
        	w.stopConnecting();

            Thread.sleep(100L);

            SerialLink.closeConnection();

            Thread.sleep(100L);

        }
        catch (Exception ex) {
        }

        this.w.dispose();
        System.exit(0);
    }
}
