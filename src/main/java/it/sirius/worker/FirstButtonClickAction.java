/*
 * Turns each action it receives into a click on the frame's update button; while that button is
 * disabled nothing happens.
 */
package it.sirius.worker;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class FirstButtonClickAction extends AbstractAction {

	private MainFrame 	frame;

	FirstButtonClickAction(MainFrame frame) {
		super();
		this.frame	=	frame;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		if (frame.updateButton.isEnabled())
			frame.updateButton.doClick();
	}

}
