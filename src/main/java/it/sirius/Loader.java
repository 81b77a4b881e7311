package it.sirius;

import javax.swing.SwingUtilities;

public class Loader {
	/**
	 * Settings shared by both programs. Configuration sets socketTimeout (ETH_TIMEOUT),
	 * defaultAddress (ETH_SOCKET) and discoveryAddress (ETH_DISCOVERY); MainFrame sets linkType;
	 * DeviceLoader sets stressTest from its -stress flag.
	 */
	public static boolean DEBUG = false;
	public static int socketTimeout = 0;
	/**
	 * Pause after a CiA reboot or restart, and the socket timeout of the values download, in ms.
	 */
	public static int timeout = 1000;
	public static boolean stressTest = false;
	public static String defaultAddress = "";
	public static String discoveryAddress = "";
	public static LinkType linkType = LinkType.SERIAL;
	public static boolean checkHash = true;

	/**
	 * Avvia l'interfaccia grafica.
	 * @param args argomenti passati da riga di comando (non utilizzati)
	 */
        public static void main(String[] args) {
            SwingUtilities.invokeLater(new AppStarter());
        }
}
