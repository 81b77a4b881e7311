package it.sirius.worker;

import it.sirius.FrameCodec;
import it.sirius.Loader;
import it.sirius.device.DeviceProbe;

import java.awt.Color;

import javax.swing.SwingWorker;

/**
 * The UDP twin of SerialPingWorker: polls the address picked in ipBox while
 * MainFrame.pingerRunning is set, with the same labels and flags. The BIOS version tells whether
 * the board answers and whether it has a BIOS (2.0 on); the who-is tells whether it is in it.
 */
final class EthernetPingerWorker extends SwingWorker<Void, Void>
{
    private MainFrame frame = null;

    EthernetPingerWorker(MainFrame frame)
    {
        this.frame = frame;
    }

    private Void runEthernetPinger()
    {
        if (Loader.DEBUG) System.out.println("EthernetPinger start working....");

        while (MainFrame.pingerRunning && !isDone())
        {
            try
            {
                Thread.sleep(300);
                Object selected = frame.ipBox.getSelectedItem();
                // An invalid address is no board: it leaves the state of "not found", under its
                // own label.
                boolean valid = selected != null && FrameCodec.isValidAddress(selected.toString());
                float biosVersion = -1;
                boolean inBios = false;
                if (valid)
                {
                    String address = selected.toString().substring(0, selected.toString().indexOf(":"));
                    String port = selected.toString().substring(selected.toString().indexOf(":") + 1);
                    biosVersion = DeviceProbe.getBiosVersion(address, port);
                    inBios = biosVersion >= 0 && DeviceProbe.isOnBios(address, port);
                }
                boolean connected = biosVersion >= 0;
                boolean invalidShown = "Invalid Address:port".equals(frame.statusLabel.getText());

                // Labels change only when the state does, as in SerialPingWorker.
                if (connected != MainFrame.connected || inBios != MainFrame.biosMode || valid == invalidShown)
                {
                    MainFrame.connected = connected;
                    MainFrame.biosMode = inBios;
                    MainFrame.biosVersion = Math.max(biosVersion, 0);
                    MainFrame.biosPresent = MainFrame.biosVersion >= 2.0;
                    frame.statusLabel.setText(!valid ? "Invalid Address:port" : connected ? "Application found" : "Application not found");
                    frame.statusLabel.setForeground(connected ? Color.BLACK : Color.WHITE);
                    frame.statusLabel.setBackground(connected ? Color.GREEN : Color.RED);
                    frame.detailLabel.setText(inBios ? "B" : MainFrame.biosPresent ? "A" : "");
                    frame.detailLabel.setForeground(inBios ? Color.WHITE : Color.BLACK);
                    frame.detailLabel.setBackground(inBios ? Color.RED : MainFrame.biosPresent ? Color.GREEN : null);
                    frame.jumpMenu.setVisible(inBios);
                    frame.rebootFlagsItem.setVisible(inBios);
                    frame.rebootBiosItem.setVisible(MainFrame.biosPresent && !inBios);
                    frame.rebootBiosEthItem.setVisible(MainFrame.biosPresent && !inBios);
                    frame.setControlsEnabled(connected);
                    frame.updateButton.setEnabled(true);
                }
            }
            catch (Exception e)
            {
            }
        }
        System.out.println("Stop ETHERNET PINGER = " + this.hashCode());
        cancel(true);
        return null;
    }

    @Override
    protected Void doInBackground()
    {
        return runEthernetPinger();
    }
}
