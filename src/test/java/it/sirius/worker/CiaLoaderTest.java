/*
 * Runs one device loader session in the "Cia-DS302/303" upload type against Bench's CiA gateway,
 * with the tests in a fixed order. Discovery fills the address box, the pinger reports the node
 * state the gateway sets, and then save, update and restore each run against the gateway. Small
 * socket peers at free ports give refused, silent or wrong replies to drive the failure messages.
 * The order matters: update empties the gateway's values, and restore refills them from the file
 * that save wrote.
 */
package it.sirius.worker;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sirius.Bench;
import it.sirius.FrameCodec;

import board.CiaGateway;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Map;

import javax.swing.JButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * One session of the device loader with a CiA DS302/303 gateway, found by discovery.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CiaLoaderTest {
	private static final String GATEWAY = "127.0.0.1:5101";
	@TempDir
	static File dir;
	private static CiaGateway gateway;
	private static MainFrame frame;

	@BeforeAll
	static void open() throws Exception {
		gateway = Bench.gateway();
		frame = Session.open();
		Session.uploadType("Cia-DS302/303");
	}

	/**
	 * The combo box items are scanned one by one and compared with equals.
	 */
	private static boolean listed(String address) {
		for (int i = 0; i < frame.ipBox.getItemCount(); i++)
			if (address.equals(frame.ipBox.getItemAt(i)))
				return true;
		return false;
	}

	/**
	 * Waits up to 10 s for the status label to show exactly this text.
	 */
	private static void status(String text) throws Exception {
		Bench.await(text, () -> text.equals(frame.statusLabel.getText()), 10000);
	}

	/** A peer at a free port that takes connections and answers each line with reply, or never. */
	private static String peer(String reply) throws Exception {
		// Port 0 lets the system choose a free port, bound to Bench.LOCAL with a backlog of 50.
		// With a null reply the loop never runs, so connections are made but never answered.
		// Otherwise each line read is answered with reply, and the next connection is accepted
		// after the client closes.
		ServerSocket server = new ServerSocket(0, 50, Bench.LOCAL);
		Thread thread = new Thread(() -> {
			while (reply != null) {
				try (Socket socket = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					while (in.readLine() != null)
						socket.getOutputStream().write((reply + "\n").getBytes());
				} catch (IOException e) {
				}
			}
		});
		// As a daemon, the thread does not keep the JVM running after the tests.
		thread.setDaemon(true);
		thread.start();
		return "127.0.0.1:" + server.getLocalPort();
	}

	/** The job of button against address fails with message, and the window comes back. */
	private static void fails(JButton button, String address, String message) throws Exception {
		// Selecting the address and clicking run in one EDT call, so the job starts against that
		// address. The helper then waits for the message, for the menu and the pinger to come
		// back, and selects the gateway again for the next step.
		Bench.await(button.getText() + " enabled", button::isEnabled, 10000);
		Bench.onEdt(() -> {
			frame.ipBox.setSelectedItem(address);
			button.doClick();
			return null;
		});
		Session.await(message, message, 20000);
		Bench.await("menu back", () -> frame.menuBar.isEnabled() && MainFrame.pingerRunning, 5000);
		frame.ipBox.setSelectedItem(GATEWAY);
	}

	@Test
	@Order(1)
	void discoveryListsTheGatewayBesideThePreset() throws Exception {
		// Both addresses must be listed. After the box is cleared, the refresh alone must bring
		// the gateway back.
		Bench.await("discovered", () -> listed(GATEWAY) && listed("127.0.0.1:5100"), 10000);
		Bench.onEdt(() -> {
			frame.ipBox.removeAllItems();
			return null;
		});
		Bench.click(frame.refreshButton);
		Bench.await("discovered again", () -> listed(GATEWAY), 10000);
	}

	@Test
	@Order(2)
	void pingerShowsTheNodeState() throws Exception {
		frame.ipBox.setSelectedItem("127.0.0.1:5100");
		status("Connection refused");
		frame.ipBox.setSelectedItem(GATEWAY);
		status("Application run");
		// The gateway's state drives the label: 0 shows "Post Loader" and 1 shows "Application
		// run".
		gateway.state = 0;
		status("Post Loader");
		gateway.state = 1;
		status("Application run");
	}

	@Test
	@Order(3)
	void saveValuesWritesTheNodeValuesWithTheirMd5() throws Exception {
		// A null file makes save end at once like a cancel, and the pinger and controls come back.
		Bench.file = null;
		Session.start(frame.saveButton);
		status("Connnecting...");
		status("Application run");
		Bench.await("controls back after a cancel", () -> frame.saveButton.isEnabled() && frame.menuBar.isEnabled(), 5000);

		Bench.file = new File(dir, "values.txt");
		// Three failures, one per failure message: a refused port, a peer that never answers, and
		// a peer answering "0000".
		fails(frame.saveButton, "127.0.0.1:5100", "Socket open error on reading values");
		fails(frame.saveButton, peer(null), "Error reading values");
		fails(frame.saveButton, peer("0000"), "Invalid read response.");
		status("Application run");

		// over 127 bytes of values: the count's low byte has its top bit set
		gateway.values.put("NOTE", "x".repeat(60));
		Session.start(frame.saveButton);
		Session.await("saved", "Values saved successfully", 30000);
		// The log must not show the expected-byte-count message, even though the value count is
		// now 128 or more.
		assertFalse(frame.logArea.getText().contains("Excpected bytes number"), frame.logArea::getText);
		assertTrue(FrameCodec.verifyMd5(Bench.file.getPath()));
		String text = new String(Files.readAllBytes(Bench.file.toPath()));
		// Each gateway value must appear as name, tab, value and CRLF.
		gateway.values.forEach((name, value) -> assertTrue(text.contains(name + "\t" + value + "\r\n"), name));
	}

	@Test
	@Order(4)
	void updateProgramsTheNodeThatThenWaitsForItsConfiguration() throws Exception {
		// A copy is taken because the update empties gateway.values; the last assertion checks
		// both the copy and the emptied map.
		Map<String, String> values = Map.copyOf(gateway.values);
		Session.start(frame.updateButton);
		Session.await("uploaded", "Upload finished succesfully", 30000);
		status("Waiting configuration");
		try (InputStream in = MainFrame.class.getResourceAsStream("/bin/MOTOR/firmware.bin")) {
			assertArrayEquals(in.readAllBytes(), gateway.flashImage());
		}
		assertTrue(gateway.values.isEmpty() && !values.isEmpty());
	}

	@Test
	@Order(5)
	void restoreValuesConfiguresTheNode() throws Exception {
		// Restore uses Bench.file, still the values.txt saved in order 3. A silent peer makes it
		// fail on parameter 0.
		fails(frame.restoreButton, peer(null), "Error uploading parameter 0");
		Session.start(frame.restoreButton);
		Session.await("restored", "Upload finished succesfully", 30000);
		status("Application run");
		// After the restore the gateway holds SPEED 1500 and seven values in all.
		assertEquals("1500", gateway.values.get("SPEED"));
		assertEquals(7, gateway.values.size());
	}
}
