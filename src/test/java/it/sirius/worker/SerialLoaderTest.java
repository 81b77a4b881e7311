/*
 * Runs one session of the device loader's window on Bench's serial board, with the tests in a
 * fixed order. It covers the port check, the pinger's application and BIOS states, reading and
 * writing fields, refused values, a file field, saving values and restoring them by name and then
 * by index. Values flow from test to test: SPEED is 1600 from order 3 until the restores. Order 8
 * switches the shared settings to a board without named fields and sets them back at its end.
 */
package it.sirius.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sirius.Bench;
import it.sirius.Loader;
import it.sirius.settings.ConfigLoader;

import board.Board;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * One session of the device loader's window on the serial port, as a user goes through it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SerialLoaderTest {
	@TempDir
	static File dir;
	/**
	 * The board is built from these settings, so changing them and reconnecting changes how the
	 * board presents its fields.
	 */
	private static Properties settings;
	private static Board board;
	private static MainFrame frame;

	@BeforeAll
	static void open() throws Exception {
		settings = Bench.settings();
		board = Bench.serialBoard(settings);
		frame = Session.open();
	}

	/**
	 * Selecting "" first makes the later selection of name a real change, even if name was already
	 * chosen. The helper then waits until the value field is filled and returns its text.
	 */
	private static String field(String name) throws Exception {
		Bench.onEdt(() -> {
			frame.fieldBox.setSelectedItem("");
			return null;
		});
		SwingUtilities.invokeLater(() -> frame.fieldBox.setSelectedItem(name));
		Bench.await(name + " read", () -> !frame.valueField.getText().isEmpty(), 10000);
		return frame.valueField.getText();
	}

	/**
	 * The field is selected and read first; then the new text is typed and F4 writes it.
	 */
	private static void setField(String name, String value) throws Exception {
		field(name);
		SwingUtilities.invokeLater(() -> frame.valueField.setText(value));
		Bench.key(frame.getRootPane(), "F4");
	}

	@Test
	@Order(1)
	void nothingStartsWithoutAPort() throws Exception {
		// With no port selected, update only warns. Session.connect then opens the port that the
		// later tests use.
		Bench.click(frame.updateButton);
		Bench.await("warning", () -> Bench.shown("Select a serial port."), 5000);
		Session.connect();
	}

	@Test
	@Order(2)
	void pingerShowsTheApplicationAndTheBios() throws Exception {
		// "A" means the application is answering. The BIOS reboot puts the board in its BIOS and
		// shows the jump menu, and Start sends "go 0" to jump back.
		assertEquals("A", frame.detailLabel.getText());
		assertTrue(frame.rebootBiosItem.isVisible());
		Bench.click(frame.rebootBiosItem);
		Bench.await("BIOS shown", () -> "B".equals(frame.detailLabel.getText()) && frame.jumpMenu.isVisible(), 10000);
		assertEquals(Board.Mode.BIOS, board.mode);

		Bench.click(Bench.menuItem(frame.menuBar, "Start"));
		Bench.await("jump to the application", () -> board.events.contains("go 0") && board.mode == Board.Mode.APP, 10000);
		Session.reconnect(board);
	}

	@Test
	@Order(3)
	void fieldsAreReadAndSet() throws Exception {
		assertEquals("1500", field("SPEED"));
		// Each field is shown in its own form: NODE_ID in hex, IP_ADDR as four dotted numbers,
		// SERIAL_NO as text.
		assertEquals("0x1A", field("NODE_ID"));
		assertEquals("192.168.1.10", field("IP_ADDR"));
		assertEquals("SN-0042", field("SERIAL_NO"));

		setField("SPEED", "1600");
		Bench.await("SPEED written", () -> "1600".equals(board.register("SPEED").namedText()), 10000);
		setField("NODE_ID", "0x2B");
		Bench.await("NODE_ID written", () -> "43".equals(board.register("NODE_ID").namedText()), 10000);
		setField("IP_ADDR", "10.0.0.7");
		Bench.await("IP_ADDR written", () -> String.valueOf(0x0A000007).equals(board.register("IP_ADDR").namedText()), 10000);
	}

	@Test
	@Order(4)
	void aWrongValueIsRefused() throws Exception {
		// An empty value, a non-number and an address with three parts are each refused, so SPEED
		// keeps the 1600 set in order 3.
		setField("SPEED", "");
		Bench.await("empty value", () -> Bench.shown("Insert a value to set field."), 5000);
		setField("SPEED", "fast");
		Bench.await("invalid number", () -> Bench.shown("Invalid value for variable"), 5000);
		setField("IP_ADDR", "10.0.7");
		Bench.await("invalid address", () -> Bench.shown("Value must be in XXX.XXX.XXX.XXX format"), 5000);
		assertEquals("1600", board.register("SPEED").namedText());
	}

	@Test
	@Order(5)
	void aFileFieldIsUploaded() throws Exception {
		// Selecting SLP_REG_CONF uploads Bench.file, and the board stores it under its file name.
		// A file that does not exist must hand back the pinger and the buttons.
		Bench.file = new File(dir, "slp.conf");
		Files.write(Bench.file.toPath(), "mode=3\nlimit=42\n".getBytes());
		SwingUtilities.invokeLater(() -> frame.fieldBox.setSelectedItem("SLP_REG_CONF"));
		Bench.await("file on the board", () -> board.files.containsKey("slp.conf"), 20000);
		assertEquals("mode=3\nlimit=42\n", new String(board.files.get("slp.conf")));
		Bench.await("upload done", () -> frame.logArea.getText().contains("Upload finished succesfully"), 5000);

		// a file that cannot be read gives the window and the pinger back
		Bench.file = new File(dir, "missing.conf");
		Bench.onEdt(() -> {
			frame.fieldBox.setSelectedItem("SLP_REG_CONF");
			return null;
		});
		Bench.await("window back", () -> MainFrame.pingerRunning && frame.saveButton.isEnabled(), 10000);
	}

	@Test
	@Order(6)
	void saveValuesWritesAFileWhoseMd5Checks() throws Exception {
		Bench.file = new File(dir, "values.txt");
		// F3 starts the save as the button does.
		Session.start(frame.saveButton, "F3");
		Bench.await("saved", () -> frame.logArea.getText().contains("Data saved in"), 30000);
		ConfigLoader saved = new ConfigLoader();
		assertTrue(saved.loadFile(Bench.file.getPath()));
		String text = new String(Files.readAllBytes(Bench.file.toPath()));
		// TORQUE is 200 on the board with a coefficient of 0.5: the file holds what it means
		assertTrue(text.contains("SPEED\t1600\r\n") && text.contains("TORQUE\t100\r\n") && text.contains("NODE_ID\t0x2B\r\n"), text);
	}

	@Test
	@Order(7)
	void restoreValuesWritesThemByName() throws Exception {
		// The shipped parameters.txt is restored through F2. GAIN and TORQUE come back as 2.5 and
		// 50.0.
		Bench.file = new File(dir, "parameters.txt");
		try (InputStream in = MainFrame.class.getResourceAsStream("/bin/MOTOR/parameters.txt")) {
			Files.write(Bench.file.toPath(), in.readAllBytes());
		}
		Session.start(frame.restoreButton, "F2");
		Bench.await("restored and rebooted", () -> frame.logArea.getText().endsWith("done\n\n"), 30000);
		Bench.await("menu back", frame.menuBar::isEnabled, 5000);
		assertEquals("1200", board.register("SPEED").namedText());
		assertEquals("2.5", board.register("GAIN").namedText());
		assertEquals("50.0", board.register("TORQUE").namedText());
	}

	@Test
	@Order(8)
	void restoreValuesWritesThemByIndexOnABoardWithoutNamedFields() throws Exception {
		// Order 6 left Bench.file at values.txt, so its values (SPEED 1600, TORQUE 100, NODE_ID
		// 0x2B) are written here by index. Its MD5 is replaced with 0, and checkHash is switched
		// off only for this restore.
		settings.setProperty("named", "false");
		settings.setProperty("database.version", "1.00");
		Session.reconnect(board);
		Bench.file = new File(dir, "values.txt");
		// without the hash check, a file whose hash fails is written all the same
		Files.writeString(Bench.file.toPath(), Files.readString(Bench.file.toPath()).replaceAll("MD5\t\\w+", "MD5\t0"));
		Loader.checkHash = false;
		Session.start(frame.restoreButton);
		Bench.await("restored and rebooted", () -> frame.logArea.getText().endsWith("done\n\n"), 60000);
		Loader.checkHash = true;
		Bench.await("menu back", frame.menuBar::isEnabled, 5000);
		assertEquals("1600", board.register("SPEED").namedText());
		assertEquals("100.0", board.register("TORQUE").namedText());
		assertEquals("43", board.register("NODE_ID").namedText());

		// fields by index: a four-byte number, and a number typed in hex
		Session.reconnect(board);
		// Read by index, IP_ADDR shows the board's own text. The hex text "0x10" is written as 16.
		assertEquals(board.register("IP_ADDR").namedText(), field("IP_ADDR"));
		setField("SPEED", "0x10");
		Bench.await("SPEED written in hex", () -> "16".equals(board.register("SPEED").namedText()), 10000);
		// The named board is set back for order 9.
		settings.setProperty("named", "true");
		settings.setProperty("database.version", "1.05");
	}

	@Test
	@Order(9)
	void debugCommandsReachTheBoard() throws Exception {
		// Reboot restarts the board into its BIOS. The BIOS reboot item then holds it there, and
		// the reboot-flags item logs the reboot code and restarts the pinger. Wait sends "go 1",
		// and Erase asks for confirmation while the board records the erase. At the end SPEED
		// reads 1500.
		Session.reconnect(board);
		board.events.clear();
		Bench.click(Bench.menuItem(frame.menuBar, "Reboot"));
		Bench.await("restart", () -> board.events.contains("restart"), 10000);
		Bench.await("BIOS after the restart", () -> "B".equals(frame.detailLabel.getText()), 10000);

		Bench.click(frame.rebootBiosEthItem);
		Bench.await("held in the BIOS", () -> board.mode == Board.Mode.BIOS, 10000);
		Bench.click(frame.rebootFlagsItem);
		Bench.await("reboot reason", () -> frame.logArea.getText().contains("Reboot code = 0x08"), 10000);
		Bench.await("pinger restarted", () -> "Connnecting...".equals(frame.statusLabel.getText()), 5000);
		Bench.await("BIOS shown again", () -> "B".equals(frame.detailLabel.getText()), 10000);
		Bench.click(Bench.menuItem(frame.menuBar, "Wait"));
		Bench.await("jump and wait", () -> board.events.contains("go 1"), 10000);
		Session.reconnect(board);

		Bench.click(frame.rebootBiosItem);
		Bench.await("BIOS again", () -> board.mode == Board.Mode.BIOS && "B".equals(frame.detailLabel.getText()), 10000);
		Bench.click(Bench.menuItem(frame.menuBar, "Erase"));
		Bench.await("jump and erase", () -> board.events.contains("erase") && Bench.shown("Jump and erase FLASH?"), 10000);
		assertEquals("1500", board.register("SPEED").namedText());
	}
}
