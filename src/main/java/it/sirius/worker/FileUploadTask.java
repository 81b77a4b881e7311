/*
 * Uploads a local file over the serial link as a sequence of blocks: first the file name, then the
 * content in 8-byte blocks. Each block waits for a reply. OK advances to the next block, KO
 * aborts, and no reply within the timeout aborts too. The owner's progress bar follows the block
 * index, and the controls are re-enabled at the end.
 */
package it.sirius.worker;

import it.sirius.FrameCodec;
import it.sirius.Loader;
import it.sirius.device.SerialProtocol;
import it.sirius.log.LogMessage;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingWorker;

final class FileUploadTask extends SwingWorker<Void, LogMessage> {
	private String filename;
	private MainFrame owner;

	public FileUploadTask(MainFrame owner, String filename) {
		this.owner = owner;
		this.filename = filename;
	}

	@Override
	protected final void process(List<LogMessage> messages) {
		for (LogMessage last : messages)
			this.owner.logArea.append(last.output);
	}

	private void updateProgress(int value) {
		this.owner.progressBar.setValue(value);
	}

	private Void uploadFile() {
		try {
			File file = new File(this.filename);
			ArrayList<byte[]> blocks = new ArrayList<>();
			// first block is the file name, then the content in 8-byte chunks
			blocks.add(file.getName().getBytes());
			FileInputStream stream = new FileInputStream(file);
			// The byte count reported before reading is passed along with every frame.
			int available = stream.available();
			int[][] chunks = FrameCodec.readChunks(stream, 8);

			for (int chunk = 0; chunk < chunks.length; ++chunk) {
				byte[] block = new byte[8];

				// Copies the first 8 values of each chunk, narrowing each int to a byte.
				for (int b = 0; b < 8; ++b) {
					block[b] = (byte) chunks[chunk][b];
				}

				blocks.add(block);
			}

			stream.close();
			this.publish(new LogMessage("Uploading " + file.getName() + "..."));
			this.owner.progressBar.setValue(0);
			// The index runs from 0 to blocks.size() - 1, which is why that value is the maximum.
			// With a name block and 3 content blocks, the bar ends at 3.
			this.owner.progressBar.setMaximum(blocks.size() - 1);
			this.owner.progressBar.setForeground(Color.GREEN);
			SerialProtocol.drainInput();
			Thread.sleep(100L);
			int index = 0;

			while (index < blocks.size()) {
				if (Loader.DEBUG) {
					System.out.println("Send " + FrameCodec.toHex(blocks.get(index)));
				}

				this.updateProgress(index);
				SerialProtocol.sendFrame(blocks.get(index), index, available);
				FrameCodec response;
				if ((response = SerialProtocol.readReplyWithTimeout((byte) 0x1A, 10, 20L)) == null) {
					this.publish(new LogMessage("\nNo response from hardware. Upload failed\n"));
					this.updateProgress(0);
					break;
				}

				String reply = new String(response.data);
				reply = reply.trim();
				if (Loader.DEBUG) {
					System.out.println("---" + reply + "---");
				}

				Thread.sleep(30L);
				// any other reply resends the same block
				switch (reply) {
					case "KO" :
						this.publish(new LogMessage("\nUpload failed on block " + index + "...\n"));
						// Pushing index past blocks.size() ends the loop and also fails the later
						// equality check, so a KO is never followed by the success message.
						index = blocks.size() + 10;
						Thread.sleep(100L);
						break;
					case "OK" :
						++index;
						break;
				}
			}

			Thread.sleep(1000L);
			// Only a run in which every block got OK ends with index equal to blocks.size(). A
			// timeout breaks out of the loop with a smaller index.
			if (index == blocks.size()) {
				this.publish(new LogMessage("\nUpload finished succesfully\n"));
			}

			this.owner.fieldBox.setSelectedItem("");
			this.owner.fieldName = "";
			this.owner.valueField.setVisible(true);
			this.owner.setValueButton.setVisible(true);
			this.owner.valueField.setText("");
			this.owner.startPinger();
			this.owner.setControlsEnabled(true);
			this.owner.serialPortBox.setEnabled(true);
			this.owner.refreshButton.setEnabled(true);
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
			this.owner.startPinger();
			this.owner.setControlsEnabled(true);
			this.owner.serialPortBox.setEnabled(true);
			this.owner.refreshButton.setEnabled(true);
		}

		return null;
	}

	@Override
	protected final Void doInBackground() {
		return this.uploadFile();
	}
}
