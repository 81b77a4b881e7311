package it.sirius.worker;

import it.sirius.ConfigKey;
import it.sirius.Loader;
import it.sirius.device.PacketCodec;
import it.sirius.firmware.DescriptorLoader;
import it.sirius.firmware.FirmwareProgrammer;
import it.sirius.firmware.XmlTypeLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Application configuration data.
 * This class loads the configuration data and the fields names.
 */
public class Configuration {

  /**
   * Program settings
   */
  private Properties configProps;

  /**
   * Fields names
   */
  private Properties fieldProps;

  /**
   * Configuration setup and loading.
   */
  public Configuration() {
    // configProps is created before load, so it is never null afterwards. If the resource is
    // missing, load throws, the catch below runs, configProps stays empty and every getValue
    // returns null.
    fieldProps = new Properties();

    // internal settings
    InputStream ins = Configuration.class.getResourceAsStream("/bin/config.properties");
    try {
      configProps = new Properties();
      configProps.load(ins);

      if (configProps.getProperty(ConfigKey.ETH_TIMEOUT.toString()) != null) {
        String timeout = configProps.getProperty(ConfigKey.ETH_TIMEOUT.toString());
        // A non-numeric timeout throws here, so the ETH_SOCKET setting below is not read.
        Loader.socketTimeout = (timeout == null) ? 0 : Integer.parseInt(timeout.trim());
      }
      if (configProps.getProperty(ConfigKey.ETH_SOCKET.toString()) != null) {
        Loader.defaultAddress = getValue(ConfigKey.ETH_SOCKET);
      }
      if (configProps.getProperty(ConfigKey.ETH_DISCOVERY.toString()) != null) {
        Loader.discoveryAddress = getValue(ConfigKey.ETH_DISCOVERY);
      }
      if  (Loader.DEBUG) System.out.println("Socket timeout = " + Loader.socketTimeout);
      ins.close();

    } catch (Exception e) {
      if  (Loader.DEBUG) System.out.println("configuration file loading error "+e.getMessage());
    }

    // fields names
    InputStream fis = MainFrame.class.getResourceAsStream("/bin/" + getValue(ConfigKey.FIELDS_FILE));
    // Without a field names file, fieldProps stays empty and getFieldNames returns null.
    if (fis != null) {
      try {
        fieldProps.load(fis);
        fis.close();
      } catch (Exception e) {
        if  (Loader.DEBUG) System.out.println("field.properties loading error");
      }
    }
  }

  /**
   * Get value from configuration parameter.
   * @param key
   * @return
   */
  public final String getValue(ConfigKey key) {
    String value = configProps.getProperty(key.toString());
    if (value != null) {
      value = value.trim();
    }
    return value;
  }

  /**
   * A missing key gives false. Only a value equal to "true", ignoring case and surrounding spaces,
   * gives true.
   */
  public final boolean getBoolean(ConfigKey key) {
    String value = configProps.getProperty(key.toString());

    return (value == null) ? false : Boolean.parseBoolean(value.trim());
  }

  /**
   * The key must be present; a missing one throws NullPointerException. For "a, b ,c" the result
   * is {"a","b","c"}, and an empty value gives one empty string.
   */
  public final String[] getStringArray(ConfigKey key) {
    // String of values
    String data = configProps.getProperty(key.toString());

    // split on comma
    String[] values = data.split(",");

    // trim any values
    for (int i=0; i<values.length; i++) values[i] = values[i].trim();

    return values;
  }

  /**
   * Fields names for variables.
   */
  public final String[] getFieldNames() {
    // Returns null when no names are loaded. Otherwise index 0 holds an empty entry and the names
    // follow from index 1 in Properties enumeration order, which is not file order. Three names
    // give an array of length 4.
    String[] namesArray = null;

    if (!fieldProps.isEmpty()) {
      // count fields names
      int namesCount = 0;
      for (Enumeration en = fieldProps.propertyNames(); en.hasMoreElements();) {
        en.nextElement();
        namesCount++;
      }

      if (namesCount > 0) {
        int i = 1;

        // copy to array of strings
        namesArray = new String[namesCount + 1];

        // set empty first
        namesArray[0] = "";

        for (Enumeration en = fieldProps.propertyNames(); en.hasMoreElements();) {
          namesArray[i] = (String)en.nextElement();
          i++;
        }
      }
    }

    return namesArray;
  }

  /**
   * Fields names and values properties for variables.
   * @return
   */
  public final Properties getFieldProperties() {
    return fieldProps;
  }

  /**
   * A rules file is present in the jar file.
   * @return
   */
  public final boolean hasRulesFile() {
    boolean exists = false;

    try {
      // True only when the resource named by RULES_FILE can be opened. The stream is only probed
      // and closed.
      InputStream iswb = Configuration.class.getResourceAsStream("/bin/" + getValue(ConfigKey.RULES_FILE));
      if (iswb != null) {
        exists = true;
        if (Loader.DEBUG) System.out.println("RULE FILE IS PRESENT");
        iswb.close();
      } else {
        // rules file not present
        if (Loader.DEBUG) System.out.println("RULE FILE IS NOT PRESENT");
      }
    }
    catch (Exception e) {
    }

    return exists;
  }

  /**
   * Load firmware
   * @param path
   * @throws IOException
   */
  public final FirmwareProgrammer loadFirmware(String path) throws IOException {
    FirmwareProgrammer firmware = null;

    // The type match ignores case. Any value other than BINARY or XML yields null, and a missing
    // FIRMWARE_TYPE throws NullPointerException.
    if (getValue(ConfigKey.FIRMWARE_TYPE).toUpperCase().equals("BINARY")) {
      if (Loader.DEBUG) System.out.println("Loading BINARY firmware version...");
      firmware = new DescriptorLoader(getValue(ConfigKey.MICROS_BINARY_FILE), path);
    } else
    if (getValue(ConfigKey.FIRMWARE_TYPE).toUpperCase().equals("XML")) {
      if (Loader.DEBUG) System.out.println("Loading XML firmware version...");
      firmware = new XmlTypeLoader(getValue(ConfigKey.MICROS_XML_FILE), path);
    }
    return firmware;
  }

  /**
   * Opens the FW structure.
   * @param path
   */
  public final FirmwareProgrammer openFirmware(String path) {
    FirmwareProgrammer firmware = null;

    try {
      firmware = loadFirmware(path);
      if (firmware == null) {
        System.out.println("\nNo micro descriptor file present.\n");
      } else {
        // load rules, boards and micro descriptors
        firmware.loadRules(getValue(ConfigKey.RULES_FILE));
        firmware.loadEntries();
      }
    } catch (Exception ex) {
      ex.printStackTrace(System.out);
      System.out.println("\nFirmware not found\n");
      // Any failure, including one in loadRules or loadEntries, is returned as null, the same
      // result as an unknown firmware type.
      firmware = null;
    }
    return firmware;
  }

  /**
   * Read the list of hosts from the properties file. Format is:
   * NUMBER_OF_HOSTS=2 (0 is valid)
   * HOST_0 = 203.0.113.1:8000
   * PARAM_0 = TYPE1
   * HOST_1 = 203.0.113.5:8000
   * PARAM_1 = TYPE2
   * @return the list of hosts, empty on error
   */
  public final ArrayList<PacketCodec> getEthernetHosts() {
    ArrayList<PacketCodec> hostList = new ArrayList<>();

    if (configProps.getProperty(ConfigKey.ETH_MULTI_FILE.toString()) != null) {
      try {
        // load host properties for subnet
        InputStream inputStream = this.getClass().getResourceAsStream("/bin/" + configProps.getProperty(ConfigKey.ETH_MULTI_FILE.toString()));
        if (inputStream != null) {
          String host, param;

          Properties hostProperties = new Properties();
          hostProperties.load(inputStream);
          // A missing or non-numeric NUMBER_OF_HOSTS throws NumberFormatException. The IOException
          // handler below does not catch it, so it reaches the caller.
          int numberOfHosts = Integer.parseInt(hostProperties.getProperty("NUMBER_OF_HOSTS"));

          // read property for each device
          if  (Loader.DEBUG) System.out.println("numberOfHosts = " + numberOfHosts);
          if (numberOfHosts > 0) {
            for (int i=0; i<numberOfHosts; i++) {
              // A missing HOST_i or PARAM_i is passed on as null.
              host = hostProperties.getProperty("HOST_" + String.valueOf(i));
              param = hostProperties.getProperty("PARAM_" + String.valueOf(i));
              System.out.println("HOST = " + host);
              System.out.println("PARAM = " + param);
              hostList.add(new PacketCodec(host, param));
            }
          }

          if (inputStream != null) inputStream.close();
        }
      } catch (IOException ex) {
        ex.printStackTrace();
        // Hosts read before the error are dropped, so the caller gets an empty list.
        hostList = new ArrayList<>();
      }
    }
    return hostList;
  }
}
