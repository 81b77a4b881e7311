/*
 * Stops the frame's pinger, sends a reboot-to-BIOS command with argument 1 over the current
 * Loader.linkType, then restarts the pinger. Over serial the command goes out directly. Over
 * Ethernet it is sent only when the selected address entry is non-empty and passes
 * FrameCodec.isValidAddress, split at its first colon into host and port. Any exception, including
 * an interrupted sleep, still ends with the pinger restarted.
 */
package it.sirius.worker;

import it.sirius.Loader;
import it.sirius.FrameCodec;
import it.sirius.device.DeviceProbe;
import it.sirius.device.SerialProtocol;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CommandOneListener implements ActionListener {

	private MainFrame frame;

	CommandOneListener(MainFrame frame) {
		this.frame = frame;
	}

	@Override
	public final void actionPerformed(ActionEvent arg0) {
		try {


			frame.stopPinger();
			Thread.sleep(250);
			switch(Loader.linkType) {
				case SERIAL:
					SerialProtocol.sendRebootToBios((byte)1);
					break;
				case ETH:
					// An empty or invalid entry sends nothing, but the pinger is still restarted
					// below.
					if (!frame.ipBox.getSelectedItem().toString().isEmpty())
					{
						if(FrameCodec.isValidAddress(frame.ipBox.getSelectedItem().toString()))
						{
							String address  = frame.ipBox.getSelectedItem().toString().substring(0, frame.ipBox.getSelectedItem().toString().indexOf(":"));
							String port     = frame.ipBox.getSelectedItem().toString().substring(frame.ipBox.getSelectedItem().toString().indexOf(":")+1);

							frame.stopPinger();
							DeviceProbe.sendRebootToBios(address, port, (byte) 1);

						}
					}
					break;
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
