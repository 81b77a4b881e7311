/*
 * Checks FirmwareParser on a small image: a tagged head of settings, then <ADDR>n</ADDR> lines,
 * each followed by raw bytes. The parser cuts the data into frames of a 3-byte address, a 2-byte
 * length, the data and a checksum byte. JUMP_BYTES overwrites the start of the block at address 0.
 * getDataBlock then hands out only the blocks that lie inside the STR_ADDR to END_ADDR_COM window.
 */
package it.sirius.firmware;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import it.sirius.c.frame.Frame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class FirmwareImageTest {

	@Test
	void imageBecomesChecksummedFramesWithJumpBytesAndAnAddressWindow() throws Exception {
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		// chunks of BLOCK_SIZE * WORD_FOR_LINE * 2 = 4 bytes
		image.write(("<head>\nCPU_TYPE\tXMC4400\nBLOCK_SIZE\t2\nWORD_FOR_LINE\t1\nJUMP_BYTES\t0xAABB\n"
				+ "STR_ADDR\t4\nEND_ADDR_COM\t8\n</head>\n<ADDR>0</ADDR>\n").getBytes());
		image.write(new byte[] { 1, 2, 3, 4 });
		image.write("<ADDR>4</ADDR>\n".getBytes());
		image.write(new byte[] { 5, 6, 7, (byte) 0xF0 });
		image.write("<ADDR>8</ADDR>\n".getBytes());
		image.write(new byte[] { 9, 10 });
		// The chunk size is BLOCK_SIZE 2 × WORD_FOR_LINE 1 × 2 = 4 bytes, so the ten data bytes
		// become blocks of 4, 4 and 2.
		FirmwareParser map = new FirmwareParser(new ByteArrayInputStream(image.toByteArray()));

		// getCpuType gives "80" for this head, not the CPU_TYPE text itself.
		assertEquals("80", map.getCpuType());
		assertEquals(3, map.getDataBlocks().size());
		Frame first = (Frame) map.getDataBlocks().get(0);
		Frame second = (Frame) map.getDataBlocks().get(1);
		Frame last = (Frame) map.getDataBlocks().get(2);
		// 3-byte address, 2-byte length, data (JUMP_BYTES over the block at 0 only),
		// checksum making all bytes sum to 0
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 4, (byte) 0xAA, (byte) 0xBB, 3, 4, (byte) 0x90 }, first.data);
		// Checksum example for the first block: 4 + 0xAA + 0xBB + 3 + 4 = 0x170, and 0x100 - 0x70
		// = 0x90. For this block, 4 + 4 + 5 + 6 + 7 + 0xF0 = 0x10A, and 0x100 - 0x0A = 0xF6.
		assertArrayEquals(new byte[] { 0, 0, 4, 0, 4, 5, 6, 7, (byte) 0xF0, (byte) 0xF6 }, second.data);
		// the last chunk shrinks to the bytes left
		assertArrayEquals(new byte[] { 0, 0, 8, 0, 2, 9, 10, (byte) 0xE3 }, last.data);
		// only [STR_ADDR, END_ADDR_COM) is handed out
		assertNull(map.getDataBlock(0));
		// Block 1 starts at address 4, inside the window of 4 up to 8. Block 0 starts at 0, below
		// it, and block 2 starts at 8, which the window's open end excludes.
		assertNotNull(map.getDataBlock(1));
		assertNull(map.getDataBlock(2));
	}
}
