package it.sirius.worker;

import static org.junit.jupiter.api.Assertions.assertFalse;

import it.sirius.Bench;

import board.Board;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class SerialRawUpdateTest {

	@Test
	void updateThroughTheRawBootloaderOfABoardWithoutBios() throws Exception {
		Properties settings = Bench.settings();
		settings.setProperty("bios.version", "1.00");
		Board board = Bench.serialBoard(settings);
		Session.open();
		Session.connect();
		SerialUpdateTest.update(board);
		assertFalse(board.events.contains("go 1"), "no BIOS to jump from");
	}
}
