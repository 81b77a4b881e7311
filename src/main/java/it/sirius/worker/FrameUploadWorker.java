/*
 * Uploads a text file of frames to the device over a single TCP socket, one line per frame set,
 * and then reboots the device. upload optionally verifies the file's MD5 and parses the lines with
 * readFrames. It then sends each set frame by frame, setting a header byte in each frame and
 * waiting for an acknowledgement after every frame. A failed set is resent from its first frame,
 * up to a retry limit. Log text is published to process, and every exit path re-enables the form
 * controls and restarts the pinger.
 */
package it.sirius.worker;

import it.sirius.FrameCodec;
import it.sirius.Loader;
import it.sirius.c.frame.Frame;
import it.sirius.c.frame.FrameSet;
import it.sirius.log.LogMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingWorker;

final class FrameUploadWorker extends SwingWorker<Void, LogMessage> {
	private MainFrame form;
	private String filename;	
	
	public FrameUploadWorker(MainFrame form, String filename)  {
		this.form = form;
		this.filename = filename;
	}
	
	@Override
	protected final void process(List<LogMessage> chunks) {
		// SwingWorker may merge several publish calls into one chunk list; each reaches the log.
		for (LogMessage msg : chunks)
			form.logArea.append(msg.output);
	}
	
	/**
	 * Each line becomes one FrameSet built from its bytes, except lines containing OSCVERSION or
	 * MD5 in any letter case, which are skipped. Any exception, including a missing file, makes
	 * the method return null. An empty file gives an empty list, which upload then reports as
	 * finished successfully.
	 */
	private static ArrayList readFrames(String frameFile) {
		ArrayList frameSets = new ArrayList();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(frameFile))))) {
			String line;
			while((line = reader.readLine()) != null) {
				if (Loader.DEBUG) {
					System.out.println(line);
				}
				if (line.toUpperCase().contains("OSCVERSION") || line.toUpperCase().contains("MD5")) {
					continue;
				}
				FrameSet fs = new FrameSet(line.getBytes(), line.getBytes().length, 7, -1, (byte) 2);
				frameSets.add(fs);
			}
			reader.close();
		}
		catch (Exception e) {
			e.printStackTrace(System.out);
			return null;
		}			
		return frameSets;
	}
	
	private Void upload() throws InterruptedException {
		publish(new LogMessage("Loading file..."));
		
		if (Loader.checkHash) {
			try {
				if (!FrameCodec.verifyMd5(filename)) {
					publish(new LogMessage("\nInvalid MD5, check file."));
					form.setControlsEnabled(true);
					form.ipBox.setEnabled(true);
					form.menuBar.setEnabled(true);
					form.startPinger();
					return null; 
				}
			}
			catch (Exception e) {
				publish(new LogMessage("\nInvalid file, check format\n"));
				form.setControlsEnabled(true);
				form.ipBox.setEnabled(true);
				form.menuBar.setEnabled(true);
				form.startPinger();
				return null;
			}
		}
		
		ArrayList frames = FrameUploadWorker.readFrames(filename);
		if (frames == null) {
			publish(new LogMessage("\nError loading file\n"));
			form.setControlsEnabled(true);
			form.ipBox.setEnabled(true);
			form.menuBar.setEnabled(true);
			form.startPinger();	
			return null; 
		}
		
		publish(new LogMessage("done.\n"));
		Thread.sleep(50);
		
		publish(new LogMessage("Write started...\n"));
		Thread.sleep(50);
				
		FrameSet al_write;
		String index_line = null;
		String ip_address = form.ipBox.getSelectedItem().toString().substring(0, form.ipBox.getSelectedItem().toString().indexOf(":"));
		String ip_port = form.ipBox.getSelectedItem().toString().substring(form.ipBox.getSelectedItem().toString().indexOf(":") + 1);
		Socket deviceSocket;
		
		try {
			// The same socket, with the configured read timeout, carries every frame. If it cannot
			// be opened, the upload ends before anything is sent.
			deviceSocket = new Socket(ip_address, Integer.parseInt(ip_port));
			deviceSocket.setSoTimeout(Loader.timeout);
		}  
		catch (Exception sock_err) {
			if (Loader.DEBUG) {
				System.out.println(sock_err.getMessage());
			}
			publish(new LogMessage("Socket open error on write\n"));
			publish(new LogMessage("\nError loading file\n"));
			form.updateButton.setEnabled(true);
			form.restoreButton.setEnabled(true);
			form.ipBox.setEnabled(true);
			form.menuBar.setEnabled(true);
			form.startPinger();
			return null;
		}

		form.progressBar.setMaximum(frames.size());
		form.progressBar.setValue(0);
		
		// i indexes the current frame set and advances only after every frame of that set has been
		// acknowledged. retry counts consecutive failures of that set. acc carries a header byte
		// from the last acknowledgement into the following frames, including across sets.
		int i = 0;
		int retry = 0;
		String error_message = null;
		byte acc = 0;
		//while i < size
		while(i < frames.size()) {
			//if retry > max_retry
			if (retry > 3) {
				error_message = "Error uploading parameter " + i + "\n";
				break;
			}
			
			//variable def al_write
			al_write = (FrameSet)frames.get(i);
			try {	
				//for each frame of the set
				for (int y = 0; y < al_write.blocks.size(); y++)  {
					if (y == 0) {
						//primo e pacchetto
						((Frame) al_write.blocks.get(y)).data[0] = (1<<5);
					}		
					else {
						// For the last frame the header is ((7 - (size - 1)) << 1) | 1 | acc. For
						// a size of 3 that gives (5 << 1) | 1 = 11 before acc is OR'd in. Middle
						// frames carry acc alone, and the first frame always gets 1 << 5.
						if (y == al_write.blocks.size() - 1) {
							if (Loader.DEBUG) {
								System.out.println(((Frame)al_write.blocks.get(y)).size);
								System.out.println(((Frame)al_write.blocks.get(y)).data[0]);
							}
							((Frame)al_write.blocks.get(y)).data[0] = (byte)((7 - (((Frame)al_write.blocks.get(y)).size - 1))<<1);
							if (Loader.DEBUG) {
								System.out.println(((Frame)al_write.blocks.get(y)).data[0]);
							}
							((Frame)al_write.blocks.get(y)).data[0] = (byte)(((Frame)al_write.blocks.get(y)).data[0] | 1);
							if (Loader.DEBUG) {
								System.out.println(((Frame)al_write.blocks.get(y)).data[0]);
							}
							((Frame)al_write.blocks.get(y)).data[0] = (byte)(((Frame)al_write.blocks.get(y)).data[0] | acc);
							if (Loader.DEBUG) {
								System.out.println(((Frame)al_write.blocks.get(y)).data[0]);
								System.out.println("codice ultimo pacchetto = " + ((Frame)al_write.blocks.get(y)).data[0]);
							}
						}
						else {
							((Frame)al_write.blocks.get(y)).data[0] = acc;
						}
					}
						
					index_line = FrameCodec.encodeFrame(FrameCodec.REQUEST_ID, ((Frame)al_write.blocks.get(y)).data);
					
					if (Loader.DEBUG) {
						System.out.println("index = " + i + " subindex = " + y + " frame= " + index_line);
					}
						
					// A new PrintWriter wraps the same socket stream for each frame, and println
					// sends the encoded frame followed by the line separator.
					PrintWriter out = new PrintWriter(deviceSocket.getOutputStream(), true);
					out.println(index_line);
					out.flush();

					byte res = FrameCodec.readAck(deviceSocket);
					if (res == -1) {
						throw new Exception("Invalid response code");
					}
					else {
						// A reply of 32 sets bit 4 in the header just sent and copies that byte
						// into acc for the following frames. Any other valid reply clears acc, and
						// -1 throws, so the whole set is retried.
						if (res == 32) {
							acc = ((Frame)al_write.blocks.get(y)).data[0] |= (1 << 4);
						}
						else {
							acc = 0;
						}
					}
				}
										
				i++;
				retry = 0;
				form.progressBar.setValue(i);
			}
			catch (Exception send_err) {
				send_err.printStackTrace();
				retry++;
			}
		}
		
		if (error_message == null)
			publish(new LogMessage("Upload finished succesfully\n"));
		else
			publish(new LogMessage(error_message));
		try {
			deviceSocket.close();
		}
		catch (Exception sock_err) {
			if (Loader.DEBUG) {
				System.out.println(sock_err.getMessage());
			}
			publish(new LogMessage("Socket close error on upload\n"));
		}
		Thread.sleep(50);
		
		publish(new LogMessage("Rebooting hardware in " + Loader.timeout + " ms..."));
		Thread.sleep(50);
		// The reboot runs whether or not the upload succeeded. A failed reboot only leaves out the
		// done message.
		if (FrameCodec.rebootAndWait(ip_address, ip_port)) {
			publish(new LogMessage("done\n"));
			Thread.sleep(50);
		}
		
		Thread.sleep(1000);
			
		form.progressBar.setValue(0);
		form.updateButton.setEnabled(true);
		form.restoreButton.setEnabled(true);
		form.ipBox.setEnabled(true);
		form.menuBar.setEnabled(true);
		form.startPinger();
		
		return null;
	}

	@Override
	protected final Void doInBackground() throws InterruptedException {
		return upload();
	}
}
