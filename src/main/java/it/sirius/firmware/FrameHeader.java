package it.sirius.firmware;

public final class FrameHeader {

    public byte[] data = new byte[19];

    public FrameHeader(byte[] image) {
        // An image shorter than 19 bytes leaves the header all zero.
        if (image.length >= data.length)
            System.arraycopy(image, 0, data, 0, data.length);

    }

    public final double getVersion() {
        String v = "";
        // Bytes 11 to 14 hold the version text, e.g. "1.05" parses to 1.05.
        for (int i = 11; i < 15; i++)
            v += (char) data[i];

        return Double.parseDouble(v);
    }

    /**
     * Bytes 4 to 6 name the hardware, upper-cased as the rules hold it, e.g. "MRC".
     */
    public final String getModelCode() {
        return new String(data, 4, 3).toUpperCase();
    }

    /**
     * Byte 2 is the micro id that keys the images, as two upper-case hex digits, e.g. 0x0a gives "0A".
     */
    public final String getIdHex() {
        return String.format("%02X", data[2] & 0xFF);
    }

    /**
     * Model, revision (byte 8) and version text, e.g. "MRC B 1.05".
     */
    public final String getDeviceName() {
        return getModelCode() + " " + (char) data[8] + " " + new String(data, 11, 4);
    }
}
