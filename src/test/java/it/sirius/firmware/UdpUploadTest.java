/*
 * Drives FirmwareProgrammer.uploadOverUdp against a loopback peer thread. The peer records each
 * datagram and answers it with the next character of a reply script. The tests then check the
 * block order, the retry counting and the message returned for each kind of failed reply.
 */
package it.sirius.firmware;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class UdpUploadTest {
	/**
	 * The peer binds this fixed port on loopback, so nothing else may hold it during the run.
	 */
	private static final int PORT = 7031;

	/** Datagrams the peer received, in order. */
	private final List<byte[]> received = new ArrayList<>();

	/** Uploads pages 0 and 0x100; the peer answers the count (0xB2), then each block (0xB3). */
	private String upload(String replies) throws Exception {
		received.clear();
		// 257 zero bytes give two pages, at 0 and 0x100, which is why every upload here has a
		// count datagram plus the blocks of two pages.
		BlockSet blocks = new SerialBlockSet(0x80, new byte[] { 1 }, 0, new ByteArrayInputStream(new byte[257]));
		try (DatagramSocket peer = new DatagramSocket(PORT, InetAddress.getLoopbackAddress())) {
			Thread t = new Thread(() -> {
				try {
					// The peer answers one datagram per script character and then stops. If the
					// upload sends fewer datagrams, the socket is closed when upload returns, and
					// the blocked receive ends in the silently caught exception.
					for (char c : replies.toCharArray()) {
						DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
						peer.receive(p);
						received.add(Arrays.copyOf(p.getData(), p.getLength()));
						byte type = p.getData()[0];
						// The reply echoes the datagram type, then gives length 1, the reply
						// character and a check byte XORing the three. For example, 'K' (0x4B) to
						// the count type 0xB2 gives 0xB2 ^ 1 ^ 0x4B = 0xF8.
						byte[] reply = { type, 1, (byte) c, (byte) (type ^ 1 ^ c) };
						peer.send(new DatagramPacket(reply, 4, p.getSocketAddress()));
					}
				} catch (Exception closed) {
				}
			});
			t.start();
			String result = FirmwareProgrammer.uploadOverUdp("127.0.0.1", String.valueOf(PORT), blocks, null);
			// The join is bounded so that a peer still waiting for datagrams cannot hang the test.
			t.join(2000);
			return result;
		}
	}

	@Test
	void kAdvancesAndResetsTheRetriesFourNResendTheBlock() throws Exception {
		// Trace of the script: K accepts the count, and block 0 is then sent once and resent after
		// each of four N. The next K moves on to block 1, whose retry count starts again from
		// zero, and four N and a final K give 11 datagrams.
		assertEquals("Upload finished successfully.\n", upload("KNNNNKNNNNK"));
		assertEquals(11, received.size());
		assertEquals((byte) 0xB2, received.get(0)[0]);
		for (int i = 1; i <= 10; i++) {
			assertEquals((byte) 0xB3, received.get(i)[0]);
			// block 0 five times, then block 1 (address 0x100): [B3][len hi][len lo][address hi, mid, lo]...
			assertEquals(i <= 5 ? 0 : 1, received.get(i)[4]);
		}
		// A resend repeats the datagram byte for byte: the first and fifth sends of block 0 are
		// equal.
		assertArrayEquals(received.get(1), received.get(5));
	}

	@Test
	void failedRepliesEndTheUploadWithTheirMessage() throws Exception {
		// N to the count ends the upload before any block is sent.
		assertEquals("Hardware invalid response...\nNothing to upload\n", upload("N"));
		// K, K, then five N on block 1: a fifth consecutive refusal of the same block ends the
		// upload.
		assertEquals("Error while flashing. Too many retry for 1 page\n", upload("KKNNNNN"));
		// E and W name the failing page with its address in hex, and any other character gives the
		// unknown-error message.
		assertEquals("Error while erasing. Page 1 with Address = 0x100\n", upload("KKE"));
		assertEquals("Error while writing. Page 0 with Address = 0x0\n", upload("KW"));
		assertEquals("Unknow error for Page 0 with Address = 0x0\n", upload("KX"));
	}
}
