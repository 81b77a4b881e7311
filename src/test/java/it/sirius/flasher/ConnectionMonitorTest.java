/*
 * Runs MainWindow against Bench's simulated serial board and follows the window's status labels
 * while the board moves between its application, its BIOS and a loader mode in which it stops
 * answering. It also checks that an update attempt then ends with no hardware found, and that the
 * application is found again afterwards.
 */
package it.sirius.flasher;

import it.sirius.Bench;

import board.Board;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ConnectionMonitorTest {

	@Test
	void findsTheApplicationThenTheBios() throws Exception {
		Board board = Bench.serialBoard(Bench.settings());
		// The window is built on the EDT, and the port is chosen through invokeLater so the
		// selection also runs there.
		MainWindow window = Bench.onEdt(MainWindow::new);
		SwingUtilities.invokeLater(() -> window.portBox.setSelectedItem(Bench.PORT));
		Bench.await("application found", () -> "EP3-2.10".equals(window.statusLabel.getText()), 15000);

		// After the restart the board answers from its BIOS, which the window shows as "B"
		// together with the static biosReady flag.
		board.restart();
		Bench.await("BIOS found", () -> "B".equals(window.portStatusLabel.getText()) && MainWindow.biosReady, 10000);

		// the board stops answering in its BIOS: the update finds no header, the monitor goes on
		board.mode = Board.Mode.LOADER;
		Bench.await("application lost", () -> "Application not found".equals(window.statusLabel.getText()), 10000);
		Bench.click(window.updateButton);
		Bench.await("no header", () -> window.messageLabel.getText().contains("No hardware found"), 30000);
		board.mode = Board.Mode.APP;
		Bench.await("application found again", () -> "EP3-2.10".equals(window.statusLabel.getText()), 15000);
	}
}
