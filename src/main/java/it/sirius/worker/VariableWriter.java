/*
 * Sends name/value pairs from a file or an input stream to the device without first downloading
 * its database. After loading and checking the entries it sends index 1 three times and sends each
 * entry as a named packet with the raw bytes of its value text, trying up to ten times until a
 * reply arrives. It then sends index 0 and a restart and restores the controls. Errors while
 * loading restore the controls, restart the pinger and cancel the worker, and later throwables are
 * rethrown unchanged through sneakyThrow.
 */
package it.sirius.worker;

import it.sirius.Loader;
import it.sirius.FrameCodec;
import it.sirius.device.SerialProtocol;
import it.sirius.settings.ConfigLoader;
import it.sirius.log.LogMessage;

import java.io.InputStream;
import java.util.List;

import javax.swing.SwingWorker;

final class VariableWriter extends SwingWorker<Void, LogMessage> {

	private String filename;
	private InputStream dataStream;
	private boolean binary;

	private MainFrame panel;

	public VariableWriter(MainFrame mainFrame, String filename, InputStream dataStream, boolean binary) {

		this.panel = mainFrame;
		this.filename = filename;
		this.dataStream = dataStream;
		this.binary = binary;

	}

	// Main task. Executed in background thread.
	@Override
	protected final Void doInBackground() {

		try {

			ConfigLoader dataReader = new ConfigLoader();

			try {

				// With no source the worker cancels before disabling any control, so there is
				// nothing to restore.
				if (this.filename == null && this.dataStream == null) {
					this.cancel(true);
					return null;
				}

				panel.setControlsEnabled(false);
				panel.serialPortBox.setEnabled(false);
				panel.refreshButton.setEnabled(false);
				panel.menuBar.setEnabled(false);

				Thread.sleep(200);
				publish(new LogMessage("Loading variables to write...\n"));

				boolean checkOk;

				if (this.filename != null) {
					// As in the stream branch, the result is the load check; here a failure is
					// fatal only when Loader.checkHash is set.
					checkOk = dataReader.loadFile(this.filename);

					if (Loader.checkHash && !checkOk) {
						publish(new LogMessage("Invalid MD5 hash.\n"));
						Thread.sleep(100);
						throw new Exception();
					}

				} else if (this.dataStream != null) {

					if (this.binary)
						publish(new LogMessage("Found binary file into jar...\n"));
					else
						publish(new LogMessage("Found parameters file into jar...\n"));
					
					if (Loader.DEBUG)
						System.out.println("Found parameters file into jar...");

					if (this.binary)
						checkOk = dataReader.loadEncoded(this.dataStream);
					else
						checkOk = dataReader.loadPlain(this.dataStream);

					// The stream is closed and cleared once it has been read, before its check
					// result is acted on.
					if (this.dataStream != null) {

						if (Loader.DEBUG)
							System.out.println("closing parameters input stream");

						this.dataStream.close();
						this.dataStream = null;
					}

					// A stream that fails its check is always rejected, whatever Loader.checkHash
					// says.
					if (!checkOk) {
						publish(new LogMessage("Invalid MD5 hash.\n"));
						Thread.sleep(100);
						throw new Exception();
					}

				} else
					throw new Exception();

				Thread.sleep(100);
				publish(new LogMessage("Loaded\n\n"));
				Thread.sleep(100);

			} catch (Exception e) {
				publish(new LogMessage("Error while reading values from file.\n"));
				e.printStackTrace(System.out);

				Thread.sleep(2000);

				panel.setControlsEnabled(true);
				panel.serialPortBox.setEnabled(true);
				panel.refreshButton.setEnabled(true);
				panel.menuBar.setEnabled(true);

				Thread.sleep(100);
				panel.startPinger();

				this.cancel(true);
				return null;
			}

			panel.progressBar.setMinimum(0);
			// The maximum is count minus one, so the last entry fills the bar.
			panel.progressBar.setMaximum(dataReader.count() - 1);

			for (int i = 0; i < 3; i++) {

				if (Loader.DEBUG)
					System.out.println("Send on db i=" + i);

				SerialProtocol.sendIndex(1);
				Thread.sleep(100);
			}

			if (this.filename != null)
				publish(new LogMessage("Writing variables file\n" + this.filename + "\nto hardware...\n"));
			else
				publish(new LogMessage("Writing default variables file to hardware...\n"));

			if (Loader.DEBUG)
				System.out.println("parameters =  " + dataReader.count());

			// Pending input is discarded so that the first readReply is not answered by older
			// bytes.
			SerialProtocol.drainInput();

			FrameCodec received;

			for (int i = 0; i < dataReader.count(); i++) {
				int retry = 10;

				while (retry > 0) {
					// Values go as the bytes of their text in the platform default charset, with
					// no register lookup or format encoding, so "12.5" goes as four bytes.
					SerialProtocol.sendNamedPacket(dataReader.getEntry(i).getName(), dataReader.getEntry(i).getValue().getBytes());

					Thread.sleep(10);

					if (Loader.DEBUG)
						System.out.println("write retry = " + retry);

					// Any non-null reply counts as success; its content is not compared with the
					// entry just sent.
					if ((received = SerialProtocol.readReply((byte) 2, 2)) != null) {
						if (Loader.DEBUG)
							System.out.println("write variable ok");

						break;
					}

					retry--;
				}

				// Only after ten unanswered sends is the timeout logged, and the entry still moves
				// the progress bar.
				if (retry == 0)
					publish(new LogMessage("Response timeout while writing " + dataReader.getEntry(i).getName() + ". Check value on board\n"));

				panel.progressBar.setValue(i);

				Thread.sleep(10);
			}

			publish(new LogMessage("\nWrite complete\n\n"));

			Thread.sleep(50);

			SerialProtocol.sendIndex(0);

			publish(new LogMessage("Rebooting hardware..."));

			Thread.sleep(100);

			SerialProtocol.sendRestart();

			Thread.sleep(1000);

			publish(new LogMessage("done\n\n"));

			panel.setControlsEnabled(true);
			panel.serialPortBox.setEnabled(true);
			panel.refreshButton.setEnabled(true);
			panel.menuBar.setEnabled(true);

			Thread.sleep(50);
			panel.startPinger();

		} catch (Throwable th) {
			// Any Throwable, InterruptedException included, is rethrown unchanged and becomes the
			// cause of the ExecutionException from get().
			throw sneakyThrow(th);
		}

		return null;
	}

	/**
	 * SwingWorker calls this on the event dispatch thread, which is where logArea is changed.
	 */
	@Override
	protected final void process(List<LogMessage> msgs) {
		// Every message of each coalesced batch is appended.
		for (LogMessage m : msgs)
			panel.logArea.append(m.output);
	}

	// Rethrows checked exceptions without declaring them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site, so no throws clause is needed.
		throw (T) thrown;
	}

}
