/*
 * Background poller that keeps the serial link to the device open and the window's status widgets
 * up to date, until MainWindow.connecting is cleared or the worker is done. While the port is
 * closed, each pass looks for window.portName in the system port list and opens it. Once the port
 * is open, each pass sends six read requests and collects the version replies. It updates the
 * status labels and buttons only when the application-found state changes, then sends a who-is
 * request to detect the "B" state. It shares static state with the upload workers through
 * MainWindow.connecting, connected, biosReady and usbVersion, and swallows any exception so that
 * the next pass simply retries.
 */
package it.sirius.flasher;

import java.awt.Color;

import javax.swing.SwingWorker;

import it.sirius.serial.SerialLink;
import jssc.SerialPortList;

final class ConnectionMonitorWorker extends SwingWorker<Void,Void>{
	private MainWindow window;

	ConnectionMonitorWorker(MainWindow window){
			this.window=window;
	}

		private Void connectionMonitor() {
			window.progressBar.setStringPainted(false);
			window.progressBar.setString("");
			String deviceVersion;
			String biosVersion;

			boolean sent = false;
			
			// Each pass first sleeps 500 ms, so a poll starts at most twice a second, plus the
			// time the probing below takes.
			while(MainWindow.connecting && !this.isDone()){
				try{
					Thread.sleep(500);
					{	

						// Checked again after the sleep because connecting may have been cleared
						// during the wait.
						if (MainWindow.connecting) {
							
							// open the selected port once it shows up in the system port list
							if(!SerialLink.isOpen()){
								
								// The port name match is case-insensitive, and biosReady is reset
								// so that a new connection has to earn the "B" state again.
								for(int i=0;i<SerialPortList.getPortNames().length;i++){
									if(SerialPortList.getPortNames()[i].equalsIgnoreCase(this.window.portName)){
										
										window.statusLabel.setText("Connecting...");
										window.statusLabel.setForeground(Color.BLACK);
										window.statusLabel.setBackground(Color.ORANGE);

										window.portStatusLabel.setText("");
										window.portStatusLabel.setForeground(null);
										window.portStatusLabel.setBackground(null);
										this.window.biosReady=false;
										// An open failure is ignored; isOpen stays false, so the
										// next pass scans and retries.
										try {
											SerialLink.openPort(this.window.portName, this.window.baudRate);
										} 
										catch (Exception e) {
										}
										
									}
								}
								
							}else{
								// Reset on every poll so that versions from an earlier poll never
								// carry over.
								boolean applicationFound = false;
								deviceVersion = null;
								biosVersion = null;

								// Sends read requests 0..5, six rounds. Any reply of type 4 marks
								// the application as found. FWVer and BIOSVer text keep the last
								// reply that contained them.
								probeLoop: for (int i = 0; (i <= 5) && (SerialLink.isOpen()); i++) {
									try {
											// Stale bytes are drained before each request so the
											// packet awaited below belongs to this request; a
											// drain failure ends probing for this poll.
											SerialLink.drainReads(10, 10);
									} catch (Exception e) {
										break probeLoop;
									}

									if (SerialLink.isOpen()) {
										
										// A false send is treated as a lost link: connected is
										// cleared, the port is closed and the next pass goes back
										// to scanning the port list.
										if (sent = SerialLink.sendReadRequest(i)) {
											Thread.sleep(20);

											if (SerialLink.isOpen()) {
												SerialLink p;
												if ((p = SerialLink.awaitPacket((byte) 0x4)) != null) {
													// The reply bytes are decoded with the platform
													// default charset.
													String deviceResponse = new String(p.data);

													if (p.type == 4) {
														applicationFound = true;
													}

													if (deviceResponse.contains("FWVer")) {
														deviceVersion = deviceResponse;
													}

													if (deviceResponse.contains("BIOSVer")) {
														biosVersion = deviceResponse;
													}
												}
											} else {
												break;
											}
										} else {
											MainWindow.connected = false;
											window.statusLabel.setText("Serial connection LOST");
											window.statusLabel.setForeground(Color.WHITE);
											window.statusLabel.setBackground(Color.RED);

											window.portStatusLabel.setText("");
											window.portStatusLabel.setForeground(null);
											window.portStatusLabel.setBackground(null);
											window.updateButton.setEnabled(false);
											SerialLink.closeConnection();
											break;
										}
									} else {
										break;
									}
								}
								
								if(SerialLink.isOpen()){

									if (sent) {
										// Labels are only rewritten when the found state flips, so
										// repeated polls with the same outcome leave the display
										// alone.
										if (applicationFound != MainWindow.connected) {
											MainWindow.connected = applicationFound;

											if (MainWindow.connected) {

												if (deviceVersion != null) {
													if (deviceVersion.contains("FWVer")) {
														// Example: "FWVerEP3-2.10FWVer" becomes
														// "EP3-2.10FWVer", then "EP3-2.10"; since it
														// contains EP3, "2.10" is parsed into usbVersion. A
														// reply without a second "FWVer" after the first
														// five characters makes substring throw, and the
														// outer catch abandons this poll.
														deviceVersion = deviceVersion.substring(5);
														deviceVersion = deviceVersion.substring(0,deviceVersion.indexOf("FWVer"));
														deviceVersion = deviceVersion.trim();

														if (deviceVersion.toUpperCase().contains("EP3")) {
															String curVer = deviceVersion.substring(deviceVersion.indexOf("-") + 1);
															MainWindow.usbVersion= Float.parseFloat(curVer);
														}
													} else {
														deviceVersion = "Application found";
														
													}
												}

												// "A" is shown only while the who-is reply has not
												// yet set biosReady.
												if (biosVersion != null && biosVersion.contains("BIOSVer")) {
													try {
														if (!MainWindow.biosReady) {
															window.portStatusLabel.setText("A");
															window.portStatusLabel.setForeground(Color.BLACK);
															window.portStatusLabel.setBackground(Color.GREEN);															
															window.updateButton.setEnabled(false);
														}
													} catch (Exception e) {
													}
												}
												window.statusLabel.setText(deviceVersion);
												window.statusLabel.setForeground(Color.BLACK);
												window.statusLabel.setBackground(Color.GREEN);													
												window.updateButton.setEnabled(true);
											} else {
												window.statusLabel.setText("Application not found");
												window.statusLabel.setForeground(Color.WHITE);
												window.statusLabel.setBackground(Color.RED);													
												window.updateButton.setEnabled(false);
												window.updateButton.setEnabled(true);
												window.refreshButton.setEnabled(true);
												window.portBox.setEnabled(true);
											}
										}
									}

									// Who is is sent on every poll. A type-0xb0 reply carrying
									// exactly one byte 0xbb sets biosReady and shows "B".
									sent = SerialLink.sendWhoIs();
									if(sent){
										
										Thread.sleep(20);
										SerialLink p;
										if (SerialLink.isOpen()
												&& (p = SerialLink
														.awaitPacket((byte) 0xb0)) != null) {
											// reason stays 0 unless the reply has exactly one data
											// byte, so longer replies never match.
											byte reason = 0;
											if (p.len == 1) {
												reason = p.data[0];
											}

											// Masking with 0xff compares the signed Java byte as
											// unsigned; without it the negative byte could never
											// equal the int literal.
											if ((reason & 0xff) == 0xbb) {
												MainWindow.biosReady = true;
												window.portStatusLabel.setText("B");
												window.portStatusLabel.setForeground(Color.WHITE);
												window.portStatusLabel.setBackground(Color.RED);
												window.updateButton.setEnabled(true);
											}
										}
									}
								}
							}
						}
						
					}
				}
				catch(Exception e){
					
				}
			}
			
			// Reached once the loop ends, marking the worker cancelled before it returns.
			cancel(true);
			return null;
		}
		
		@Override
		protected final Void doInBackground() throws Exception {
			// Runs on the SwingWorker background thread; the widgets are updated directly from
			// here rather than through publish.
			return this.connectionMonitor();			
		}

}
