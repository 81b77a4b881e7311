/*
 * Writes a parameter set from a file or an input stream to the device. It first downloads the
 * device database into the frame's deviceSettings, then loads and checks the entries with a
 * ConfigLoader. Next it lists the device variables the file lacks and sends index 1 three times.
 * Each entry is then matched to a device register by name, encoded by the register's format and
 * sent with up to ten tries, each checked against the echoed index. The run ends with index 0, a
 * restart and restored controls. Each failure before writing restores the controls, restarts the
 * pinger and cancels the worker.
 */
package it.sirius.worker;

import it.sirius.Loader;
import it.sirius.FrameCodec;
import it.sirius.device.PacketCodec;
import it.sirius.device.SerialProtocol;
import it.sirius.settings.ConfigLoader;
import it.sirius.settings.RegisterValue;
import it.sirius.log.LogMessage;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.swing.SwingWorker;

final class ParameterWriter extends SwingWorker<Void, LogMessage> {

	private String filename;
	private InputStream parameterStream;
	private boolean binary;

	private MainFrame panel;

	public ParameterWriter(MainFrame mainFrame, String filename, InputStream parameterStream, boolean binary) {

		this.panel = mainFrame;
		this.filename = filename;
		this.parameterStream = parameterStream;
		this.binary = binary;

	}

	// Main task. Executed in background thread.
	@Override
	protected final Void doInBackground() {

		try {

			ConfigLoader dataReader = new ConfigLoader();

			try {

				// With neither a filename nor a stream, nothing is downloaded and the else branch
				// below throws, so the run ends in the error path.
				if (this.filename != null || this.parameterStream != null) {
					panel.setControlsEnabled(false);
					panel.serialPortBox.setEnabled(false);
					panel.refreshButton.setEnabled(false);
					panel.menuBar.setEnabled(false);

					publish(new LogMessage("Loading database from hardware...\n"));

					panel.progressBar.setMinimum(0);
					panel.progressBar.setMaximum(511);

					panel.deviceSettings = null;
					panel.deviceSettings = SerialProtocol.readDatabase(new ProgressBarTask(panel, panel.progressBar));

					// A failed download returns before anything is parsed or sent. cancel(true)
					// makes a later get() on this worker throw CancellationException.
					if (panel.deviceSettings == null) {
						publish(new LogMessage("Database download error\n"));

						panel.setControlsEnabled(true);
						panel.serialPortBox.setEnabled(true);
						panel.refreshButton.setEnabled(true);
						panel.menuBar.setEnabled(true);

						Thread.sleep(100);
						panel.startPinger();

						this.cancel(true);
						return null;
					}

					publish(new LogMessage("Loaded\n\n"));
					Thread.sleep(500);
				}

				publish(new LogMessage("Loading variables to write...\n"));

				boolean checkOk;

				if (this.filename != null) {
					// For a file, a failed check rejects it only when Loader.checkHash is set.
					checkOk = dataReader.loadFile(this.filename);

					if (Loader.checkHash && !checkOk) {
						publish(new LogMessage("Invalid MD5 hash.\n"));
						Thread.sleep(100);
						throw new Exception();
					}

				} else if (this.parameterStream != null) {

					publish(new LogMessage("Found parameters file into jar...\n"));
					if (Loader.DEBUG)
						System.out.println("Found parameters file into jar...");

					if (binary)
						checkOk = dataReader.loadEncoded(parameterStream);
					else
						checkOk = dataReader.loadPlain(parameterStream);

					// The stream is closed and cleared once it has been parsed, whether or not the
					// check passed.
					if (this.parameterStream != null) {

						if (Loader.DEBUG)
							System.out.println("closing parameters input stream");

						this.parameterStream.close();
						this.parameterStream = null;
					}

					// For a stream, a failed check always rejects the data, whatever
					// Loader.checkHash says.
					if (!checkOk) {
						publish(new LogMessage("Invalid MD5 hash.\n"));
						Thread.sleep(100);
						throw new Exception();
					}

				} else
					throw new Exception();

				// As above, a failed check refuses a file only when Loader.checkHash is set.
				if (Loader.checkHash && !checkOk) {
					publish(new LogMessage("Invalid MD5 hash.\n"));
					Thread.sleep(100);
					throw new Exception();
				}

				Thread.sleep(100);
				publish(new LogMessage("Loaded\n\n"));
				Thread.sleep(100);

			} catch (Exception e) {
				// This catch handles the explicit throws above, an IOException from close, and any
				// exception raised while parsing the entries.
				publish(new LogMessage("Error while reading parameters.\n"));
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

			ArrayList<String> check;

			// Missing names are only reported; writing still goes ahead with the entries the file
			// does contain.
			if ((check = panel.deviceSettings.getMissingNames(dataReader.getEntries())).size() > 0) {
				String err = "The following variables were expected\n(they are not present in file):\n";

				Thread.sleep(50);

				for (int i = 0; i < check.size(); i++)
					err += "- " + check.get(i) + "\n";

				publish(new LogMessage(err));

				Thread.sleep(20);
			}

			panel.progressBar.setMinimum(0);
			// The maximum is count minus one, so the bar is full when the last index is reached.
			panel.progressBar.setMaximum(dataReader.count() - 1);

			// Index 1 is sent three times, 100 ms apart, before any variable frame; index 0 is
			// sent after the loop.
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

			// Pending input is discarded before the first write, so the first readResponse is not
			// matched against older bytes.
			SerialProtocol.drainInput();

			for (int i = 0; i < dataReader.count(); i++) {
				int retry = 10;

				RegisterValue currentRegister;

				// An entry with no register of that name is skipped, and the progress bar is not
				// moved for it.
				if ((currentRegister = panel.deviceSettings.findEntryByName(dataReader.getEntry(i).getName())) == null) {
					if (Loader.DEBUG)
						System.out.println("variable " + dataReader.getEntry(i).getName() + " not found...");

					publish(new LogMessage("Variable " + dataReader.getEntry(i).getName() + " not found, write skipped\n"));
					Thread.sleep(50);
					continue;
				}

				// Only registers with readOnly set are encoded and sent; every other register goes
				// to the skip branch below.
				if (currentRegister.readOnly) {

					String valueText = dataReader.getEntry(i).getValue();

					if (Loader.DEBUG)
						System.out.println("variable " + currentRegister.m_name + " found...");

					int realSize = 0;
					byte[] writeBuffer = null;

					// Whatever the file holds, PROGDATE gets today's date. Day and month are
					// zero-padded to two digits and the year, minus 2000, is not padded: day 7,
					// month 11 and year offset 9 give "07119".
					if (currentRegister.m_name.toUpperCase().equals("PROGDATE")) {
						Calendar c = Calendar.getInstance();
						int day = c.get(Calendar.DATE);
						int month = c.get(Calendar.MONTH) + 1;
						int year = c.get(Calendar.YEAR) - 2000;

						String strday = "";
						if (day < 10)
							strday = "0";
						strday += day;

						String strmonth = "";
						if (month < 10)
							strmonth = "0";
						strmonth += month;

						valueText = strday + strmonth + year;
					}

					// realSize is the byte count passed with the frame, set by the register's
					// format code 0 to 4.
					switch (currentRegister.format) {

					case 0:
						realSize = 1;
						byte value;

						// A hex value is taken when the register is marked hexOutput or the text
						// has a 0x prefix. Otherwise the decimal cast keeps only the low byte, so
						// "300" becomes 44.
						if (currentRegister.hexOutput || valueText.toUpperCase().startsWith("0X"))
							value = FrameCodec.parseHexByte(
									valueText.toLowerCase().replaceFirst("0x", ""));
						else
							value = (byte) Integer.parseInt(valueText);

						// A selected value other than -1 names a device variable whose float value
						// divides the input. The compound division casts back to byte, so 100
						// divided by 2.5 stores 40.
						if (currentRegister.hasSelectedValue() && currentRegister.getSelectedValue() != -1)
							value /= (SerialProtocol.readVariable(currentRegister.getSelectedValue(), panel.deviceSettings.isLoaded()).asFloat());

						writeBuffer = new byte[] { value };
						break;

					case 1:
						realSize = 2;
						if (currentRegister.hexOutput || valueText.toUpperCase().startsWith("0X"))
							writeBuffer = FrameCodec.reverseBytes(FrameCodec.hexToBytes(
									valueText.toLowerCase().replaceFirst("0x", "")));
						else {
							float value2;

							value2 = Float.parseFloat(valueText);

							if (currentRegister.hasSelectedValue() && currentRegister.getSelectedValue() != -1)
								value2 = (short) (value2 / (SerialProtocol.readVariable(currentRegister.getSelectedValue(), panel.deviceSettings.isLoaded()).asFloat()));

							// putShort stores the value in ByteBuffer's default big-endian order,
							// so 258 becomes bytes 01 02 before FrameCodec.reverseBytes is
							// applied.
							writeBuffer = FrameCodec.reverseBytes(ByteBuffer .allocate(2) .putShort((short) value2) .order(ByteOrder.LITTLE_ENDIAN) .array());
						}

						break;

					case 2:
						realSize = 4;
						// This hex path strips an upper-case 0X after upper-casing the text, so
						// both prefix spellings are removed.
						if (currentRegister.hexOutput || valueText.toUpperCase().startsWith("0X"))
							writeBuffer = FrameCodec.reverseBytes(FrameCodec.hexToBytes(
									valueText.toUpperCase().replaceFirst("0X", "")));
						else {
							float value3;

							value3 = Float.parseFloat(valueText);

							if (currentRegister.hasSelectedValue() && currentRegister.getSelectedValue() != -1)
								value3 = (int) (value3 / (SerialProtocol.readVariable(currentRegister.getSelectedValue(), panel.deviceSettings.isLoaded()).asFloat()));

							writeBuffer = FrameCodec.reverseBytes(ByteBuffer .allocate(4) .putInt((int) value3) .order(ByteOrder.LITTLE_ENDIAN) .array());
						}

						break;

					case 3:
						realSize = 4;
						float value4;

						// A comma is accepted as the decimal separator, so "1,5" parses as 1.5.
						value4 = Float.parseFloat(valueText.replace(",", "."));

						if (currentRegister.hasSelectedValue() && currentRegister.getSelectedValue() != -1)
							value4 /= (SerialProtocol.readVariable(currentRegister.getSelectedValue(), panel.deviceSettings.isLoaded()).asFloat());

						writeBuffer = FrameCodec.reverseBytes(ByteBuffer .allocate(4) .putFloat(value4) .order(ByteOrder.LITTLE_ENDIAN) .array());
						break;

					case 4:
						// Strings are sent NUL-terminated in the platform default charset, so
						// realSize counts the terminator: "ab" gives 3.
						valueText += '\0';
						writeBuffer = valueText.getBytes();
						realSize = writeBuffer.length;
						break;
					}

					// A try succeeds only if the reply echoes this register's index; a missing,
					// unparsable or mismatched reply uses up one of the ten tries.
					while (retry > 0) {
						SerialProtocol.sendFramedData(currentRegister.m_index, writeBuffer, realSize);

						Thread.sleep(10);

						if (Loader.DEBUG)
							System.out.println("write retry = " + retry);

						FrameCodec received = null;
						byte[] rawResponse;

						if ((rawResponse = SerialProtocol.readResponse()) != null) {

							if (Loader.DEBUG)
								System.out.println("valore di ritorno dopo la scrittura = " + FrameCodec.toHex(rawResponse));

							// The reply is parsed first as frame type 2 and, if that fails, as
							// type 6.
							received = PacketCodec.parseFrame(rawResponse, (byte) 2);

							if (received == null)
								received = PacketCodec.parseFrame(rawResponse, (byte) 6);

						}

						if (received != null && (received.type == 2 || received.type == 6)) {

							int writtenIndex = received.data[0] & 0xFF;

							// type 6 replies carry indexes above 255
							if (received.type == 6)
								writtenIndex += 0xFF;

							if (writtenIndex == currentRegister.m_index) {
								if (Loader.DEBUG)
									System.out.println("write variable ok");

								break;
							}
						} else {
							if (Loader.DEBUG)
								System.out.println("NO CORRECT RESPONSE");
						}

						retry--;
					}

					// retry reaches 0 only when all ten tries failed, because a successful break
					// leaves it positive. The entry still moves the progress bar.
					if (retry == 0)
						publish(new LogMessage("Response timeout while writing " + currentRegister.m_name + ". Check value on board\n"));
				} else {

					if (Loader.DEBUG)
						System.out.println("variable " + currentRegister.m_name + " can not be wrote...");

					// APPLICATION_RUN is skipped without a log line; other skipped registers are
					// reported.
					if (!currentRegister.m_name.toUpperCase().equals("APPLICATION_RUN"))
						publish(new LogMessage("Variable " + currentRegister.m_name + " can not be wrote, write skipped\n"));
					Thread.sleep(50);
					continue;
				}

				// Only entries that reached the send loop update the progress bar.
				panel.progressBar.setValue(i);

				Thread.sleep(10);
			}

			publish(new LogMessage("\nWrite complete\n\n"));

			Thread.sleep(50);

			// Index 0 and then restart are sent only after every entry has been handled.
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
			// Any Throwable, InterruptedException included, is rethrown as it is. SwingWorker then
			// reports it as the cause of the ExecutionException from get().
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
		// Because the cast is unchecked, the original object is thrown.
		throw (T) thrown;
	}

}
