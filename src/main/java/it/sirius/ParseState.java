package it.sirius;

/**
 * The states of SerialLink's frame parser: [command][length][data][checksum].
 */
public enum ParseState {
    WAIT_CMD, WAIT_LEN, WAIT_DATA, WAIT_CHKSUM, WAIT_FREE
}
