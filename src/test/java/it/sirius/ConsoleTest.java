/*
 * Each test starts the device loader as its own process through Bench.console and checks its exit
 * status, its output and what the boards record afterwards. The tests run in @Order sequence
 * against boards built once in start(), so whatever one run leaves on a board, such as the image
 * flashed on 6011 or its register values, is what the next test finds. Error cases expect a status
 * of 256 minus a number, so 256 - 2 is 254.
 */
package it.sirius;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sirius.settings.ConfigLoader;

import board.Board;
import board.CiaGateway;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The device loader's console mode, run as a user runs it: a UDP board on 6011 for the Ethernet
 * jobs, one on 6012 for the commands, a serial board and a CiA gateway on 6100.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConsoleTest {
	private static final String BOARD = "127.0.0.1:6011";
	/**
	 * The bytes of /bin/MOTOR/firmware.bin, read once; each update test expects its board's flash
	 * to equal them exactly.
	 */
	private static byte[] image;
	/**
	 * Kept because the 6011 board was built from this object, and the header test edits
	 * header.model here to change what that board reports.
	 */
	private static Properties settings;
	private static Board board;
	private static Board commanded;
	private static CiaGateway gateway;

	/**
	 * JUnit gives each test method a fresh directory, so files written by one test are not seen by
	 * another.
	 */
	@TempDir
	Path dir;
	private String out;

	@BeforeAll
	static void start() throws Exception {
		try (InputStream in = ConsoleTest.class.getResourceAsStream("/bin/MOTOR/firmware.bin")) {
			image = in.readAllBytes();
		}
		settings = Bench.settings();
		board = Bench.udpBoard(settings, 6011);
		commanded = Bench.udpBoard(Bench.settings(), 6012);
		gateway = new CiaGateway(new Board(Bench.settings()).parameters());
		gateway.serve(new ServerSocket(6100, 50, Bench.LOCAL));
	}

	/**
	 * Runs one console job and keeps its output in out, so assertion messages can show what the
	 * loader printed.
	 */
	private int console(String... args) throws Exception {
		StringBuilder sb = new StringBuilder();
		int status = Bench.console(sb, args);
		out = sb.toString();
		return status;
	}

	@Test
	@Order(1)
	void serialUpdateRebootsIntoTheBiosAndFlashesTheImage() throws Exception {
		Board serial = Bench.serialBoard(Bench.settings());
		assertEquals(0, console(Bench.PORT), () -> out);
		assertTrue(out.contains("update finished"), out);
		assertTrue(serial.events.contains("restart"), serial.events::toString);
		assertArrayEquals(image, serial.flashImage());

		// no BIOS version reply: a communication error
		serial.mode = Board.Mode.LOADER;
		// With the board left in LOADER mode, the second run must end with status 254 and the
		// communication-error text.
		assertEquals(256 - 2, console(Bench.PORT), () -> out);
		assertTrue(out.contains("Errore di comunicazione con il micro"), out);
	}

	@Test
	@Order(2)
	void ethernetUpdateFlashesTheImageAndStartsTheApplication() throws Exception {
		assertEquals(0, console(BOARD), () -> out);
		assertTrue(out.contains("application started"), out);
		assertArrayEquals(image, board.flashImage());
		assertEquals(Board.Mode.APP, board.mode);
	}

	@Test
	@Order(3)
	void downloadSavesTheParametersWithTheirHash() throws Exception {
		Path file = dir.resolve("values.txt");
		// The parent directory "missing" does not exist, so the write fails with status 243.
		assertEquals(256 - 13, console(BOARD, "DOWNLOAD", "-file=" + dir.resolve("missing/values.txt")), () -> out);
		assertTrue(out.contains("File write error"), out);
		assertEquals(0, console(BOARD, "DOWNLOAD", "-file=" + file), () -> out);
		assertTrue(new ConfigLoader().loadFile(file.toString()), "MD5 accepted");
		Map<String, String> saved = new LinkedHashMap<>();
		// Each line is name TAB value. OscVersion comes first and MD5 last in the file, so both
		// are dropped before the names are compared with the board's.
		for (String line : Files.readAllLines(file))
			saved.put(line.split("\t")[0], line.split("\t")[1]);
		saved.remove("OscVersion");
		saved.remove("MD5");
		Map<String, String> parameters = board.parameters();
		assertEquals(parameters.keySet(), saved.keySet());
		parameters.remove("PARDate"); // the loader dates the file
		// Values are compared as numbers within 1e-6, so "40" against "40.0" still matches.
		parameters.forEach((name, value) -> assertEquals(number(value), number(saved.get(name)), 1e-6, name));
	}

	/** "0x" hex as the 32-bit register holds it, else decimal. */
	private static double number(String value) {
		// Parsing as long, then casting, keeps the low 32 bits as a signed int: "0xFFFFFFFF" gives
		// 4294967295, then -1.
		return value.startsWith("0x") ? (int) Long.parseLong(value.substring(2), 16) : Double.parseDouble(value);
	}

	/** A values file as ConfigLoader reads it: name TAB value lines, MD5 of "name/value;" last. */
	private Path values(String... namesAndValues) throws Exception {
		StringBuilder text = new StringBuilder("OscVersion\t1.70\r\n");
		StringBuilder hashed = new StringBuilder("OscVersion/1.70;");
		// Arguments alternate name and value; an odd count makes namesAndValues[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			text.append(namesAndValues[i]).append('\t').append(namesAndValues[i + 1]).append("\r\n");
			hashed.append(namesAndValues[i]).append('/').append(namesAndValues[i + 1]).append(';');
		}
		byte[] md5 = MessageDigest.getInstance("MD5").digest(hashed.toString().getBytes());
		// BigInteger with signum 1 keeps the digest positive, and %032x pads it to 32 hex digits
		// with leading zeros.
		text.append("MD5\t").append(String.format("%032x", new BigInteger(1, md5))).append("\r\n");
		return Files.writeString(dir.resolve("write.txt"), text);
	}

	@Test
	@Order(4)
	void writeSetsTheRegistersOfTheFile() throws Exception {
		Path file = values("SPEED", "1234", "GAIN", "3.25", "TORQUE", "40");
		assertEquals(0, console(BOARD, "WRITE", "-file=" + file), () -> out);
		assertEquals("1234", board.register("SPEED").namedText());
		assertEquals("3.25", board.register("GAIN").namedText());
		assertEquals("40.0", board.register("TORQUE").namedText());
	}

	@Test
	@Order(5)
	void writeRefusesAFileEditedAfterItsHash() throws Exception {
		Path file = values("SPEED", "1111");
		// The edit comes after the hash was taken, so the MD5 line no longer matches; the board
		// must be left unchanged.
		Files.writeString(file, Files.readString(file).replace("1111", "2222"));
		Map<String, String> before = board.parameters();
		assertEquals(256 - 11, console(BOARD, "WRITE", "-file=" + file), () -> out);
		assertTrue(out.contains("Invalid MD5 hash."), out);
		assertEquals(before, board.parameters());
		assertEquals(256 - 11, console(BOARD, "WRITE", "-file=" + dir.resolve("missing.txt")), () -> out);
		assertTrue(out.contains("Invalid MD5 hash."), out);
	}

	@Test
	@Order(6)
	void ethernetUpdateRefusesAHeaderTheRulesDoNotAllow() throws Exception {
		// Only the events after this count are checked, because the board keeps the events of
		// earlier tests.
		int seen = board.events.size();
		settings.setProperty("header.model", "XYZ");
		try {
			assertEquals(256 - 6, console(BOARD), () -> out);
		} finally {
			// Restored even when the assertion fails, so later tests see the usual header.
			settings.setProperty("header.model", "MRC");
		}
		assertTrue(out.contains("Firmware not valid for this hardware configuration."), out);
		// No "erase flash" event means the run stopped before the flash was touched.
		assertFalse(board.events.subList(seen, board.events.size()).contains("erase flash"), board.events::toString);
	}

	@Test
	@Order(7)
	void downloadWithoutAFileSaysHowToNameIt() throws Exception {
		assertEquals(255, console(BOARD, "DOWNLOAD"), () -> out);
		assertTrue(out.contains("file is null, use -file=PATH_TO_FILE parameter"), out);
	}

	@Test
	@Order(8)
	void ciaUploadFlashesTheImageAndRestartsTheNode() throws Exception {
		assertEquals(0, console("127.0.0.1:6100", "CIA"), () -> out);
		assertArrayEquals(image, gateway.flashImage());
		assertNotEquals(0, gateway.state, "left in the bootloader");
	}

	@Test
	@Order(9)
	void commandsMoveTheBoardBetweenApplicationAndBios() throws Exception {
		String address = "127.0.0.1:6012";
		// WHOIS exits 11 while the board runs its application, 12 in the BIOS, and 10 when nothing
		// answers on 6019.
		assertEquals(11, console(address, "WHOIS", "now"), () -> out);
		assertEquals(0, console(address, "REBOOTBIOS"), () -> out);
		// The board may switch mode only after the command has returned, so each change is polled
		// for up to 2000 ms.
		Bench.await("BIOS", () -> commanded.mode == Board.Mode.BIOS && commanded.events.contains("bios"), 2000);
		assertEquals(12, console(address, "WHOIS"), () -> out);
		assertEquals(0, console(address, "JUMP"), () -> out);
		Bench.await("application", () -> commanded.mode == Board.Mode.APP, 2000);
		assertEquals(11, console(address, "WHOIS"), () -> out);
		assertEquals(0, console(address, "REBOOT"), () -> out);
		Bench.await("restart", () -> commanded.events.contains("restart"), 2000);
		assertEquals(0, console(address, "CAUSE"), () -> out);
		// The reboot code printed here is the one left by the REBOOT above.
		assertTrue(out.contains("Reboot code = 0x08"), out);
		assertEquals(10, console("127.0.0.1:6019", "WHOIS"), () -> out);
	}
}
