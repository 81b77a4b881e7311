package it.sirius.worker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Calls the frame's refreshSerialPorts for every action event it receives; the event itself is not
 * read.
 */
final class RefreshListener implements ActionListener {

	private MainFrame 	frame;

	RefreshListener(MainFrame frame) {
		this.frame = frame;
	}

	@Override
	public final void actionPerformed(ActionEvent arg0) {
		frame.refreshSerialPorts();
	}


}
