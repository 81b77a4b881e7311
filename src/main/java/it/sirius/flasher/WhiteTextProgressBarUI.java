/*
 * Swing progress bar look with black text over the unfilled part and white text over the filled
 * part; the constructor stores nothing.
 */
package it.sirius.flasher;

import java.awt.Color;

import javax.swing.plaf.basic.BasicProgressBarUI;

final class WhiteTextProgressBarUI extends BasicProgressBarUI {
	   @Override
	   protected final Color getSelectionBackground() { return Color.black; }
	    @Override
	    protected final Color getSelectionForeground() { return Color.white; }
		WhiteTextProgressBarUI(FirmwareUploadWorker worker) {
			
		}
}
