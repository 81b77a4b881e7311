/*
 * Runs one device loader session over Ethernet against two simulated UDP boards, with the tests in
 * a fixed order. It covers address checks, the pinger, a BIOS update, saving and restoring values,
 * and the host-list update, first cancelled and then run to the end. Each test leaves the board in
 * the mode the next one starts from: BIOS for the update, then the application for save, restore
 * and the host list.
 */
package it.sirius.worker;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sirius.Bench;
import it.sirius.settings.ConfigLoader;

import board.Board;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import javax.swing.JButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * One session of the device loader over Ethernet (UDP): a board at 127.0.0.1:5011, and the host
 * list of hosts.properties (5011 and 5012).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EthernetLoaderTest {
	@TempDir
	static File dir;
	private static Board board;
	private static Board second;
	private static MainFrame frame;
	/**
	 * Read once from firmware.bin; every flashed board must hold exactly these bytes.
	 */
	private static byte[] image;

	@BeforeAll
	static void open() throws Exception {
		try (InputStream in = MainFrame.class.getResourceAsStream("/bin/MOTOR/firmware.bin")) {
			image = in.readAllBytes();
		}
		// Each board gets its own settings and port; the second one is reached only through the
		// host list.
		board = Bench.udpBoard(Bench.settings(), 5011);
		second = Bench.udpBoard(Bench.settings(), 5012);
		frame = Session.open();
		Session.uploadType("Ethernet");
		// The Ethernet type shows the address box, and the tests wait for it before selecting
		// addresses.
		Bench.await("address box", () -> frame.ipBox.isShowing(), 10000);
	}

	/**
	 * The selection is made on the EDT, and Bench.onEdt returns only after it has run.
	 */
	private static void address(String address) throws Exception {
		Bench.onEdt(() -> {
			frame.ipBox.setSelectedItem(address);
			return null;
		});
	}

	@Test
	@Order(1)
	void nothingStartsWithoutAValidAddress() throws Exception {
		// With no address, update only warns. "localhost" has no port, so the pinger reports an
		// invalid address and update refuses it.
		Bench.click(frame.updateButton);
		Bench.await("empty", () -> Bench.shown("insert IP address and PORT."), 5000);
		address("localhost");
		Bench.await("pinger on the address", () -> "Invalid Address:port".equals(frame.statusLabel.getText()), 5000);
		Bench.click(frame.updateButton);
		Bench.await("invalid", () -> Bench.shown("Invalid ADDRESS:PORT."), 5000);
	}

	@Test
	@Order(2)
	void pingerShowsTheApplicationThenTheBios() throws Exception {
		address("127.0.0.1:5011");
		Bench.await("application", () -> "Application found".equals(frame.statusLabel.getText()) && "A".equals(frame.detailLabel.getText()), 10000);
		// Without a port the save button is disabled and the detail label is cleared.
		address("127.0.0.1");
		Bench.await("no board without a port", () -> "Invalid Address:port".equals(frame.statusLabel.getText()) && !frame.saveButton.isEnabled() && frame.detailLabel.getText().isEmpty(), 10000);
		// a debug command without an address leaves the pinger running
		Bench.onEdt(() -> {
			frame.ipBox.setSelectedItem(null);
			frame.rebootBiosEthItem.doClick();
			return null;
		});
		address("127.0.0.1:5011");
		Bench.await("application again", () -> "Application found".equals(frame.statusLabel.getText()) && frame.saveButton.isEnabled(), 10000);
		// The BIOS reboot item moves the board into its BIOS, shown as "B".
		Bench.click(frame.rebootBiosEthItem);
		Bench.await("BIOS", () -> "B".equals(frame.detailLabel.getText()) && board.mode == Board.Mode.BIOS, 10000);
	}

	@Test
	@Order(3)
	void updateFlashesTheBoardInItsBios() throws Exception {
		// The update runs with the board still in the BIOS from order 2. The Start menu item then
		// brings the application back.
		Session.start(frame.updateButton);
		Session.await("flashed", "Upload finished successfully", 30000);
		assertArrayEquals(image, board.flashImage());
		Bench.click(Bench.menuItem(frame.menuBar, "Start"));
		Bench.await("application", () -> board.mode == Board.Mode.APP && "Application found".equals(frame.statusLabel.getText()), 15000);
	}

	@Test
	@Order(4)
	void saveValuesWritesAFileWhoseMd5Checks() throws Exception {
		// A file in a directory that does not exist gives "File write error". The real file must
		// then pass ConfigLoader's MD5 check and hold the board's SPEED of 1500.
		Bench.file = new File(dir, "missing/values.txt");
		Session.start(frame.saveButton);
		Session.await("not saved", "File write error", 30000);
		Bench.file = new File(dir, "values.txt");
		Session.start(frame.saveButton);
		Session.await("saved", "Data saved in", 30000);
		assertTrue(new ConfigLoader().loadFile(Bench.file.getPath()));
		assertTrue(new String(Files.readAllBytes(Bench.file.toPath())).contains("SPEED\t1500\r\n"));
	}

	@Test
	@Order(5)
	void restoreValuesWritesTheFile() throws Exception {
		// The shipped parameters.txt is copied into the temp directory. Restoring it writes SPEED
		// and NODE_ID, and the board records "index 0" and a restart.
		Bench.file = new File(dir, "parameters.txt");
		try (InputStream in = MainFrame.class.getResourceAsStream("/bin/MOTOR/parameters.txt")) {
			Files.write(Bench.file.toPath(), in.readAllBytes());
		}
		Session.start(frame.restoreButton);
		Session.await("restored", "done\n\n", 30000);
		Bench.await("menu back", frame.menuBar::isEnabled, 5000);
		assertEquals("1200", board.register("SPEED").namedText());
		assertEquals("34", board.register("NODE_ID").namedText());
		assertTrue(board.events.contains("index 0") && board.events.contains("restart"), board.events::toString);
	}

	@Test
	@Order(6)
	void cancelStopsTheHostListUpdateBeforeItReachesTheHosts() throws Exception {
		// Order 5 restarted the board, so this test waits for its application before switching to
		// "Eth IP list".
		Bench.await("board running", () -> board.mode == Board.Mode.APP, 15000);
		Session.uploadType("Eth IP list");
		Session.start(frame.updateButton);
		Session.await("firmware loaded", "Loaded", 10000);
		// The cancel button is found by its action command "cancelOperation" once the firmware has
		// loaded. The test then waits until the worker is gone.
		Bench.click((JButton) Bench.component(frame.getContentPane(), c -> c instanceof JButton && "cancelOperation".equals(((JButton) c).getActionCommand())));
		Bench.await("controls back", () -> frame.worker == null && frame.updateButton.isEnabled(), 10000);
		// The 2 s pause leaves time for any host work that escaped the cancel to show up on the
		// second board.
		Thread.sleep(2000);
		assertTrue(!second.events.contains("bios") && second.flashImage().length == 0, second.events::toString);
	}

	@Test
	@Order(7)
	void hostListUpdatesEveryHostWithItsParameters() throws Exception {
		// The events are cleared so that "erase flash" and "index 0" must come from this run. Each
		// host gets up to 90 s.
		board.events.clear();
		Session.start(frame.updateButton);
		for (Board host : new Board[] { board, second }) {
			Bench.await("host written", () -> "1200".equals(host.register("SPEED").namedText()) && host.events.contains("erase flash") && host.events.contains("index 0"), 90000);
			assertArrayEquals(image, host.flashImage());
			assertEquals("2.5", host.register("GAIN").namedText());
		}
	}
}
