/*
 * Checks FrameCodec.verifyMd5 on a values file whose last line is MD5 TAB the hex digest of all
 * the text before it.
 */
package it.sirius;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ValuesFileTest {

	@Test
	void valuesFilePassesWhenItsMd5LineHashesAllTheTextBeforeIt(@TempDir Path dir) throws Exception {
		String text = "OscVersion\t1.70\r\n2000\t01\t1200\r\n";
		String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes()));
		Path f = dir.resolve("values.txt");
		Files.writeString(f, text + "MD5\t" + md5 + "\r\n");
		assertTrue(FrameCodec.verifyMd5(f.toString()));
		// Changing 1200 to 1201 under the same digest makes it return false.
		Files.writeString(f, text.replace("1200", "1201") + "MD5\t" + md5 + "\r\n");
		assertFalse(FrameCodec.verifyMd5(f.toString()));
		// A file with no MD5 line throws IOException instead of returning false.
		Files.writeString(f, text);
		assertThrows(IOException.class, () -> FrameCodec.verifyMd5(f.toString()));
	}
}
