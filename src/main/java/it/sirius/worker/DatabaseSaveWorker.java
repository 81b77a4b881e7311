/*
 * Downloads the device database over the serial link into the frame's shared deviceSettings and,
 * when a filename is set, writes it to that file. doInBackground runs off the Swing thread and
 * sends log text through publish, which process appends to the log area. Whether or not the
 * download runs or succeeds, the controls are re-enabled and the pinger restarted at the end.
 */
package it.sirius.worker;

import it.sirius.device.SerialProtocol;
import it.sirius.log.LogMessage;

import java.util.List;

import javax.swing.SwingWorker;

final class DatabaseSaveWorker extends SwingWorker<Object, LogMessage> {

	private String filename;

	private MainFrame panel;

	public DatabaseSaveWorker(MainFrame mainFrame, String filename) {

		this.panel = mainFrame;
		this.filename = filename;

	}

	// Main task. Executed in background thread.
	@Override
	protected final Object doInBackground() throws InterruptedException {

		// A null or empty port name skips the download and the file write, but the controls are
		// still restored below.
		if (panel.portName != null && !panel.portName.equals("")) {

			publish(new LogMessage("Loading database from hardware...\n"));

			panel.progressBar.setMinimum(0);
			panel.progressBar.setMaximum(511);

			// A failed read stores null in the shared deviceSettings, replacing any earlier
			// settings.
			panel.deviceSettings = SerialProtocol.readDatabase(new ProgressBarTask(panel, panel.progressBar));

			if (panel.deviceSettings == null) {
				publish(new LogMessage("Database download error\n"));
			} else {
				publish(new LogMessage("Loaded\n\n"));
				Thread.sleep(500);

				// With a null filename the worker only downloads.
				if (this.filename != null) {
					if (panel.deviceSettings.writeDatabaseFile(this.filename))
						publish(new LogMessage("Data saved in " + this.filename + "\n"));
					else
						publish(new LogMessage("File write error " + this.filename + "\n"));
					Thread.sleep(2500);
				}
			}
		}

		panel.setControlsEnabled(true);
		panel.serialPortBox.setEnabled(true);
		panel.refreshButton.setEnabled(true);
		panel.menuBar.setEnabled(true);

		Thread.sleep(100);

		panel.startPinger();

		return null;
	}

	@Override
	protected final void process(List<LogMessage> msgs) {
		for (LogMessage m : msgs)
			panel.logArea.append(m.output);
	}

}
