/*
 * Splits a payload into frames for one channel. The first frame is a fixed 8-byte header that
 * carries the command byte. Each later frame holds up to 7 payload bytes, shifted right by one so
 * that byte 0 stays zero.
 */
package it.sirius.c.frame;

import java.util.ArrayList;

public final class FrameSet {
    public int channel = 0;
    public ArrayList<Frame> blocks = new ArrayList<>();

    public FrameSet(byte[] data, int size, int numfield, int channel, byte cmd) {
        byte[] rawdata;
        this.channel = channel;
        // each data frame carries 7 payload bytes after a leading zero byte
        int nblocks = size / 7;
        int rem = size % 7;
        if (rem != 0) {
            ++nblocks;
        }

        // header frame carrying the command byte
        byte[] head = new byte[8];
        head[1] = 0x50;
        head[2] = 0x1F;
        head[3] = cmd;
        this.blocks.add(new Frame(head, 8, channel));
        int i = 0;
        while (i < nblocks) {
            rawdata = new byte[8];
            int p = i * 7;
            // Only a remainder gets a shorter frame. For size 17, nblocks is 3 and rem is 3,
            // giving frames of 8, 8 and 4 bytes. A size of 0 yields only the header frame.
            if (i == nblocks - 1 && rem != 0) {
                System.arraycopy(data, p, rawdata, 1, rem);
                this.blocks.add(new Frame(rawdata, rem + 1, channel));
            } else {
                System.arraycopy(data, p, rawdata, 1, 7);
                this.blocks.add(new Frame(rawdata, 8, channel));
            }
            ++i;
        }
    }
}
