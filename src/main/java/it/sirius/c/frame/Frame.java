package it.sirius.c.frame;

public final class Frame {
    public byte[] data;
    public int size = 0;
    public int channel = 0;

    /**
     * Copies the first size bytes of data, so data must hold at least size bytes.
     */
    public Frame(byte[] data, int size, int channel) {
        this.data = new byte[size];
        this.size = size;
        this.channel = channel;
        int i = 0;
        while (i < size) {
            this.data[i] = data[i];
            ++i;
        }
    }
}
