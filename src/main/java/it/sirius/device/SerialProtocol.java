package it.sirius.device;

import it.sirius.FrameCodec;
import it.sirius.Loader;
import it.sirius.settings.RegisterValue;
import it.sirius.worker.ProgressBarTask;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortTimeoutException;

/**
 * Low-level serial protocol handler for the Sirius device
 * 
 * This class provides methods to:
 * - Open/close serial ports
 * - Send commands and read responses
 * - Send framed data with checksums
 * - Read device database
 * - Query device status
 */
public class SerialProtocol {
	// Serial port instance (static - single connection)
	private static SerialPort port;
	
	private String name;
	private String value;

	/**
	 * Open serial port with specified name and baudrate
	 * 
	 * @param pName Serial port name (e.g., "COM3", "/dev/ttyUSB0")
	 * @param baudrate Baudrate
	 * @throws SerialPortException if port cannot be opened
	 */
	public static void openPort(String pName, final int baudrate) throws SerialPortException {
		
		// The field is static, so each call replaces the port for every caller.
		port = new SerialPort(pName);
		port.openPort();
		
		// A failed setParams throws, but port still holds the newly created object.
		if (port.setParams(baudrate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE, true, true) == false)
			throw new SerialPortException(pName, "openConnection", "cannot set params");
	}

	/**
	 * Check if serial port is currently open
	 * 
	 * @return true if port is open
	 */
	public static boolean isPortOpen() {
		// port is null until openPort runs, so calling this first throws NullPointerException.
		return port.isOpened();
	}
	
	/**
	 * Close the serial connection
	 * 
	 * @throws InterruptedException if thread sleep is interrupted
	 * @throws SerialPortException if port cannot be closed
	 */
	public static void closeConnection() throws InterruptedException, SerialPortException {
		// A null or closed port only prints a message and throws nothing.
		if(port != null && port.isOpened()) {
			port.closePort();
			Thread.sleep(15);	
		} else {
			System.out.println("serial port null or not opened");
		}
	}
	
	/**
	 * Read all available response bytes from serial port
	 * 
	 * @return byte array of response data or null on error
	 */
	public static byte[] readResponse() {
		
		byte[] buffer = null;

		try {
			buffer = port.readBytes();  
		} catch (SerialPortException e) {
			e.printStackTrace();
		} 
		
		// The result is null when the read raised an exception, which is only printed.
		return buffer;
	}

	/**
	 * Read a block of data
	 * 
	 * @param size Number of bytes to read (ignored)
	 * @param timeout Timeout (ignored)
	 * @return byte array with read data
	 * @throws SerialPortException if read fails
	 * @throws SerialPortTimeoutException if timeout is reached
	 */
	public static byte[] readBlock(int size, int timeout) throws SerialPortException, SerialPortTimeoutException {
		return port.readBytes(1, 50);
	}
	
	/**
	 * Read a fixed number of bytes
	 * 
	 * @param len Number of bytes to read (ignored)
	 * @return byte array with read data
	 * @throws SerialPortException if read fails
	 */
	public static byte[] readFixedBytes(int len) throws SerialPortException {
		return port.readBytes(1);
	}
	
	/**
	 * Write bytes to serial port
	 * 
	 * @param str Byte array to write
	 * @return true if write successful
	 * @throws SerialPortException if write fails
	 */
	public static boolean writeBytes(byte[] str) throws SerialPortException {
		return port.writeBytes(str);
	}
	
	/**
	 * Write a single byte to serial port
	 * 
	 * @param str Byte to write
	 * @return true if write successful
	 * @throws SerialPortException if write fails
	 */
	public static boolean writeByte(byte str) throws SerialPortException {
		return port.writeByte(str);
	}
	
	/**
	 * Get number of bytes available for reading from serial port
	 * 
	 * @return number of available bytes
	 * @throws SerialPortException if query fails
	 */
	public static int getAvailableBytes() throws SerialPortException {
		return port.getInputBufferBytesCount();
	}
	
	/**
	 * Select the database index of the device
	 * Uses buildIndexCommand() protocol framing
	 * 
	 * @param index Database index to select
	 * @return true unless the write raised an exception
	 */
	public static boolean sendIndex(int index) {
		boolean res = false;
		byte[] str;

		str = PacketCodec.buildIndexCommand(index);

		try {
			//Send command to device
			port.writeBytes(str);
			res = true;

		} catch (SerialPortException e1) {
			e1.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Ask the device for a register
	 * Uses buildReadRequest() protocol framing
	 * 
	 * @param index Register index to read
	 * @return true if send successful
	 */
	public static boolean sendReadRequest(int index) {
		boolean res = false;
		byte[] str;

		str = PacketCodec.buildReadRequest(index);

		try {
			//Send command to device
			res = port.writeBytes(str);
		} catch (SerialPortException e1) {
			e1.printStackTrace(System.out);
		}
		return res;
	}

	/**
	 * Send restart command to device
	 */
	public static boolean sendRestart() {
		boolean res = false;
		byte[] str;
		str = PacketCodec.buildRestart();

		try {
			//Send command to device
			port.writeBytes(str);
			res = true;

		} catch (SerialPortException e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Send the boot parameter that reboots the application into the BIOS
	 */
	public static boolean sendRebootToBios(byte param) {
		boolean res = false;
		byte[] str;
		str = PacketCodec.buildBootParameter(param);

		try {
			//Send command to device
			port.writeBytes(str);
			res = true;

		} catch (SerialPortException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Send WHO IS command to Sirius device
	 */
	public static boolean sendWhoIs() {
		boolean res = false;
		byte[] str;
		str = PacketCodec.buildWhoIsRequest();

		try {
			//Send command to device
			port.writeBytes(str);
			res = true;
			
		} catch (SerialPortException e) {
			e.printStackTrace();
		}
		return res;
	}	
	
	/**
	 * Send REBOOT REASON command to Sirius device
	 */
	private static boolean sendRebootReasonRequest() {
		boolean res = false;
		byte[] str;
		str = PacketCodec.buildRebootReasonRequest();

		try {
			//Send command to device
			port.writeBytes(str);
			res = true;
		} catch (SerialPortException e) {
			e.printStackTrace();
		}
		return res;
	}	
	
	/**
	 * Send JUMP command to Sirius device
	 */
	public static boolean sendJump() {
		boolean res = false;
		byte[] str;	
		str = PacketCodec.buildJump();
		try {
			//Send command to device
			port.writeBytes(str);
			res = true;
		} catch (SerialPortException e) {
			e.printStackTrace();
		}
		return res;
	}


	/**
	 * Send a boot parameter with a 50ms delay after sending
	 */
	public static boolean sendBootParameter(byte param) {
		boolean res = false;
		byte[] str;
		str = PacketCodec.buildBootParameter(param);

		try {
			//Send command to device
			port.writeBytes(str);
			// Any exception, including an interrupt during the pause, returns false even if the
			// bytes were already written.
			Thread.sleep(50);
			res = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Send HEADER request to device
	 */
	public static boolean sendHeaderRequest() {
		boolean res = false;
		byte[] str;
		str = PacketCodec.buildHeaderRequest();

		try {
			//Send command to device
			port.writeBytes(str);
			res = true;
		} catch (SerialPortException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Send the block count of a BIOS upload (0xB2 0xCC count)
	 * 
	 * @param inVal Number of blocks to send
	 */
	public static boolean sendBlockCount(int inVal) {
		boolean res = false;
		byte[] strCommandArray;
		strCommandArray = PacketCodec.buildBlockCount(inVal);

		try {
			// Invia comando
			port.writeBytes(strCommandArray);
			res = true;
		} catch (SerialPortException e) {
			e.printStackTrace();
		} 
		return res;
	}

	/**
	 * Encode a byte array with encodePacket() and send it
	 * 
	 * @param strCommandArray Raw data to send
	 */
	public static boolean sendBlock(byte[] strCommandArray) {
		boolean res = false;
		byte[] str = {};
		try {
			// Encoding errors are caught here too and return false without writing anything.
			str = PacketCodec.encodePacket(strCommandArray);
			// Send command
			port.writeBytes(str);
			res = true;
		} catch (Exception e) {
			e.printStackTrace(System.out);
		} 
		return res;
	}

	/**
	 * Send database version request: 0x13 0x00 0x13
	 */
	private static boolean sendDatabaseVersionRequest() {
		
		boolean res = false;

		try {
			byte[] str = new byte[3];
			// The last byte equals the XOR of the first two, following the same checksum rule as
			// the other frames.
			str[0] = 0x13; str[1] = 0x00; str[2] = 0x13;
			// Invia comando
			port.writeBytes(str);
			res = true;
		} catch (SerialPortException e) {
			e.printStackTrace();
		}
		return res;
	}
	

	/**
	 * Send string command with length prefix and null terminator
	 * Format: 0x16 [length] [string_bytes...] [0x00] [checksum]
	 * where checksum = XOR of all preceding bytes
	 * 
	 * @param txtCommand String command to send
	 * @return true if successful
	 */
	public static boolean sendStringCommand(String txtCommand) {
		
		boolean res = false;
		try {
			byte[] byteArray = new byte[36];	// ATTENZIONE: 36 è sufficiente?
			int idx = 0;
			int cksum = 0;
			
			byteArray[idx++] = 0x16;				// INIT
			cksum ^= byteArray[0];					// Ricalcolo cksum
			
			// The length byte counts the characters plus the NUL terminator, so "HWVer" gives 6.
			byteArray[idx++] = (byte) (txtCommand.length()+1);	// DIM comando (+1 per metterci il terminatore)
			byte[] byteCommandString = txtCommand.getBytes();
			for(int ii = 0; ii < byteCommandString.length; ii++)	// Copia comando testuale nel buffer
				byteArray[idx++] = byteCommandString[ii];
			byteArray[idx++] = 0x00;				// Stringa terminata da un NULL
			
			// The loop starts at 1 because the 0x16 header is already in cksum.
			for(int i = 1; i < idx; i++)			// Ricalcolo cksum 
				cksum ^= byteArray[i];
			// For "HWVer" the used part is 9 bytes: header, length, five characters, NUL and
			// checksum.
			byteArray[idx] = (byte) cksum;

			//Send command to device
			port.writeBytes(byteArray);
			// The whole 36-byte array is written, so every byte after the checksum goes out as
			// zero.
			res = true;
		} catch (SerialPortException e) {
			e.printStackTrace(System.out);
		}
		return res;
	}

	/**
	 * Send a named command packet built with buildNamed()
	 * 
	 * @param cmd Command name
	 * @param data Data to send
	 * @return true if send successful
	 */	
	public static boolean sendNamedPacket(String cmd, byte[] data) {

		boolean res = false;
		try {
			byte[] byteArray = PacketCodec.buildNamed(cmd, data);
			//Send command to device
			port.writeBytes(byteArray);
			res = true;
		} catch (SerialPortException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Send framed data with length encoding for multi-frame messages
	 * 
	 * Length encoding:
	 * - If index < 255: 0x02 [length+1] [index] [data...] [checksum]
	 * - If index >= 255: 0x06 [length+1] [index-255] [data...] [checksum]
	 * 
	 * @param index Frame index
	 * @param data Data payload
	 * @param writeLength Length of data to send
	 * @return true if successful
	 */
	public static boolean sendFramedData(int index, byte[] data, int writeLength) {
		// Send a framed data of the form "[0x02] [0x06] [length] [>255] [data] [checksum]
		boolean res = false;

		try {
			int len = writeLength;
			int idx=0;
			// The frame is header, length, index, data and checksum, which is writeLength plus 4
			// bytes. data must hold at least writeLength bytes.
			byte[] byteArray = new byte[len+4];

			if (index < 255) {
				byteArray[idx++] = 0x02;
			} else {
				byteArray[idx++] = 0x06;
				// Indices from 255 up switch the header to 0x06 and send index minus 255. For
				// example, index 300 goes out as 0x06 with index byte 45. readVariable adds 0xff
				// back when it gets a 0x08 reply.
				index -= 0xFF;
			}
			// The length byte counts the index byte plus the data. For example, 2 data bytes give
			// a length byte of 3 and a 6-byte frame.
			byteArray[idx++] = (byte) (len+1);
			byte cksum = 0;
			// The checksum is the XOR of every byte before it, with header and length included.
			cksum = (byte) (byteArray[0] ^ byteArray[1]);

			byteArray[idx++] = (byte) index;
			cksum = (byte) (cksum ^ (byte) index);

			for(int i = 0; i < len; i++) {
				byteArray[idx] = data[i];
				cksum = (byte) (cksum ^ byteArray[idx++]);
			}

			byteArray[idx++] = cksum;

			//Send command to device
			port.writeBytes(byteArray);
			res = true;
		} catch (SerialPortException e) {
			e.printStackTrace();
		}
		return res;

	}

	/**
	 * Send a frame with command and subcommand codes
	 * 
	 * Frame format: 0x1A [length] [cmd_high] [cmd_low] [subCmd_high] [subCmd_low] [data...] [0x00] [checksum]
	 * 
	 * @param data Data to send (may be empty)
	 * @param cmd Main command code (16-bit)
	 * @param subCmd Sub-command code (16-bit)
	 * @return true if successful
	 */
	public static boolean sendFrame(byte[] data, int cmd, int subCmd) {
		boolean res = false;

		try {
			byte[] byteArray = new byte[data.length + 4 + 2 + 2];
			int idx=0;

			// Start frame
			byteArray[idx++] = 0x1A;
			// The length byte counts 2 command bytes, 2 subcommand bytes, the data and the
			// trailing zero, which is data length plus 5. The array adds header, length and
			// checksum, for data length plus 8.
			byteArray[idx++] = (byte) (data.length + 1 + 2 + 2);

			// Command code (2 bytes, big-endian)
			byteArray[idx++] = (byte) (cmd >> 8);
			// Only the low 16 bits of cmd and subCmd reach the frame.
			byteArray[idx++] = (byte) (cmd);

			// Subcommand code (2 bytes, big-endian)
			byteArray[idx++] = (byte) (subCmd >> 8);
			byteArray[idx++] = (byte) (subCmd);
			
			// Data
			for(int i = 0; i < data.length; i++) {
				byteArray[idx++] = data[i];  
			}	
			// Trailing zero byte
			byteArray[idx++] = 0x00;

			// Checksum
			int cksum = 0;
			// The checksum XORs everything from the 0x1A header through the trailing zero. An
			// empty payload gives an 8-byte frame with length byte 5.
			for(int i = 0; i < idx; i++) {
				cksum = cksum ^ byteArray[i];
			}
			byteArray[idx] = (byte) cksum;

			//Send command to device
			if(Loader.DEBUG) System.out.println(FrameCodec.toHex(byteArray,false));
			port.writeBytes(byteArray);
			res = true;
		} catch (SerialPortException e) {
			e.printStackTrace();
		}
		return res;
	}


	/**
	 * Read a single register value from device
	 * 
	 * @param cmdIndex Register index to read
	 * @param devDatabaseIsOk If true, reads extended register info
	 * @return RegisterValue object with parsed register data, or null on error
	 * 
	 * Expected response content:
	 * [index] [readonly] [sign] [format] ([saved] [precision]) [value...] [description] [name] ...
	 */
	public static RegisterValue readVariable(final int cmdIndex, boolean devDatabaseIsOk) {

		byte[] result;
		RegisterValue parsed = null;
		FrameCodec fin = null;

		try {
			sendReadRequest(cmdIndex);

			// Only a single read happens after 20 ms, so a reply arriving later is left for the
			// next read.
			Thread.sleep(20);

			result = readResponse();

			if(result!=null) {
				// The 0x04 token is tried first, then 0x08 for indices from 255 upward.
				fin = PacketCodec.parseFrame(result, (byte) 0x04);
				if(fin==null)
					fin = PacketCodec.parseFrame(result, (byte) 0x08);
				parsed = parseVariable(fin, devDatabaseIsOk);
			}
		} catch (Exception e) {
		}
		return parsed;
	}

	/**
	 * Parse one register record, as readVariable and both database reads receive it
	 * 
	 * @param fin the 0x04 or 0x08 frame
	 * @param devDatabaseIsOk If true, the record carries the saved and precision bytes
	 * @return RegisterValue object with parsed register data, or null on error
	 */
	public static RegisterValue parseVariable(FrameCodec fin, boolean devDatabaseIsOk) {
		RegisterValue parsed = null;
		try {
			{
				// Parse content of final frame
				if(fin != null && (fin.type==0x04 || fin.type==0x08)) {

					int idx = 0;

					if (fin.len != 0) {
						// Content of frame starts with register index
						int tmp_index = fin.data[idx++] & 0xFF;

                        // Se la comunicazione è seriale ed il byte zero del primo
						// frame è 0x08 l'indice della variabile va traslato
						if(fin.type == 0x08) {
							// An 0x08 frame carries indices from 255 upward, so index byte 3
							// becomes register 258. This mirrors the 0x06 offset in
							// sendFramedData.
							tmp_index += 0xff;
						}
						if(Loader.DEBUG) System.out.println("variable index = "+tmp_index);

						RegisterValue variable  = new RegisterValue();
						variable.m_index = tmp_index;
						variable.readOnly = fin.data[idx++] == 0x01;
						switch (fin.data[idx++] & 0xFF) {
						case 0x00:
							variable.unsigned = false;
							break;
						case 0x01:
							variable.unsigned = true;
							break;
						case 0x02:
							variable.hexOutput = true;
							break;
						default:
							break;
						}
						variable.format = fin.data[idx++] & 0xFF;

						// Only extended replies carry the saved and precision bytes. Without them
						// precision defaults to 7 and the value starts right after the format
						// byte.
						if(devDatabaseIsOk) {
							// The saved flag is inverted: a byte of 0x01 means not saved, and any
							// other value means saved.
							variable.saved = fin.data[idx++] != 0x01;
							variable.precision = fin.data[idx++] & 0xFF;
							variable.setSelectedValue(0xFF); // by default...
						} else {
							variable.saved = true;
							variable.precision = 7;
						}

						// The format decides how many value bytes follow: 0 gives one, 1 gives
						// two, 2 and 3 give four, and 4 gives a text of up to 32 characters. Other
						// formats consume none.
						switch(variable.format) {
						case 0:
							for(int i = 0; i <= 0; i++)
								variable.value[i] = (fin.data[idx++] & 0xFF);
							break;
						case 1:
							for(int i = 0; i < 2; i++)
								variable.value[i] = (fin.data[idx++] & 0xFF);
							break;
						case 2:
							for(int i = 0; i < 4; i++)
								variable.value[i] = (fin.data[idx++] & 0xFF);
							break;
						case 3:

							for(int i = 0; i < 4; i++)
								variable.value[i] = (fin.data[idx++] & 0xFF);
							break;
						case 4:
							String myString = "";
							// Legge 32 caratteri
							for(int i = 0; i < 32;i ++)
							{
								char kk = (char) fin.data[idx];
								if(kk != 0x00)
								{
									idx++;
									myString += kk;
								}
								else
								{
									// The NUL is consumed, so the description starts right after
									// it. A 32-character text with no NUL leaves idx on the next
									// field.
									idx++;
									break;
								}
							}
							variable.text = myString;
							break;
						default:
							break;
						}

						String description = "";
						char chr;

						// Legge il nome leggibile della variabile (128 caratteri max)
						for(int i = 0; i < 128;i ++)
						{
							chr = (char) fin.data[idx++];
							if(chr != 0x00) 
								description += chr;
							else
								break;
						}
						variable.description = description;

						String m_name = "";
						// Legge il nome tecnico della variabile (128 caratteri max)
						for(int i = 0; i < 128;i ++)
						{
							chr = (char) fin.data[idx++];
							if(chr != 0x00) 
								m_name += chr;
							else
								break;
						}

						variable.m_name = m_name;
						
						if(!devDatabaseIsOk) {
							variable.setSelectedValue(0xff); // by default...
							// Unit string
							String unit = "";
							// Unlike the description and name loops, this loop leaves idx on the
							// terminator instead of moving past it.
							for(int i = 0; i < 128;i ++) {
								chr = (char) fin.data[idx];
								if(chr != 0x00) {
									idx++;								
									unit += chr;
								} else {
									break;
								}
							}
							variable.unit = unit;
						} else {
							// With a database, the byte after the name is taken as the selected
							// value.
							variable.setSelectedValue(fin.data[idx]);
						}
						
						if(Loader.DEBUG) {
							System.out.println("m_descr = ---" + variable.description +"---");
							System.out.println("m_name = ---" + variable.m_name +"---");
						}
						parsed = variable;
					}
				}
			}
		} catch (Exception e) {
		}
		// Any exception, including reading past the end of a short frame, leaves parsed null, so
		// callers only ever get a fully parsed register.
		return parsed;
	}

	/**
	 * Attempt to drain any pending data from serial port
	 */
	public static void drainInput() {
		try {
			// Read and discard ten times
			for(int n = 10; n > 0; n--) {
				readResponse();
				Thread.sleep(10);
			}
		} catch (Exception e) {
			// Do nothing...
		}
	}
	
	/**
	 * Probe serial port to check if Sirius device is responding
	 * 
	 @return true if HWVER was succesfully read
	 */	
	public static boolean probeDevice() {
		FrameCodec ris;
		boolean result = false;

		// Clean the serial buffer
		drainInput();

		// Reads the Hardware Version string
		sendStringCommand("HWVer");

		// Sleep before read again...
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			if(Loader.DEBUG) e.printStackTrace(System.out);
		}
		
		// The device only counts as present if a reply parses with the 0x16 token, the same header
		// sendStringCommand uses.
		ris = readReply((byte) 0x16, 1);
		if(ris != null) 
			result = true;		// Connection OK

		return result;
	}

	/**
	 * Reads the serial port response to a command
	 * 
	 * @param token expected frame token
	 * @param times number of reply to check
	 * @return the frame, or null if none was read
	 */

	public static FrameCodec readReply(final byte token, int times) {
		return readReplyWithTimeout(token,times,10);
	}

	/**
	 * Reads the serial port response to a command
	 * 
	 * @param token expected frame token
	 * @param times number of reply to check
	 * @param sleepvalue pause in milliseconds before and between reads
	 * @return the frame, or null if none was read
	 */
	public static FrameCodec readReplyWithTimeout(final byte token, int times, long sleepvalue) {

		byte[] ris;
		FrameCodec ret = null;

		try {
			// There is one sleep before the first read and one after each miss, so times 1 with 10
			// ms waits up to 20 ms. Replies that do not parse with the token are read and dropped.
			Thread.sleep(sleepvalue);

			while (times > 0) {
				ris = SerialProtocol.readResponse();

				// Examine the response...
				if(ris!=null) {
					ret = PacketCodec.parseFrame(ris, token);
					// If response != null, break...
					if (ret != null) {
						break;
					}
				}

				// Wait before reading again
				Thread.sleep(sleepvalue);    
				times--;
			}

		} catch (InterruptedException e) {
			// An interrupt ends the wait and returns the frame found so far, which is null.
			if(Loader.DEBUG) e.printStackTrace(System.out);
		}

		return ret;
	}


	/**
	 * Reads the database version
	 * 
	 */
	public static float readDatabaseVersion() {

		float retOut;

		// Request first
		sendDatabaseVersionRequest();

		// Sleep before read again...
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		//Reads the Database version string
         FrameCodec fin = readReply((byte) 0x12, 1); 
        // -1 stands both for no reply and for an unparseable version.
        if(fin==null) {
        	return -1;
        }    
        String versNum = new String(fin.data);
        
		if(Loader.DEBUG)System.out.println("RAW DB VERSION = ---" + versNum +"---");
		// Text from the first NUL onward is dropped before parsing.
		if(versNum.indexOf(0) != -1)
			versNum = versNum.substring(0, versNum.indexOf(0));
		if(Loader.DEBUG)System.out.println("RAW DB VERSION = ---" + versNum +"---");

		String strVersion = versNum;
		try {
			retOut = Float.parseFloat(strVersion);
		} catch (Exception e) {
			retOut =  -1;
			if(Loader.DEBUG) e.printStackTrace(System.out);
		}
		if(Loader.DEBUG)System.out.println("DB VERSION = " + retOut);
		return retOut;
	} 	
	
	/** 
	 * Reads the device database
	 * 
	 * @param pb the progressBar to be updated
	 * @return the database read, or null after five consecutive failed reads
	 */
	public  static  DeviceProbe readDatabase(ProgressBarTask pb) {

		FrameCodec fin;				
		DeviceProbe deviceProbe = null;
		byte[] result;
		int errorCount = 0;
		int i = 0;
		
		// Read version of the database
		 float deviceDatabaseFloatVers = readDatabaseVersion();
		 
		 if(Loader.DEBUG) System.out.println("Database version = " + deviceDatabaseFloatVers);

		// Legge le variabili
		deviceProbe = new DeviceProbe(deviceDatabaseFloatVers, !(deviceDatabaseFloatVers < 0));

		// i only advances when a reply parses, so a failed index is asked again. Five failures in
		// a row abandon the whole read and return null.
		while(i < 0x200) {
			if(Loader.DEBUG) System.out.println("index = " + i);
			sendReadRequest(i);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			result = readResponse();

			if(result!=null) {
				System.out.println(FrameCodec.toHex(result));
				System.out.println(new String(result));
				// A reply starting with bytes 08 00 08 ends the scan before 0x200 indices.
				if(FrameCodec.toHex(result).startsWith("080008")) break;
				fin = PacketCodec.parseFrame(result, (byte) 0x04);
				if(fin==null)
					fin = PacketCodec.parseFrame(result, (byte) 0x08);

				// Parse content of final frame
				if(fin != null && (fin.type==0x04 || fin.type==0x08)) {
					PacketCodec.addDatabaseEntry(fin,deviceProbe);
					pb.updateProgress(i);
					i++;
					errorCount = 0;
				} else
					errorCount++;
			} else {
				errorCount++;
			}
			// errorCount is reset on every parsed reply, so only five consecutive misses end the
			// read.
			if(errorCount==5) {
				deviceProbe=null;
				break;
			}
		}
		// Progress is set to the full 0x200 on every exit, including an early end and a failure.
		pb.updateProgress(0x200);
		return deviceProbe;
	}

	/**
	 * Send command REBOOT REASON and Read the reboot reason of the last instance of the Sirius
	 * 
	 */

	public static String readRebootReason() {
		FrameCodec fin;
			// The string stays empty if the request could not be sent or no 0xB4 reply arrived.
			String resetReason = "";
		if(SerialProtocol.sendRebootReasonRequest()) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {

			}
			fin = readReply((byte) 0xB4, 1);
			if(fin!=null) {
				// Each set bit adds its own line, so code 0x21 lists both PORST reset and WDT
				// reset.
				resetReason = "Reboot code = 0x"+FrameCodec.toHex(fin.data[0]) + "\n";
				if ((fin.data[0] & 0x01) != 0) resetReason += "PORST reset\n"; 
				if ((fin.data[0] & 0x02) != 0) resetReason += "SWD reset\n";
				if ((fin.data[0] & 0x04) != 0) resetReason += "PV reset\n";
				if ((fin.data[0] & 0x08) != 0) resetReason += "CPU system reset\n";
				if ((fin.data[0] & 0x10) != 0) resetReason += "CPU lockup reset\n";
				if ((fin.data[0] & 0x20) != 0) resetReason += "WDT reset\n";
				if ((fin.data[0] & 0x40) != 0) resetReason += "reserved\n";
				if ((fin.data[0] & 0x80) != 0) resetReason += "Parity Error reset\n";
			}		
        }
		return resetReason;
	}


	/**
	 * @param name - the name
	 * @param value - the value
	 */
	public SerialProtocol(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * @return the name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the value.
	 */
	public String getValue() {
		return value;
	}
}
