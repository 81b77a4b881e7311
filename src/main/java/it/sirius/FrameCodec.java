package it.sirius;

import it.sirius.serial.SerialLink;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A frame received from a board, [type][len][len data bytes][xor], and the helpers the links
 * share: hex text, files, addresses and the CiA link, which carries one CAN frame a text line
 * over TCP (node requests on 0x601, replies on 0x581).
 */
public final class FrameCodec {
	public byte type;
	public int len;
	public byte[] data;

	public static final int REQUEST_ID = 0x601;
	public static final int REPLY_ID = 0x581;

	public FrameCodec(byte type, byte[] data) {
		this.type = type;
		this.len = data.length;
		this.data = data;
	}

	// HEX

	public static String toHex(byte b) {
		return String.format("%02X", b & 0xFF);
	}

	/**
	 * Upper-case hex digits, with a space after each byte when spaced is set.
	 */
	public static String toHex(byte[] bytes, boolean spaced) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(toHex(b)).append(spaced ? " " : "");
		return sb.toString().trim();
	}

	public static String toHex(byte[] bytes) {
		return toHex(bytes, false);
	}

	public static byte[] hexToBytes(String hex) {
		// Odd-length hex is left-padded with '0', e.g. "ABC" becomes bytes 0A BC.
		if (hex.length() % 2 != 0) {
			hex = "0" + hex;
		}

		int len = hex.length();
		byte[] data = new byte[len / 2];

		for (int i = 0; i < len; i += 2) {

			data[(i / 2)] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
		}

		return data;
	}

	public static byte parseHexByte(String hex) {
		return hexToBytes(hex)[0];
	}

	public static String padLeft(String text, char pad, int length) {
		while (text.length() < length)
			text = pad + text;
		return text;
	}

	public static byte[] reverseBytes(byte[] bytes) {
		byte[] out = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			out[i] = bytes[bytes.length - 1 - i];
		return out;
	}

	// FILES

	public static void writeFile(String fileName, String text) throws IOException {
		try (Writer out = new FileWriter(fileName)) {
			out.write(text);
		}
	}

	/**
	 * The stream in chunks of size values, the last one padded with zeros.
	 */
	public static int[][] readChunks(InputStream in, int size) throws IOException {
		byte[] bytes = in.readAllBytes();
		int[][] chunks = new int[(bytes.length + size - 1) / size][size];
		for (int i = 0; i < bytes.length; i++)
			chunks[i / size][i % size] = bytes[i] & 0xFF;
		return chunks;
	}

	/**
	 * True when the file's "MD5<TAB>hash" line holds the MD5 of all the text before it, as
	 * ReadValuesWorker saves the CiA values. A file without that line throws.
	 */
	public static boolean verifyMd5(String fileName) throws IOException {
		String text;
		try (InputStream in = new FileInputStream(fileName)) {
			text = new String(in.readAllBytes());
		}
		int md5Line = text.lastIndexOf("MD5\t");
		if (md5Line == -1)
			throw new IOException("no MD5 line");
		return SerialLink.md5Hex(text.substring(0, md5Line)).equals(text.substring(md5Line + 4).trim());
	}

	// ADDRESSES

	/**
	 * "host:port", with a port from 0 to 65535.
	 */
	public static boolean isValidAddress(String address) {
		return address.matches("[^:\\s]+:\\d{1,5}") && Integer.parseInt(address.substring(address.indexOf(":") + 1)) <= 65535;
	}

	/**
	 * Sends "DISCOVER" to Loader.discoveryAddress (ETH_DISCOVERY: a broadcast "address:port" in the
	 * field) and returns the "address:port" every gateway answers within a second.
	 */
	public static String[] discoverHosts() {
		ArrayList hosts = new ArrayList();
		if (isValidAddress(Loader.discoveryAddress)) {
			try (DatagramSocket socket = new DatagramSocket()) {
				socket.setBroadcast(true);
				socket.setSoTimeout(1000);
				byte[] request = "DISCOVER".getBytes();
				String host = Loader.discoveryAddress.substring(0, Loader.discoveryAddress.indexOf(":"));
				int port = Integer.parseInt(Loader.discoveryAddress.substring(Loader.discoveryAddress.indexOf(":") + 1));
				socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(host), port));
				while (true) {
					DatagramPacket reply = new DatagramPacket(new byte[256], 256);
					socket.receive(reply);
					String found = new String(reply.getData(), 0, reply.getLength()).trim();
					if (isValidAddress(found) && !hosts.contains(found))
						hosts.add(found);
				}
			} catch (IOException e) {
				// The receive timeout ends the wait.
			}
		}
		return (String[]) hosts.toArray(new String[0]);
	}

	/**
	 * The micro type of a descriptor key, e.g. "FD" gives 0xFD.
	 */
	public static int parseMicroType(String key) {
		return Integer.parseInt(key.trim(), 16);
	}

	// CIA LINK

	/**
	 * One CAN frame as a text line: the id in two bytes, then the data bytes, in hex.
	 */
	public static String encodeFrame(int id, byte[] data) {
		byte[] frame = new byte[data.length + 2];
		frame[0] = (byte) (id >> 8);
		frame[1] = (byte) id;
		System.arraycopy(data, 0, frame, 2, data.length);
		return toHex(frame);
	}

	/**
	 * The id bytes and the data bytes of a text line.
	 */
	public static byte[] toBytes(String line) {
		return hexToBytes(line.trim());
	}

	/**
	 * The first data byte (the SDO command) of a line sent by id, else -1.
	 */
	public static byte decodeByte(String line, int id) {
		byte[] frame = toBytes(line);
		return (((frame[0] & 0xFF) << 8 | (frame[1] & 0xFF)) == id && frame.length > 2) ? frame[2] : -1;
	}

	/**
	 * Data bytes 4 to 7 of a line: the value an SDO reply carries.
	 */
	public static byte[] decodePayload(String line) {
		return Arrays.copyOfRange(toBytes(line), 6, 10);
	}

	/**
	 * Reads the node's reply line and returns its SDO command, or -1 when none came.
	 */
	public static byte readAck(Socket socket) throws IOException {
		String line = readLine(socket);
		return (line == null || line.trim().isEmpty()) ? -1 : decodeByte(line, REPLY_ID);
	}

	private static String readLine(Socket socket) throws IOException {
		InputStream in = socket.getInputStream();
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) != -1 && c != '\n')
			line.append((char) c);
		return (c == -1 && line.length() == 0) ? null : line.toString();
	}

	/**
	 * One SDO request on program control (object 0x1F51 sub 1) and the node's reply line.
	 */
	private static byte[] programControl(String ip, String port, int command, int value, int connectTimeout) throws IOException {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(ip, Integer.parseInt(port)), connectTimeout);
			socket.setSoTimeout(Loader.socketTimeout);
			new PrintWriter(socket.getOutputStream(), true).println(encodeFrame(REQUEST_ID, new byte[] { (byte) command, 0x51, 0x1F, 0x01, (byte) value, 0, 0, 0 }));
			String line = readLine(socket);
			if (line == null || decodeByte(line, REPLY_ID) == -1)
				throw new IOException("No reply from node");
			return toBytes(line);
		}
	}

	/**
	 * Writes a program control command (0 stop, 1 start, 2 reset); true when the node confirms
	 * it. The node gets Loader.timeout ms to act.
	 */
	private static boolean writeProgramControl(String ip, String port, int value) {
		boolean done = false;
		try {
			done = programControl(ip, port, 0x2F, value, Loader.socketTimeout)[2] == 0x60;
			Thread.sleep(Loader.timeout);
		} catch (Exception e) {
			if (Loader.DEBUG) e.printStackTrace(System.out);
		}
		return done;
	}

	/**
	 * Stops the program, so the node waits in its bootloader for program data.
	 */
	public static boolean rebootToBootloader(String ip, String port) {
		return writeProgramControl(ip, port, 0);
	}

	/**
	 * Starts the program.
	 */
	public static String restartHardware(String ip, String port) {
		return writeProgramControl(ip, port, 1) ? "done\n" : "Error on restarting hardware\n";
	}

	/**
	 * Resets the program, which then starts with the values written.
	 */
	public static boolean rebootAndWait(String ip, String port) {
		return writeProgramControl(ip, port, 2);
	}

	/**
	 * The program state the node reports: 0 in the bootloader, 1 running, else waiting for its
	 * configuration. Connection errors reach the caller.
	 */
	private static int readProgramState(String ip, String port, int connectTimeout) throws IOException {
		return programControl(ip, port, 0x40, 0, connectTimeout)[6];
	}

	/**
	 * True when the node answers from its bootloader.
	 */
	public static boolean pingWithTimeout(String ip, String port, int timeout) throws IOException {
		return readProgramState(ip, port, timeout) == 0;
	}

	public static boolean isRunning(String ip, String port) throws IOException {
		return readProgramState(ip, port, Loader.socketTimeout) == 1;
	}
}
