/*
 * Reads /bin/config.properties from the classpath once and hands out trimmed values by name;
 * createUpdater builds the XMC4400 updater.
 */
package it.sirius.flasher;

import it.sirius.firmware.FirmwareUpdater;
import it.sirius.firmware.Xmc4400Updater;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Config
{
    private Properties propsConfig;

    public Config()
    {
        InputStream isConfig = Config.class.getResourceAsStream("/bin/config.properties");
        try
        {
            // Created before loading, so a missing or unreadable file leaves an empty table and
            // getProperty returns null.
            this.propsConfig = new Properties();
            this.propsConfig.load(isConfig);
            isConfig.close();
        }
        catch (Exception e)
        {
        }
    }

    public final String getProperty(String name)
    {
        String value = this.propsConfig.getProperty(name);
        if (value != null) {
            value = value.trim();
        }
        return value;
    }

    public static FirmwareUpdater createUpdater() throws IOException {
        return new Xmc4400Updater();
    }
}
