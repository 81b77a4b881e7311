/*
 * Implements a small framed serial protocol over one shared jssc port: each outgoing frame is a
 * command byte, a length, the payload and an XOR of all earlier bytes. Static methods build and
 * write request frames (indices, read requests, restart, boot commands, data blocks, named
 * values), while awaitPacket takes what has arrived and parses it back into a SerialLink instance
 * holding type, length and payload. openPort must run first, since every other method except
 * closeConnection dereferences the static port without a null check. Send methods report failure
 * by printing the stack trace and returning false instead of throwing.
 */
package it.sirius.serial;

import it.sirius.ParseState;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jssc.SerialPort;
import jssc.SerialPortException;

/**
 * Instances only carry one parsed inbound frame; all link state lives in the static port.
 */
public class SerialLink {

    /**
     * Command byte of the parsed frame, compared by awaitPacket against the requested type.
     */
    public byte type;
    /**
     * Taken straight from the signed length byte, so values above 127 come out negative.
     */
    public int len;
    /**
     * Payload bytes of the parsed frame, room for at most 71.
     */
    public byte[] data = new byte[71];
    /**
     * Single port used by every static method; each openPort call replaces it.
     */
    private static SerialPort port = null;

    /**
     * Opens the named port at the given baud rate with 8 data bits, one stop bit, no parity, and
     * RTS and DTR raised; throws SerialPortException if the driver rejects these settings.
     */
    public static void openPort(String port_name, int baud_rate) throws SerialPortException {
        //Open serial port
        SerialLink.port = new SerialPort(port_name);
        SerialLink.port.openPort();

        if (!SerialLink.port.setParams(
                baud_rate, SerialPort.DATABITS_8,
                SerialPort.STOPBITS_1,
                SerialPort.PARITY_NONE, true, true)) {
            throw new SerialPortException(port_name, "openConnection", "cannot set params");
        }
    }

    public static boolean isOpen() {
        return SerialLink.port.isOpened();
    }

    /**
     * Does nothing if no port was ever opened or it is already closed; after closing it waits 15
     * ms before returning.
     */
    public static void closeConnection() throws InterruptedException, SerialPortException {
        //Close the port
        if (SerialLink.port != null) {
            if (SerialLink.port.isOpened()) {
                SerialLink.port.closePort();
                Thread.sleep(15);
            }
        }
    }

    /**
     * Returns the bytes read from the port, or null after printing the trace if the port reports
     * an error.
     */
    public static byte[] readResponse() {
        try {
            return SerialLink.port.readBytes();
        } catch (SerialPortException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static int getAvailableBytes() throws SerialPortException {
        return SerialLink.port.getInputBufferBytesCount();
    }

    /**
     * Sends command 0x11 with one payload byte holding the low eight bits of index, e.g. index 3
     * gives 11 01 03 13.
     */
    public static boolean sendIndex(int index) {
        try {
            SerialPort currentPort = SerialLink.port;
            byte[] tmp = new byte[4];
            tmp[0] = (byte) 0x11;
            tmp[1] = 1; // fixed len 1
            tmp[2] = (byte) index;
            tmp[3] = (byte) (tmp[0] ^ tmp[1] ^ tmp[2]);
            currentPort.writeBytes(tmp);
            return true;
        } catch (SerialPortException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Splits the index range over two commands: below 255 sends 0x04 with the index, otherwise
     * 0x08 with index minus 255, so 300 goes out as 08 01 2D 24 and 255 as 08 01 00 09.
     */
    public static boolean sendReadRequest(int index) {
        try {
            SerialPort currentPort = SerialLink.port;
            byte[] tmp = new byte[4];
            if (index < 255) {
                tmp[0] = (byte) 0x04;
            } else {
                tmp[0] = (byte) 0x08;
                index -= 255; // subtract max index
            }
            tmp[1] = 1;
            tmp[2] = (byte) index;
            tmp[3] = (byte) (tmp[0] ^ tmp[1] ^ tmp[2]);
            // Unlike the other senders, this returns the success flag from writeBytes itself.
            return currentPort.writeBytes(tmp);
        } catch (SerialPortException ex) {
            ex.printStackTrace(System.out);
            return false;
        }
    }

    /**
     * Frames with no payload are three bytes long, and their checksum equals the command byte.
     */
    public static boolean sendRestart() {
        try {
            byte[] tmp = new byte[3];
            tmp[0] = (byte) 0x0C;
            tmp[1] = 0;
            tmp[2] = (byte) (tmp[0] ^ tmp[1]);
            SerialLink.port.writeBytes(tmp);
            return true;
        } catch (SerialPortException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public static boolean sendWhoIs() {
        try {
            byte[] tmp = new byte[3];
            tmp[0] = (byte) 0xB0;
            tmp[1] = 0;
            tmp[2] = (byte) (tmp[0] ^ tmp[1]);
            SerialLink.port.writeBytes(tmp);
            return true;
        } catch (SerialPortException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public static boolean sendJump() {
        try {
            byte[] tmp = new byte[3];
            tmp[0] = (byte) 0xB5;
            tmp[1] = 0;
            tmp[2] = (byte) (tmp[0] ^ tmp[1]);
            SerialLink.port.writeBytes(tmp);
            return true;
        } catch (SerialPortException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Sends 0xB6 with the parameter as its only payload byte, then pauses 50 ms; the broad catch
     * also turns an interrupted sleep into false.
     */
    public static boolean sendBootParameter(byte param) {
        try {
            byte[] tmp = new byte[4];
            tmp[0] = (byte) 0xB6;
            tmp[1] = 1;
            tmp[2] = param;
            tmp[3] = (byte) (tmp[0] ^ tmp[1] ^ tmp[2]);
            SerialLink.port.writeBytes(tmp);
            Thread.sleep(50);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public static boolean sendHeaderRequest() {
        try {
            byte[] tmp = new byte[3];
            tmp[0] = (byte) 0xB1;
            tmp[1] = 0;
            tmp[2] = (byte) (tmp[0] ^ tmp[1]);
            SerialLink.port.writeBytes(tmp);
            return true;
        } catch (SerialPortException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Payload is a 0xCC marker followed by count as a big-endian 16-bit value, e.g. 300 gives CC
     * 01 2C; higher bits of count are dropped.
     */
    public static boolean sendBlockCount(int count) {
        try {
            byte[] tmp = new byte[6];
            tmp[0] = (byte) 0xB2;
            tmp[1] = 3;

            tmp[2] = (byte) 0xCC;
            tmp[3] = (byte) (count >> 8);
            tmp[4] = (byte) count;
            tmp[5] = (byte) (tmp[0] ^ tmp[1] ^ tmp[2] ^ tmp[3] ^ tmp[4]);

            SerialLink.port.writeBytes(tmp);
            return true;
        } catch (SerialPortException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Block frames put a two-byte big-endian length after 0xB3 instead of a single length byte, so
     * the frame is len plus 4 bytes and the checksum covers both length bytes.
     */
    public static boolean sendBlock(byte[] data) {
        try {
            int len = data.length;
            byte[] tmp = new byte[len + 4];
            int ptr = 0;
            tmp[ptr++] = (byte) 0xB3;
            tmp[ptr++] = (byte) (len >> 8);
            tmp[ptr++] = (byte) len;
            for (int i = 0; i < data.length; i++) {
                tmp[ptr++] = (byte) data[i];
            }
            byte chksum = tmp[0];
            for (int i = 1; i < ptr; i++) {
                chksum = (byte) (chksum ^ tmp[i]);
            }
            tmp[ptr] = chksum;
            SerialLink.port.writeBytes(tmp);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
            return false;
        }
    }

    /**
     * Payload is the name bytes, a zero, the data and another zero; the length byte counts name,
     * data and both zeros, truncated to eight bits.
     */
    public static boolean sendNamedFrame(String name, byte[] data) {
        try {
            SerialPort currentPort = SerialLink.port;
            byte[] tmp = new byte[data.length + name.length() + 5];
            int ptr = 0;
            tmp[ptr++] = (byte) 0x17;
            byte chksum = tmp[0];
            tmp[ptr++] = (byte) (data.length + name.length() + 2);
            for (int i = 0; i < name.getBytes().length; i++) {
                tmp[ptr++] = name.getBytes()[i];
            }
            tmp[ptr++] = 0;
            for (int i = 0; i < data.length; i++) {
                tmp[ptr++] = data[i];
            }
            tmp[ptr++] = 0;
            for (int i = 1; i < ptr; i++) {
                chksum = (byte) (chksum ^ tmp[i]);
            }
            tmp[ptr] = (byte) chksum;
            currentPort.writeBytes(tmp);
            return true;
        } catch (SerialPortException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Reads and discards input retries times with a 10 ms pause after each read; any exception
     * just ends the loop early.
     */
    public static void drainReads(int retries, long timeout) {
        try {
            while (retries > 0) {
                SerialLink.readResponse();
                retries--;
                Thread.sleep(10);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Sleeps 10 ms, takes one read and scans it for a valid frame of the requested type, returning
     * null if none is found or the thread is interrupted; since rxTimeout starts at 1, the loop
     * makes a single attempt.
     */
    public static SerialLink awaitPacket(byte type) {
        try {
            Thread.sleep(10);
            int rxTimeout = 1;
            byte[] buffer;
            while (rxTimeout > 0) {
                if ((buffer = SerialLink.readResponse()) != null) {
                    int toread = 0;
                    int crc = 0;
                    ParseState state = ParseState.WAIT_CMD;
                    SerialLink serialMes = new SerialLink();

                    for (int i = 0; i < buffer.length; i++) {
                        switch (state) {
                            case WAIT_CMD:
                                //We need a register command
                                if ((buffer[i] & 0xFF) >= 2 && (buffer[i] & 0xFF) <= 181) {
                                    state = ParseState.WAIT_LEN;
                                    serialMes.type = buffer[i];
                                    crc = buffer[i];
                                }
                                break;
                            case WAIT_LEN:
                                serialMes.len = buffer[i];
                                // With a zero length the parser goes straight to the checksum,
                                // which must then equal the type byte.
                                if (serialMes.len == 0) {
                                    state = ParseState.WAIT_CHKSUM;
                                    break;
                                } else {
                                    crc ^= buffer[i];
                                    toread = 0;
                                    state = ParseState.WAIT_DATA;
                                }
                                break;
                            case WAIT_DATA:
                                toread++;
                                // toread counts the bytes stored so far, so the current byte lands
                                // at index toread - 1.
                                if (toread >= serialMes.len) {
                                    state = ParseState.WAIT_CHKSUM;
                                }
                                crc ^= buffer[i];
                                serialMes.data[toread - 1] = buffer[i];
                                break;
                            case WAIT_CHKSUM:
                                // Example: 05 01 10 14 parses as type 5 with one data byte 0x10,
                                // and 05 ^ 01 ^ 10 = 14 matches; both sides are sign-extended, so
                                // the int comparison agrees with a byte comparison.
                                if (buffer[i] != crc) {
                                    //Il checksum non torna
                                    //rimuovo frame e riprovo
                                    state = ParseState.WAIT_FREE;
                                    break;
                                }
                                state = ParseState.WAIT_CMD;
                                // A valid frame of another type is passed over and scanning
                                // continues in the same buffer.
                                if (serialMes.type == type) {
                                    return serialMes; //trovato!
                                } else {
                                    break;
                                }
                            // After a checksum mismatch, the byte following it is dropped before
                            // the parser looks for a command again.
                            case WAIT_FREE:
                                state = ParseState.WAIT_CMD;
                                break;
                            default:
                                break;
                        }
                    }
                }
                Thread.sleep(10);
                rxTimeout--;
            }
            return null;
        } catch (InterruptedException ex) {
            return null;
        }
    }

    /**
     * Returns the MD5 of the message's bytes in the platform default charset as 32 lowercase hex
     * digits, or null if MD5 is unavailable.
     */
    public static String md5Hex(String message) {
        try {
            MessageDigest md
                    = MessageDigest.getInstance("MD5");
            md.update(message.getBytes());
            byte[] digest = md.digest();
            StringBuffer hexString = new StringBuffer();
            for (byte aMessageDigest : digest) {
                hexString.append(String.format("%02x", 0xFF & aMessageDigest));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException ex) {
            return null;
        }
    }
}
