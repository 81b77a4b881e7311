/*
 * Bound to F1 by the main window; it clicks the update button only while that button is enabled.
 */
package it.sirius.flasher;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class F1Action extends AbstractAction
{
    private MainWindow w;
    F1Action (MainWindow window)
    {
        this.w = window;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        if (this.w.updateButton.isEnabled())
            this.w.updateButton.doClick();
    }
}
