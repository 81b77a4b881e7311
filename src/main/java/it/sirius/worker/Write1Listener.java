package it.sirius.worker;

import it.sirius.Loader;
import it.sirius.FrameCodec;
import it.sirius.device.DeviceProbe;
import it.sirius.device.SerialProtocol;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Sends parameter 1 and then a jump, only when biosPresent and biosMode are set. Otherwise it
 * just pauses the pinger.
 */
final class Write1Listener implements ActionListener {

	private MainFrame frame;

	Write1Listener(MainFrame frame) {
		this.frame = frame;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		try {

			frame.stopPinger();
			Thread.sleep(250);

			if(MainFrame.biosPresent && MainFrame.biosMode) {

				switch(Loader.linkType) {
					case SERIAL:
						// Over serial, the jump is sent only if the delayed send returned true.
						if(SerialProtocol.sendBootParameter((byte)1))
							SerialProtocol.sendJump();
						break;
					case ETH:
						if (!frame.ipBox.getSelectedItem().toString().isEmpty())
						{
							if(FrameCodec.isValidAddress(frame.ipBox.getSelectedItem().toString()))
							{
								String address  = frame.ipBox.getSelectedItem().toString().substring(0, frame.ipBox.getSelectedItem().toString().indexOf(":"));
								String port     = frame.ipBox.getSelectedItem().toString().substring(frame.ipBox.getSelectedItem().toString().indexOf(":")+1);
								// Over Ethernet, the parameter is always followed by the jump
								// command.
								DeviceProbe.sendBootParameter(address, port, (byte)1);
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
		catch(Exception e1) {
			frame.startPinger();
		}
	}



}
