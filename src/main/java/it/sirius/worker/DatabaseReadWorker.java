/*
 * Reads the device database over TCP on a background thread, stores it in the form's
 * deviceSettings and, when a filename was given, also writes it to that file. Log text goes
 * through publish, so process appends it on the event thread. Whatever the outcome, the worker
 * finishes by re-enabling the form's controls and restarting the pinger.
 */
package it.sirius.worker;

import it.sirius.device.DeviceProbe;
import it.sirius.log.LogMessage;

import java.util.List;

import javax.swing.SwingWorker;

final class DatabaseReadWorker extends SwingWorker<Void, LogMessage> {
	private MainFrame form;
	private String filename;
	
	public DatabaseReadWorker(MainFrame form, String filename) { 
		this.form = form;
		this.filename = filename;
	}
	
	@Override
	protected final void process(List<LogMessage> chunks) {
		for (LogMessage msg : chunks)
			form.logArea.append(msg.output);
	}

	@Override
	protected final Void doInBackground() throws InterruptedException {
		// The selected item must contain a colon; it is split at the first colon into the host
		// string and the port string.
		String ipStr = form.ipBox.getSelectedItem().toString().substring(0, form.ipBox.getSelectedItem().toString().indexOf(":"));
		String portStr = form.ipBox.getSelectedItem().toString().substring(form.ipBox.getSelectedItem().toString().indexOf(":") + 1);
		
		publish(new LogMessage("Loading database from hardware...\n"));

		form.progressBar.setMinimum(0);
		form.progressBar.setMaximum(511);
		form.deviceSettings = DeviceProbe.readDatabase(ipStr, portStr, new ProgressBarTask(form, form.progressBar));
		// A null result skips the file step entirely. A null filename means the database is only
		// kept in memory.
		if (form.deviceSettings == null) {
			publish(new LogMessage("Database download error\n"));
		}
		else {
			publish(new LogMessage("Loaded\n\n"));
			Thread.sleep(500);
			if (filename != null) {
				if (form.deviceSettings.writeDatabaseFile(filename))
					publish(new LogMessage("Data saved in " + filename + "\n"));
				else
					publish(new LogMessage("File write error " + filename + "\n"));
				Thread.sleep(2500);
			}
		}
		
		form.setControlsEnabled(true);
		form.serialPortBox.setEnabled(true);
		form.refreshButton.setEnabled(true);
		form.menuBar.setEnabled(true);
		
		Thread.sleep(100);
		
		form.startPinger();
		
		return null;
	}
}
