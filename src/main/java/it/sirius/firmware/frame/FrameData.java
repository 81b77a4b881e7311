/*
 * Holds an address and a copy of dataArg's first arraySize bytes; dataArg must be at least that
 * long.
 */
package it.sirius.firmware.frame;

public final class FrameData {
    public byte[] data;
    public int address;

    public FrameData(byte[] dataArg, int arraySize, int Address) {
        data = new byte[arraySize];

        address = Address;
        for (int i = 0; i < arraySize; i += 1)
            data[i] = dataArg[i];
    }
}
