package it.sirius.worker;

import it.sirius.Bench;

import board.Board;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

/**
 * One device loader window of a test class, driven as a user drives it.
 */
final class Session {
	static MainFrame frame;

	private Session() {
	}

	static MainFrame open() throws Exception {
		frame = Bench.onEdt(MainFrame::new);
		return frame;
	}

	/** Picks an upload type in its menu. */
	static void uploadType(String type) throws Exception {
		Bench.click(Bench.menuItem(frame.menuBar, type));
	}

	/** Picks the board's serial port and waits for the application. */
	static void connect() throws Exception {
		SwingUtilities.invokeLater(() -> frame.serialPortBox.setSelectedItem(Bench.PORT));
		Bench.await("application found", () -> "EP3-2.10".equals(frame.statusLabel.getText()), 15000);
	}

	/**
	 * Waits for the board to run its application: its port went away when it started, and the
	 * pinger finds it again afresh.
	 */
	static void reconnect(Board board) throws Exception {
		Bench.await("board running", () -> board.mode == Board.Mode.APP, 15000);
		Bench.await("application found", () -> "EP3-2.10".equals(frame.statusLabel.getText()) && frame.saveButton.isEnabled(), 20000);
	}

	/** Clicks the button of a job once it is enabled, on a cleared log. */
	static void start(JButton button) throws Exception {
		clearLog(button);
		Bench.click(button);
	}

	/** Starts the job of a button with its function key. */
	static void start(JButton button, String key) throws Exception {
		clearLog(button);
		Bench.key(frame.getRootPane(), key);
	}

	private static void clearLog(JButton button) throws Exception {
		Bench.await(button.getText() + " enabled", button::isEnabled, 15000);
		Bench.onEdt(() -> {
			frame.logArea.setText("");
			return null;
		});
	}

	static void await(String what, String log, long millis) throws Exception {
		Bench.await(what, () -> frame.logArea.getText().contains(log), millis);
	}
}
