package it.sirius.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import it.sirius.Bench;
import it.sirius.DeviceState;
import it.sirius.Loader;

import board.Board;

import org.junit.jupiter.api.Test;

class StressTest {

	@Test
	void jumpRebootLoopCountsTheRestartsUntilNoneStopsIt() throws Exception {
		Board board = Bench.serialBoard(Bench.settings());
		Loader.stressTest = true;
		MainFrame frame = Session.open();
		Session.connect();

		Bench.click(Bench.menuItem(frame.menuBar, "Jump/Reboot"));
		Bench.await("three restarts", () -> frame.stressCounter >= 3 && frame.logArea.getText().startsWith("Riavvio numero: 3"), 60000);
		Bench.await("rebooted and jumped", () -> board.events.contains("restart") && board.events.contains("go 0"), 10000);

		Bench.click(Bench.menuItem(frame.menuBar, "None"));
		Bench.await("stopped", () -> frame.stressState == DeviceState.NONE, 5000);
		assertEquals(0, frame.stressCounter);
	}
}
