/*
 * Loads an encoded parameter stream with ConfigLoader and sends each entry's name and value over
 * SerialLink. It accepts any type-2 reply as the acknowledgement, trying each entry up to ten
 * times. It then sets index 0 and restarts the device whether or not every entry went through. It
 * disables the port box and the update and refresh buttons during the work, and re-enables them
 * and restarts monitoring after a load error or after the upload.
 */
package it.sirius.flasher;

import java.io.InputStream;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import it.sirius.settings.ConfigLoader;
import it.sirius.serial.SerialLink;
import it.sirius.log.LogMessage;

final class ParameterUploadWorker extends SwingWorker<Void,LogMessage>{
	private MainWindow window;
	private InputStream paramFile;
	

	public ParameterUploadWorker(MainWindow window,InputStream paramFile){
			this.window=window;
			this.paramFile=paramFile;
	}

		private Void parameterUpload() throws Exception {
			ConfigLoader manifest = new ConfigLoader();
			
			try{
				// A null stream cancels the worker at once and leaves the controls as they are.
				if(paramFile==null){
					cancel(true);
					return null;
				}
					window.updateButton.setEnabled(false);
					window.portBox.setEnabled(false);
					window.refreshButton.setEnabled(false);
					Thread.sleep(200);
					try{
						if(paramFile==null) throw new Exception();
						// loadEncoded consumes the stream, so it is closed and nulled right away. This
						// worker cannot read the file a second time.
						boolean verifyResult=manifest.loadEncoded(paramFile);
						if(paramFile!=null){
							paramFile.close();
							paramFile=null;
						}

						if(!verifyResult){
							publish(new LogMessage("File is corrupt.\n"));
							Thread.sleep(100);
							throw new Exception();
						}
						Thread.sleep(100);
					} catch (Exception e1) {
						publish(new LogMessage("Error while reading values from file.\n"));
						e1.printStackTrace(System.out);
						Thread.sleep(2000);
						window.updateButton.setEnabled(true);
						window.portBox.setEnabled(true);
						window.refreshButton.setEnabled(true);
						Thread.sleep(100);
						window.startConnecting();
						cancel(true);
						return null;
					}

					window.progressBar.setMinimum(0);
					// The maximum is count-1 because the bar value runs from 0 to count-1, so the
					// last entry fills the bar.
					window.progressBar.setMaximum(manifest.count()-1);
					// Index 1 is sent three times, 100 ms apart, before any entry.
					for(int i=0;i<3;i++){
						SerialLink.sendIndex(1);
						Thread.sleep(100);
					}
					publish(new LogMessage("Uploading parameters...\n"));
					SerialLink.drainReads(10,10);
					int attempt;
					boolean error=false;
					for(int i=0;i<manifest.count();i++){
						// Example: if ten sends 10 ms apart all get no reply, attempt reaches 0
						// and the upload stops at that entry.
						attempt=10;
						while(attempt>0){
							// The value is sent as bytes in the platform default charset.
							SerialLink.sendNamedFrame(manifest.getEntry(i).getName(),manifest.getEntry(i).getValue().getBytes());
							Thread.sleep(10);
							SerialLink pack=SerialLink.awaitPacket((byte)2);
							if(pack!=null){
								break;
							}
							attempt--;
						}

						// Breaking here leaves every later entry unsent.
						if(attempt==0){
							publish(new LogMessage("Error on upload parameters. ERROR CODE: P\n"));
							error=true;
							Thread.sleep(3000);
							break;
						}
					
						window.progressBar.setValue(i);
						Thread.sleep(10);
					}
				  
					if(!error){
						publish(new LogMessage("Upload parameters complete"));
						Thread.sleep(100);
					}
					// Index 0 and restart are sent even after a failed entry, so the device
					// restarts either way.
					SerialLink.sendIndex(0);
					publish(new LogMessage("Rebooting hardware..."));
					Thread.sleep(100);
					SerialLink.sendRestart();
					Thread.sleep(100);
					Thread.sleep(500);

					publish(new LogMessage("Welcome to Acme EP3 firmware updater"));
					window.updateButton.setEnabled(true);
					window.portBox.setEnabled(true);
					window.refreshButton.setEnabled(true);
					Thread.sleep(50);
					window.startConnecting();
					
					if(!error)
						JOptionPane.showMessageDialog(null, "Upload finished successfully","Update status",JOptionPane.INFORMATION_MESSAGE);
					else
						JOptionPane.showMessageDialog(null, "Error on upload parameters. ERROR CODE: P","Update status",JOptionPane.ERROR_MESSAGE);
			} catch (Throwable thrown) {
				// Rethrown unchanged, so SwingWorker stores the failure for get().
				throw thrown;
			}

			return null;
		}

		@Override
		protected final void process(List<LogMessage> chunks) {
			LogMessage lastMsg=chunks.get(chunks.size()-1);
			// Shows only the newest message of each batch.
			window.messageLabel.setText(lastMsg.output);
		}


		@Override
		protected final Void doInBackground() throws Exception {
			return this.parameterUpload();
		}


}
