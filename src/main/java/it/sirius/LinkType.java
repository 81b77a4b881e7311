package it.sirius;

/**
 * The link MainFrame talks over: a serial port, UDP (one host or the host list) or CiA text
 * frames over TCP.
 */
public enum LinkType {
	SERIAL, ETH, CIA
}
