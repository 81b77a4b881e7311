/*
 * Stops the pinger and waits 250 ms; if the frame reports both biosPresent and biosMode, it asks
 * for confirmation before sending over serial or Ethernet. The pinger is restarted on every way
 * out: after a refusal, after the closing 500 ms pause, or on any exception.
 */
package it.sirius.worker;

import it.sirius.Loader;
import it.sirius.FrameCodec;
import it.sirius.device.DeviceProbe;
import it.sirius.device.SerialProtocol;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * Sends parameter 2 after a yes/no confirmation, only when biosPresent and biosMode are set.
 */
final class JumpEraseListener implements ActionListener {

	private MainFrame frame;

	JumpEraseListener(MainFrame frame) {
		this.frame = frame;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		try
		{
			frame.stopPinger();
			Thread.sleep(250);
			if (MainFrame.biosPresent && MainFrame.biosMode) {
				int opt;

				opt = JOptionPane.showConfirmDialog(null, "Jump and erase FLASH?", "Warning", JOptionPane.YES_NO_OPTION);
				// Closing the dialog counts as a refusal, because only YES_OPTION continues.
				if(opt != JOptionPane.YES_OPTION) {
					frame.startPinger();
					return;
				}

				switch(Loader.linkType) {
					case SERIAL:
						// Over serial, the jump is sent only if the delayed send returned true.
						if(SerialProtocol.sendBootParameter((byte)2))
							SerialProtocol.sendJump();
						break;
					case ETH:
						// An empty or invalid entry sends nothing and falls through to the pause
						// and pinger restart.
						if (!frame.ipBox.getSelectedItem().toString().isEmpty())
						{
							if(FrameCodec.isValidAddress(frame.ipBox.getSelectedItem().toString()))
							{
								
								String address  = frame.ipBox.getSelectedItem().toString().substring(0, frame.ipBox.getSelectedItem().toString().indexOf(":"));
								String port     = frame.ipBox.getSelectedItem().toString().substring(frame.ipBox.getSelectedItem().toString().indexOf(":")+1);
								// Unlike the serial branch, the jump here does not depend on how
								// the parameter send went.
								DeviceProbe.sendBootParameter(address, port, (byte)2);
								DeviceProbe.sendJump(address, port);
							}
						}
						break;
					default:
						break;
				}

			}
			Thread.sleep(500);
			frame.startPinger();

		}
		catch (Exception e1) {
			frame.startPinger();
		}
	}

}
