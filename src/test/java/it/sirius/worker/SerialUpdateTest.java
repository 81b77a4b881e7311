package it.sirius.worker;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sirius.Bench;

import board.Board;

import java.io.InputStream;

import org.junit.jupiter.api.Test;

/**
 * A firmware update over the serial port through the BIOS; it writes the folder's default
 * parameters after.
 */
class SerialUpdateTest {

	/** Updates the board on the port the window has open. */
	static void update(Board board) throws Exception {
		byte[] image;
		try (InputStream in = MainFrame.class.getResourceAsStream("/bin/MOTOR/firmware.bin")) {
			image = in.readAllBytes();
		}
		MainFrame frame = Session.frame;
		Session.start(frame.updateButton, "F1");
		Session.await("image flashed", "Upload finished successfully", 60000);
		assertArrayEquals(image, board.flashImage());
		Session.await("defaults written", "done\n\n", 60000);
		assertEquals("1200", board.register("SPEED").namedText());
		assertEquals("2.5", board.register("GAIN").namedText());
	}

	@Test
	void updateThroughTheBios() throws Exception {
		Board board = Bench.serialBoard(Bench.settings());
		MainFrame frame = Session.open();
		Session.connect();
		Bench.await("BIOS 2.00 shown as A", () -> "A".equals(frame.detailLabel.getText()), 5000);
		update(board);
		assertTrue(board.events.contains("go 1"), "jumped to the application to write the defaults");
		Bench.await("application with its BIOS", () -> "A".equals(frame.detailLabel.getText()) && frame.saveButton.isEnabled(), 30000);

		// a board that does not reboot into its BIOS: the window comes back
		Bench.await("out of the BIOS", () -> board.mode == Board.Mode.APP && !MainFrame.biosMode && "A".equals(frame.detailLabel.getText()), 30000);
		board.mode = Board.Mode.LOADER;
		Session.start(frame.updateButton);
		Bench.await("window back", () -> frame.logArea.getText().contains("No response from BIOS") && frame.menuBar.isEnabled(), 15000);

		// a board that stops answering in its BIOS: no header, and the pinger goes on
		board.restart();
		Session.reconnect(board);
		Bench.click(frame.rebootBiosItem);
		Bench.await("BIOS", () -> "B".equals(frame.detailLabel.getText()), 10000);
		board.mode = Board.Mode.LOADER;
		Session.start(frame.updateButton);
		Session.await("no header", "No hardware found", 30000);
		Bench.await("pinger back", () -> MainFrame.pingerRunning, 5000);
	}
}
