/*
 * Waits 250 ms after stopping the pinger, picks the send path from Loader.linkType, and restarts
 * the pinger after a further 20 ms or on any exception. Unlike the jump listeners it does not
 * check biosPresent or biosMode.
 */
package it.sirius.worker;

import it.sirius.Loader;
import it.sirius.FrameCodec;
import it.sirius.device.DeviceProbe;
import it.sirius.device.SerialProtocol;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Sends the restart command over serial or Ethernet, with the pinger stopped.
 */
final class ReadListener implements ActionListener {

	private MainFrame frame;

	ReadListener(MainFrame frame) {
		this.frame = frame;
	}

	@Override
	public final void actionPerformed(ActionEvent arg0) {
		try {

			frame.stopPinger();
			Thread.sleep(250);

			switch(Loader.linkType) {
				case SERIAL:
					SerialProtocol.sendRestart();
					break;
				case ETH:
					// An empty entry, or one that fails FrameCodec.isValidAddress, skips the send;
					// the host is the part before the first colon and the port the part after it.
					if (!frame.ipBox.getSelectedItem().toString().isEmpty())
					{
						if(FrameCodec.isValidAddress(frame.ipBox.getSelectedItem().toString()))
						{
							String address  = frame.ipBox.getSelectedItem().toString().substring(0, frame.ipBox.getSelectedItem().toString().indexOf(":"));
							String port     = frame.ipBox.getSelectedItem().toString().substring(frame.ipBox.getSelectedItem().toString().indexOf(":")+1);

							frame.stopPinger();
							DeviceProbe.sendRestart(address, port);

						}
					}
					break;
				// Any other link type sends nothing; the pinger is still restarted.
				default:
					break;
			}
			Thread.sleep(20);
			frame.startPinger();


		} catch (Exception e) {
			frame.startPinger();
		}
	}

}
