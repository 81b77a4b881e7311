package it.sirius.firmware;

import it.sirius.c.frame.Frame;
import it.sirius.c.frame.FrameSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * A raw .bin image cut into pages of 256 bytes from startPage on. Each page becomes one Frame
 * (address, length, data, checksum) for the serial and UDP loaders, and one FrameSet writing the
 * same frame to object 0x1F50 sub 1 (program data) for the CiA loader.
 */
public final class SerialBlockSet extends MemoryMap {
	private static final int PAGE_SIZE = 256;

	public SerialBlockSet(int microType, byte[] channels, int startPage, InputStream is) throws IOException {
		byte[] image = is.readAllBytes();
		for (int p = 0; p * PAGE_SIZE < image.length; p++) {
			Frame frame = buildFrame((startPage + p) * PAGE_SIZE, Arrays.copyOfRange(image, p * PAGE_SIZE, Math.min(image.length, (p + 1) * PAGE_SIZE)));
			this.blocks.add(frame);
			this.entries.add(new FrameSet(frame.data, frame.size, 7, frame.channel, (byte) 1));
		}
	}
}
