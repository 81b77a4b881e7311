/*
 * Checks how FrameSet cuts a payload into a header frame and data frames, each led by a 0 byte.
 */
package it.sirius.c.frame;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FrameSetTest {

	@Test
	void payloadSplitsIntoAHeaderFrameAndSevenByteDataFramesTheLastShortened() {
		byte[] data = new byte[15];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i + 1);
		FrameSet set = new FrameSet(data, 15, 7, 0x100, (byte) 1);
		// 15 bytes at seven per frame give the header plus 7 + 7 + 1, so four frames, the last one
		// two bytes long.
		assertEquals(4, set.blocks.size());
		assertArrayEquals(new byte[] { 0, 0x50, 0x1F, 1, 0, 0, 0, 0 }, set.blocks.get(0).data);
		assertArrayEquals(new byte[] { 0, 1, 2, 3, 4, 5, 6, 7 }, set.blocks.get(1).data);
		assertArrayEquals(new byte[] { 0, 8, 9, 10, 11, 12, 13, 14 }, set.blocks.get(2).data);
		assertArrayEquals(new byte[] { 0, 15 }, set.blocks.get(3).data);
		assertEquals(0x100, set.blocks.get(3).channel);

		// a multiple of 7 has no short frame; size 0 gives only the header
		set = new FrameSet(data, 14, 7, 0, (byte) 1);
		// 14 bytes fill exactly two data frames, so there are three frames and the last is a full
		// 8 bytes.
		assertEquals(3, set.blocks.size());
		assertEquals(8, set.blocks.get(2).size);
		assertEquals(1, new FrameSet(data, 0, 7, 0, (byte) 1).blocks.size());
	}
}
