/*
 * Runs a firmware flash on a background thread. It builds the updater from Config, reads the
 * hardware header with up to five tries, picks the image keyed by the header id and uploads its
 * data blocks. FirmwareUpdater receives this worker and reports block progress through
 * setProgressValue. If the bundled parameter resource exists, the worker switches the device over,
 * restarts connection monitoring and waits for MainWindow.connected before handing the stream to
 * ParameterUploadWorker. Each failure path re-enables the port box and the update and refresh
 * buttons and, in most cases, restarts monitoring.
 */
package it.sirius.flasher;

import it.sirius.firmware.FirmwareUpdater;
import it.sirius.firmware.FrameHeader;
import it.sirius.firmware.MemoryMap;
import it.sirius.serial.SerialLink;
import it.sirius.log.LogMessage;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

public final  class FirmwareUploadWorker extends SwingWorker<Void,LogMessage> {
	private MainWindow window;
	
	public FirmwareUploadWorker(MainWindow window){
		this.window=window;
	}
	
	
	/**
	 * Publishes the text, then sleeps 100 ms so process can show it before the worker is
	 * cancelled; callers return right after.
	 */
	private void finish(String text){
		try {
			publish(new LogMessage(text));
			Thread.sleep(100);
		} catch (InterruptedException e) {
			
		}
		window.updateButton.setEnabled(true);
		window.portBox.setEnabled(true);
		window.refreshButton.setEnabled(true);
		cancel(true);
		
	}
		/**
		 * The value counts uploaded data blocks, because the maximum is set to the block count
		 * before the upload.
		 */
		public final void setProgressValue(int value){
		window.progressBar.setValue(value);			
		}
		

		private Void upload() throws InterruptedException, jssc.SerialPortException{
			FrameHeader imageHeader;
			
			try {
			
				// A null updater means no descriptor, while an IOException means no firmware; both
				// end through finish.
				window.updater = Config.createUpdater();
					if (window.updater == null) {
					finish("\nNo micro descriptor file present.\n");
						return null;
					}
				window.updater.registerDefaultHardware();
				
			} catch (IOException e1) {
					e1.printStackTrace(System.out);
				finish("\nFirmware not found\n");
				return null;
			}
				
			try{
				// A drain failure is ignored so the header read is still attempted.
				SerialLink.drainReads(10, 10);
			}catch(Exception e){
				
			}
			imageHeader = null;
			for (int i = 0; i < 5; i++) {
				if ((imageHeader = FirmwareUpdater.readHeader(this,true)) != null) {
					break;
				}
			}
			if (imageHeader == null) {
				publish(new LogMessage("\nInvalid response from hardware\n"));
			}
			
			// With no header, the port is closed and reopened, and monitoring is restarted before
			// the worker finishes.
			if (imageHeader == null) {
				SerialLink.closeConnection();
				Thread.sleep(100);
				SerialLink.openPort(window.portName, window.baudRate);
				Thread.sleep(500);
				window.startConnecting();
				finish("No hardware found\n");
				return null;
			}
			
			window.progressBar.setForeground(Color.GREEN);
			window.progressBar.setStringPainted(true);
			window.progressBar.setUI(new BlackProgressBarUI(this));
			window.progressBar.setString("Uploading firmware...");
			String msg;
			InputStream paramFile=null;
			FirmwareUpdater updater=window.updater;
			// The image key is header byte 2 as two uppercase hex digits (getIdHex).
			MemoryMap map = updater.getImage(imageHeader.getIdHex());
			
			// A null map means no image exists for this hardware id.
			if(map==null){
				SerialLink.closeConnection();
				Thread.sleep(500);
				SerialLink.openPort(window.portName, window.baudRate);
				window.startConnecting();
				finish("Firmware not found for hardware\n");
				return null;
			}
		
			if(window.updater.isSupported(imageHeader)){
				window.progressBar.setValue(0);
				window.progressBar.setMaximum(map.getDataBlocks().size());
				msg=FirmwareUpdater.upload(map,this);
				paramFile = MainWindow.class.getResourceAsStream("/bin/MOTOR/parameters.bin");
			}
			else{
				msg="\nFirmware not valid for this hardware configuration.\n";
			}

			// Cleared so that the wait loop below only reacts to a connection the monitor reports
			// afresh.
			window.connected=false;
			publish(new LogMessage(msg));
			
			window.progressBar.setValue(0);
			Thread.sleep(300);

			// Success is judged only by the upload message containing "successfully".
			if(!msg.contains("successfully")){
				window.updateButton.setEnabled(true);
				window.portBox.setEnabled(true);
				window.refreshButton.setEnabled(true);
				Thread.sleep(500);
				window.startConnecting();
				
				return null;
				
			}
			
			if(paramFile!=null){
				publish(new LogMessage("Waiting for parameters upload..."));
				window.progressBar.setValue(0);
				
				SerialLink.sendBootParameter((byte)1);
				SerialLink.sendJump();
				Thread.sleep(50);
				
				// The reconnect dialog appears only on Windows 7 with usbVersion below 2.09;
				// usbVersion comes from the monitor's firmware-version parse.
				if(window.windowsVersion==7){
					if(MainWindow.usbVersion<2.09f){
						JOptionPane.showMessageDialog(null, "Disconnect USB from PC\n\nPress ok\n\nThen reconnect USB", "Warning",JOptionPane.WARNING_MESSAGE);
						Thread.sleep(1500);
					}
				}
				Thread.sleep(300);
				window.startConnecting();
				// 300 tries of 100 ms give about 30 s for the monitor to set MainWindow.connected.
				window.biosAttempts=300;
				do{
					if(MainWindow.connected){
						window.stopConnecting();
						Thread.sleep(500);
						window.progressBar.setForeground(Color.BLUE);
						window.progressBar.setStringPainted(true);
						window.progressBar.setUI(new WhiteTextProgressBarUI(this));
						window.progressBar.setString("Uploading parameters...");
						// The parameter worker shows its own result dialog, so this worker returns
						// without the success message.
						window.updateWorker=new ParameterUploadWorker(window,paramFile);
						window.updateWorker.execute();
						return  null;
					}
					Thread.sleep(100);
					window.biosAttempts--;
				}while(window.biosAttempts>0);
				
				JOptionPane.showMessageDialog(null, "No response from Bike.","Error",JOptionPane.ERROR_MESSAGE);
				window.updateButton.setEnabled(true);
				window.portBox.setEnabled(true);
				window.refreshButton.setEnabled(true);
				cancel(true);
				return null;
			}else{
				// No parameter resource: controls are restored and monitoring restarted before the
				// success dialog.
				window.updateButton.setEnabled(true);
				window.portBox.setEnabled(true);
				window.refreshButton.setEnabled(true);
				Thread.sleep(500);
				window.startConnecting();
			}
			JOptionPane.showMessageDialog(null, "Upload finished successfully","Update status",JOptionPane.INFORMATION_MESSAGE);
			return null;
		}
		
		@Override
		protected final void process(List<LogMessage> chunks) {
				// Only the newest message of each batch is shown; earlier ones in the batch are
				// dropped.
				LogMessage lastMsg=chunks.get(chunks.size()-1);
				window.messageLabel.setText(lastMsg.output);

		}
		

		@Override
		protected final Void doInBackground() throws InterruptedException, jssc.SerialPortException {
			return this.upload();
		}
	}
