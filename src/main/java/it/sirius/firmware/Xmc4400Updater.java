/*
 * Loads the bundled XMC4400 image from the classpath when present and registers it under the code
 * its CPU_TYPE maps to, "80".
 */
package it.sirius.firmware;

import java.io.IOException;
import java.io.InputStream;

public final class Xmc4400Updater extends FirmwareUpdater {

    public Xmc4400Updater() throws IOException {
        super();

        InputStream is = FirmwareUpdater.class.getResourceAsStream("/bin/MOTOR/micro_XMC4400.bin");
        if (is != null) {
            FirmwareParser motor = new FirmwareParser(is);
            this.images.put(motor.getCpuType(), motor);
            is.close();
        }
    }
}
