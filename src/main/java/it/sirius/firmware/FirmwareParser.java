/*
 * Reads an entire firmware stream into memory, parses its text header into uppercased key/value
 * pairs, then cuts the body into addressed blocks. Each block is wrapped by the inherited
 * buildFrame and appended to blocks. The header supplies the address bounds that getDataBlock
 * enforces, the block length, optional jump bytes for address 0 and the CPU type, so it must be
 * parsed before the body loop runs.
 */
package it.sirius.firmware;

import it.sirius.FrameCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;

public final class FirmwareParser extends MemoryMap {

    private Hashtable headers = new Hashtable();

    public FirmwareParser(InputStream stream) throws IOException {
        String line = "";
        int count = 0;

        ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
        byte[] buff = new byte[65535];

        int rc;
        while ((rc = stream.read(buff)) != -1) {
            byteArray.write(buff, 0, rc);
        }

        byteArray.flush();

        byte[] bData = byteArray.toByteArray();

        // Accumulates bytes until "</head>" appears in any case, leaving count just past the '>';
        // without that tag the whole stream is consumed and no blocks are built.
        for (int p = 0; p < bData.length; p++) {
            line += (char) bData[p];

            count++;

            if (line.toLowerCase().indexOf("</head>") != -1) {

                parseHead(line);

                break;
            }
        }

        if (this.headers.get("STR_ADDR") != null) {
            this.startAddress = Integer.parseInt((String) this.headers.get("STR_ADDR"));
        }

        if (this.headers.get("END_ADDR_COM") != null) {
            this.endAddress = Integer.parseInt((String) this.headers.get("END_ADDR_COM"));
        }

        boolean isData = false;
        byte[] data = null;
        line = "";

        // Skips the one byte after the closing tag, such as a line break.
        count++;
        int address = -1;

        int i = count;
        while (i < bData.length) {

            if (isData) {
                int size = Integer.parseInt((String) this.headers.get("BLOCK_SIZE"));
                // Block length is (BLOCK_SIZE * WORD_FOR_LINE) << 1, because * binds tighter than
                // <<; values 16 and 8 give 256 bytes.
                data = new byte[size * Integer.parseInt((String) this.headers.get("WORD_FOR_LINE")) << 1];

                // A short final block takes only the bytes that remain.
                if (bData.length - i - data.length < 0) {
                    data = new byte[bData.length - i];
                }

                for (int j = 0; j < data.length; j++) {
                    data[j] = bData[i];
                    i++;
                }

                // The block at address 0 has its first bytes replaced by the hex-decoded
                // JUMP_BYTES.
                if ((address == 0) && (this.headers.get("JUMP_BYTES") != null)) {
                    for (int h = 0; h < getJumpBytes().length; h++) {
                        data[h] = getJumpBytes()[h];
                    }

                }

                this.blocks.add(buildFrame(address, data));

                isData = !isData;
            } else {
                line += (char) bData[i];

                // Between blocks, characters collect until "</ADDR>"; the address is read as
                // decimal and the byte after the tag is skipped.
                if (line.toUpperCase().indexOf("</ADDR>") != -1) {

                    address = Integer.parseInt(line.toUpperCase().replace("<ADDR>", "").replace("</ADDR>", ""));

                    line = "";

                    i++;

                    isData = !isData;
                }

                i++;
            }
        }
    }

    public final String getCpuType() {

        String typeOut = null;

        String type = (String) this.headers.get("CPU_TYPE");

        // The header must carry CPU_TYPE, since switching on null throws; only XMC4400 yields a
        // code, any other type gives null.
        switch (type) {
        case "XMC4400":
            typeOut = "80";
            break;
        }

        return typeOut;
    }

    private byte[] getJumpBytes()
    {
        return FrameCodec.hexToBytes((String) this.headers.get("JUMP_BYTES"));
    }

    private void parseHead(String headString) {
        // The whole header is uppercased, so lookups use uppercase keys and the hex prefix is
        // checked as "0X"; each line needs a tab-separated key and value or nextToken throws.
        String head = headString.toUpperCase().replace("<HEAD>", "").replace("</HEAD>", "");

        StringTokenizer headLineToken = new StringTokenizer(head, "\n");
        while (headLineToken.hasMoreElements())
        {
            StringTokenizer headValueToken = new StringTokenizer(headLineToken.nextToken(), "\t");

            String key = headValueToken.nextToken();
            String value = headValueToken.nextToken();

            if (value.startsWith("0X")) {
                value = value.substring(2);
            }

            this.headers.put(key, value);
        }
    }
}
