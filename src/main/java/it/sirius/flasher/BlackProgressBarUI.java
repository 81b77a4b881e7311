/*
 * Swing progress bar look that paints the bar text black over both the filled and the unfilled
 * part; the constructor keeps nothing from its worker argument.
 */
package it.sirius.flasher;

import java.awt.Color;

import javax.swing.plaf.basic.BasicProgressBarUI;

final class BlackProgressBarUI extends BasicProgressBarUI{

	BlackProgressBarUI(FirmwareUploadWorker worker) {
		
	}

	   @Override
	   protected final Color getSelectionBackground() { return Color.black; }
	    @Override
	    protected final Color getSelectionForeground() { return Color.black; }

}
