package it.sirius.worker;

import it.sirius.Loader;
import it.sirius.FrameCodec;
import it.sirius.device.DeviceProbe;
import it.sirius.device.SerialProtocol;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Shows the device's reboot reason in the log area, only when biosPresent and biosMode are
 * both set.
 */
final class ReadStatusListener implements ActionListener {

	private MainFrame frame;

	ReadStatusListener(MainFrame frame) {
		this.frame = frame;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		try {

			// Stops the pinger, then waits 500 ms before reading.
			frame.stopPinger();
			Thread.sleep(500);
			if(MainFrame.biosPresent && MainFrame.biosMode) {
				switch(Loader.linkType) {
					case SERIAL:
						frame.logArea.setText(SerialProtocol.readRebootReason());
						break;
					case ETH:
						if (!frame.ipBox.getSelectedItem().toString().isEmpty())
						{
							if(FrameCodec.isValidAddress(frame.ipBox.getSelectedItem().toString()))
							{
								String address  = frame.ipBox.getSelectedItem().toString().substring(0, frame.ipBox.getSelectedItem().toString().indexOf(":"));
								String port     = frame.ipBox.getSelectedItem().toString().substring(frame.ipBox.getSelectedItem().toString().indexOf(":")+1);
								frame.logArea.setText(DeviceProbe.getRebootReason(address, port));
							}
						}
						break;
					default:
						break;
				}
				Thread.sleep(100);
			}
			// The pinger restarts even when no read took place.
			frame.startPinger();


		} catch (Exception e1) {
			frame.startPinger();
		}
	}

}
