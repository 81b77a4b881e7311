/*
 * Hands every action event it receives to the frame's exitApplication and does not read the event
 * itself.
 */
package it.sirius.worker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CloseActionListener implements ActionListener {

	private MainFrame 	frame;

	CloseActionListener(MainFrame frame) {
		this.frame = frame;
	}

	@Override
	public final void actionPerformed(ActionEvent arg0) {
		frame.exitApplication();
	}


}
