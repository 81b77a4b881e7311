package it.sirius.worker;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import it.sirius.Bench;

import board.Board;

import java.io.InputStream;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class SerialUpdateTest {

	@Test
	void updateThroughTheBiosFlashesTheImageThenWritesTheDefaultParameters() throws Exception {
		Board board = Bench.serialBoard(Bench.settings());
		MainFrame frame = Bench.onEdt(MainFrame::new);
		SwingUtilities.invokeLater(() -> frame.serialPortBox.setSelectedItem(Bench.PORT));
		Bench.await("application found", () -> "EP3-2.10".equals(frame.statusLabel.getText()), 10000);
		Bench.await("BIOS 2.00 shown as A", () -> "A".equals(frame.detailLabel.getText()), 5000);

		Bench.click(frame.updateButton);
		byte[] image;
		try (InputStream in = MainFrame.class.getResourceAsStream("/bin/MOTOR/firmware.bin")) {
			image = in.readAllBytes();
		}
		Bench.await("image flashed", () -> frame.logArea.getText().contains("Upload finished successfully"), 60000);
		assertArrayEquals(image, board.flashImage());
		Bench.await("defaults written", () -> frame.logArea.getText().contains("Write complete"), 60000);
		assertEquals("1200", board.register("SPEED").namedText());
		assertEquals("2.5", board.register("GAIN").namedText());
	}
}
