package it.sirius.worker;

import it.sirius.ConfigKey;
import it.sirius.FrameCodec;
import it.sirius.Loader;
import it.sirius.device.DeviceProbe;
import it.sirius.device.SerialProtocol;
import it.sirius.firmware.BlockSet;
import it.sirius.firmware.FirmwareProgrammer;
import it.sirius.firmware.FrameHeader;
import it.sirius.settings.ConfigLoader;

/**
 * Management of firmware update operations on connected device in console mode.
 * Initialization of the class differs depending on the connection type:
 * serial and ethernet suppored devices.
 * Each constructor has one or two additional String parameters to identify
 * the specific target type.
 * Errors result in application closing with negative values
 * and are shown in the console interface.
 */
public final class FirmwareUpdater {

  /**
   * Firmware to load
   */
  private FirmwareProgrammer firmware;

  /**
   * Configuration settings
   */
  private Configuration config;

  /**
   * Firmware folder
   */
  private String folder = null;

  /**
   * Serial port
   */
  private String port;

  /**
   * Serial baud rate
   */
  private int baudRate;

  /**
   * IP address
   */
  private String address;

  /**
   * Target device for Ethernet/IP.
   */
  private String target;

  /**
   * Filename for loading.
   */
  private String filename = null;

  /**
   * Constructor for ethernet connection.
   * @param add The specified IP address.
   * @param name The name of the programmable device.
   */
  public FirmwareUpdater(String add, String name) {
    // initialize runs first in both constructors and may end the process with -21 before any field
    // is set.
    initialize();
    address = add;
    target = name;
  }

  /**
   * Constructor for serial port communication.
   * @param prt The specified port to open.
   * @param baud The specified baudRate.
   */
  public FirmwareUpdater(String prt, int baud) {
    initialize();
    // check for ports list
    String[] portList = jssc.SerialPortList.getPortNames();
    if  (Loader.DEBUG) {
      System.out.println("number of ports = " + portList.length);
      for (int i=0; i<portList.length; i++) System.out.println(portList[i]);
    }
    // port stays null when no serial port exists or prt is empty. serialUpdate then only prints
    // that no ports were found.
    if ((portList.length > 0) && (prt != null) && !prt.isEmpty()) {
      port = prt;
      baudRate = baud;
    }
  }

  /**
   * Sets the file name for reading and writing values.
   */
  public final void setFilename(String str) {
    filename = str;
  }

  /**
   * Initialization of working folder and required firmware settings.
   * Exactly one firmware folder must be configured.
   */
  private void initialize() {
    config = new Configuration();
    if (!config.hasRulesFile()) {
      System.out.println("rules file not found");
      System.exit(-21);
    }

    // get folders list from config
    String[] foldersList = config.getStringArray(ConfigKey.FOLDERS_LIST);
    // FOLDERS_LIST must hold exactly one entry, otherwise the process exits with -21. A missing
    // key throws from getStringArray instead.
    if (foldersList.length != 1) {
      System.out.println("only one folder is accepted in command line mode");
      System.exit(-21);
    } else {
      // folder used to load the firmware descriptors
      this.folder = foldersList[0];
    }
  }

  /**
   * Load firmware descriptor.
   */
  private void loadFirmware() {
    try {
      firmware = config.loadFirmware(folder);
      // Any loading failure ends the process with -20, so code after a call can rely on firmware
      // being non-null.
      if (firmware == null) {
        System.out.println("No micro descriptor file founds.");
        System.exit(-20);
      } else {
        // load rules, boards and micro descriptors
        firmware.loadRules(config.getValue(ConfigKey.RULES_FILE));
        firmware.loadEntries();
      }
    } catch (Exception ex) {
      ex.printStackTrace(System.out);
      System.out.println("Error loading micro descriptior type.");
      System.exit(-20);
    }
    if  (Loader.DEBUG) System.out.println("firmware loaded\n\n");
  }

  /**
   * Reboots the device and uploads the "FD" descriptor over ethernet.
   */
  public final void uploadEthernet() {
    try {
      String reply;
      loadFirmware();

      BlockSet descriptor = firmware.getMicroDescriptor("FD");

      // reboot in bios
      if  (Loader.DEBUG) System.out.println("\nRebooting...");
      Thread.sleep(50);
      boolean result = FrameCodec.rebootToBootloader(address, target);
      if (result) {
        if  (Loader.DEBUG) System.out.println("done\n\n"+"Starting upload...\n");
        reply = FirmwareProgrammer.uploadOverTcp(address, target, descriptor, null);
        if  (Loader.DEBUG) System.out.println(reply);

        if  (Loader.DEBUG) System.out.println("Restarting hardware...\n");
        reply = FrameCodec.restartHardware(address, target);
        if  (Loader.DEBUG) System.out.println(reply);
      } else {
        if  (Loader.DEBUG) System.out.println("Error on rebooting hardware\n");
      }
    } catch (Exception ex) {
      ex.printStackTrace(System.out);
    }
  }

  /**
   * Upgrades the hardware micro-controller.
   */
  public final void ethernetUpdate() {
    boolean result = false;
    String resultMessage;
    int tries;

    // get informations
    loadFirmware();

    // send BIOS request, to test if communication is working
    // if not, set error and leave
    float biosVersion = DeviceProbe.getBiosVersion(address, target);
    if  (Loader.DEBUG) System.out.println("ethernetUpdate BIOS VERSION = " + biosVersion);
    if (biosVersion < 0) {
      System.out.println("Errore di comunicazione con il micro");
      System.exit(-2);
    }

    // check if in bios, else reboot the device into bios
    result = DeviceProbe.isOnBios(address, target);
    // Two escalation stages follow: a restart, then reboot to BIOS with 2. Each stage makes up to 3
    // attempts. Each attempt waits 200 ms and then polls up to 20 times, 200 ms apart, which is
    // about 4.2 s per attempt and 12.6 s per stage.
    if (!result) {
      // BIOS not found on first test
      try {
        // send reboot and wait for bios
        tries = 3;
        while (tries > 0) {
          DeviceProbe.sendRestart(address, target);
          // wait application to close
          Thread.sleep(200);

          // check if device has closed
          int tries1 = 20;
          result = false;

          while ((tries1 > 0) && !result) {
            // check if BIOS answers
            result = DeviceProbe.isOnBios(address, target);
            if (!result) {
              Thread.sleep(200);
              tries1--;
            }
          }

          if (result) {
            break;
          } else {
            tries--;
          }
        };
      } catch (Exception ex) {
        // An interrupted sleep abandons this stage with result false, so the second stage still
        // runs.
        if  (Loader.DEBUG) ex.printStackTrace(System.out);
      }
    }

    // if BIOS not yet found, tries to do it again
    if (!result) {
      try {
        // send reboot in bios and wait for bios
        tries = 3;
        while (tries > 0) {
          DeviceProbe.sendRebootToBios(address, target, (byte) 2);

          // wait application to close
          Thread.sleep(200);

          // check if device has closed
          int tries1 = 20;
          result = false;

          while ((tries1 > 0) && !result) {
            // check if BIOS answers
            result = DeviceProbe.isOnBios(address, target);
            if (!result) {
              Thread.sleep(200);
              tries1--;
            }
          }

          if (result) {
            break;
          } else {
            tries--;
          }
        };
      } catch (Exception ex) {
        if  (Loader.DEBUG) ex.printStackTrace(System.out);
      }
    }

    // BIOS still not found, leave
    if (!result) {
      System.out.println("No response from hardware");
      System.exit(-3);
    }

    // if board is in bios, detect model and full version
    // try to read header variable
    FrameHeader deviceInfos = DeviceProbe.readHeader(address, target);
    if (deviceInfos == null) {
      System.out.println("Bios non trovato");
      System.exit(-4);
    } else {
      if  (Loader.DEBUG) {
        System.out.println("Hardware = " + deviceInfos.getModelCode());
        System.out.println("Full version = " + deviceInfos.getDeviceName());
        System.out.println("MICRO version = " + deviceInfos.getIdHex());
      }
    }

    // get descriptor for detected version
    BlockSet descriptor = firmware.getMicroDescriptor(deviceInfos.getIdHex());
    if (descriptor == null) {
      // unable to find firmware upgrade for this hardware
      System.out.println("Firmware not found for " + deviceInfos.getDeviceName() + "\n");
      System.exit(-5);
    } else {
      // check rules for upgrade
      if (!firmware.matchesRules(deviceInfos)) {
        // not valid firmware for this configuration
        System.out.println("Firmware not valid for this hardware configuration.\n");
        System.exit(-6);
      } else {
        // flash and jump to application if result ok
        resultMessage = FirmwareProgrammer.uploadOverUdp(address, target, descriptor, null);
        System.out.println(resultMessage);

        // result checking
        if (resultMessage.equals("Upload finished successfully.\n")) {
          // firmware written successfully, jump to application
          DeviceProbe.sendJump(address, target);
          // wait for app to start
          try {
            Thread.sleep(2000);
          } catch (InterruptedException ex) {
          }
        } else {
          System.exit(-7);
        }
      }
    }
    if  (Loader.DEBUG) System.out.println("update finished");

    // ending of upload, verify if application is started, exit anyway
    tries = 10;
    float biosVer = -1;
    while ((tries > 0) && !(biosVer >= 0)) {
      biosVer = DeviceProbe.getBiosVersion(address, target);
      if (biosVer >= 0) {
        break;
      } else {
        tries--;
        try {
          Thread.sleep(1000);
        } catch (InterruptedException ex) {
          ex.printStackTrace();
        }
      }
    }

    // application started or error on bios communication
    if (tries == 0) {
      System.out.println("errore durante avvio applicazione\n");
      System.exit(-8);
    } else {
      System.out.println("application started");
    }
  }

  /**
   * Downloads database in bios mode.
   */
  public final void ethernetDownloadDatabase() {
    // checkup
    if (filename == null) {
      // Unlike ethernetWriteValues, a missing file name ends the process here.
      System.out.println("file is null, use -file=PATH_TO_FILE parameter");
      System.exit(-1);
    }

    // send BIOS request, to test if communication is working
    float biosVersion = DeviceProbe.getBiosVersion(address, target);
    if  (Loader.DEBUG) System.out.println("ethernetWriteValues BIOS VERSION = " + biosVersion);
    if (biosVersion < 0) {
      System.out.println("Errore di comunicazione con il micro");
      System.exit(-9);
    } else {
      int tries;

      // check if in bios, else jump to application
      boolean result = DeviceProbe.isOnBios(address, target);
      // The database is read with the application running. A device answering as BIOS is first
      // sent to the application and must then answer within about 2 s plus 10 polls, or the
      // process exits with -10.
      if (result) {
        if  (Loader.DEBUG) System.out.println("BIOS found, jump to application");
        DeviceProbe.sendJump(address, target);

        // wait for app to start
        try {
          Thread.sleep(2000);
        } catch (InterruptedException ex) {
        }

        // after jump, check application presence
        tries = 10;
        float biosVer = -1;
        while ((tries > 0) && !(biosVer >= 0)) {
          biosVer = DeviceProbe.getBiosVersion(address, target);
          if (biosVer >= 0) {
            break;
          } else {
            tries--;
            try {
              Thread.sleep(1000);
            } catch (InterruptedException ex) {
              ex.printStackTrace();
            }
          }
        }

        if (tries == 0) {
          System.out.println("No response from hardware");
          System.exit(-10);
        }
      }

      DeviceProbe probe = DeviceProbe.readDatabase(address, target, null);
      if (probe == null) {
        System.out.println("Database download error");
        System.exit(-12);
      } else {
        // write database to file
        if (!probe.writeDatabaseFile(filename)) {
          System.out.println("File write error");
          System.exit(-13);
        }
      }
    }
  }

  /**
   * Writes the variables of the file to the hardware.
   */
  public final void ethernetWriteValues() {
    // Without a file name nothing is sent and the process keeps running.
    if (filename == null) {
      return;
    }
    int tries;

    // send BIOS request, to test if communication is working
    float biosVersion = DeviceProbe.getBiosVersion(address, target);
    if  (Loader.DEBUG) System.out.println("ethernetWriteValues BIOS VERSION = " + biosVersion);
    if (biosVersion < 0) {
      System.out.println("Errore di comunicazione con il micro");
      System.exit(-9);
    }

    // check if in bios, else jump to application
    boolean result = DeviceProbe.isOnBios(address, target);
    if (result) {
      if  (Loader.DEBUG) System.out.println("BIOS found, jump to application");
      DeviceProbe.sendJump(address, target);

      // wait for app to start
      try {
        Thread.sleep(2000);
      } catch (InterruptedException ex) {
      }

      // after jump, check application presence
      tries = 10;
      float biosVer = -1;
      while ((tries > 0) && !(biosVer >= 0)) {
        biosVer = DeviceProbe.getBiosVersion(address, target);
        if (biosVer >= 0) {
          break;
        } else {
          tries--;
          try {
            Thread.sleep(1000);
          } catch (InterruptedException ex) {
            ex.printStackTrace();
          }
        }
      }

      if (tries == 0) {
        System.out.println("No response from hardware");
        System.exit(-10);
      }
    }

    try {
      // write variables to hardware
      ConfigLoader variables = new ConfigLoader();
      System.out.println("Loading variables to write...\n");
      // Any load failure is reported as a hash mismatch and exits with -11.
      result = variables.loadFile(filename);
      if (!result) {
        System.out.println("Invalid MD5 hash.\n");
        System.exit(-11);
      } else {
        System.out.println("Loaded\n\n");

        // send database index 1 three times
        for (int i=0; i<3; i++) {
          // The writes are bracketed by index 1, sent three times 200 ms apart, and index 0 after
          // the last variable. An exception in between skips the final index 0.
          if (Loader.DEBUG) System.out.println("Send on db i=" + i);
          DeviceProbe.sendIndex(address, target, 1);
          Thread.sleep(200);
        }

        System.out.println("Writing variables file\n"+filename+"\nto hardware...\n");
        System.out.println("parameters number = " + variables.count());
        for (int i=0; i<variables.count(); i++) {
          // up to 10 write attempts for each variable
          for (tries=10; tries>0; tries--) {
            // write variable and verify reply
            result = DeviceProbe.sendAndVerify(address, target, variables.getEntry(i));
            // wait before others
            Thread.sleep(50);
            if (Loader.DEBUG) System.out.println("write retry = " + tries);
            if (!result) {
              // try to resend
            } else {
              // write ok, go to next variable
              if (Loader.DEBUG) System.out.println("write variable ok");
              break;
            }
          }
          if (tries == 0) {
            System.out.println("Response timeout while writing " + variables.getEntry(i).getName() + ". Check value on board\n");
          }
          // wait for update
          Thread.sleep(10);
        }

        System.out.println("\nWrite complete\n\n");
        Thread.sleep(50);
        DeviceProbe.sendIndex(address, target, 0);
      }

    } catch (Exception ex) {
      ex.printStackTrace(System.out);
    }
  }

  /**
   * Execute command specified in input and exits.
   * @param command The command to execute
   * @param param The parameter of the REBOOTBIOS command
   */
  public final void executeCommand(String command, byte param) {
    // Every path ends the process. WHOIS exits with 12 for BIOS, 11 for application and 10 for no
    // reply. All other commands, including unknown ones, exit with 0.
    switch (command) {
      case "REBOOT":
        DeviceProbe.sendRestart(address, target);
      break;

      case "REBOOTBIOS":
        // ethernetUpdate sends this same command with value 2.
        DeviceProbe.sendRebootToBios(address, target, (byte) param);
      break;

      case "JUMP":
        DeviceProbe.sendJump(address, target);
      break;

      case "WHOIS":
        // reads BIOS version to see current state
        String responseString;
        float biosVer = DeviceProbe.getBiosVersion(address, target);
        // A non-negative version means the device answered. isOnBios then tells BIOS
        // from application.
        if (biosVer >= 0) {
          // check if BIOS response
          if (DeviceProbe.isOnBios(address, target)) {
            responseString = "BIOS";
          } else {
            responseString = "APPLICATION";
          }
        } else {
          // no value for BIOS version
          responseString = "NO RESPONSE";
        }
        System.out.println(responseString);
        switch (responseString) {
          case "BIOS":
            System.exit(12);
          break;

          case "APPLICATION":
            System.exit(11);
          break;

          default:
            System.exit(10);
          break;
        }
      break;

      case "CAUSE":
        System.out.print(DeviceProbe.getRebootReason(address, target));
      break;
    }

    System.exit(0);
  }

  /**
   * Upgrades the hardware micro-controller.
   */
  public final void serialUpdate() {
    String resultMessage;

    if ((port != null) && !port.isEmpty()) {
      try {

        // connect to serial port
        SerialProtocol.openPort(port, baudRate);
        if  (Loader.DEBUG) System.out.println("Opening " + port + " with baudrate " + baudRate);
        // get informations
        loadFirmware();

        // send BIOS request
        // if not answering, set error and leave
        float biosVersion = getBiosVersion();
        if  (Loader.DEBUG) System.out.println("serialUpdate IOS VERSION = " + biosVersion);
        if (biosVersion < 0) {
          System.out.println("Errore di comunicazione con il micro");
          System.exit(-2);
        }

        // set bios presence and other request only for micros >= 2
        boolean isOnBios = false;

        // The WHO IS check runs only when the BIOS version is at least 2. Older devices
        // are rebooted and reopened at 115200 baud. isOnBios stays false for them, so they always
        // get the streamed upload.
        if (biosVersion >= 2) {
          try {
            // send who is and wait for prompt
            isOnBios = isOnBios();
            if  (Loader.DEBUG) System.out.println("on bios = " + isOnBios);
            if (!isOnBios) {
              // send close and reopen the port to wait for bios
              System.out.println("dentro if");
              SerialProtocol.sendRestart();
              Thread.sleep(20);
              // After closing, the port is looked up again by name and reopened at 1250000 baud,
              // whatever baudRate was given.
              SerialProtocol.closeConnection();

              // wait application to close
              Thread.sleep(200);

              // check for serial port presence
              for (int portAttempts = 20; portAttempts > 0; portAttempts--) {
                if  (Loader.DEBUG) System.out.println("CONSOLE port close, check for serial port ");

                if (!SerialProtocol.isPortOpen()) {
                  // port closed, try to open
                  Thread.sleep(200);
                  System.out.println("!Commands.isOpened()");

                  // see if portlist is empty, else check if there is serial port equal to desired
                  for (int i=0; i<jssc.SerialPortList.getPortNames().length; i++) {
                    System.out.println(jssc.SerialPortList.getPortNames()[i]);
                    if (jssc.SerialPortList.getPortNames()[i].equalsIgnoreCase(port)) {
                      try {
                        SerialProtocol.openPort(port, 1250000);
                        break;
                      } catch (Exception ex) {
                      }
                    }
                  }
                }
              }

              // test if in bios and if on sending who is I receive any response, for about 6 s
              for (int biosAttempts = 50; isOnBios != true && biosAttempts > 0; biosAttempts--) {
                isOnBios = isOnBios();
                Thread.sleep(100);
              }
            }
            Thread.sleep(100);
          } catch (Exception ex) {
            if  (Loader.DEBUG) ex.printStackTrace(System.out);
          }
        } else {
          // send reboot, reopen the port and check for device
          SerialProtocol.sendRestart();
          SerialProtocol.closeConnection();
          if  (Loader.DEBUG) System.out.println("Reboot hardware...");

          // open at 115200 bauds
          SerialProtocol.openPort(port, 115200);
          if  (Loader.DEBUG) System.out.println("Check for hardware...");
        }

        // if board is in bios (already or come back)... detect model and full version
        // try to read header variable
        FrameHeader deviceInfos = FirmwareProgrammer.checkHardware(null, biosVersion >= 2);
        if (deviceInfos == null) {
          System.out.println("No response from hardware");
          SerialProtocol.closeConnection();
          return;
        } else {
          if  (Loader.DEBUG) {
            System.out.println("Hardware = " + deviceInfos.getModelCode());
            System.out.println("Full version = " + deviceInfos.getDeviceName());
            System.out.println("MICRO version = " + deviceInfos.getIdHex());
          }

          // get descriptor for detected version
          BlockSet descriptor = firmware.getMicroDescriptor(deviceInfos.getIdHex());
          if (descriptor == null) {
            System.out.println("Firmware not found for " + deviceInfos.getDeviceName() + "\n");
            SerialProtocol.closeConnection();
            return;
          } else {
            // check rules for upgrade
            if (!firmware.matchesRules(deviceInfos)) {
              // not valid firmware for this configuration
              resultMessage = "\nFirmware not valid for this hardware configuration.\n";
            } else {
              // flash and return result
              if (isOnBios) {
                resultMessage = FirmwareProgrammer.uploadSerial(descriptor, null);
              } else {
                resultMessage = firmware.uploadSerialStreamed(descriptor, null);
              }
            }
            if  (Loader.DEBUG) System.out.println(resultMessage);
          }
        }

        SerialProtocol.closeConnection();
        System.out.println("update finished");

      } catch (Exception ex) {
        ex.printStackTrace(System.out);
      }

    } else {
      System.out.println("no serial ports found");
    }
  }

  /**
   * Reads the BIOS version of the micro-controller, -1 on error.
   */
  private static float getBiosVersion() {
    String biosVersion = null;
    FrameCodec sp;
    int retry = 0;

    // Sends up to 6 requests (retry 0 to 5), 20 ms apart, and stops early at the first type 4
    // reply containing BIOSVer. biosVersion keeps the last non-null reply, which may be a
    // non-matching one, giving -1.
    do {
      if  (Loader.DEBUG) System.out.println("getBiosVersion Get header variable " + retry);
      SerialProtocol.sendReadRequest(retry);
      // read reply and decode and check for field in first byte
      try {
        Thread.sleep(20);
      } catch (InterruptedException ex) {
      }
      sp = SerialProtocol.readReply((byte) 4, 1);
      if (sp != null) {
        biosVersion = new String(sp.data);

        if  (Loader.DEBUG) System.out.println("getBiosVersion value ---" + biosVersion + "---");

        // receive any string as reply, match value only if BIOS version variable
        if ((sp.type == 4) && biosVersion.contains("BIOSVer")) {
          break;
        }
      } else {
        if  (Loader.DEBUG) System.out.println("getBiosVersions sp null");
      }

      retry++;

    } while (retry <= 5);

    // the value is between the 5 char prefix and "BIOSVer",
    // try to parse it as float
    float versionFloat = (float) -1.;
    if ((biosVersion != null) && biosVersion.contains("BIOSVer")) {
      try {
        // Example: data "ABCDE 2.5BIOSVer" becomes " 2.5BIOSVer" after the 5 char prefix, then
        // "2.5", giving 2.5f. An empty version parses as 0, and a non-numeric one leaves -1.
        String versionStr = biosVersion.substring(5);
        versionStr = versionStr.substring(0, versionStr.indexOf("BIOSVer"));
        versionStr = versionStr.trim();
        // indexOf(0) looks for the NUL character, not the digit 0.
        if (versionStr.indexOf(0) != -1) {
          versionStr = versionStr.substring(0, versionStr.indexOf(0));
          versionStr = versionStr.trim();
        }
        System.out.println("BIOS VERSION: " + versionStr);
        if (versionStr.isEmpty()) {
          versionFloat = 0;
        } else {
          versionFloat = Float.parseFloat(versionStr);
        }
      } catch (Exception e) {
        if  (Loader.DEBUG) e.printStackTrace(System.out);
      }
    }
    return versionFloat;
  }

  /**
   * Sends a WHO IS and checks the reply.
   * Using to check if hardware is in BIOS mode.
   */
  private static boolean isOnBios() {
    FrameCodec sp;
    byte bios = 0;

    // send who is
    SerialProtocol.sendWhoIs();

    // check if who is was accepted
    try {
      Thread.sleep(20);
    } catch (InterruptedException ex) {
    }

    // read reply and decode and check for field in first byte
    sp = SerialProtocol.readReply((byte) 0xB0, 1);

    // three conditions :
    // - port closed with sp null (assumed in application)
    // - data length == 1 from answering
    // - is valued as BIOS or APPLICATION
    if (sp != null) {
      bios = (sp.len == 1) ? sp.data[0] : 0;
      if  (Loader.DEBUG) System.out.println("WHO IS = " + FrameCodec.toHex(bios));
    }
    // The device is in BIOS only for a one-byte reply equal to 187 (0xBB). The mask is needed
    // because the byte is signed, so 0xBB reads as -69. No reply, or a reply of any other length,
    // gives false.
    return ((bios & 0xFF) == 187);
  }
}
