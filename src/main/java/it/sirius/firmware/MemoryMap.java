package it.sirius.firmware;

import it.sirius.c.frame.Frame;
import it.sirius.c.frame.FrameSet;

import java.util.ArrayList;

public class MemoryMap implements BlockSet {
    protected ArrayList blocks = new ArrayList();
    /**
     * The FrameSets of the CiA link; only SerialBlockSet fills them.
     */
    protected ArrayList entries = new ArrayList();
    protected int startAddress = 0;
    protected int endAddress = 1000000000;

    @Override
    public final ArrayList getDataBlocks() {
        return this.blocks;
    }

    /**
     * Blocks outside [startAddress, endAddress) stay in the list but come back as null here.
     */
    @Override
    public final Frame getDataBlock(int idx) {
        int address = ((Frame) this.blocks.get(idx)).channel;

        if ((address < this.startAddress) || (address >= this.endAddress)) {
            return null;
        }
        return (Frame) this.blocks.get(idx);
    }

    @Override
    public final ArrayList getEntries() {
        return this.entries;
    }

    @Override
    public final FrameSet getEntry(int idx) {
        return (FrameSet) this.entries.get(idx);
    }

    protected static Frame buildFrame(int address, byte[] data) {
        int offset = 0;

        // The frame is a 3-byte big-endian address, a 2-byte length, the data and 1
        // checksum byte. Frame keeps only the first offset bytes, so the spare room is
        // dropped.
        byte[] frameOut = new byte[data.length + 20];

        frameOut[(offset++)] = (byte) (address >> 16);
        frameOut[(offset++)] = (byte) (address >> 8);
        frameOut[(offset++)] = (byte) address;

        frameOut[(offset++)] = (byte) (data.length >> 8);
        frameOut[(offset++)] = (byte) data.length;

        for (int h = 0; h < data.length; h++) {
            frameOut[(offset++)] = data[h];
        }

        int crc = 0;

        // The checksum is the negated byte sum mod 256, so all frame bytes together sum to
        // 0; e.g. 01 02 gives FD.
        for (int f = 0; f < offset; f++) {
            crc = crc & 0xFF;

            crc = crc - (frameOut[f] & 0xFF);
        }

        frameOut[(offset++)] = (byte) crc;

        return new Frame(frameOut, offset, address);
    }
}
