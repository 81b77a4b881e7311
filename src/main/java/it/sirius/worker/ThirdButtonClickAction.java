/*
 * Turns each action it receives into a click on the frame's setValue button; while that button is
 * disabled nothing happens at all.
 */
package it.sirius.worker;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class ThirdButtonClickAction extends AbstractAction {

	private MainFrame 	frame;

	ThirdButtonClickAction(MainFrame frame) {
		super();
		this.frame	=	frame;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		if (frame.setValueButton.isEnabled())
			frame.setValueButton.doClick();
	}

}
