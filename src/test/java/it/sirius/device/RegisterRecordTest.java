/*
 * Tests how SerialProtocol.parseVariable turns a register record frame into a RegisterValue, and
 * how PacketCodec and DeviceProbe write the values database file. The helper record builds the
 * frame bytes, and value wraps a minimal record so that only the sign, format and value bytes
 * vary. The second test feeds four records into one probe, writes the file, checks its exact text
 * and MD5 line, and then has ConfigLoader read it back.
 */
package it.sirius.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sirius.FrameCodec;
import it.sirius.settings.ConfigLoader;
import it.sirius.settings.RegisterValue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RegisterRecordTest {

	/** A register record: numbers are bytes, texts end in \0, arrays are spliced in. */
	static FrameCodec record(int type, Object... parts) {
		// Each Integer goes through write(int), which keeps only its low 8 bits, so 0xFC is one
		// byte. A nested Object[] is built with the same type and only its data bytes are spliced
		// in, so a value array sits inline among the other parts. A String is followed by a \0
		// terminator.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object p : parts)
			if (p instanceof Object[] a)
				out.writeBytes(record(type, a).data);
			else if (p instanceof String s)
				out.writeBytes((s + "\0").getBytes());
			else
				out.write((Integer) p);
		return new FrameCodec((byte) type, out.toByteArray());
	}

	/**
	 * The record has type 4, index 1 and readonly 1, then the given sign and format, the value
	 * bytes, and the texts "d", "n" and "u". It is parsed without the extended bytes, so each call
	 * exercises formatValue for one sign and format pair.
	 */
	static String value(int sign, int format, Object... value) {
		return SerialProtocol.parseVariable(record(4, 1, 1, sign, format, value, "d", "n", "u"), false).formatValue();
	}

	@Test
	void recordParsesWithOrWithoutTheExtendedBytes() {
		// index, readonly, sign, format, value (low byte first), description, name, unit
		RegisterValue r = SerialProtocol.parseVariable(record(4, 5, 1, 0, 1, 0x18, 0xFC, "Speed", "SPEED", "rpm"), false);
		// The value bytes 0x18, 0xFC are read low byte first as 0xFC18. Under sign 0 that is the
		// signed 16-bit number -1000. Without the extended bytes, saved reads as true and
		// precision as 7.
		assertEquals(5, r.m_index);
		assertTrue(r.readOnly);
		assertTrue(r.saved);
		assertEquals(7, r.precision);
		assertEquals("-1000", r.formatValue());
		assertEquals("Speed", r.description);
		assertEquals("SPEED", r.m_name);
		assertEquals("rpm", r.unit);
		assertFalse(r.hasSelectedValue());

		// extended, 0x08 (index + 255): saved byte 1 = not saved, precision, then the coefficient
		r = SerialProtocol.parseVariable(record(8, 3, 0, 2, 2, 1, 2, 0x0B, 0x01, 0xA8, 0xC0, "Address", "IP_ADDR", 7), true);
		// Type 8 adds 255 to the index byte 3, giving 258. The value bytes 0B 01 A8 C0, read low
		// byte first, give 0xC0A8010B, and sign 2 prints that in hex. The 7 after the three texts
		// is what getSelectedValue returns.
		assertEquals(258, r.m_index);
		assertFalse(r.readOnly);
		assertFalse(r.saved);
		assertEquals(2, r.precision);
		assertEquals("0xC0A8010B", r.formatValue());
		assertEquals(7, r.getSelectedValue());

		// The same byte 0xFF reads as 255 under sign 1 and as -1 under sign 0.
		assertEquals("255", value(1, 0, 0xFF));
		assertEquals("-1", value(0, 0, 0xFF));
		// Under sign 2 the two bytes 0x22, 0 become 0x0022, padded to four hex digits.
		assertEquals("0x0022", value(2, 1, 0x22, 0));
		// Format 2 takes four bytes: FE FF FF FF read low byte first is 0xFFFFFFFE, which is -2 as
		// a signed int.
		assertEquals("-2", value(0, 2, 0xFE, 0xFF, 0xFF, 0xFF));
		// Format 3 takes bytes 00 00 20 40 as 0x40200000, the IEEE 754 single-precision float 2.5.
		assertEquals("2.5", value(0, 3, 0, 0, 0x20, 0x40));
		// In format 4 the value is a \0-terminated text. Format 5 reads no value bytes and formats
		// as an empty string.
		assertEquals("AB12", value(0, 4, "AB12"));
		assertEquals("", value(0, 5));
		// a record cut short, or a frame of another type, gives no register
		assertNull(SerialProtocol.parseVariable(record(4, 5, 1, 0, 1, 0x18, 0xFC, "Speed"), false));
		// This frame is type 5, and it gives null even though its body is complete.
		assertNull(SerialProtocol.parseVariable(record(5, 5, 1, 0, 0, 1, "d", "n", "u"), false));
	}

	@Test
	void databaseFileHoldsTheReadonlyValuesScaledAndHashedAsTheLoaderChecks(@TempDir Path dir) throws Exception {
		DeviceProbe probe = new DeviceProbe(2.1f, true);
		// 0: coefficient 0.5, not saved in the file
		PacketCodec.addDatabaseEntry(record(4, 0, 0, 0, 3, 0, 3, 0, 0, 0, 0x3F, "Coeff", "K", 0xFF), probe);
		// 1: 5 scaled by register 0, precision 2: 2.50 written as 2.5
		PacketCodec.addDatabaseEntry(record(4, 1, 1, 0, 1, 0, 2, 5, 0, "Gain", "GAIN", 0), probe);
		// hex, no coefficient (0xFF); PARVer is always written as 01.00.00
		PacketCodec.addDatabaseEntry(record(4, 2, 1, 2, 0, 0, 0, 0x22, "Node", "NODE_ID", 0xFF), probe);
		PacketCodec.addDatabaseEntry(record(4, 3, 1, 0, 4, 0, 0, "9.9", "Version", "PARVer", 0xFF), probe);
		// Only registers 1, 2 and 3, which have readonly 1, appear in the file. Register 0 has
		// readonly 0 and is left out, yet it still scales GAIN.
		Path file = dir.resolve("values.txt");
		probe.writeDatabaseFile(file.toString());

		// The pairs follow the written line order. OscVersion/1.70 comes first even though no
		// record supplied it.
		String pairs = "OscVersion/1.70;GAIN/2.5;NODE_ID/0x22;PARVer/01.00.00;";
		String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(pairs.getBytes()));
		// Each line is name, tab, value and CRLF. The MD5 line comes last, as lower-case hex from
		// HexFormat.of().
		assertEquals("OscVersion\t1.70\r\nGAIN\t2.5\r\nNODE_ID\t0x22\r\nPARVer\t01.00.00\r\nMD5\t" + md5 + "\r\n", Files.readString(file));
		// loadFile accepting the file shows that the writer and the loader hash the same pairs.
		assertTrue(new ConfigLoader().loadFile(file.toString()));
	}
}
