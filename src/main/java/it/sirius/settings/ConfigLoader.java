/*
 * Loads parameter files into a list of SerialProtocol name/value entries and checks their MD5.
 * loadEncoded XOR-decodes a stream first, loadPlain reads the text as is, and loadFile opens a
 * path; each hands its text to parse. parse fills the shared entries list and compares the MD5
 * line with the hash of the other pairs, and callers then read entries by count and index.
 */
package it.sirius.settings;

import it.sirius.device.SerialProtocol;
import it.sirius.serial.SerialLink;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

import lombok.SneakyThrows;

/**
 * Parameter files of "name<TAB>value" lines, an OscVersion line and an MD5 line over the
 * "name/value;" pairs: plain text, or XOR-encoded as the bundled parameters.bin.
 */
public final class ConfigLoader {

    /**
     * Filled by parse and never cleared, so loading twice into one loader appends both files'
     * entries.
     */
    private ArrayList entries;

    public ConfigLoader() {
        entries = new ArrayList();
    }

    public final int count() {
        return entries.size();
    }

    @SneakyThrows
    public final boolean loadEncoded(InputStream file) {
        //Chiave XOR del manifest (usati solo i primi 4 byte)
        byte[] crypt = {'K', 'E', 'Y', '_', 'K', 'E', 'Y'};
        int keyidx = 0;
        String decrypted = "";

        // Reads only what available() reports, and tmp gets one extra zero byte at the end.
        int avail = file.available();
        byte[] tmp = new byte[avail + 1];
        for (int i = 0; i < avail; i++) {
            tmp[i] = (byte) file.read();
        }

        // Byte i is XORed with key byte i mod 4, so only four key bytes are used and they repeat.
        for (int i = 0; i < tmp.length; i++) {
            char k = (char) (tmp[i] ^ crypt[keyidx++ % 4]);
            decrypted += k;
        }

        //Scarta gli ultimi due caratteri
        decrypted = decrypted.substring(0, decrypted.length() - 2);
        // The two dropped characters are the decoded extra byte of tmp and the stream's last byte.
        return parse(decrypted);
    }

    @SneakyThrows
    public final boolean loadPlain(InputStream file) {
        return parse(new String(file.readAllBytes()));
    }

    /** False when the file cannot be read or parsed, as for a hash mismatch. */
    public final boolean loadFile(String fileName) {
        try (InputStream file = new FileInputStream(fileName)) {
            return loadPlain(file);
        } catch (Exception e) {
            // Also false for a line without both a name and a value, since the sneaky exception
            // from parse reaches this catch.
            return false;
        }
    }

    @SneakyThrows
    private boolean parse(String decrypted) {
        String hashtxt = "";
        String rawhash = "";
        // Trailing empty lines vanish in split, but a blank line inside the text has no tokens and
        // throws invalid file format.
        String[] tk = decrypted.split("\n");

        for (int i = 0; i < tk.length; i++) {
            StringTokenizer stk = new StringTokenizer(tk[i], "\t\r");
            String name, value;

            try {
                name = stk.nextToken();
                value = stk.nextToken();
            } catch (Exception ex) {
                throw new Exception("invalid file format");
            }

            if (!name.toUpperCase().equals("MD5")) {
                // Every non-MD5 line, OscVersion included, feeds the hash, e.g. lines "A\t1" and
                // "B\t2" give "A/1;B/2;".
                hashtxt += name + "/" + value + ";";
            } else {
                rawhash = value;
            }

            if (!name.toUpperCase().equals("OSCVERSION")
                    && !name.toUpperCase().equals("MD5")) {
                // Entries are kept even when the hash then fails to match.
                entries.add(new SerialProtocol(name, value));
            }
        }
        if (rawhash.equals(SerialLink.md5Hex(hashtxt))) {
            return true;
        }
        return false;
    }

    public final ArrayList getEntries() {
        return entries;
    }

    public final SerialProtocol getEntry(int num) {
        // Any index outside 0 to size-1 gives null instead of throwing.
        if (num < 0) {
            return null;
        }

        if (entries.size() == 0) {
            return null;
        }

        if (num >= entries.size()) {
            return null;
        }

        return (SerialProtocol) entries.get(num);
    }
}
