package it.sirius;

import javax.swing.SwingUtilities;

public class Loader {
	/**
	 * Avvia l'interfaccia grafica.
	 * @param args argomenti passati da riga di comando (non utilizzati)
	 */
        public static void main(String[] args) {
            SwingUtilities.invokeLater(new AppStarter());
        }
}
