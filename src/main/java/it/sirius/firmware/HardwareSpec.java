/*
 * Parses a hardware description such as "MRC B 1.2__1.5": three letters for the model, then
 * space-separated tokens. A single letter sets the revision, two numbers joined by underscores set
 * an inclusive version range, and one number sets an exact version. Fields left at null or -1 mean
 * no restriction, and later tokens overwrite earlier ones.
 */
package it.sirius.firmware;

import java.util.StringTokenizer;

public final class HardwareSpec {
    public String hardware = null;
    public String revision = null;
    public double minVersion = -1.0D;
    public double maxVersion = -1.0D;

    public HardwareSpec(String preparation) {
        try {
            if (preparation.length() < 3) {
                throw new Exception("wrong data");
            }
            this.hardware = preparation.substring(0, 3).toUpperCase();

            // Letters are uppercased before this check, so "mrc" becomes MRC.
            if (!this.hardware.matches("[A-Z]{3}")) {
                throw new Exception("wrong hardware");
            }
            String values = preparation.substring(3).trim();

            StringTokenizer st = new StringTokenizer(values, " ");
            while (st.hasMoreElements()) {
                String pre = st.nextToken().toUpperCase();

                if (pre.length() == 1) {
                    if (!pre.matches("[A-Z]")) {
                        throw new Exception("wrong preparation");
                    }
                    this.revision = pre;
                    

                } else if (pre.indexOf("__") != -1) {

                    // StringTokenizer treats each underscore as a delimiter, so "1.2__1.5" yields
                    // 1.2 and 1.5.
                    StringTokenizer minMax = new StringTokenizer(pre, "__");
                    this.minVersion = Double.parseDouble(minMax.nextToken());
                    this.maxVersion = Double.parseDouble(minMax.nextToken());
                } else {
                    this.minVersion = Double.parseDouble(pre);
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves the constructor undeclared.
            throw sneakyThrow(thrown);
        }
    }

    //rilancia l'eccezione così com'è senza dichiararla
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
