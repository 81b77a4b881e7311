/*
 * Builds the updater's fixed-layout Swing window and handles three action commands. Picking a
 * serial port opens it through SerialLink and starts a ConnectionMonitorWorker. Refreshing closes
 * the link and reloads the port names. Updating first brings the device into its bios if needed,
 * then runs a FirmwareUploadWorker. This class sets the static connecting and connected flags and
 * only reads biosReady and usbVersion. The monitor is stopped before the port is closed or an
 * upload begins. Handlers run on the event thread, so their sleeps and the bios wait hold the
 * window until they return.
 */
package it.sirius.flasher;

import it.sirius.firmware.FirmwareUpdater;
import it.sirius.serial.SerialLink;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import jssc.SerialPortException;
import jssc.SerialPortList;

public class MainWindow extends JFrame implements ActionListener {
    /**
     * Set before each monitor start and cleared by stopConnecting; being volatile, each write is
     * seen by other threads.
     */
    public static volatile boolean connecting = true;

    /**
     * Read only here: updateFirmware waits for it to turn true after restarting the device.
     */
    public static boolean biosReady = false;

    /**
     * Compared with 2.09 on Windows 7 to decide whether the user must replug USB; this class never
     * assigns it.
     */
    public static float usbVersion = 0;

    public static boolean connected = false;

    private Config config = new Config();

    JComboBox portBox;
    /**
     * An empty string means no port is selected, and updateFirmware refuses to run then.
     */
    String portName = "";
    JButton refreshButton;
    JButton updateButton;
    JProgressBar progressBar;
    JLabel statusLabel;
    JLabel portStatusLabel;
    JLabel messageLabel;
    private ConnectionMonitorWorker connectWorker;
    SwingWorker updateWorker;
    private String errorMessage = null;
    FirmwareUpdater updater;
    int baudRate = 115200;
    /**
     * -1 marks an unsupported Windows version, 0 any other system, and otherwise 7, 8 or 10.
     */
    int windowsVersion = -1;
    /**
     * Reset to 300 before each bios wait in updateFirmware.
     */
    int biosAttempts = 150;

    private AbstractAction f1Action = new F1Action(this);

    public MainWindow()
    {
        setTitle("Acme Updater (1.01.03) - " + this.config.getProperty("FIRMWARE_VERSION"));

        setIconImage(Toolkit.getDefaultToolkit().getImage(MainWindow.class.getResource("/img/logo.png")));
        setResizable(false);

        // With a null layout, every component is placed by the absolute bounds set below.
        getContentPane().setLayout(null);
        Dimension sc = Toolkit.getDefaultToolkit().getScreenSize();
        setBounds(sc.width / 2 - 320, sc.height / 2 - 240, 590, 170);

        // F1 works whichever component has focus.
        InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = getRootPane().getActionMap();

        inputMap.put(KeyStroke.getKeyStroke("F1"), "f1Action");
        actionMap.put("f1Action", this.f1Action);

        this.updateButton = new JButton("Update firmware");
        this.updateButton.setToolTipText("  F1  ");
        this.updateButton.addActionListener(this);
        this.updateButton.setActionCommand("updateFirmware");
        this.updateButton.setFont(new Font("Tahoma", Font.PLAIN, 11));
        this.updateButton.setBounds(10, 10, 115, 23);

        getContentPane().add(this.updateButton);

        String[] serialPorts = SerialPortList.getPortNames();

        this.portBox = new JComboBox(serialPorts);
        this.portBox.setFont(new Font("Tahoma", Font.PLAIN, 11));
        this.portBox.setBounds(365, 10, 176, 23);
        this.portBox.addActionListener(this);
        this.portBox.setActionCommand("changeSerialPort");

        getContentPane().add(this.portBox);

        this.progressBar = new JProgressBar();
        this.progressBar.setBounds(10, 44, 564, 50);
        this.progressBar.setForeground(Color.GREEN);
        getContentPane().add(this.progressBar);

        this.refreshButton = new JButton("");
        this.refreshButton.setBounds(551, 10, 23, 23);

        ImageIcon imgIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(MainWindow.class.getResource("/img/refresh.png")));

        this.refreshButton.setIcon(imgIcon);
        this.refreshButton.addActionListener(this);
        this.refreshButton.setActionCommand("refreshPorts");

        getContentPane().add(this.refreshButton);

        this.statusLabel = new JLabel("");
        this.statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
        this.statusLabel.setBounds(135, 10, 187, 23);
        this.statusLabel.setOpaque(true);

        getContentPane().add(this.statusLabel);

        this.portStatusLabel = new JLabel("");
        this.portStatusLabel.setHorizontalAlignment(SwingConstants.CENTER);
        this.portStatusLabel.setBounds(332, 10, 23, 23);
        this.portStatusLabel.setOpaque(true);
        getContentPane().add(this.portStatusLabel);

        this.messageLabel = new JLabel("Welcome to Acme EP3 firmware updater");
        this.messageLabel.setBounds(10, 105, 564, 23);

        getContentPane().add(this.messageLabel);

        this.updateButton.setEnabled(false);
        setVisible(true);

        addWindowListener(new WindowCloseHandler(this));

        this.refreshButton.setEnabled(true);

        // os.version is parsed as a float: 6.1 maps to 7, 6.2 and 6.3 to 8, and 10.0 to 10. Any
        // other Windows version gets -1, which shows an error and exits, while non-Windows systems
        // get 0 and continue.
        String osName = System.getProperty("os.name");
        if (osName.toLowerCase().contains("windows")) {
            float ver = Float.parseFloat(System.getProperty("os.version"));
            if (ver == 6.1F)
                this.windowsVersion = 7;
            else if ((ver == 6.2F) || (ver == 6.3F))
                this.windowsVersion = 8;
            else if (ver == 10.0F)
                this.windowsVersion = 10;
            else
                this.windowsVersion = -1;
        }
        else {
            this.windowsVersion = 0;
        }

        System.out.println("Windows = " + this.windowsVersion);

        if (this.windowsVersion < 0) {
            this.errorMessage = "This Windows version is not supported.";
            JOptionPane.showMessageDialog(this, this.errorMessage, "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }

        if ((serialPorts == null) || (serialPorts.length == 0)) {
            this.errorMessage = "No serial ports founds.";
        }

        // A blank first entry allows deselecting. With several ports it stays selected so the user
        // must choose; a single port is selected at once, which fires changeSerialPort and opens
        // it.
        if (serialPorts.length != 0) {
            this.portBox.insertItemAt("", 0);

            if (serialPorts.length > 1) {
                this.portBox.setSelectedIndex(0);
                this.portName = "";
            } else {
                this.portBox.setSelectedIndex(1);
            }
        }
        // Any error is shown in a dialog; otherwise the port controls are enabled.
        if ((this.errorMessage != null) && (!this.errorMessage.equals(""))) {
            JOptionPane.showMessageDialog(this, this.errorMessage, "Error", JOptionPane.ERROR_MESSAGE);
        } else {
            this.portBox.setEnabled(true);
            this.refreshButton.setEnabled(true);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        switch (cmd) {
        case "changeSerialPort":
            this.portName = ((String)this.portBox.getSelectedItem());

            // More than one entry means at least one real port besides the blank one.
            if (this.portBox.getItemCount() > 1)
            {
                this.updateButton.setEnabled(false);

                // The monitor is stopped and any open link closed before the new choice is
                // applied, whichever entry was picked.
                this.stopConnecting();

                try
                {
                    SerialLink.closeConnection();
                } catch (Exception e1) {
                }
                // Choosing the blank entry only clears both status labels and the connected flag.
                if (this.portName.equals(""))
                {
                    this.stopConnecting();
                    this.updateButton.setEnabled(false);
                    connected = false;
                    this.statusLabel.setText("");
                    this.statusLabel.setForeground(Color.BLACK);
                    this.statusLabel.setBackground(null);
                    this.portStatusLabel.setText("");
                    this.portStatusLabel.setForeground(Color.BLACK);
                    this.portStatusLabel.setBackground(null);
                }
                else {
                    connected = false;
                    // The red text remains only if opening fails; on success startConnecting
                    // replaces it at once with the orange connecting state.
                    this.statusLabel.setText("Application not found");
                    this.statusLabel.setBackground(Color.RED);
                    try
                    {
                        SerialLink.openPort(this.portName, this.baudRate);
                        this.startConnecting();
                        this.refreshButton.setEnabled(true);
                    }
                    catch (SerialPortException ex)
                    {
                        JOptionPane.showMessageDialog(this, "Port " + this.portName + " is already in use.", "Warning", JOptionPane.WARNING_MESSAGE);

                        ex.printStackTrace(System.out);
                        System.out.println(ex.getMessage());
                        this.stopConnecting();
                        this.portBox.setSelectedIndex(0);
                    }
                }
            }
            break;
        case "refreshPorts":
            try
            {
                // Stops the monitor and closes the link first, then rebuilds the list with the
                // blank entry on top; any exception here is swallowed.
                this.stopConnecting();
                SerialLink.closeConnection();
                this.updateButton.setEnabled(false);
                this.portBox.removeAllItems();
                this.portBox.addItem("");
                this.portName = "";

                String[] portNames = SerialPortList.getPortNames();

                // With no ports, only the blank entry stays in the list.
                if ((portNames == null) || (portNames.length == 0))
                {
                    JOptionPane.showMessageDialog(this, "No serial ports found.", "Warning", JOptionPane.WARNING_MESSAGE);
                    this.refreshButton.setEnabled(true);
                    return;
                }

                for (String portName : portNames) {
                    this.portBox.addItem(portName);
                }

                Thread.sleep(20L);

                // A single port is selected directly, which fires changeSerialPort and opens it.
                if (portNames.length == 1)
                    this.portBox.setSelectedIndex(1); } catch (Exception ex) {
            }
            break;
        case "updateFirmware":
            if (this.portName.equals("")) {
                JOptionPane.showMessageDialog(this, "Select a serial port.", "Warning", JOptionPane.WARNING_MESSAGE);
                return;
            }
            // The controls stay disabled from here; this method re-enables them only when the bios
            // wait times out.
            this.updateButton.setEnabled(false);
            this.portBox.setEnabled(false);
            this.refreshButton.setEnabled(false);
            this.messageLabel.setText("");

            this.stopConnecting();
            try
            {
                // When the device is not yet in its bios, a restart command is sent and the
                // monitor is restarted to watch for it.
                if (!biosReady)
                {
                    SerialLink.sendRestart();
                    Thread.sleep(50L);

                    // On Windows 7 with a USB version below 2.09, the user is asked to unplug and
                    // replug USB before the wait.
                    if ((this.windowsVersion == 7) && (usbVersion < 2.09F))
                    {
                        JOptionPane.showMessageDialog(this, "Disconnect USB from PC\n\nPress ok\n\nThen reconnect USB", "Warning", JOptionPane.WARNING_MESSAGE);

                        Thread.sleep(1500L);
                    }

                    Thread.sleep(100L);

                    this.startConnecting();

                    this.biosAttempts = 300;

                    // Polls biosReady every 100 ms for up to 300 tries, about 30 seconds. This
                    // thread is blocked here, so the flag must be set from another thread. Once it
                    // is ready, the monitor is stopped and a 500 ms pause follows.
                    while (true)
                    {
                        if (biosReady)
                        {
                            this.stopConnecting();
                            Thread.sleep(500L);
                            break;
                        }

                        Thread.sleep(100L);

                        this.biosAttempts -= 1;
                        // On timeout the controls are re-enabled and no upload starts.
                        if (this.biosAttempts <= 0)
                        {
                            JOptionPane.showMessageDialog(this, "No response from bios.", "Error", JOptionPane.WARNING_MESSAGE);
                            this.updateButton.setEnabled(true);
                            this.portBox.setEnabled(true);
                            this.refreshButton.setEnabled(true);
                            return;
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                // An exception here is only printed, and the upload worker below still starts.
                ex.printStackTrace(System.out);
            }

            // SwingWorker.execute runs the upload off the event thread.
            this.updateWorker = new FirmwareUploadWorker(this);
            this.updateWorker.execute();
            break;
        default:
            break;
        }
    }

    final void startConnecting()
    {
        // Resets progress and shows the orange connecting state; connecting is set true before
        // execute starts the new worker.
        this.progressBar.setValue(0);
        this.statusLabel.setText("Connnecting...");
        this.statusLabel.setForeground(Color.BLACK);
        this.statusLabel.setBackground(Color.ORANGE);

        MainWindow.connected = false;

        this.connectWorker = new ConnectionMonitorWorker(this);
        MainWindow.connecting = true;
        this.connectWorker.execute();
    }

    final void stopConnecting() {
        try {
            this.portStatusLabel.setText("");
            this.portStatusLabel.setBackground(null);
            this.portStatusLabel.setForeground(null);

            // connecting is cleared before the cancel, and cancel(true) may interrupt the worker's
            // thread.
            MainWindow.connecting = false;

            // Without a running monitor, only the label and the flag are reset.
            if (this.connectWorker == null) {
                return;
            }

            this.connectWorker.cancel(true);

            // The calling thread then waits 600 ms in total before returning; exceptions are
            // ignored.
            Thread.sleep(500L);

            this.connectWorker = null;

            Thread.sleep(100L);
        }
        catch (Exception ex)
        {
        }
    }
}
