/*
 * Background task that flashes a firmware image to the board over the serial port and reports its
 * steps in the frame's log area. uploadFirmware runs on the worker thread. It opens the port if
 * needed and loads the descriptor and rules for frame.firmwareName. It then probes the hardware
 * through the bootloader or the running application and uploads the block set that matches the
 * reported id. Afterwards it reopens the port at 1250000 and either restarts the pinger or starts
 * a parameter writer. Messages pass through publish and are appended by process on the event
 * thread. The worker reads and writes MainFrame's biosPresent, biosMode and connected flags, which
 * SerialPingWorker also maintains.
 */
package it.sirius.worker;

import it.sirius.ConfigKey;
import it.sirius.Loader;
import it.sirius.device.SerialProtocol;
import it.sirius.log.LogMessage;
import it.sirius.firmware.BlockSet;
import it.sirius.firmware.FirmwareProgrammer;
import it.sirius.firmware.FrameHeader;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.swing.SwingWorker;

/**
 * class for uploading firmware file
 */
public final class FirmwareUploadWorker extends SwingWorker<Void, LogMessage>
{

    /**
     * Holds the port name, configuration, device info, progress bar and connection flags; every UI
     * change this worker makes goes through it.
     */
    private MainFrame frame = null;

    public FirmwareUploadWorker(MainFrame frame)
    {
        this.frame = frame;
    }

    /**
     * Returns null on every path. Failures publish a message and cancel the worker through
     * abortWithMessage, and the caller returns right after that call.
     */
    private Void uploadFirmware() throws InterruptedException, jssc.SerialPortException
    {
        System.out.println();

        // With biosPresent set, the port already opened by the pinger is reused. Otherwise it
        // is opened here at 115200.
        if (!frame.biosPresent)
        {
            try
            {
                SerialProtocol.openPort(frame.portName, 115200);
            }
            catch (jssc.SerialPortException ex)
            {
                ex.printStackTrace(System.out);
                abortWithMessage("\nSerial port is already in use.\n");
                return null;
            }
        }
        publish(new LogMessage("Loading firmware in memory...\n"));
        Thread.sleep(100);

        //Load firmware in memory
        try
        {
            if (Loader.DEBUG) System.out.println(frame.firmwareName);

            //Check if exists descriptor file
            frame.deviceInfo = frame.config.loadFirmware(frame.firmwareName);

            if (frame.deviceInfo == null)
            {
                abortWithMessage("\nNo micro descriptor file present.\n");
                return null;
            }

            // The rules path comes from the configuration and is checked later by matchesRules
            // against the header the hardware reports.
            frame.deviceInfo.loadRules(frame.config.getValue(ConfigKey.RULES_FILE));

            frame.deviceInfo.loadEntries();
        }
        catch (IOException ex)
        {
            ex.printStackTrace(System.out);
            abortWithMessage("\nFirmware not found\n");
            return null;
        }

        publish(new LogMessage("Loaded\n\n"));
        Thread.sleep(100);

        //Check for target mcu
        FrameHeader header = null;
        // In bootloader mode the input buffer is drained first, then checkHardware is tried up to
        // five times, stopping at the first non-null header.
        if (frame.biosMode || frame.biosPresent)
        {
            //Svuota il buffer di ingresso
            try
            {
                // A failed drain is ignored so that probing still goes ahead.
                SerialProtocol.drainInput();
            }
            catch (Exception e)
            {
            }

            //Prova a collegarsi con il bootloader
            for (int c = 0; c < 5; c++)
            {
                header = frame.deviceInfo.checkHardware(this, true);
                if (header != null) break;
            }
            if (header == null) publish(new LogMessage("\nInvalid response from hardware\n"));
        }
        else
            //Prova a collegarsi con l'applicazione
        {
            publish(new LogMessage("Check for hardware...\n"));
            // Setting both maximum and value to 250 fills the bar completely, in orange, while the
            // application is being checked.
            frame.progressBar.setMaximum(250);
            frame.progressBar.setValue(250);
            frame.progressBar.setForeground(Color.ORANGE);

            try
            {
                header = frame.deviceInfo.checkHardware(this, false);
            }
            catch (Exception e)
            {
                // Only a "Sirius Timeout" message is logged; any other failure leaves header null
                // without a message.
                if (e.getMessage().equals("Sirius Timeout"))
                {
                    publish(new LogMessage("Hardware wrong response\n"));
                }
            }
        }

        // With no header, the port is closed and reopened at the pinger's 1250000 rate and the
        // pinger is restarted before aborting, so the frame goes back to monitoring the board.
        if (header == null)
        {
            SerialProtocol.closeConnection();
            Thread.sleep(100);
            SerialProtocol.openPort(frame.portName, 1250000);
            Thread.sleep(500);
            frame.startPinger();
            abortWithMessage("No hardware found\n");
            return null;
        }

        frame.progressBar.setForeground(Color.GREEN);
        frame.progressBar.setStringPainted(true);
        // Together with the empty string this gives a green bar with no text, painted in black by
        // the custom UI.
        frame.progressBar.setUI(new BlackSelectionProgressUI(this));
        frame.progressBar.setString("");

        //Hardware version founded
        if (Loader.DEBUG) System.out.println("Micro version = " + header.getIdHex());
        // The block set is looked up by the hex id from the header; null means no image exists for
        // this micro and the final else branch aborts.
        BlockSet bl = frame.deviceInfo.getMicroDescriptor(header.getIdHex());


        //Check for parameters
        InputStream parameters = null;
        // Becomes true when the .txt resource is missing and the .bin path is tried; the flag is
        // passed to whichever writer is created.
        boolean parametersFromBinDir = false;

        if (bl != null)
        {
            if (Loader.DEBUG) System.out.println("MD NOT NULL");

            String result;
            publish(new LogMessage("Hardware version found: " + header.getDeviceName() + "\nUpload started...\n"));
            // If the rules don't match, nothing is uploaded, but the port is still closed and
            // reopened below and the result message reports the mismatch.
            if (frame.deviceInfo.matchesRules(header))
            {
                frame.progressBar.setValue(0);
                // The bar's range becomes the number of data blocks in the image.
                frame.progressBar.setMaximum(bl.getDataBlocks().size());

                // The bootloader path uses FirmwareProgrammer.uploadSerial; the running
                // application receives the streamed upload instead.
                if (frame.biosMode || frame.biosPresent)
                    result = FirmwareProgrammer.uploadSerial(bl, this);
                else
                    //Upload con protocollo in streaming
                    result = frame.deviceInfo.uploadSerialStreamed(bl, this);

                //check if exists default parameters
                parameters = MainFrame.class.getResourceAsStream("/bin/" + frame.firmwareName + "/parameters.txt");
                // parameters.txt from /bin/<firmwareName>/ on the classpath is preferred, and
                // parameters.bin is the fallback.
                if (parameters == null)
                {
                    parameters = MainFrame.class.getResourceAsStream("/bin/" + frame.firmwareName + "/parameters.bin");
                    parametersFromBinDir = true;
                }
            }
            else
                result = "\nFirmware not valid for this hardware configuration.\n";

            // The port is closed and reopened at 1250000 whatever the result, and connected is
            // cleared before the wait loop further down.
            SerialProtocol.closeConnection();
            frame.connected = false;
            publish(new LogMessage(result));
            frame.progressBar.setValue(0);

            Thread.sleep(300);
            SerialProtocol.openPort(frame.portName, 1250000);

            // Success is detected only by the substring "successfully" in the result. Any other
            // text, including the rules mismatch message, restores the controls and the pinger and
            // skips parameter loading.
            if (!result.contains("successfully"))
            {
                frame.setControlsEnabled(true);
                frame.serialPortBox.setEnabled(true);
                frame.refreshButton.setEnabled(true);
                frame.menuBar.setEnabled(true);
                Thread.sleep(500);
                frame.startPinger();
                return null;
            }

            // parameters is non-null only when the upload ran and a parameter resource was found
            // on the classpath.
            if (parameters != null)
            {
                if (frame.biosPresent)
                {
                    publish(new LogMessage("Jump to application to load default parameters...\n"));
                    if (Loader.DEBUG) System.out.println("jump to application");
                    // The boot parameter is sent before the jump command that leaves the
                    // bootloader.
                    SerialProtocol.sendBootParameter((byte) 1);
                    SerialProtocol.sendJump();
                    Thread.sleep(500);
                    frame.startPinger();
                    // Waits for the restarted pinger to report the application connected.
                    // connected was cleared after the upload, so only a fresh connection ends the
                    // loop.
                    while (!frame.connected)
                        Thread.sleep(200);
                    publish(new LogMessage("Done\n"));
                    if (Loader.DEBUG) System.out.println("Done");
                    // The pinger is stopped again so it no longer polls the port while the
                    // database version is read and the writer runs.
                    frame.stopPinger();
                    Thread.sleep(500);
                }

                //Check for database version
                boolean parameterFormat = true;
                // Example: 1.01 is below 1.02, so probeDevice picks the format; 1.02 or above
                // keeps the default true and VariableWriter is used.
                float databaseVersion = SerialProtocol.readDatabaseVersion();
                // Below 1.02, probeDevice() decides the format. biosPresent always selects
                // VariableWriter.
                if (databaseVersion < 1.02f)
                {
                    parameterFormat = SerialProtocol.probeDevice();
                }

                if (parameterFormat || frame.biosPresent)
                    frame.worker = new VariableWriter(frame, null, parameters, parametersFromBinDir);
                else
                    frame.worker = new ParameterWriter(frame, null, parameters, parametersFromBinDir);

                frame.worker.execute();
            }
            else
            {
                // With no parameter file, the frame returns to its idle state the same way as
                // after a failed upload.
                frame.setControlsEnabled(true);
                frame.serialPortBox.setEnabled(true);
                frame.refreshButton.setEnabled(true);
                frame.menuBar.setEnabled(true);
                Thread.sleep(500);
                frame.startPinger();
            }
        }
        else
        {
            // The header was read but no block set matches its id: the port is reset to the
            // pinger's rate and the upload is aborted with the device name.
            SerialProtocol.closeConnection();
            Thread.sleep(500);
            SerialProtocol.openPort(frame.portName, 1250000);
            frame.startPinger();
            abortWithMessage("Firmware not found for " + header.getDeviceName() + "\n");
            return null;
        }

        return null;
    }

    /**
     * Runs on the event dispatch thread, so logArea is only touched there.
     */
    @Override
    protected void process(List<LogMessage> chunks)
    {
        // Several publish calls may arrive as one chunk list, and each message is appended.
        for (LogMessage appendMessage : chunks)
            frame.logArea.append(appendMessage.output);
    }

    /**
     * Publishes the message and waits 100 ms. It then re-enables the same controls as the success
     * path and cancels the worker. Callers return null right after, so cancel(true) only marks the
     * task as ended.
     */
    private void abortWithMessage(String message)
    {
        try
        {
            publish(new LogMessage(message));
            Thread.sleep(100);
        }
        catch (InterruptedException ignored)
        {
        }

        frame.setControlsEnabled(true);
        frame.serialPortBox.setEnabled(true);
        frame.refreshButton.setEnabled(true);
        frame.menuBar.setEnabled(true);
        cancel(true);
    }

    /**
     * Public hook for the upload routines that receive this worker; it sets the bar's value
     * directly from the calling thread.
     */
    public void updateProgress(int value)
    {
        frame.progressBar.setValue(value);
    }

    /**
     * Runs uploadFirmware on the worker thread. A SerialPortException from reopening the port
     * propagates out, and SwingWorker keeps it for get().
     */
    @Override
    protected Void doInBackground() throws InterruptedException, jssc.SerialPortException
    {
        return uploadFirmware();
    }
}
