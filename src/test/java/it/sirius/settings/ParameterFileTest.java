/*
 * Tests ConfigLoader's two readers. loadPlain reads tab-separated name/value lines closed by an
 * MD5 line. loadEncoded reads the same text XORed with a repeating four-byte key. Each must accept
 * the shipped parameter files and refuse any text whose MD5 does not match its pairs.
 */
package it.sirius.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class ParameterFileTest {

	static String md5(String text) throws Exception {
		// The bytes come from the default charset, and HexFormat.of() gives lower-case hex, the
		// form the file's MD5 line is compared in.
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes()));
	}

	/** The hash covers "name/value;" of every line but MD5, OscVersion included. */
	static String file(String speed) throws Exception {
		// The hash is always taken over SPEED/1200, so any other speed makes the file's MD5 line
		// wrong. For example, file("1201") must fail.
		return "OscVersion\t1.70\nSPEED\t" + speed + "\nMD5\t" + md5("OscVersion/1.70;SPEED/1200;") + "\n";
	}

	static boolean plain(String text) {
		return new ConfigLoader().loadPlain(new ByteArrayInputStream(text.getBytes()));
	}

	static boolean encoded(String text) {
		byte[] b = text.getBytes();
		for (int i = 0; i < b.length; i++)
			b[i] ^= "KEY_".charAt(i % 4);
		return new ConfigLoader().loadEncoded(new ByteArrayInputStream(b));
	}

	@Test
	void plainFilePassesOnlyWhenItsMd5LineHashesTheNameValuePairs() throws Exception {
		ConfigLoader shipped = new ConfigLoader();
		try (InputStream in = ConfigLoader.class.getResourceAsStream("/bin/MOTOR/parameters.txt")) {
			assertTrue(shipped.loadPlain(in)); // CRLF lines
		}
		// OscVersion and MD5 are not parameters
		assertEquals(6, shipped.count());
		assertEquals("SPEED", shipped.getEntry(0).getName());
		assertEquals("1200", shipped.getEntry(0).getValue());

		assertTrue(plain(file("1200")));
		assertFalse(plain(file("1201")));
		// A file without an MD5 line fails rather than passing.
		assertFalse(plain("OscVersion\t1.70\nSPEED\t1200\n"));
		// A line with a name but no tab and value throws instead of returning false.
		assertThrows(Exception.class, () -> plain("OscVersion\t1.70\nSPEED\n"));
	}

	@Test
	void encodedFileIsXoredWithKeyAndLosesItsLastCharacter() throws Exception {
		ConfigLoader shipped = new ConfigLoader();
		try (InputStream in = ConfigLoader.class.getResourceAsStream("/bin/MOTOR/parameters.bin")) {
			assertTrue(shipped.loadEncoded(in));
		}
		assertEquals(6, shipped.count());

		// The encoded reader drops the final character, here the trailing newline, so the MD5 line
		// keeps all its digits.
		assertTrue(encoded(file("1200")));
		assertFalse(encoded(file("1201")));
		// without the final newline the hash loses its last digit
		assertFalse(encoded(file("1200").trim()));
	}
}
