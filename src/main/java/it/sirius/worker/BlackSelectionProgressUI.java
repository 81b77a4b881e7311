/*
 * Progress bar look whose percentage text is painted black over both the filled and the unfilled
 * parts; the upload worker installs it once hardware has been found.
 */
package it.sirius.worker;

import java.awt.Color;

import javax.swing.plaf.basic.BasicProgressBarUI;

final class BlackSelectionProgressUI extends BasicProgressBarUI
{
    private FirmwareUploadWorker worker = null;

    BlackSelectionProgressUI(FirmwareUploadWorker worker)
    {
        this.worker = worker;
    }

    @Override
    protected Color getSelectionBackground()
    {
        return Color.black;
    }

    @Override
    protected Color getSelectionForeground()
    {
        return Color.black;
    }
}
