package it.sirius.firmware;

public final class ImageHeader {

    public byte[] header = new byte[19];

    public ImageHeader(byte[] image) {
        // An image shorter than 19 bytes leaves the header all zero.
        if (image.length >= header.length)
            System.arraycopy(image, 0, header, 0, header.length);

    }

    public final double getVersion() {
        String v = "";
        // Bytes 11 to 14 hold the version text, e.g. "1.05" parses to 1.05.
        for (int i = 11; i < 15; i++)
            v += (char) header[i];

        double version = Double.parseDouble(v);

        return version;
    }
}
