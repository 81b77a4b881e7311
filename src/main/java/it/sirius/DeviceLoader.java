package it.sirius;

import it.sirius.worker.FirmwareUpdater;
import it.sirius.worker.MainFrame;

import javax.swing.SwingUtilities;

public class DeviceLoader {
	/**
	 * Without arguments, or with -stress alone (Stress test menu), starts the window. Otherwise
	 * runs FirmwareUpdater in console mode:
	 * PORT [BAUD] updates over serial;
	 * ADDRESS:PORT [CIA | DOWNLOAD | WRITE | REBOOT | REBOOTBIOS [param] | JUMP | WHOIS | CAUSE]
	 * [-file=PATH_TO_FILE] updates over Ethernet, uploads over CiA, downloads the database to a
	 * file, writes the values of a file, or sends a command.
	 * @param args argomenti passati da riga di comando
	 */
        public static void main(String[] args) {
            Loader.stressTest = args.length == 1 && args[0].equals("-stress");
            if (args.length == 0 || Loader.stressTest) {
                SwingUtilities.invokeLater(MainFrame::new);
            } else if (!FrameCodec.isValidAddress(args[0])) {
                new FirmwareUpdater(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 1250000).serialUpdate();
            } else {
                String address = args[0].substring(0, args[0].indexOf(":"));
                FirmwareUpdater updater = new FirmwareUpdater(address, args[0].substring(args[0].indexOf(":") + 1));
                String command = "";
                for (int i = 1; i < args.length; i++) {
                    if (args[i].startsWith("-file="))
                        updater.setFilename(args[i].substring(6));
                    else if (command.isEmpty())
                        command = args[i].toUpperCase();
                }
                switch (command) {
                    case "": updater.ethernetUpdate(); break;
                    case "CIA": updater.uploadEthernet(); break;
                    case "DOWNLOAD": updater.ethernetDownloadDatabase(); break;
                    case "WRITE": updater.ethernetWriteValues(); break;
                    default: updater.executeCommand(command, (byte) (command.equals("REBOOTBIOS") && args.length > 2 && !args[2].startsWith("-") ? Integer.parseInt(args[2]) : 2));
                }
            }
        }
}
