/*
 * Polls the address chosen in ipBox once per cycle in the background and turns each answer into a
 * status label, control states and the static MainFrame.connected flag. The loop ends when the
 * static pingerRunning flag is cleared or the worker is done, after which the worker cancels
 * itself.
 */
package it.sirius.worker;

import it.sirius.FrameCodec;
import it.sirius.Loader;

import java.awt.Color;

import javax.swing.SwingWorker;

/**
 * Polls the selected address every 500 ms while MainFrame.pingerRunning is true. It sets the
 * status label, the control states and MainFrame.connected.
 */
final class HardwarePingWorker extends SwingWorker<Void, Void> {
	private MainFrame form;
	
	HardwarePingWorker(MainFrame frame) {
		this.form = frame;
	}

	private Void pingLoop() throws InterruptedException {
		if (Loader.DEBUG) {
			System.out.println("CiaHardwarePinger start working....");
		}

		// The 500 ms sleep comes first, so the first probe happens half a second after start, and
		// the flags are rechecked only after each probe.
		while(MainFrame.pingerRunning&&!isDone()) {
			Thread.sleep(500);
		
			if (Loader.DEBUG) {
				System.out.println("pinging " + form.ipBox.getSelectedItem().toString());
			}
			
			// The item must be non-empty and pass isValidAddress before it is split at its first
			// colon into host and port.
			if (!form.ipBox.getSelectedItem().toString().isEmpty() && FrameCodec.isValidAddress(form.ipBox.getSelectedItem().toString())) {
				String ip_address = form.ipBox.getSelectedItem().toString().substring(0, form.ipBox.getSelectedItem().toString().indexOf(":"));
				String ip_port = form.ipBox.getSelectedItem().toString().substring(form.ipBox.getSelectedItem().toString().indexOf(":") + 1);
				try {
					// A ping reply shows "Post Loader", disables the controls except updateButton
					// and clears connected. Otherwise isRunning chooses between the green and
					// orange states, the controls are enabled and connected is set.
					if (FrameCodec.pingWithTimeout(ip_address, ip_port, 1000)) {
						form.statusLabel.setText("Post Loader");
						form.statusLabel.setForeground(Color.BLACK);
						form.statusLabel.setBackground(Color.YELLOW);
						MainFrame.connected = false;
						form.setControlsEnabled(false);
						form.updateButton.setEnabled(true);
					}
					else {
						if (FrameCodec.isRunning(ip_address, ip_port)) {
							form.statusLabel.setText("Application run");
							form.statusLabel.setForeground(Color.BLACK);
							form.statusLabel.setBackground(Color.GREEN);
						}
						else {
							form.statusLabel.setText("Waiting configuration");
							form.statusLabel.setForeground(Color.BLACK);
							form.statusLabel.setBackground(Color.ORANGE);
						}
						form.setControlsEnabled(true);
						MainFrame.connected = true;
					}
				}
				catch (Exception e) {
					// The label shows the exception message up to its first colon, or the whole
					// message when it has no colon. Connected is cleared and the controls are
					// disabled.
					if (e.getMessage() != null && e.getMessage().indexOf(":") != -1) {
						form.statusLabel.setText(e.getMessage().substring(0, e.getMessage().indexOf(":")));
					}
					else {
						form.statusLabel.setText(e.getMessage());
					}
					form.statusLabel.setForeground(Color.WHITE);
					form.statusLabel.setBackground(Color.RED);
					MainFrame.connected = false;
					form.setControlsEnabled(false);
				}
			}
			else {
				form.statusLabel.setText("Invalid Address:port");
				form.statusLabel.setForeground(Color.WHITE);
				form.statusLabel.setBackground(Color.RED);
			}	
		}

		System.out.println("Stop CIA PINGER = "+this.hashCode());
		cancel(true);

		return null;
	}

	@Override
	protected final Void doInBackground() throws InterruptedException {
		return pingLoop();
	}
}
