package it.sirius.device;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class PacketCodecTest {

	static byte[] data(byte[] buffer) {
		return PacketCodec.parseFrame(buffer, (byte) 0x04).data;
	}

	@Test
	void parseFindsTheFirstValidFrameOfItsTypeSkippingOthersWholeAndBadBytesOneByOne() {
		byte[] wanted = { 0x04, 1, 9, 0x0C };
		// a 0x11 frame whose data holds a valid 0x04 frame is stepped over whole
		byte[] other = { 0x11, 4, 0x04, 1, 7, 0x02, 0x11 ^ 4 ^ 0x04 ^ 1 ^ 7 ^ 0x02 };
		assertArrayEquals(new byte[] { 9 }, data(concat(other, wanted)));
		// a frame with a bad checksum, then garbage: the search goes on byte by byte
		assertArrayEquals(new byte[] { 9 }, data(concat(new byte[] { 0x04, 1, 7, 0x03, 0x55 }, wanted)));
		assertArrayEquals(new byte[] { 7 }, data(concat(new byte[] { 0x04, 1, 7, 0x02 }, wanted)));
		// a frame cut short, or none of the type
		assertNull(PacketCodec.parseFrame(new byte[] { 0x04, 2, 9, 0x0C }, (byte) 0x04));
		assertNull(PacketCodec.parseFrame(other, (byte) 0x04));
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] out = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}
}
