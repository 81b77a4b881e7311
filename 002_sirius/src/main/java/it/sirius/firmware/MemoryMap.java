package it.sirius.firmware;

import it.sirius.firmware.frame.FrameData;

import java.util.ArrayList;

public class MemoryMap {
    protected ArrayList blocks = new ArrayList();
    protected int startAddress = 0;
    protected int endAddress = 1000000000;

    public final ArrayList getBlocks() {
        return this.blocks;
    }

    /**
     * Blocks outside [startAddress, endAddress) stay in the list but come back as null here.
     */
    public final FrameData getBlock(int idx) {
        int address = ((FrameData) this.blocks.get(idx)).address;

        if ((address < this.startAddress) || (address >= this.endAddress)) {
            return null;
        }
        return (FrameData) this.blocks.get(idx);
    }
}
