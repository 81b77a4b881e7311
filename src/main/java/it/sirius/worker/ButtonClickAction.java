/*
 * Turns each action it receives into a click on the frame's restore button; while that button is
 * disabled nothing happens.
 */
package it.sirius.worker;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class ButtonClickAction extends AbstractAction {

	private MainFrame 	frame;

	ButtonClickAction(MainFrame frame) {
		super();
		this.frame	=	frame;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		if (frame.restoreButton.isEnabled())
			frame.restoreButton.doClick();
	}

}
