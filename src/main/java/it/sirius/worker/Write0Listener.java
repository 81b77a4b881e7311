package it.sirius.worker;

import it.sirius.Loader;
import it.sirius.FrameCodec;
import it.sirius.device.DeviceProbe;
import it.sirius.device.SerialProtocol;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Sends parameter 0 and then a jump, only when biosPresent and biosMode are set. Otherwise it
 * just pauses the pinger.
 */
final class Write0Listener implements ActionListener {

	private MainFrame frame;

	Write0Listener(MainFrame frame) {
		this.frame = frame;
	}

	@Override
	public final void actionPerformed(ActionEvent arg0) {
		try
		{
			frame.stopPinger();
			Thread.sleep(250);
			if(MainFrame.biosPresent && MainFrame.biosMode) {
				switch(Loader.linkType) {
					case SERIAL:
						// The jump follows whether or not the delayed send reported success.
						SerialProtocol.sendBootParameter((byte)0);
						SerialProtocol.sendJump();
						break;
					case ETH:
						if (!frame.ipBox.getSelectedItem().toString().isEmpty())
						{
							if(FrameCodec.isValidAddress(frame.ipBox.getSelectedItem().toString()))
							{
								String address  = frame.ipBox.getSelectedItem().toString().substring(0, frame.ipBox.getSelectedItem().toString().indexOf(":"));
								String port     = frame.ipBox.getSelectedItem().toString().substring(frame.ipBox.getSelectedItem().toString().indexOf(":")+1);
								DeviceProbe.sendBootParameter(address, port, (byte)0);
								DeviceProbe.sendJump(address, port);
							}
						}
						break;
					default:
						break;
				}

			}
			// On every path, 500 ms pass before the pinger restarts.
			Thread.sleep(500);
			frame.startPinger();

		}
		catch(Exception e)
		{
			frame.startPinger();
		}
	}

}
