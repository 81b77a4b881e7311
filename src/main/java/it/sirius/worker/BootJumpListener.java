/*
 * Sets the frame's stress state to BOOT_JUMP and zeroes its stress, jump and reboot counters each
 * time the attached control fires.
 */
package it.sirius.worker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import it.sirius.DeviceState;

final class BootJumpListener implements ActionListener {

	private MainFrame frame;

	BootJumpListener(MainFrame frame) {
		this.frame = frame;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		frame.stressState	=	DeviceState.BOOT_JUMP;
		frame.stressCounter =	0;
		frame.jumpCount	=	0;
		frame.rebootCount	=	0;
	}

}
