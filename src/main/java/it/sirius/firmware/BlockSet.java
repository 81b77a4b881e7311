package it.sirius.firmware;

import it.sirius.c.frame.Frame;
import it.sirius.c.frame.FrameSet;

import java.util.ArrayList;

/**
 * A firmware image ready to send: FrameSets for the CiA link, checksummed Frames for the serial
 * and UDP links. MemoryMap holds both.
 */
public interface BlockSet {
	ArrayList getEntries();

	FrameSet getEntry(int index);

	ArrayList getDataBlocks();

	Frame getDataBlock(int index);
}
