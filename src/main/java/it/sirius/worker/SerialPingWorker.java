/*
 * Background loop that polls the board every 300 ms while frame.pingerRunning is set. When the
 * port is closed, it looks for frame.portName among the system ports, resets the bootloader state
 * and status labels, and tries to open the port at 1250000. When the port is open, up to six read
 * requests collect the application and bootloader version replies. A change in the connection
 * state rewrites the status labels and enables or disables the controls, and a who-is request then
 * detects bootloader mode from a reply byte of 187. The worker writes frame.connected,
 * biosPresent, biosMode and biosVersion, which FirmwareUploadWorker and StressTestWorker read.
 */
package it.sirius.worker;

import it.sirius.FrameCodec;
import it.sirius.Loader;
import it.sirius.device.SerialProtocol;

import java.awt.Color;

import javax.swing.SwingWorker;

/**
 * class for check hardware availability
 * and version of application and bootloader
 */
final class SerialPingWorker extends SwingWorker<Void, Void>
{
    /**
     * Shared frame whose labels, menus and connection flags are updated in every round.
     */
    private MainFrame frame = null;

    SerialPingWorker(MainFrame frame)
    {
        this.frame = frame;
    }

    /**
     * The loop ends when pingerRunning is cleared or the worker is done. Any exception inside a
     * round is swallowed, so the next round simply tries again after 300 ms.
     */
    private Void runSerialPinger()
    {
        if (Loader.DEBUG) System.out.println("SerialHardwarePinger start working....");

        int c;
        // Declared outside the loop, so its value carries across rounds. It holds the last
        // read-request outcome used by the state check, then the who-is send outcome.
        boolean result = false;

        while (frame.pingerRunning==true && !isDone())
        {
            try
            {
                // The pause comes first, so even the first poll happens 300 ms after start.
                Thread.sleep(300);
                if (Loader.DEBUG)
                {
                    System.out.println("SERIAL PINGER = " + this.getState());
                    System.out.println("BIOS_CONSOLE = " + frame.biosPresent);
                    System.out.println("ON_BIOS = " + frame.biosMode);
                    System.out.println("ENABLE_PING = " + frame.pingerRunning);
                }
                // Checked again after the pause, so a flag cleared during it skips the round.
                if (frame.pingerRunning)
                {
                    if (!SerialProtocol.isPortOpen())
                    {
                        if (Loader.DEBUG) System.out.println("HardwarePinger port close, check for serial port ");
                        String[] portNames;
                        // Port names are compared case-insensitively. A listed port resets all
                        // bootloader flags and menus before the open attempt, and open failures
                        // are only printed in debug mode.
                        portNames = jssc.SerialPortList.getPortNames();
                        for (c = 0; c < portNames.length; c++)
                            if (portNames[c].equalsIgnoreCase(frame.portName))
                            {
                                frame.statusLabel.setText("Connnecting...");
                                frame.statusLabel.setForeground(Color.BLACK);
                                frame.statusLabel.setBackground(Color.ORANGE);
                                frame.detailLabel.setText("");
                                frame.detailLabel.setForeground(null);
                                frame.detailLabel.setBackground(null);
                                frame.jumpMenu.setVisible(false);
                                frame.rebootFlagsItem.setVisible(false);
                                frame.rebootBiosItem.setVisible(false);
                                frame.rebootBiosEthItem.setVisible(false);
                                frame.biosPresent = false;
                                frame.biosMode = false;
                                frame.biosVersion = 0;

                                try
                                {
                                    SerialProtocol.openPort(frame.portName, 1250000);
                                }
                                catch (Exception e)
                                {
                                    if (Loader.DEBUG) System.out.println("SerialHardwarePinger - " + e.getMessage());
                                }
                            }
                        // The rest of the round is skipped whether or not the port was found or
                        // opened; polling resumes on the next round.
                        continue;
                    }

                    // Filled from this round's replies only, then compared with the frame's stored
                    // state further down.
                    boolean connected = false;
                    String application = null;
                    String bootloader = null;
                    // Sends up to six requests, passing index c from 0 to 5, and stops early if
                    // the port closes. Each reply is examined, and a later reply containing a
                    // marker overwrites the earlier string.
                    for (c = 0; c < 6 && SerialProtocol.isPortOpen(); c++)
                    {

                        try
                        {
                            //Svuota il buffer di ingresso
                            SerialProtocol.drainInput();
                        }
                        catch (Exception e)
                        {
                            // A drain failure ends the requests for this round.
                            break;
                        }

                        if (!SerialProtocol.isPortOpen()) break;

                        //Controlla se la scheda è collegata con l'apllicazione in esecuzione
                        result = SerialProtocol.sendReadRequest(c);

                        if (result)
                        {
                            Thread.sleep(20);

                            if (SerialProtocol.isPortOpen())
                            {
                                //Lettura risposta sicut est
                                FrameCodec packetInfo = SerialProtocol.readReply((byte) 4, 1);
                                if (packetInfo != null)
                                {
                                    // The reply bytes are decoded with the platform's default
                                    // charset.
                                    String response = new String(packetInfo.data);
                                    if (Loader.DEBUG)
                                        System.out.println("HardwarePinger value ---" + response + "---");

                                    //Verifica che la scheda abbia risposto con l'applicazione in esecuzione
                                    if (packetInfo.type == 4)
                                        connected = true;

                                    //Verifica se la sottostringa si trova all'interno del pacchetto
                                    if (response.contains("FWVer"))
                                        application = response;
                                    if (response.contains("BIOSVer"))
                                        bootloader = response;
                                }
                                else
                                if (Loader.DEBUG) System.out.println("HardwarePinger sp null");
                            }
                            else
                                break;
                        }
                        else
                        {
                            // A failed send counts as a lost link. The status turns red, controls
                            // are disabled, the port is closed and connected is cleared, so the
                            // next reply that reports connected takes the update branch below.
                            if (Loader.DEBUG) System.out.println("HardwarePinger writeBytes FALSE");
                            frame.connected = false;
                            frame.statusLabel.setText("Serial connection LOST");
                            frame.statusLabel.setForeground(Color.WHITE);
                            frame.statusLabel.setBackground(Color.RED);
                            frame.detailLabel.setText("");
                            frame.detailLabel.setForeground(null);
                            frame.detailLabel.setBackground(null);
                            frame.jumpMenu.setVisible(false);
                            frame.rebootFlagsItem.setVisible(false);
                            frame.rebootBiosItem.setVisible(false);
                            frame.rebootBiosEthItem.setVisible(false);
                            frame.setControlsEnabled(false);
                            SerialProtocol.closeConnection();
                            break;
                        }
                    }

                    if (SerialProtocol.isPortOpen())
                    {
                        // connected holds the last reported connection state. Labels are
                        // rewritten only when connected differs from it, so once per change and
                        // not every round. FirmwareUploadWorker and StressTestWorker both wait on
                        // this flag.
                        if (result && (connected != frame.connected))
                        {
                            frame.connected = connected;
                            if (connected)
                            {
                                if (application != null)
                                {
                                    //Ricava il numero di versione del firmware
                                    if (application.contains("FWVer"))
                                    {
                                        // The first five characters are dropped and the text is
                                        // cut before the marker. Example: "abcde1.23 FWVer"
                                        // becomes "1.23 FWVer", then "1.23 ", then "1.23".
                                        application = application.substring(5);
                                        application = application.substring(0, application.indexOf("FWVer"));
                                        application = application.trim();
                                    }
                                    else
                                        application = "Application found";
                                }

                                if (bootloader != null && bootloader.contains("BIOSVer"))
                                    //Leggo la versione del bios
                                {
                                    try
                                    {
                                        // Same cut as for the application version. The text is
                                        // also truncated at the first NUL character, because
                                        // indexOf(0) searches for char code 0, before it is parsed
                                        // as a float; unparsable text gives version 0.
                                        bootloader = bootloader.substring(5);
                                        bootloader = bootloader.substring(0, bootloader.indexOf("BIOSVer"));
                                        bootloader = bootloader.trim();
                                        int indexChar = bootloader.indexOf(0);
                                        if (indexChar != -1)
                                        {
                                            bootloader = bootloader.substring(0, indexChar);
                                            bootloader = bootloader.trim();
                                        }
                                        try
                                        {
                                            if (Loader.DEBUG) System.out.println("biosVer = " + bootloader);
                                            frame.biosVersion = Float.parseFloat(bootloader);
                                        }
                                        catch (NumberFormatException nfe)
                                        {
                                            frame.biosVersion = 0;
                                        }
                                        // From version 2.0 on, biosPresent is set. The "A"
                                        // label and reboot items are shown only when the board is
                                        // not already in bios mode.
                                        if (frame.biosVersion >= 2.0)
                                        {
                                            frame.biosPresent = true;
                                            if (!frame.biosMode)
                                            {
                                                frame.detailLabel.setText("A");
                                                frame.detailLabel.setForeground(Color.BLACK);
                                                frame.detailLabel.setBackground(Color.GREEN);
                                                frame.jumpMenu.setVisible(false);
                                                frame.rebootFlagsItem.setVisible(false);
                                                frame.rebootBiosItem.setVisible(true);
                                                frame.rebootBiosEthItem.setVisible(true);
                                                frame.updateButton.setEnabled(false);
                                            }
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace(System.out);
                                    }
                                }

                                // Green status with the parsed version string; all controls are
                                // enabled.
                                frame.statusLabel.setText(application);
                                frame.statusLabel.setForeground(Color.BLACK);
                                frame.statusLabel.setBackground(Color.GREEN);
                                frame.setControlsEnabled(true);
                            }
                            else
                            {
                                // A board that answers but not as the application gets a red
                                // status. Only update, refresh and port selection stay enabled, so
                                // another image or another port can still be chosen.
                                frame.statusLabel.setText("Application not found");
                                frame.statusLabel.setForeground(Color.WHITE);
                                frame.statusLabel.setBackground(Color.RED);
                                frame.setControlsEnabled(false);
                                frame.updateButton.setEnabled(true);
                                frame.refreshButton.setEnabled(true);
                                frame.serialPortBox.setEnabled(true);
                            }
                        }

                        // The who-is request is sent on every round while the port is open,
                        // whether or not the state changed.
                        result = SerialProtocol.sendWhoIs();

                        if (result)
                        {
                            Thread.sleep(20);

                            if (SerialProtocol.isPortOpen())
                            {
                                FrameCodec packetInfo = SerialProtocol.readReply((byte) 0xB0, 1);
                                if (packetInfo != null)
                                {
                                    byte source = 0x00;
                                    // source is taken only from a one-byte reply; otherwise it
                                    // stays 0 and never matches.
                                    if (packetInfo.len==1) source = packetInfo.data[0];
                                    if (Loader.DEBUG)
                                        System.out.println("WHO IS = " + FrameCodec.toHex(source));

                                    // (byte)0xBB is -69 as a signed byte, and masking with 0x00FF
                                    // gives 187. In this worker biosMode is cleared only in the
                                    // reconnect branch above.
                                    if ((source & 0x00FF) == 187)
                                    {
                                        frame.biosPresent = true;
                                        frame.biosMode = true;
                                        frame.detailLabel.setText("B");
                                        frame.detailLabel.setForeground(Color.WHITE);
                                        frame.detailLabel.setBackground(Color.RED);
                                        frame.jumpMenu.setVisible(true);
                                        frame.rebootFlagsItem.setVisible(true);
                                        frame.setControlsEnabled(true);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
            }
        }
        // The hash code tells which pinger instance stopped, because the frame may start new ones.
        System.out.println("Stop SERIAL PINGER = " + this.hashCode());
        // Cancelling itself marks the worker done before it returns.
        cancel(true);
        return null;
    }

    @Override
    protected Void doInBackground()
    {
        return runSerialPinger();
    }
}
