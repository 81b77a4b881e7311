package it.sirius.firmware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class HardwareRulesTest {

	/** A 19-byte header: model bytes 4-6, revision byte 8, version text bytes 11-14. */
	static FrameHeader header(String model, char revision, String version) {
		byte[] d = new byte[19];
		System.arraycopy(model.getBytes(), 0, d, 4, 3);
		d[8] = (byte) revision;
		System.arraycopy(version.getBytes(), 0, d, 11, 4);
		return new FrameHeader(d);
	}

	@Test
	void ruleTextParsesIntoHardwarePreparationAndRangeOrIsRejected() {
		McuRule r = new McuRule("abc x 1.2__1.5");
		assertEquals("ABC", r.hardware);
		assertEquals("X", r.preparation);
		assertEquals(1.2, r.rangeStart);
		assertEquals(1.5, r.rangeEnd);
		// a later single version overwrites only the start
		r = new McuRule("ABC 1.2__1.5 1.3");
		assertEquals(1.3, r.rangeStart);
		assertEquals(1.5, r.rangeEnd);
		for (String bad : new String[] { null, "AB", "A1C 1.0", "ABC 1", "ABC 1.2__", "ABC x1" })
			assertThrows(Exception.class, () -> new McuRule(bad), String.valueOf(bad));

		for (String bad : new String[] { "MR", "M1C", "MRC 1.0__" })
			assertThrows(Exception.class, () -> new HardwareSpec(bad), bad);
	}

	@Test
	void loadedRulesAcceptAHeaderWhenAnyRuleForItsModelAcceptsIt() throws Exception {
		FirmwareProgrammer p = new FirmwareProgrammer() {
			@Override
			public void loadEntries() {
			}
		};
		// the shipped rule: MRC B 1.00__1.99, both ends inclusive, revision upper-cased
		p.loadRules("rules.properties");
		assertTrue(p.matchesRules(header("MRC", 'B', "1.00")));
		assertTrue(p.matchesRules(header("MRC", 'b', "1.99")));
		assertFalse(p.matchesRules(header("MRC", 'B', "2.00")));
		assertFalse(p.matchesRules(header("MRC", 'C', "1.50")));
		assertFalse(p.matchesRules(header("ZZZ", 'B', "1.50")));

		// loadRules appends; empty and malformed lines are dropped without stopping the load
		// (the file goes to /bin on the test classpath for the run)
		Path bin = Path.of(HardwareRulesTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolve("bin");
		Path file = bin.resolve("test-rules.txt");
		boolean made = Files.notExists(bin);
		Files.createDirectories(bin);
		Files.write(file, List.of("MRC C 2.00", "", "MRC 2.5__", "MRC 2.50"));
		try {
			p.loadRules("test-rules.txt");
		} finally {
			Files.delete(file);
			if (made)
				Files.delete(bin);
		}
		assertTrue(p.matchesRules(header("MRC", 'c', "2.00")));
		// the C rule rejects revision B, the later exact-version rule accepts it
		assertTrue(p.matchesRules(header("MRC", 'B', "2.50")));
		assertFalse(p.matchesRules(header("MRC", 'B', "2.60")));
		assertTrue(p.matchesRules(header("MRC", 'B', "1.50")));
	}

	@Test
	void flasherSupportsTheModelItRegisters() throws Exception {
		FirmwareUpdater u = new FirmwareUpdater() {
		};
		u.registerDefaultHardware();
		// MRC without limits: any revision and version, model upper-cased
		assertTrue(u.isSupported(header("mrc", 'Z', "9.99")));
		assertFalse(u.isSupported(header("ABC", 'B', "1.00")));
	}
}
