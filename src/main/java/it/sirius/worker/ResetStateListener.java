/*
 * Returns the frame's stress state to NONE and zeroes its stress, jump and reboot counters, as
 * BootJumpListener does apart from the state it sets.
 */
package it.sirius.worker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import it.sirius.DeviceState;

final class ResetStateListener implements ActionListener
{

	private MainFrame frame;


	ResetStateListener(MainFrame frame) {
		this.frame = frame;
	}

	@Override
	public final void actionPerformed(ActionEvent arg0) {
		frame.stressState	=	DeviceState.NONE;
		frame.stressCounter =	0;
		frame.jumpCount	=	0;
		frame.rebootCount	=	0;
	}


}
