/*
 * Loads the firmware descriptor named by the form and picks the block set for a fixed micro type.
 * It then reboots the device into its bootloader, uploads the blocks over TCP and restarts the
 * device. All the work runs in doInBackground through loadFirmware, which sends log text through
 * publish to process and shares the form's progress bar, buttons and deviceInfo. Every exit path,
 * early or late, re-enables updateButton, restoreButton, ipBox and the menu bar and restarts the
 * pinger.
 */
package it.sirius.worker;

import it.sirius.ConfigKey;
import it.sirius.FrameCodec;
import it.sirius.Loader;
import it.sirius.firmware.BlockSet;
import it.sirius.firmware.FirmwareProgrammer;
import it.sirius.log.LogMessage;

import java.awt.Color;
import java.io.IOException;
import java.util.List;

import javax.swing.SwingWorker;

public final class FirmwareLoadWorker extends SwingWorker<Void, LogMessage> {
	private MainFrame form;

	public FirmwareLoadWorker(MainFrame form) {
		this.form = form;
	}

	@Override
	protected final void process(List<LogMessage> chunks) {
		for (LogMessage msg : chunks)
			form.logArea.append(msg.output);
	}
	
	/**
	 * Sets the bar value directly. During the upload the maximum is the block set's entry count,
	 * so values run from 0 up to that count.
	 */
	public final void updateProgress(int value) {
		form.progressBar.setValue(value);
	}

	private Void loadFirmware() throws InterruptedException {
		publish(new LogMessage("Loading firmware in memory...\n"));
		
		Thread.sleep(100);
		
		try {
			if (Loader.DEBUG) {
				System.out.println("FOLDER = " + form.firmwareName);
			}
			// A null descriptor and an IOException take the same recovery path: a message, the
			// controls switched back on and the pinger restarted, after which the worker cancels
			// itself and returns.
			form.deviceInfo = form.config.loadFirmware(form.firmwareName);
			
			if (form.deviceInfo == null) {
				publish(new LogMessage("No micro descriptor file founds."));
				form.updateButton.setEnabled(true);
				form.restoreButton.setEnabled(true);
				form.ipBox.setEnabled(true);
				form.menuBar.setEnabled(true);
				form.startPinger();
				this.cancel(true);
				return null;
			}
			form.deviceInfo.loadRules(form.config.getValue(ConfigKey.RULES_FILE));
			form.deviceInfo.loadEntries();
		}
		catch (IOException e) {
			publish(new LogMessage("Firmware not found\n"));
			form.updateButton.setEnabled(true);
			form.restoreButton.setEnabled(true);
			form.ipBox.setEnabled(true);
			form.menuBar.setEnabled(true);
			form.startPinger();		
			this.cancel(true);
			return null;
		}
		
		publish(new LogMessage("Loaded\n\n"));
		Thread.sleep(100);
		
		// firmware upload
		form.progressBar.setForeground(Color.GREEN);
		BlockSet blockSet;
		// The type key is a constant, so getMicroDescriptor always looks up the same block set. A
		// null result logs the type and skips both the reboot and the upload.
		String picver = "FD";
		
		if (Loader.DEBUG) {
			System.out.println("picversion = cablato " + picver);
		}
		blockSet = form.deviceInfo.getMicroDescriptor(picver);
		if (blockSet == null) {
			publish(new LogMessage("Firmware not found for " + picver + " pic type\n"));
		}
		else {
			if (Loader.DEBUG) {
				System.out.println("MD NOT NULL");
			}
			form.progressBar.setValue(0);
			form.progressBar.setMaximum(blockSet.getEntries().size());
			String ipAddress = form.ipBox.getSelectedItem().toString().substring(0, form.ipBox.getSelectedItem().toString().indexOf(":"));
			String ipPort = form.ipBox.getSelectedItem().toString().substring(form.ipBox.getSelectedItem().toString().indexOf(":") + 1);
			String ret;
			publish(new LogMessage("\nRebooting in " + Loader.timeout + " ms..."));
			Thread.sleep(50);
			// The upload starts only if the reboot request succeeds. The worker itself is passed
			// to uploadOverTcp, and both its result string and the restart reply are logged as
			// returned, whether they report success or not.
			if (FrameCodec.rebootToBootloader(ipAddress, ipPort)) {
				publish(new LogMessage("done\n"));
				Thread.sleep(50);
				publish(new LogMessage("\nStarting upload...\n"));
				Thread.sleep(50);
				ret = FirmwareProgrammer.uploadOverTcp(ipAddress, ipPort, blockSet, this);
				publish(new LogMessage(ret));
				Thread.sleep(50);
				publish(new LogMessage("Restarting hardware in " + Loader.timeout + " ms..."));
				Thread.sleep(50);
				ret = FrameCodec.restartHardware(ipAddress, ipPort);
				if (Loader.DEBUG) {
					System.out.println("LoaderForm " + ret);
				}										
				publish(new LogMessage(ret));
			}
			else {
				publish(new LogMessage("Error on rebooting hardware\n"));
			}
			Thread.sleep(100);
		}
		
		form.progressBar.setValue(0);
		Thread.sleep(200);
		form.updateButton.setEnabled(true);
		form.restoreButton.setEnabled(true);
		form.ipBox.setEnabled(true);
		form.menuBar.setEnabled(true);
		form.startPinger();
		
		
		Thread.sleep(200);

		return null;
	}
	
	@Override
	protected final Void doInBackground() throws InterruptedException {
		return loadFirmware();
	}
}
