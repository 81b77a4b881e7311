/*
 * Turns each action it receives into a click on the frame's save button; while that button is
 * disabled nothing happens.
 */
package it.sirius.worker;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class SecondButtonClickAction extends AbstractAction {

	private MainFrame 	frame;

	SecondButtonClickAction(MainFrame frame) {
		super();
		this.frame	=	frame;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		if (frame.saveButton.isEnabled())
			frame.saveButton.doClick();
	}

}
