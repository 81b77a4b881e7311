package it.sirius.device;

import it.sirius.FrameCodec;
import it.sirius.settings.RegisterValue;

import java.util.Arrays;

/**
 * The frames sent to a board over serial and UDP, [type][len][payload][xor] with xor the XOR of
 * every byte before it (a firmware block carries a two-byte length), the parse of the frames it
 * answers, and one host of the Ethernet IP list ("host:port" and its parameter file).
 */
public final class PacketCodec {
	public String address;
	public String paramFile;
	public boolean reachable;
	public boolean done;

	public PacketCodec(String address, String paramFile) {
		this.address = address;
		this.paramFile = paramFile;
	}

	private static byte xor(byte[] bytes, int from, int to) {
		byte x = 0;
		for (int i = from; i < to; i++)
			x ^= bytes[i];
		return x;
	}

	private static byte[] frame(int type, byte... payload) {
		byte[] out = new byte[payload.length + 3];
		out[0] = (byte) type;
		out[1] = (byte) payload.length;
		System.arraycopy(payload, 0, out, 2, payload.length);
		out[out.length - 1] = xor(out, 0, out.length - 1);
		return out;
	}

	/**
	 * Reads register index: 0x04 below 255, 0x08 with index minus 255 from there on.
	 */
	public static byte[] buildReadRequest(int index) {
		return (index < 255) ? frame(0x04, (byte) index) : frame(0x08, (byte) (index - 255));
	}

	/**
	 * Selects database index: 1 before writes, 0 after.
	 */
	public static byte[] buildIndexCommand(int index) {
		return frame(0x11, (byte) index);
	}

	/**
	 * Restarts the board.
	 */
	public static byte[] buildRestart() {
		return frame(0x0C);
	}

	/**
	 * Who is: the BIOS answers 0xBB.
	 */
	public static byte[] buildWhoIsRequest() {
		return frame(0xB0);
	}

	/**
	 * Asks the BIOS for the 19-byte hardware header.
	 */
	public static byte[] buildHeaderRequest() {
		return frame(0xB1);
	}

	/**
	 * Announces the number of firmware blocks to the BIOS.
	 */
	public static byte[] buildBlockCount(int count) {
		return frame(0xB2, (byte) 0xCC, (byte) (count >> 8), (byte) count);
	}

	/**
	 * Asks for the reboot reason.
	 */
	public static byte[] buildRebootReasonRequest() {
		return frame(0xB4);
	}

	/**
	 * Jump: the BIOS acts on the boot parameter.
	 */
	public static byte[] buildJump() {
		return frame(0xB5);
	}

	/**
	 * Boot parameter (0 start, 1 wait, 2 erase); the application reboots into the BIOS on it.
	 */
	public static byte[] buildBootParameter(byte param) {
		return frame(0xB6, param);
	}

	/**
	 * Writes a field by name: name\0value\0.
	 */
	public static byte[] buildNamed(String name, byte[] value) {
		byte[] payload = Arrays.copyOf(name.getBytes(), name.getBytes().length + value.length + 2);
		System.arraycopy(value, 0, payload, name.getBytes().length + 1, value.length);
		return frame(0x17, payload);
	}

	/**
	 * One firmware block: 0xB3, its length in two bytes, the block and the checksum.
	 */
	public static byte[] encodePacket(byte[] block) {
		byte[] out = new byte[block.length + 4];
		out[0] = (byte) 0xB3;
		out[1] = (byte) (block.length >> 8);
		out[2] = (byte) block.length;
		System.arraycopy(block, 0, out, 3, block.length);
		out[out.length - 1] = xor(out, 0, out.length - 1);
		return out;
	}

	/**
	 * The first frame of type token in buffer, or null. Frames of other types are stepped over
	 * whole; where the checksum fails, the search goes on from the next byte.
	 */
	public static FrameCodec parseFrame(byte[] buffer, byte token) {
		int i = 0;
		while (i + 2 < buffer.length) {
			int end = i + 2 + (buffer[i + 1] & 0xFF);
			if (buffer[i] != 0 && end < buffer.length && xor(buffer, i, end) == buffer[end]) {
				if (buffer[i] == token)
					return new FrameCodec(token, Arrays.copyOfRange(buffer, i + 2, end));
				i = end + 1;
			} else {
				i++;
			}
		}
		return null;
	}

	/**
	 * Adds the register a database read received; a record that does not parse is left out.
	 */
	public static void addDatabaseEntry(FrameCodec frame, DeviceProbe probe) {
		RegisterValue entry = SerialProtocol.parseVariable(frame, probe.isLoaded());
		if (entry != null)
			probe.addEntry(entry);
	}
}
