package board;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Stand-in for the motor-controller board, not its firmware: one board model that both programs
 * talk to, over a serial port (the board starts socat, which links a pty as e.g. /dev/ttyS50 and
 * bridges it to a TCP port here) and over UDP (one datagram answers one datagram). It speaks the
 * frames the programs send, [type][len][data][xor] (a firmware block has a two-byte length),
 * checks every checksum, keeps what is written and returns it. Its header, versions and
 * registers come from stubs/board.properties.
 *
 * The application answers register reads, field reads and writes by name and by index, FILE
 * blocks, the database version and the reboot reason. A restart (0x0C) passes through the BIOS,
 * which waits bios.window ms for a host: a BIOS command holds it there, else the application
 * starts again. In the BIOS the board answers who-is (0xBB), its header, the block count and the
 * blocks, the boot parameter and go. With a BIOS under 2.0 the board has the raw bootloader
 * instead: 0xC2 gives the header, 0xCC 'K', then each streamed block 'K' or 'N'.
 *
 * The serial port of a board with a BIOS is its USB port: each time its firmware starts (a
 * restart, the reboot into the BIOS, the jump to the application, the application at the end of
 * the BIOS window) the port goes away and comes back under the same name a moment later.
 *
 *   java -cp target/test-classes board.Board serial /dev/ttyS50
 *   java -cp target/test-classes board.Board udp 5011 5012   (one board a port)
 */
public final class Board {
	public enum Mode { APP, WINDOW, BIOS, LOADER }

	private final Properties settings;
	private final List<Register> registers = new ArrayList<>();
	/** Flashed blocks by address. */
	public final TreeMap<Integer, byte[]> flash = new TreeMap<>();
	/** FILE fields uploaded with 0x1A, by file name. */
	public final Map<String, byte[]> files = new LinkedHashMap<>();
	/** What reached the board, e.g. "restart", "bios", "go 0", "index 1", "erase". */
	public final List<String> events = Collections.synchronizedList(new ArrayList<>());
	public volatile Mode mode = Mode.APP;

	private final ByteArrayOutputStream input = new ByteArrayOutputStream();
	private long windowEnd;
	/** Set when the firmware starts: a restart, the BIOS, the application. */
	private boolean started;
	private long lastByte;
	private boolean streaming;
	private int blocksExpected = -1;
	private int bootParameter;
	private int rebootReason = 0x01;
	private int databaseIndex;
	private String fileName;
	private ByteArrayOutputStream fileData;

	public Board(Properties settings) {
		this.settings = settings;
		loadRegisters();
	}

	/** The settings of stubs/board.properties. */
	public static Properties defaults() throws IOException {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(System.getProperty("board.settings", "stubs/board.properties"))) {
			p.load(in);
		}
		return p;
	}

	private void loadRegisters() {
		registers.clear();
		for (int i = 0; settings.getProperty("register." + i) != null; i++)
			registers.add(new Register(i, settings.getProperty("register." + i).split(";", -1)));
		register("BIOSVer").text = settings.getProperty("bios.version");
	}

	private float setting(String key) {
		return Float.parseFloat(settings.getProperty(key));
	}

	private boolean hasBios() {
		return setting("bios.version") >= 2;
	}

	public synchronized Register register(String name) {
		for (Register r : registers)
			if (r.name.equals(name))
				return r;
		return null;
	}

	/** The parameters (the registers saved and restored) by name, as a named read gives them. */
	public synchronized Map<String, String> parameters() {
		Map<String, String> values = new LinkedHashMap<>();
		for (Register r : registers)
			if (r.parameter)
				values.put(r.name, r.namedText());
		return values;
	}

	/** The 19-byte hardware header: 'V', micro id, model, revision and version text. */
	public byte[] header() {
		byte[] h = "V1 ?XXX-R-v0.00    ".getBytes();
		h[2] = (byte) Integer.parseInt(settings.getProperty("header.id"), 16);
		System.arraycopy(settings.getProperty("header.model").getBytes(), 0, h, 4, 3);
		h[8] = (byte) settings.getProperty("header.revision").charAt(0);
		System.arraycopy(settings.getProperty("header.version").getBytes(), 0, h, 11, 4);
		return h;
	}

	/** All flashed bytes in address order. */
	public synchronized byte[] flashImage() {
		return image(flash);
	}

	static byte[] image(TreeMap<Integer, byte[]> flash) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		flash.values().forEach(out::writeBytes);
		return out.toByteArray();
	}

	public synchronized void restart() {
		events.add("restart");
		rebootReason = 0x08;
		mode = Mode.WINDOW;
		started = true;
		windowEnd = System.currentTimeMillis() + (long) setting("bios.window");
	}

	private void startApplication() {
		mode = Mode.APP;
		streaming = false;
		started = true;
	}

	/**
	 * Whether the firmware of a board with a BIOS started since the last call, the application
	 * at the end of the BIOS window included: its USB port goes away then.
	 */
	synchronized boolean firmwareStarted() {
		if (mode == Mode.WINDOW && System.currentTimeMillis() > windowEnd)
			startApplication();
		boolean drop = started && hasBios();
		started = false;
		if (drop)
			input.reset();
		return drop;
	}

	// FRAMES

	static byte xor(byte[] b, int from, int to) {
		byte x = 0;
		for (int i = from; i < to; i++)
			x ^= b[i];
		return x;
	}

	static byte[] frame(int type, byte... data) {
		byte[] out = new byte[data.length + 3];
		out[0] = (byte) type;
		out[1] = (byte) data.length;
		System.arraycopy(data, 0, out, 2, data.length);
		out[out.length - 1] = xor(out, 0, out.length - 1);
		return out;
	}

	/** One datagram: its frames are answered, and what is left of it is dropped. */
	public synchronized byte[] datagram(byte[] data) {
		input.reset();
		byte[] reply = feed(data);
		input.reset();
		return reply;
	}

	/** Bytes from the serial line; returns the bytes the board writes back. */
	public synchronized byte[] feed(byte[] data) {
		long now = System.currentTimeMillis();
		if (mode == Mode.WINDOW && now > windowEnd)
			startApplication();
		if (mode == Mode.LOADER && streaming && now - lastByte > setting("loader.idle"))
			startApplication();
		lastByte = now;
		input.writeBytes(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] in = input.toByteArray();
		int used = (mode == Mode.LOADER || (mode == Mode.WINDOW && !hasBios())) ? loader(in, out) : frames(in, out);
		input.reset();
		input.write(in, used, in.length - used);
		return out.toByteArray();
	}

	private int frames(byte[] in, ByteArrayOutputStream out) {
		int i = 0;
		while (i + 2 < in.length) {
			int type = in[i] & 0xFF;
			int start = (type == 0xB3) ? i + 3 : i + 2;
			if (start > in.length)
				break;
			int len = (type == 0xB3) ? ((in[i + 1] & 0xFF) << 8 | (in[i + 2] & 0xFF)) : in[i + 1] & 0xFF;
			if (type == 0) {
				i++;
				continue;
			}
			if (start + len >= in.length)
				break;
			if (xor(in, i, start + len) != in[start + len]) {
				// a block that did not arrive whole is asked again; anything else resynchronises
				if (type == 0xB3 && mode != Mode.APP) {
					out.writeBytes(frame(0xB3, (byte) 'N'));
					i = start + len + 1;
				} else {
					i++;
				}
				continue;
			}
			out.writeBytes(handle(type, Arrays.copyOfRange(in, start, start + len)));
			i = start + len + 1;
		}
		return Math.min(i, in.length);
	}

	private byte[] handle(int type, byte[] d) {
		boolean bios = mode != Mode.APP;
		if (mode == Mode.WINDOW && (type >= 0xB1 && type <= 0xB6))
			mode = Mode.BIOS; // a BIOS command holds the BIOS
		switch (type) {
		case 0x04:
		case 0x08:
			return read((d[0] & 0xFF) + (type == 0x08 ? 255 : 0), type, bios);
		case 0x0C:
			restart();
			return new byte[0];
		case 0xB0:
			return bios ? frame(0xB0, (byte) 0xBB) : frame(0xB0);
		case 0xB4:
			return frame(0xB4, (byte) rebootReason);
		case 0xB6:
			if (!bios && hasBios()) {
				events.add("bios");
				rebootReason = 0x02;
				mode = Mode.BIOS;
				started = true;
			} else if (bios) {
				bootParameter = d[0];
			}
			return new byte[0];
		}
		return bios ? biosFrame(type, d) : applicationFrame(type, d);
	}

	private byte[] biosFrame(int type, byte[] d) {
		switch (type) {
		case 0xB1:
			return frame(0xB1, header());
		case 0xB2:
			if ((d[0] & 0xFF) != 0xCC)
				return frame(0xB2, (byte) 'N');
			blocksExpected = (d[1] & 0xFF) << 8 | (d[2] & 0xFF);
			flash.clear();
			events.add("erase flash");
			return frame(0xB2, (byte) 'K');
		case 0xB3:
			if (blocksExpected < 0)
				return frame(0xB3, (byte) 'E');
			if (flash.size() >= blocksExpected)
				return frame(0xB3, (byte) 'W');
			return frame(0xB3, (byte) store(d));
		case 0xB5:
			events.add("go " + bootParameter);
			if (bootParameter == 2) {
				loadRegisters();
				events.add("erase");
			}
			startApplication();
			blocksExpected = -1;
			return new byte[0];
		}
		return new byte[0];
	}

	/** Keeps a block [address 3][length 2][data][checksum] whose bytes sum to 0: 'K', else 'N'. */
	private char store(byte[] block) {
		int sum = 0;
		for (byte b : block)
			sum += b & 0xFF;
		int length = block.length < 6 ? -1 : (block[3] & 0xFF) << 8 | (block[4] & 0xFF);
		if ((sum & 0xFF) != 0 || length != block.length - 6)
			return 'N';
		int address = (block[0] & 0xFF) << 16 | (block[1] & 0xFF) << 8 | (block[2] & 0xFF);
		flash.put(address, Arrays.copyOfRange(block, 5, 5 + length));
		return 'K';
	}

	private byte[] applicationFrame(int type, byte[] d) {
		boolean named = Boolean.parseBoolean(settings.getProperty("named"));
		switch (type) {
		case 0x13:
			return frame(0x12, (settings.getProperty("database.version") + "\0").getBytes());
		case 0x11:
			databaseIndex = d[0];
			events.add("index " + databaseIndex);
			return new byte[0];
		case 0x16: {
			String name = cString(d, 0);
			Register r = register(name);
			if (r == null)
				return new byte[0];
			if (!named)
				return frame(0x01, concat(new byte[] { (byte) r.index }, r.format == 4 ? Arrays.copyOf(r.text.getBytes(), 32) : r.bytes()));
			return frame(0x16, (name + "\0" + r.namedText() + "\0").getBytes());
		}
		case 0x17: {
			String name = cString(d, 0);
			Register r = register(name);
			if (r == null)
				return new byte[0];
			byte[] value = Arrays.copyOfRange(d, name.getBytes().length + 1, d.length - 1);
			if (named)
				r.setNamedText(new String(value));
			else
				r.setBytes(value);
			return frame(0x02, (byte) r.index);
		}
		case 0x02:
		case 0x06: {
			int index = (d[0] & 0xFF) + (type == 0x06 ? 255 : 0);
			if (index >= registers.size())
				return new byte[0];
			registers.get(index).setBytes(Arrays.copyOfRange(d, 1, d.length));
			return frame(type, d[0]);
		}
		case 0x1A:
			return frame(0x1A, fileBlock((d[0] & 0xFF) << 8 | (d[1] & 0xFF), (d[2] & 0xFF) << 8 | (d[3] & 0xFF),
					Arrays.copyOfRange(d, 4, d.length - 1)).getBytes());
		}
		return new byte[0];
	}

	/** Block 0 names the file, the next ones carry it 8 bytes at a time up to size bytes. */
	private String fileBlock(int block, int size, byte[] data) {
		if (block == 0) {
			fileName = new String(data);
			fileData = new ByteArrayOutputStream();
			return "OK";
		}
		if (fileData == null || block != fileData.size() / 8 + 1)
			return "KO";
		fileData.writeBytes(data);
		if (fileData.size() >= size)
			files.put(fileName, Arrays.copyOf(fileData.toByteArray(), size));
		return "OK";
	}

	private byte[] read(int index, int type, boolean bios) {
		if (index >= registers.size())
			return bios ? new byte[0] : frame(0x08);
		// the BIOS knows the version registers only
		if (bios && index > 5)
			return new byte[0];
		return frame(type, registers.get(index).record());
	}

	/** The raw bootloader of boards without BIOS: unframed bytes. */
	private int loader(byte[] in, ByteArrayOutputStream out) {
		int i = 0;
		// a lone 0xCC between blocks is the handshake again
		boolean handshake = in.length == 1 && (in[0] & 0xFF) == 0xCC;
		while (i < in.length) {
			if (!streaming || handshake) {
				int b = in[i++] & 0xFF;
				if (b == 0xC2) {
					mode = Mode.LOADER;
					out.writeBytes(header());
				} else if (b == 0xCC && mode == Mode.LOADER) {
					if (!streaming) {
						flash.clear();
						events.add("erase flash");
					}
					streaming = true;
					out.write('K');
				}
				continue;
			}
			if (in.length - i < 5)
				break;
			int end = i + 5 + ((in[i + 3] & 0xFF) << 8 | (in[i + 4] & 0xFF)) + 1;
			if (end > in.length)
				break;
			out.write(store(Arrays.copyOfRange(in, i, end)));
			i = end;
		}
		return i;
	}

	static String cString(byte[] d, int from) {
		int end = from;
		while (end < d.length && d[end] != 0)
			end++;
		return new String(d, from, end - from);
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] out = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}

	/** One register: its record as SerialProtocol.parseVariable reads it, and its value. */
	public final class Register {
		final int index;
		final String name, description, unit;
		final int format, sign, precision, coefficient;
		final boolean parameter;
		/** The value low byte first (formats 0 to 3), or the text (format 4). */
		byte[] value = new byte[4];
		String text = "";

		Register(int index, String[] f) {
			this.index = index;
			name = f[0];
			format = Integer.parseInt(f[1]);
			sign = Integer.parseInt(f[2]);
			parameter = f[3].equals("1");
			precision = Integer.parseInt(f[4]);
			coefficient = Integer.parseInt(f[5]);
			description = f[7];
			unit = f[8];
			if (format == 4)
				text = f[6];
			else if (format == 3)
				setRaw(Float.floatToIntBits(Float.parseFloat(f[6])));
			else
				setRaw(f[6].startsWith("0x") ? Long.parseLong(f[6].substring(2), 16) : Long.parseLong(f[6]));
		}

		int size() {
			return format == 0 ? 1 : format == 1 ? 2 : 4;
		}

		void setRaw(long raw) {
			value = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) raw).array();
		}

		/** The value as an integer, sign-extended for signed registers. */
		public long raw() {
			long raw = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
			int unused = 64 - 8 * size();
			raw = (raw << unused) >>> unused;
			return sign == 0 ? (raw << unused) >> unused : raw;
		}

		public float asFloat() {
			return format == 3 ? Float.intBitsToFloat((int) raw()) : raw();
		}

		byte[] bytes() {
			return Arrays.copyOf(value, size());
		}

		/** Bytes as written by index: low byte first, or text up to its NUL. */
		void setBytes(byte[] data) {
			if (format == 4)
				text = cString(data, 0);
			else
				value = Arrays.copyOf(Arrays.copyOf(data, Math.min(data.length, size())), 4);
		}

		private float scale() {
			return coefficient == 255 ? 1 : registers.get(coefficient).asFloat();
		}

		/** The value as a named read gives it: text, or the number times its coefficient. */
		public String namedText() {
			if (format == 4)
				return text;
			if (format == 3 || coefficient != 255)
				return String.valueOf(asFloat() * scale());
			return String.valueOf((int) raw());
		}

		/** A value written by name: text, "0x" hex, or a number divided by its coefficient. */
		void setNamedText(String v) {
			if (format == 4)
				text = v;
			else if (v.toLowerCase().startsWith("0x"))
				setRaw(Long.parseLong(v.substring(2), 16));
			else if (format == 3)
				setRaw(Float.floatToIntBits(Float.parseFloat(v.replace(',', '.')) / scale()));
			else
				setRaw(Math.round(Double.parseDouble(v.replace(',', '.')) / scale()));
		}

		byte[] record() {
			ByteArrayOutputStream r = new ByteArrayOutputStream();
			r.write(index < 255 ? index : index - 255);
			r.write(parameter ? 1 : 0);
			r.write(sign);
			r.write(format);
			r.write(0); // saved
			r.write(precision);
			r.writeBytes(format == 4 ? (text + "\0").getBytes() : bytes());
			r.writeBytes((description + "\0" + name + "\0").getBytes());
			r.write(coefficient);
			return r.toByteArray();
		}
	}

	// LINKS

	private volatile Process socat;

	/**
	 * The serial port: socat links a pty at port and connects it to this board. When the
	 * firmware starts the port goes away and comes back 700 ms later.
	 */
	public Thread serveSerial(String port) throws IOException {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			if (socat != null)
				socat.destroy();
		}));
		return start(() -> {
			while (true) {
				try {
					new File(port).delete();
					socat = new ProcessBuilder("socat", "PTY,link=" + port + ",raw,echo=0", "TCP:127.0.0.1:" + server.getLocalPort())
							.inheritIO().start();
					try (Socket line = server.accept()) {
						line.setSoTimeout(50);
						serve(line.getInputStream(), line.getOutputStream());
					} catch (IOException e) {
						// socat went away
					}
					socat.destroy();
					socat.waitFor();
					Thread.sleep(700);
					firmwareStarted(); // what started while the port was away
				} catch (IOException | InterruptedException e) {
					return;
				}
			}
		});
	}

	/** Answers the line until the firmware starts or socat goes away. */
	private void serve(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[4096];
		while (!firmwareStarted()) {
			int n;
			try {
				n = in.read(buf);
			} catch (SocketTimeoutException e) {
				continue;
			}
			if (n < 0)
				return;
			out.write(feed(Arrays.copyOf(buf, n)));
			out.flush();
		}
	}

	public Thread serveUdp(DatagramSocket socket) {
		return start(() -> {
			byte[] buf = new byte[4096];
			while (!socket.isClosed()) {
				try {
					DatagramPacket request = new DatagramPacket(buf, buf.length);
					socket.receive(request);
					byte[] reply = datagram(Arrays.copyOf(buf, request.getLength()));
					if (reply.length > 0)
						socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
				} catch (IOException e) {
					// closed
				}
			}
		});
	}

	private static Thread start(Runnable r) {
		Thread t = new Thread(r, "board");
		t.setDaemon(true);
		t.start();
		return t;
	}

	public static void main(String[] args) throws Exception {
		InetAddress local = InetAddress.getLoopbackAddress();
		List<Thread> links = new ArrayList<>();
		for (int i = 1; i < args.length; i++) {
			Board board = new Board(defaults());
			links.add(args[0].equals("serial") ? board.serveSerial(args[i])
					: board.serveUdp(new DatagramSocket(Integer.parseInt(args[i]), local)));
			System.out.println("board on " + args[i] + " (" + args[0] + ")");
		}
		for (Thread t : links)
			t.join();
	}
}
