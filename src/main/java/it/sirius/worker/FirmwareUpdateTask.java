/*
 * Uploads firmware to the one device selected in the owner's ipBox. It runs as a Swing worker
 * whose doInBackground delegates to the overridable uploadFirmware. The steps run in this order:
 * load the firmware with its rules and entries, read the device header, pick the block set for the
 * micro id, check the rules, then upload over UDP with this task reporting progress. Every early
 * exit restarts the pinger and ends through finishWithError.
 */
package it.sirius.worker;

import it.sirius.ConfigKey;
import it.sirius.Loader;
import it.sirius.device.DeviceProbe;
import it.sirius.log.LogMessage;
import it.sirius.firmware.BlockSet;
import it.sirius.firmware.FirmwareProgrammer;
import it.sirius.firmware.FrameHeader;

import java.awt.Color;
import java.io.IOException;
import java.util.List;

import javax.swing.SwingWorker;

public class FirmwareUpdateTask extends SwingWorker<Void, LogMessage> {
	private MainFrame owner;

	public FirmwareUpdateTask(MainFrame owner) {
		this.owner = owner;
	}

	protected Void uploadFirmware() throws IOException, InterruptedException {
		// The selected item must have the form host:port. Without a colon, substring throws.
		String address = this.owner.ipBox.getSelectedItem().toString().substring(0,
				this.owner.ipBox.getSelectedItem().toString().indexOf(":"));
		String port = this.owner.ipBox.getSelectedItem().toString()
				.substring(this.owner.ipBox.getSelectedItem().toString().indexOf(":") + 1);
		this.publish(new LogMessage("Loading firmware in memory...\n"));
		Thread.sleep(50L);

		try {
			this.owner.deviceInfo = this.owner.config.loadFirmware(this.owner.firmwareName);
			if (this.owner.deviceInfo == null) {
				this.owner.startPinger();
				this.finishWithError("\nNo micro descriptor file present.\n");
				return null;
			}

			// Rules and entries load only after a non-null firmware. An IOException from any of
			// these three calls is reported as firmware not found.
			this.owner.deviceInfo.loadRules(this.owner.config.getValue(ConfigKey.RULES_FILE));
			this.owner.deviceInfo.loadEntries();
		} catch (IOException ex) {
			ex.printStackTrace(System.out);
			this.owner.startPinger();
			this.finishWithError("\nFirmware not found\n");
			return null;
		}

		this.publish(new LogMessage("Loaded\n\n"));
		Thread.sleep(50L);
		FrameHeader header;
		if ((header = DeviceProbe.readHeader(address, port)) == null) {
			this.owner.startPinger();
			this.finishWithError("No hardware found\n");
			return null;
		} else {
			this.owner.progressBar.setForeground(Color.GREEN);
			if (Loader.DEBUG) {
				System.out.println("Micro version = " + header.getIdHex());
			}

			BlockSet blockSet;
			// A null block set means the firmware has no descriptor for this micro id.
			if ((blockSet = this.owner.deviceInfo.getMicroDescriptor(header.getIdHex())) == null) {
				this.owner.startPinger();
				this.finishWithError("Firmware not found for " + header.getDeviceName() + "\n");
				return null;
			} else {
				if (Loader.DEBUG) {
					System.out.println("MD NOT NULL");
				}

				this.publish(new LogMessage("Hardware version found: " + header.getDeviceName() + "\n" + "Upload started...\n"));
				Thread.sleep(100L);
				String result;
				if (this.owner.deviceInfo.matchesRules(header)) {
					this.owner.progressBar.setValue(0);
					this.owner.progressBar.setMaximum(blockSet.getDataBlocks().size());
					// This task is passed so the programmer can drive updateProgress.
					result = FirmwareProgrammer.uploadOverUdp(address, port, blockSet, this);
				} else {
					result = "\nFirmware not valid for this hardware configuration.\n";
				}

				// connected is cleared after every attempt, whatever the result.
				MainFrame.connected = false;
				this.publish(new LogMessage(result));
				this.owner.progressBar.setValue(0);
				Thread.sleep(500L);
				this.owner.setControlsEnabled(true);
				this.owner.ipBox.setEnabled(true);
				this.owner.refreshButton.setEnabled(true);
				this.owner.menuBar.setEnabled(true);
				Thread.sleep(500L);
				this.owner.startPinger();
				return null;
			}
		}
	}

	/**
	 * Publishes the message, re-enables the controls, then cancels the worker with interruption.
	 * An interrupt during the 100 ms pause is ignored, so the controls are still restored.
	 */
	protected final void finishWithError(String message) {
		try {
			this.publish(new LogMessage(message));
			Thread.sleep(100L);
		} catch (InterruptedException ex) {
		}

		this.owner.setControlsEnabled(true);
		this.owner.ipBox.setEnabled(true);
		this.owner.refreshButton.setEnabled(true);
		this.owner.menuBar.setEnabled(true);
		this.cancel(true);
	}

	@Override
	protected void process(List<LogMessage> messages) {
		// Every message of each delivered batch is appended.
		for (LogMessage last : messages)
			this.owner.logArea.append(last.output);
	}

	/**
	 * Public so that upload code holding this task can move the owner's progress bar.
	 */
	public final void updateProgress(int value) {
		this.owner.progressBar.setValue(value);
	}

	@Override
	protected Void doInBackground() throws IOException, InterruptedException {
		return this.uploadFirmware();
	}
}
