/*
 * Writes a list of configuration entries to the device and then reboots it. The entries come
 * either from a named file or from a stream loaded as encoded or plain text. After loading, the
 * worker sends index 1 three times, writes each entry with sendAndVerify using up to ten attempts,
 * sends index 0 and then the restart. Controls are disabled during the work, and every path after
 * the early cancel re-enables them and restarts the pinger.
 */
package it.sirius.worker;

import it.sirius.Loader;
import it.sirius.device.DeviceProbe;
import it.sirius.log.LogMessage;
import it.sirius.settings.ConfigLoader;

import java.io.InputStream;
import java.util.List;

import javax.swing.SwingWorker;

final class VariableWriteWorker extends SwingWorker<Void, LogMessage> {
	private MainFrame form;
	private String filename;
	private InputStream stream;
	private boolean isBinary;
	
	public VariableWriteWorker(MainFrame form, String filename, InputStream stream, boolean isBinary) { 
		this.form = form;
		this.filename = filename;
		this.stream = stream;
		this.isBinary = isBinary;
	}
	
	@Override
	protected final void process(List<LogMessage> chunks) {
		for (LogMessage msg : chunks)
			form.logArea.append(msg.output);
	}
	
	@Override
	protected final Void doInBackground() throws Exception {
		String ipStr= form.ipBox.getSelectedItem().toString().substring(0, form.ipBox.getSelectedItem().toString().indexOf(":"));
		String portStr = form.ipBox.getSelectedItem().toString().substring(form.ipBox.getSelectedItem().toString().indexOf(":") + 1);
		
		ConfigLoader config = new ConfigLoader();
		
		try {
			// With neither a file nor a stream the worker cancels at once, before disabling any
			// control or logging anything.
			if (filename == null && stream == null) {
				this.cancel(true);
				return null;
			}
			
			form.setControlsEnabled(false);
			form.serialPortBox.setEnabled(false);
			form.refreshButton.setEnabled(false);
			form.menuBar.setEnabled(false);
			
			Thread.sleep(200);
			
			publish(new LogMessage("Loading variables to write...\n"));
			
			if (filename != null) {
				boolean loaded = config.loadFile(filename);
				// A failed load is fatal only when Loader.checkHash is set. Otherwise a false from
				// loadFile is ignored.
				if (Loader.checkHash && !loaded) {
					publish(new LogMessage("Invalid MD5 hash.\n"));
					Thread.sleep(100);
					throw new Exception();
				}
			}
			else if (stream != null) {
				if (isBinary) {
					publish(new LogMessage("Found binary file into jar...\n"));
				}
				else {
					publish(new LogMessage("Found parameters file into jar...\n"));
				}
				if (Loader.DEBUG) {
					System.out.println("Found parameters file into jar...");
				}
				boolean loaded;
				if (isBinary) {
					loaded = config.loadEncoded(stream);
				}
				else {
					loaded = config.loadPlain(stream);
				}
				
				// The stream is closed and dropped as soon as it has been read, before the load
				// result is checked, so it is closed whether the load returns true or false.
				if (stream != null) {
					if (Loader.DEBUG) {
						System.out.println("closing parameters input stream");
					}
					stream.close();
					stream = null;
				}
				if (!loaded) {
					publish(new LogMessage("Invalid MD5 hash.\n"));
					Thread.sleep(100);
					throw new Exception();
				}
			}
			else {
				throw new Exception();
			}
			Thread.sleep(100);	
			publish(new LogMessage("Loaded\n\n"));
			Thread.sleep(100);
		}
		catch (Exception e) {
			publish(new LogMessage("Error while reading values from file.\n"));
			e.printStackTrace(System.out);
			Thread.sleep(2000);
			form.setControlsEnabled(true);
			form.serialPortBox.setEnabled(true);
			form.refreshButton.setEnabled(true);
			form.menuBar.setEnabled(true);
			Thread.sleep(100);
			form.startPinger();
			this.cancel(true);
			return null;
		}
		
		form.progressBar.setMinimum(0);
		// The bar runs from 0 to count - 1 because the loop below sets it to the index of each
		// entry just handled; with 40 entries it ends at 39.
		form.progressBar.setMaximum(config.count() - 1);
		
		for (int i = 0; i < 3; i++) {
			if (Loader.DEBUG) {
				System.out.println("Send on db i=" + i);
			}	
			DeviceProbe.sendIndex(ipStr, portStr, 1);
			Thread.sleep(100);
		}
			
		if (filename != null) {
			publish(new LogMessage("Writing variables file\n" + filename + "\nto hardware...\n"));
		}
		else {
			publish(new LogMessage("Writing default variables file to hardware...\n"));
		}
		
		if (Loader.DEBUG) {
			System.out.println("parameters =  " + config.count());
		}	
			
		for (int i = 0; i < config.count(); i++) {
			// Each entry gets up to ten sendAndVerify attempts, 15 ms apart. Names containing eth0
			// are skipped with a message, and that break leaves writeRetry at 10, so no timeout is
			// reported for them.
			int writeRetry = 10;
			while (writeRetry > 0) {
				Thread.sleep(15);	
				
				if (config.getEntry(i).getName().contains("eth0") ) {
					publish(new LogMessage(config.getEntry(i).getName() + " not uploaded\n"));
					Thread.sleep(10);
					break;
				}
				
				if (DeviceProbe.sendAndVerify(ipStr, portStr, config.getEntry(i))) {
					break;
				}
				else {
					if (Loader.DEBUG) {
						System.out.println("write retry = " + writeRetry);
					}
					writeRetry--;
				}
			}
			// writeRetry reaches 0 only after ten failed attempts. The timeout is then logged and
			// the loop moves on to the next entry instead of stopping.
			if (writeRetry == 0) {
				publish(new LogMessage("Response timeout while writing " + (config.getEntry(i).getName()) + ". Check value on board\n"));
			}
			form.progressBar.setValue(i);
			Thread.sleep(10);
		}
		publish(new LogMessage("\nWrite complete\n\n"));
		Thread.sleep(50);	
		// Index 0 is sent before sendRestart, which starts the reboot.
		DeviceProbe.sendIndex(ipStr, portStr, 0);
		
		publish(new LogMessage("Rebooting hardware..."));
		Thread.sleep(100);
		DeviceProbe.sendRestart(ipStr, portStr);
	    Thread.sleep(1000);
	    publish(new LogMessage("done\n\n"));
	    form.setControlsEnabled(true);
	    form.serialPortBox.setEnabled(true);
	    form.refreshButton.setEnabled(true);
	    form.menuBar.setEnabled(true);
	    Thread.sleep(50);
	    form.startPinger();
		
		return null;
	}
}
