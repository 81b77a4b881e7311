/*
 * Runs one flasher session of MainWindow against Bench's serial board, with the tests in a fixed
 * order. Both the board and the tests share one settings object. The first test sets header.model
 * so that no rule accepts the header, and sets it back to MRC at the end; the second test relies
 * on that when it flashes the image and uploads the parameters. The board's flash is then compared
 * with the data blocks of the resource image.
 */
package it.sirius.flasher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import it.sirius.Bench;

import board.Board;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * One flasher session against the board stand-in: a header the rules refuse, then the update.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FlasherTest {
	/**
	 * The board is built from these settings, so a property changed by a test changes what the
	 * board reports.
	 */
	private static Properties settings;
	private static Board board;
	private static MainWindow window;

	@BeforeAll
	static void open() throws Exception {
		settings = Bench.settings();
		board = Bench.serialBoard(settings);
		window = Bench.onEdt(MainWindow::new);
		SwingUtilities.invokeLater(() -> window.portBox.setSelectedItem(Bench.PORT));
		Bench.await("application found", () -> "EP3-2.10".equals(window.statusLabel.getText()), 15000);
	}

	@Test
	@Order(1)
	void aHeaderTheRulesRefuseIsNotFlashed() throws Exception {
		// No rule accepts model XYZ, so the update must stop before anything reaches the board's
		// flash.
		settings.setProperty("header.model", "XYZ");
		Bench.click(window.updateButton);
		Bench.await("refused", () -> window.messageLabel.getText().contains("Firmware not valid for this hardware configuration."), 30000);
		assertEquals(0, board.flashImage().length);
		settings.setProperty("header.model", "MRC");
	}

	@Test
	@Order(2)
	void updateFlashesTheImageThenUploadsTheParameters() throws Exception {
		Bench.await("update enabled", () -> window.updateButton.isEnabled(), 10000);
		// F1 on the root pane starts the same update as the button, once the button is enabled
		// again.
		Bench.key(window.getRootPane(), "F1");
		Bench.await("parameters uploaded", () -> Bench.shown("Upload finished successfully"), 60000);
		Bench.await("application with its BIOS", () -> "A".equals(window.portStatusLabel.getText()), 30000);

		byte[] file;
		try (InputStream in = MainWindow.class.getResourceAsStream("/bin/MOTOR/micro_XMC4400.bin")) {
			file = in.readAllBytes();
		}
		// the image is the bytes after each <ADDR>n</ADDR> line
		ByteArrayOutputStream chunks = new ByteArrayOutputStream();
		String text = new String(file, "ISO-8859-1");
		// ISO-8859-1 maps each byte to one char, so indexOf gives byte offsets. The +15 and +17
		// skip "<ADDR>0</ADDR>\n" and "<ADDR>512</ADDR>\n", and 512 and 200 bytes are taken after
		// them.
		chunks.write(file, text.indexOf("<ADDR>0</ADDR>\n") + 15, 512);
		chunks.write(file, text.indexOf("<ADDR>512</ADDR>\n") + 17, 200);
		assertArrayEquals(chunks.toByteArray(), board.flashImage());
		// parameters.bin: SPEED 1200, NODE_ID 0x22, TORQUE 50 (a coefficient of 0.5 on the board)
		assertEquals("1200", board.register("SPEED").namedText());
		// NODE_ID 0x22 is stored as 34, which the board prints in decimal.
		assertEquals("34", board.register("NODE_ID").namedText());
		assertEquals("50.0", board.register("TORQUE").namedText());
	}
}
