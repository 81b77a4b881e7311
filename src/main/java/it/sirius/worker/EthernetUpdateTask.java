/*
 * Overrides the firmware upload to update every device in the owner's ipList over Ethernet, in
 * four passes that share state through each entry's reachable and done flags. The first pass pings
 * each host and marks the unreachable ones. The second asks reachable devices that are not yet in
 * bios to reboot into it. The third waits for bios, reads the hardware header, uploads the
 * matching block set and, on success, marks the entry done and jumps to the application. The
 * fourth writes each done device's parameter file.
 */
package it.sirius.worker;

import it.sirius.Loader;
import it.sirius.device.DeviceProbe;
import it.sirius.log.LogMessage;
import it.sirius.firmware.BlockSet;
import it.sirius.firmware.FirmwareProgrammer;
import it.sirius.firmware.FrameHeader;
import it.sirius.settings.ConfigLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

public final class EthernetUpdateTask extends FirmwareUpdateTask {
	private MainFrame owner;

	public EthernetUpdateTask(MainFrame owner) {
		super(owner);
		this.owner = owner;
	}

	@Override
	protected final Void uploadFirmware() throws IOException, InterruptedException {
		System.out.println("EthernetMultiUpdater doInBackground");
		this.publish(new LogMessage("Loading firmware in memory...\n"));
		this.owner.deviceInfo = this.owner.config.openFirmware(this.owner.firmwareName);
		Thread.sleep(100L);
		if (this.owner.deviceInfo == null) {
			this.finishWithError("\nNo micro descriptor file present or firmware not found\n");
			return null;
		} else {
			this.publish(new LogMessage("Loaded\n\n"));
			Thread.sleep(100L);

			// The flags are reset on every run, so devices that were skipped or failed earlier are
			// tried again. isReachable waits up to 1000 ms per host.
			for (int i = 0; i < this.owner.ipList.size(); ++i) {
				// Each address must have the form host:port. Without a colon, indexOf returns -1
				// and substring throws, which ends the whole task.
				String address = this.owner.ipList.get(i).address
						.substring(0, this.owner.ipList.get(i).address.indexOf(":"));
				String prefix = address + " - ";
				this.owner.ipList.get(i).reachable = true;
				this.owner.ipList.get(i).done = false;
				boolean reachable = InetAddress.getByName(address).isReachable(1000);
				if (!reachable) {
					this.owner.ipList.get(i).reachable = false;
					this.publish(new LogMessage(prefix + "Address not reachable, skip to next\n"));
					Thread.sleep(100L);
				}
			}

			this.publish(new LogMessage("\n"));
			Thread.sleep(500L);

			for (int i = 0; i < this.owner.ipList.size(); ++i) {
				String address = this.owner.ipList.get(i).address
						.substring(0, this.owner.ipList.get(i).address.indexOf(":"));
				String port = this.owner.ipList.get(i).address
						.substring(this.owner.ipList.get(i).address.indexOf(":") + 1);
				String prefix = address + " - ";
				// Reboot requests go out to all devices before any waiting starts in the next
				// pass. A device already in bios is left alone.
				if (this.owner.ipList.get(i).reachable) {
					boolean identified = DeviceProbe.isOnBios(address, port);
					if (!identified) {
						this.publish(new LogMessage(prefix + "Reboot to bios with ETH...\n"));
						Thread.sleep(100L);
						DeviceProbe.sendRebootToBios(address, port, (byte) 2);
					}
				}
			}

			this.publish(new LogMessage("\n"));
			Thread.sleep(500L);

			for (int i = 0; i < this.owner.ipList.size(); ++i) {
				String address = this.owner.ipList.get(i).address
						.substring(0, this.owner.ipList.get(i).address.indexOf(":"));
				String port = this.owner.ipList.get(i).address
						.substring(this.owner.ipList.get(i).address.indexOf(":") + 1);
				String paramFile = this.owner.ipList.get(i).paramFile;
				String prefix = address + " - ";
				if (Loader.DEBUG) {
					System.out.println("EthernetMultiUpdater [" + i + "] address = " + address);
					System.out.println("EthernetMultiUpdater [" + i + "] port = " + port);
					System.out.println("EthernetMultiUpdater [" + i + "] paramFIle = " + paramFile);
				}

				if (this.owner.ipList.get(i).reachable) {
					boolean identified = DeviceProbe.isOnBios(address, port);
					if (!identified) {
						// wait for the device to come back in bios mode: 3 rounds of 20 polls
						try {
							int rounds = 3;

							while (rounds > 0) {
								Thread.sleep(250L);

								// Each round sleeps 250 ms and then polls up to 20 times, 250 ms
								// apart. Three failed rounds therefore wait about 3 × (250 + 20 ×
								// 250) = 15750 ms plus probe time. Any exception ends the wait and
								// keeps the last poll result.
								for (int polls = 20; polls > 0
										&& !(identified = DeviceProbe.isOnBios(address, port)); --polls) {
									Thread.sleep(250L);
								}

								if (identified) {
									break;
								}

								--rounds;
							}
						} catch (Exception ex) {
							if (Loader.DEBUG) {
								ex.printStackTrace(System.out);
							}
						}
					}

					if (!identified) {
						this.publish(new LogMessage(prefix + "No response from hardware\n"));
						Thread.sleep(100L);
					} else {
						if (Loader.DEBUG) {
							System.out.println("prima di HEADER");
						}

						FrameHeader header;
						// A device that answers the bios probe but returns no header is reported
						// and skipped.
						if ((header = DeviceProbe.readHeader(address, port)) == null) {
							this.publish(new LogMessage(prefix + "No hardware found\n"));
							Thread.sleep(100L);
						} else {
							if (Loader.DEBUG) {
								System.out.println("Micro version = " + header.getIdHex());
							}

							BlockSet blockSet = this.owner.deviceInfo.getMicroDescriptor(header.getIdHex());
							if (Loader.DEBUG) {
								System.out.println("MD NOT NULL");
							}

							this.publish(new LogMessage(prefix + "Hardware version found: " + header.getDeviceName() + "\n"));
							this.publish(new LogMessage(prefix + "Upload started...\n"));
							Thread.sleep(100L);
							String result;
							// This task is passed to the programmer so it can call updateProgress,
							// counting up to the number of data blocks.
							if (this.owner.deviceInfo.matchesRules(header)) {
								this.owner.progressBar.setValue(0);
								this.owner.progressBar.setMaximum(blockSet.getDataBlocks().size());
								result = FirmwareProgrammer.uploadOverUdp(address, port, blockSet, this);
							} else {
								result = "Firmware not valid for this hardware configuration.\n";
							}

							if (Loader.DEBUG) {
								System.out.println("**********************************************");
								System.out.println("**********************************************");
								System.out.println("**********************************************");
								System.out.println(result);
								System.out.println("**********************************************");
								System.out.println("**********************************************");
								System.out.println("**********************************************");
							}

							this.publish(new LogMessage(prefix + result));
							Thread.sleep(100L);
							// Success is detected only by the word successfully in the returned
							// text. Only then is done set, which gates the parameter pass, and
							// only then is the device told to start its application.
							if (result.indexOf("successfully") != -1) {
								this.owner.ipList.get(i).done = true;
								if (Loader.DEBUG) {
									System.out.println(
											prefix + "EthernetMultiUpdater [" + i + "] " + result);
								}

								this.publish(new LogMessage(prefix + "Jump to application and start\n"));
								Thread.sleep(100L);
								DeviceProbe.sendBootParameter(address, port, (byte) 0);
								Thread.sleep(50L);
								DeviceProbe.sendJump(address, port);
							}
						}
					}
				}
			}

			this.publish(new LogMessage("\n"));
			Thread.sleep(500L);

			for (int i = 0; i < this.owner.ipList.size(); ++i) {
				String address = this.owner.ipList.get(i).address
						.substring(0, this.owner.ipList.get(i).address.indexOf(":"));
				String port = this.owner.ipList.get(i).address
						.substring(this.owner.ipList.get(i).address.indexOf(":") + 1);
				String paramFile = this.owner.ipList.get(i).paramFile;
				String prefix = address + " - ";
				// The labelled block lets break device abandon one device and still reach the
				// pause at the end of the loop. A continue skips that pause.
				device: {
					if (this.owner.ipList.get(i).reachable
							&& this.owner.ipList.get(i).done) {
						if (paramFile.isEmpty()) {
							continue;
						}

						// wait for the application to answer after the jump
						int retries = 15;

						// Polls the bios version up to 15 times, 1000 ms apart. A non-negative
						// value ends the wait. An exception costs a retry but skips the pause.
						while (retries > 0) {
							try {
								float biosVersion = DeviceProbe.getBiosVersion(address, port);
								if (Loader.DEBUG) {
									System.out.println("bios " + biosVersion);
								}

								if (biosVersion >= 0.0F) {
									break;
								}

								--retries;
								Thread.sleep(1000L);
							} catch (Exception ex) {
								ex.printStackTrace();
								--retries;
							}
						}

						if (Loader.DEBUG) {
							System.out.println("dopo pingRetry ");
						}

						this.publish(new LogMessage(prefix + "Started\n"));
						Thread.sleep(100L);
						// Once all 15 tries have failed, retries is 0 and the device gets no
						// parameter write.
						if (retries <= 0) {
							this.publish(new LogMessage(prefix + "No response from hardware"));
							Thread.sleep(100L);
							this.publish(new LogMessage("\n"));
							break device;
						}

						if (Loader.DEBUG) {
							System.out.println("paramFile");
							System.out.println(paramFile);
							System.out.println("paramFile");
						}

						if (paramFile.isEmpty()) {
							continue;
						}

						// Parameter files are read as classpath resources under /bin/<firmware
						// name>/.
						InputStream parametersInput = MainFrame.class
								.getResourceAsStream("/bin/" + this.owner.firmwareName + "/" + paramFile);
						if (Loader.DEBUG) {
							System.out.println("parametersInput " + parametersInput);
						}

						ConfigLoader loader = new ConfigLoader();
						this.publish(new LogMessage(prefix + "Loading variables to write from file " + paramFile + "...\n"));
						Thread.sleep(100L);
						// A false result from loadPlain stops this device before anything is
						// written to it.
						if (!loader.loadPlain(parametersInput)) {
							this.publish(new LogMessage(prefix + "Invalid MD5 hash for file +" + paramFile + "\n"));
							break device;
						}

						this.publish(new LogMessage(prefix + "Loaded\n"));
						Thread.sleep(100L);
						// The writes are bracketed by sendIndex 1 before them and sendIndex 0
						// after them.
						DeviceProbe.sendIndex(address, port, 1);
						Thread.sleep(50L);
						this.publish(new LogMessage(prefix + "Writing...\n"));
						Thread.sleep(100L);
						this.owner.progressBar.setMaximum(loader.count());
						this.owner.progressBar.setValue(0);

						for (int entry = 0; entry < loader.count(); ++entry) {
							int attempt;
							// Each entry is tried up to 10 times. A true result from sendAndVerify
							// exits with attempt still positive.
							for (attempt = 10; attempt > 0; --attempt) {
								boolean written = DeviceProbe.sendAndVerify(address, port, loader.getEntry(entry));
								Thread.sleep(50L);
								if (Loader.DEBUG) {
									System.out.println("write retry = " + attempt + " result = " + written);
								}

								if (written) {
									break;
								}
							}

							// attempt is 0 only after all 10 tries have failed. The failure is
							// logged, but the remaining entries are still written and the progress
							// still advances.
							if (attempt == 0) {
								this.publish(new LogMessage(prefix + "Response timeout while writing " + loader.getEntry(entry).getName() + "\n"));
								Thread.sleep(100L);
							}

							Thread.sleep(10L);
							this.updateProgress(entry);
						}

						this.publish(new LogMessage(prefix + "Write complete\n"));
						Thread.sleep(100L);
						DeviceProbe.sendIndex(address, port, 0);
						Thread.sleep(50L);
					}

					if (Loader.DEBUG) {
						System.out.println(prefix + "EthernetMultiUpdater [" + i + "] finished ");
					}
				}

				Thread.sleep(100L);
			}

			// Runs only after every device has been handled, restoring the pinger, the controls
			// and the menu bar.
			this.owner.startPinger();
			this.owner.setControlsEnabled(true);
			this.owner.menuBar.setEnabled(true);
			this.owner.updateConnectionMode(false);
			return null;
		}
	}
}
