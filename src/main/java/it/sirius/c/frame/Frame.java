package it.sirius.c.frame;

public final class Frame {
    public byte[] data;
    public int size = 0;
    public int channel = 0;

    /**
     * Copies the first s bytes of v, so v must hold at least s bytes.
     */
    public Frame(byte[] v, int s, int channel) {
        this.data = new byte[s];
        this.size = s;
        this.channel = channel;
        int i = 0;
        while (i < s) {
            this.data[i] = v[i];
            ++i;
        }
    }
}
