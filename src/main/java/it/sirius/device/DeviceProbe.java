/*
 * Talks to a device over UDP and holds the register entries read back from it. Each static command
 * method opens a short-lived socket with a one-second receive timeout, builds its packet with
 * PacketCodec and sends it to the given address and port. Methods that expect an answer parse the
 * reply with PacketCodec.parseFrame against an expected frame type. readDatabase pages through the
 * device with requestPage and hands each decoded frame, with a new instance, to
 * PacketCodec.addDatabaseEntry. That instance then serves lookups by index or name, and
 * writeDatabaseFile exports its read-only entries followed by an MD5 line.
 */
package it.sirius.device;

import it.sirius.FrameCodec;
import it.sirius.Loader;
import it.sirius.firmware.FrameHeader;
import it.sirius.serial.SerialLink;
import it.sirius.settings.RegisterValue;
import it.sirius.worker.ProgressBarTask;

import java.math.BigDecimal;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class DeviceProbe {
	private float version;
        /**
         * Reported by isLoaded; readDatabase builds its instance with true.
         */
        private boolean loaded;
	/**
	 * All RegisterValue entries in insertion order; getEntry indexes into it, and
	 * writeDatabaseFile also resolves coefficient entries by index here.
	 */
	private ArrayList entries;
	/**
	 * Names of entries added with readOnly set, in the same order and with duplicates kept;
	 * getMissingNames compares against them.
	 */
	private ArrayList retainedNames;

    /**
     * Sends only the first four bytes of the built index command and waits for no reply; failures
     * are printed to standard output and otherwise ignored.
     */
    public static void sendIndex(String address, String port, int index)
    {
        DatagramSocket serverSocket;
        try {
            serverSocket = new DatagramSocket();
            serverSocket.setSoTimeout(1000);
            InetAddress IPAddress = InetAddress.getByName(address);            
            byte[] sendData = PacketCodec.buildIndexCommand(index);            
            DatagramPacket sendPacket = new DatagramPacket(sendData, 4, IPAddress, Integer.parseInt(port));
            serverSocket.send(sendPacket);
            
            serverSocket.close();
        } catch (Exception ex) {         
            ex.printStackTrace(System.out);
        }                
    }    
    
        /**
         * Sends a four-byte read request for one page and returns the raw 1024-byte receive
         * buffer, unparsed, for the caller to decode. Null comes back only when an exception
         * occurs before the buffer is allocated; a receive timeout leaves the buffer allocated, so
         * the caller gets a zero-filled array and must rely on parsing to reject it.
         */
        private static byte[] requestPage(String address, String port, int index)
        {   
                byte[] receiveData = null;
            DatagramSocket serverSocket;
            try {
                serverSocket = new DatagramSocket();
                serverSocket.setSoTimeout(1000);
                InetAddress IPAddress = InetAddress.getByName(address);            
                byte[] sendData = PacketCodec.buildReadRequest(index);
                DatagramPacket sendPacket = new DatagramPacket(sendData, 4, IPAddress, Integer.parseInt(port));
                serverSocket.send(sendPacket);
                receiveData = new byte[1024];
                DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);	
                serverSocket.receive(receivePacket);
                if(Loader.DEBUG)
                    System.out.println(FrameCodec.toHex(receivePacket.getData()));
                serverSocket.close();
            } catch (Exception ex) {            
                ex.printStackTrace(System.out);
            }            
            return receiveData;
        }           
    
    /**
     * Sends the setting's name and the bytes of its value string, encoded with the platform
     * default charset. Returns true only when a reply arrives that parseFrame accepts as frame
     * type 0x02; a timeout or any other exception gives false.
     */
    public static boolean sendAndVerify(String address, String port, SerialProtocol sp)
    {
        boolean result=false;
        try {
            DatagramSocket serverSocket = new DatagramSocket();
            serverSocket.setSoTimeout(1000);
            
            InetAddress IPAddress = InetAddress.getByName(address);

            byte[] sendData = PacketCodec.buildNamed(sp.getName(), sp.getValue().getBytes());
            // Unlike the fixed-length commands, the whole built packet is sent, since its length
            // depends on the name and value.
            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, IPAddress, Integer.parseInt(port));
            serverSocket.send(sendPacket);
            byte[] receiveData = new byte[1024];
            DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);	
            serverSocket.receive(receivePacket);
            if(Loader.DEBUG)
            {
                System.out.println(FrameCodec.toHex(receivePacket.getData()));
            }
            FrameCodec sp2 = PacketCodec.parseFrame(receivePacket.getData(), (byte)0x02);	
            if(sp2 != null)
                result=true;
            serverSocket.close();
            } catch (Exception e) {
                if(Loader.DEBUG)
                    e.printStackTrace(System.out);
            }
        return result;
    }
	
	/**
	 * Sends only the first three bytes of the restart command; every exception, including an
	 * unparsable port string, is dropped silently.
	 */
	public static void sendRestart(String address, String port)
	{
		try {
			DatagramSocket serverSocket = new DatagramSocket();
			serverSocket.setSoTimeout(1000);
			
			InetAddress IPAddress = InetAddress.getByName(address);

			byte[] sendData = PacketCodec.buildRestart();
			DatagramPacket sendPacket = new DatagramPacket(sendData, 3, IPAddress, Integer.parseInt(port));
			serverSocket.send(sendPacket);		
			serverSocket.close();
		} catch (Exception e) {
		}
	}	
	
	/**
	 * Builds the same boot-parameter packet as sendBootParameter and sends its first four bytes;
	 * the difference is that errors here produce no output.
	 */
	public static void sendRebootToBios(String address, String port, byte param)
	{
		DatagramSocket serverSocket;
		try {
			serverSocket = new DatagramSocket();
			serverSocket.setSoTimeout(1000);
			InetAddress IPAddress = InetAddress.getByName(address);			
			byte[] sendData = PacketCodec.buildBootParameter(param);			
			DatagramPacket sendPacket = new DatagramPacket(sendData, 4, IPAddress, Integer.parseInt(port));
			serverSocket.send(sendPacket);
			
			serverSocket.close();
		} catch (Exception ex) {			
		}				
	}	
	
    /**
     * Three-byte command with no reply expected; errors are printed, not rethrown.
     */
    public static void sendJump(String address, String port)
    {
        DatagramSocket serverSocket;
        try {
            serverSocket = new DatagramSocket();
            serverSocket.setSoTimeout(1000);
            InetAddress IPAddress = InetAddress.getByName(address);
            byte[] sendData = PacketCodec.buildJump();
            DatagramPacket sendPacket = new DatagramPacket(sendData, 3, IPAddress, Integer.parseInt(port));
            serverSocket.send(sendPacket);
            
            serverSocket.close();
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }                
    }    
    
        
        /**
         * Four-byte boot-parameter command sent without waiting for a reply; errors are printed.
         */
        public static void sendBootParameter(String address, String port, byte param)
        {
            DatagramSocket serverSocket;
            try {
                serverSocket = new DatagramSocket();
                serverSocket.setSoTimeout(1000);
                InetAddress IPAddress = InetAddress.getByName(address);			
                byte[] sendData = PacketCodec.buildBootParameter(param);			
                DatagramPacket sendPacket = new DatagramPacket(sendData, 4, IPAddress, Integer.parseInt(port));
                serverSocket.send(sendPacket);
			
                serverSocket.close();
            } catch (Exception ex) {			
                ex.printStackTrace(System.out);
            }				
        }
        
    /**
     * Returns multi-line text built from the first data byte of a 0xb4 reply: a hex code line,
     * then one line for each set bit, tested from bit 0 upward. For example a byte of 0x21 gives
     * the code line, then PORST reset, then WDT reset. On timeout, any exception or a reply of
     * another type, the initial value is returned unchanged.
     */
    public static String getRebootReason(String address, String port)
    {
        String result="";
        try {
            DatagramSocket serverSocket = new DatagramSocket();
            serverSocket.setSoTimeout(1000);
            
            InetAddress IPAddress = InetAddress.getByName(address);

            byte[] sendData = PacketCodec.buildRebootReasonRequest();
            DatagramPacket sendPacket = new DatagramPacket(sendData, 3, IPAddress, Integer.parseInt(port));
            serverSocket.send(sendPacket);
            byte[] receiveData = new byte[1024];
            DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);	
            serverSocket.receive(receivePacket);
            if(Loader.DEBUG)
            {
                System.out.println(FrameCodec.toHex(receivePacket.getData()));
            }
            FrameCodec sp2 = PacketCodec.parseFrame(receivePacket.getData(), (byte)0xb4);	
            if(sp2 != null)
            {
                result="Reboot code = 0x"+FrameCodec.toHex(sp2.data[0])+"\n";
                if((sp2.data[0]&1)!= 0)
                    result=result+"PORST reset\n";
                if((sp2.data[0]&2)!= 0)
                    result=result+ "SWD reset\n";
                if((sp2.data[0] & 4)!= 0)
                    result=result+"PV reset\n";
                if((sp2.data[0] & 8)!= 0)
                    result=result+"CPU system reset\n";
                if((sp2.data[0] & 0x10)!= 0)
                    result=result+"CPU lockup reset\n";
                if((sp2.data[0] & 0x20)!= 0)
                    result=result+"WDT reset\n";
                if((sp2.data[0] & 0x40)!= 0)
                    result=result+"reserved\n";
                if((sp2.data[0] & 0x80)!= 0)
                    result=result+"Parity Error reset\n";
            }
            serverSocket.close();
            } catch (Exception e) {
            }
        return result;
    }	        
        
        
	/**
	 * Requests the header with a three-byte command and wraps the data of a 0xb1 reply in a
	 * FrameHeader. Null means a timeout, an unparsable or differently typed reply, or a swallowed
	 * exception.
	 */
	public static FrameHeader readHeader(String address, String port)
	{
		FrameHeader h = null;
		try {
			DatagramSocket serverSocket = new DatagramSocket();
			serverSocket.setSoTimeout(1000);
			
			InetAddress IPAddress = InetAddress.getByName(address);

			byte[] sendData = PacketCodec.buildHeaderRequest();
			DatagramPacket sendPacket = new DatagramPacket(sendData, 3, IPAddress, Integer.parseInt(port));
			serverSocket.send(sendPacket);		
			byte[] receiveData = new byte[1024];
                        DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);	
                        serverSocket.receive(receivePacket);			
                        if(Loader.DEBUG)
                        {
                            System.out.println(FrameCodec.toHex(receivePacket.getData()));
                        }
                        FrameCodec sp = PacketCodec.parseFrame(receivePacket.getData(), (byte)0xb1);	
                        if(sp != null)
                        {
                            if(Loader.DEBUG)
                            {
                                System.out.println(FrameCodec.toHex(sp.data, true));
                                System.out.println(sp.len);
                                
                            }
                            h = new FrameHeader(sp.data);
                        }
                        
			serverSocket.close();
		} catch (Exception e) {
		}
		return h;
	}
	
	/**
	 * Sends the block count in a six-byte command and reports the acknowledgement: true only when
	 * a 0xb2 reply carries 'K' as its first data byte. An empty data array, any other byte or a
	 * timeout gives false.
	 */
	public static boolean sendBlockCount(String address, String port, int count)
	{
		boolean ackOK=false;
		try {
			DatagramSocket serverSocket = new DatagramSocket();
			serverSocket.setSoTimeout(1000);
			
			InetAddress IPAddress = InetAddress.getByName(address);

			byte[] sendData = PacketCodec.buildBlockCount(count);
			DatagramPacket sendPacket = new DatagramPacket(sendData, 6, IPAddress, Integer.parseInt(port));
			serverSocket.send(sendPacket);
			byte[] receiveData = new byte[1024];
                        DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);	
                        serverSocket.receive(receivePacket);
                        if(Loader.DEBUG)
                        {
                            System.out.println(FrameCodec.toHex(receivePacket.getData()));
                        }
                        FrameCodec sp2 = PacketCodec.parseFrame(receivePacket.getData(), (byte)0xb2);	
                        // The length test comes before indexing, so an empty reply payload cannot
                        // throw here.
                        if(sp2!= null)
                            if(sp2.data.length!=0 )
                                if((char)sp2.data[0] =='K')
                                    ackOK=true;
			serverSocket.close();
		} catch (Exception e) {
			if(Loader.DEBUG)
				e.printStackTrace(System.out);
		}
		return ackOK;
	}
	
	/**
	 * Sends a who-is request and returns true only when a 0xb0 reply carries exactly one data byte
	 * equal to 0xBB. Any other payload length leaves the compared value at zero, which gives
	 * false.
	 */
	public static boolean isOnBios(String address, String port)
	{
		boolean ackOK=false;
		try {
			DatagramSocket serverSocket = new DatagramSocket();
			serverSocket.setSoTimeout(1000);
			
			InetAddress IPAddress = InetAddress.getByName(address);

			byte[] sendData = PacketCodec.buildWhoIsRequest();
			DatagramPacket sendPacket = new DatagramPacket(sendData, 3, IPAddress, Integer.parseInt(port));
			serverSocket.send(sendPacket);
			byte[] receiveData = new byte[1024];
                        DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);	
                        serverSocket.receive(receivePacket);			
                        if(Loader.DEBUG)
                        {
                            System.out.println(FrameCodec.toHex(receivePacket.getData()));
                        }
                        FrameCodec sp = PacketCodec.parseFrame(receivePacket.getData(), (byte)0xb0);	
		        if(sp != null)
                        {
                            byte val=0x00;
                            if(sp.len==1)
                                val=sp.data[0];
                            if(Loader.DEBUG)
                            {
                                System.out.println("WHO IS = "+FrameCodec.toHex(val));
                            }
                            // Masking with 0xFF turns the signed byte into 0..255; without it the
                            // byte is negative and could never equal 0xBB.
                            if((val&0xFF) == 0xBB)
                            {
                                ackOK=true;                        
                                // The early return skips the close below, so the socket is closed
                                // here first.
                                serverSocket.close();
                                return ackOK;
                            }
                        }
			serverSocket.close();
		} catch (Exception e) {            
		}		
		return ackOK;
	}
	

	/**
	 * Reads pages from index 0 upward until a type-4 reply whose text contains BIOSVer, then
	 * parses the number in front of that marker. Returns -1 when no such reply arrives or parsing
	 * fails, and 0 when nothing stands before the marker.
	 */
	public static float getBiosVersion(String address, String port)
	{
            float ver=-1;
            String info=null;
            boolean ritentaVersione=true;    
            try {
                DatagramSocket serverSocket = new DatagramSocket();
                serverSocket.setSoTimeout(1000);

                InetAddress IPAddress = InetAddress.getByName(address);	
                byte[] sendData;
                byte[] receiveData;

                int m=0;
                while(ritentaVersione)
                {
                    sendData = PacketCodec.buildReadRequest(m);
                    receiveData = new byte[1024];
                    DatagramPacket sendPacket = new DatagramPacket(sendData, 4, IPAddress, Integer.parseInt(port));                                        
                    serverSocket.send(sendPacket);                    
                    // Printed whether or not Loader.DEBUG is set.
                    System.out.println("send "+FrameCodec.toHex(sendData));
                    DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);	
                    // A receive timeout throws out of the whole loop to the catch below, so one
                    // lost reply ends the search rather than moving on to the next page; info
                    // keeps whatever the last parsed frame held.
                    serverSocket.receive(receivePacket);                    
                    if(Loader.DEBUG)
                    {
                        System.out.println(FrameCodec.toHex(receivePacket.getData()));
                    }
                    FrameCodec sp = PacketCodec.parseFrame(receivePacket.getData(), (byte)0x04);
                    
                    if(sp!= null)
                    {
                        
                        info=new String(sp.data);
                        if(Loader.DEBUG)
                            System.out.println("getBiosVersion value ---"+info+"---");
                        // The type is checked again before the text is accepted as the version
                        // page.
                        if(sp.type==4)
                        {
                            if(info.contains("BIOSVer"))
                            {
                                ritentaVersione=false;    
                                break;
                            }
                        }                                
                    }
                    else
                    {
                        if(Loader.DEBUG)
                            System.out.println("getBiosVersions sp null");
                    }                            
                    m++;
                    // m is tested after the increment, so requests go out for m = 0 through 5, six
                    // in all.
                    if(m>5)
                        break;
                }
                serverSocket.close();
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
            
            if(info!=null && info.contains("BIOSVer"))
            {
                try {
                    // The first five characters of the page text are skipped, and only the text
                    // between them and BIOSVer is taken. For example, if the text after the skip
                    // were " 2.15 BIOSVer", trimming leaves 2.15 and the result is 2.15f. If no
                    // BIOSVer follows the skipped characters, indexOf gives -1, substring throws
                    // and the catch returns -1.
                    String start = info.substring(5);
                    String subStart = start.substring(0, start.indexOf("BIOSVer"));
                    subStart=subStart.trim();
                    // Cuts at the first NUL left inside the text; trim only strips control
                    // characters at the ends, so text after an embedded NUL would otherwise reach
                    // parseFloat.
                    int endCharIdx = subStart.indexOf(0);
                    if(endCharIdx!=-1)
                    {
                        subStart=subStart.substring(0, endCharIdx);
                        subStart=subStart.trim();
                    }
                    if(Loader.DEBUG)
                        System.out.println("BIOS VERSION: ***"+subStart+"***");

                    if(subStart.isEmpty())
                    {
                        ver=0;
                    }
                    else
                    {
                        // A non-numeric remainder makes parseFloat throw, and the catch turns that
                        // into -1.
                        ver = Float.parseFloat(subStart); 
                        if(Loader.DEBUG)
                            System.out.println("***"+ver+"***");                          
                    }
                }
                catch(Exception ex)
                {
                    ex.printStackTrace(System.out);     
                    ver=-1;
                }
            }
            return ver;
    }
	
    /**
     * Downloads up to 0x200 (512) pages into a new instance, pausing 20 ms before each request.
     * The index only advances on a reply of type 0x04 or 0x08, so a failure retries the same page,
     * and five failures in a row discard everything and return null. Progress is reported with the
     * current page index, then with 0x200 at the end, whether the transfer completed, stopped
     * early or failed.
     */
    public static DeviceProbe readDatabase(String address, String port, ProgressBarTask pbt)
    {
        DeviceProbe newProbe = new DeviceProbe(1.1f,true);
            
        int i = 0;
        int err=0;
        while(i < 0x200) 
        {
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            
            if(Loader.DEBUG)
                System.out.println("index = "+i);

            byte[] sp_recv = requestPage(address, port, i);
            FrameCodec sp = null;
            if(sp_recv != null)
            {
                // a reply starting with 080008 ends the transfer
                if(FrameCodec.toHex(sp_recv).startsWith("080008"))
                    break;
                // Type 0x04 is tried first and 0x08 only when that parse fails; both kinds are
                // stored the same way.
                sp = PacketCodec.parseFrame(sp_recv, (byte)0x04);	
                if(sp == null)
                {
                    sp = PacketCodec.parseFrame(sp_recv, (byte)0x08);	
                }
                if(sp != null)
                {
                    if(sp.type==0x04 || sp.type==0x08 )
                    {
                         PacketCodec.addDatabaseEntry(sp,newProbe);
                        if(pbt != null)
                            pbt.updateProgress(i);
                        i++;
                        // Resetting err makes the limit count consecutive failures rather than a
                        // total.
                        err=0;
                    }
                    else
                    {
                        err++;
                    }
                }
                else
                {
                    err++;
                }                
            }
            else
            {
                err++;
            }
            // Checked after every attempt, so the fifth consecutive miss ends the transfer with
            // null even when earlier pages were read.
            if(err==5)
            {
                newProbe=null;
                break;
            }
        }		
        if(pbt != null)
            pbt.updateProgress(0x200);
        return newProbe;
    }



	
	/**
	 * Starts with empty entry and retained-name lists; readDatabase passes 1.1f and true.
	 */
	public DeviceProbe(float version, boolean loaded)
	{

		this.version = version;
                this.loaded= loaded;
		entries = new ArrayList();
		retainedNames = new ArrayList();
	}
	
        public boolean isLoaded()
        {
            return this.loaded;
        }
        
	/**
	 * Counts every entry, read-only or not.
	 */
	public int getDatabaseSize() {
		return entries.size();
	}	

	/**
	 * Returns, in retained order, each read-only entry name that no SerialProtocol in serialList
	 * carries, compared exactly. An empty serialList returns all retained names, and a name
	 * retained twice and missing is listed twice. Elements of serialList are cast to
	 * SerialProtocol, so other types throw ClassCastException.
	 */
	public ArrayList getMissingNames(ArrayList serialList)
	{
		ArrayList values = new ArrayList();
		for(int i=0; i<retainedNames.size(); i++)
		{
			boolean found = false;
			for(int x=0; x<serialList.size(); x++)
			{
				SerialProtocol sp = (SerialProtocol)serialList.get(x);
				if(sp.getName().equals((String)retainedNames.get(i)))
				{
					found = true;
					break;
				}
			}
			if(! found)
			{
				if(Loader.DEBUG)
					System.out.println("RETAIN NOT FOUND IN FILE = "+(String)retainedNames.get(i));
				values.add((String)retainedNames.get(i));
			}
		}
		return values;
	}
	
	
	/**
	 * Writes a fixed OscVersion line, then one tab-separated name and value line per read-only
	 * entry, CRLF-terminated, skipping any entry named MD5, and ends with an MD5 line. The hash
	 * input is a separate string of name/value; pairs in the same order, starting with the
	 * OscVersion pair, so the digest covers exactly the values written above it.
	 */
	public boolean writeDatabaseFile(String fileName)
	{
		StringBuilder sb = new StringBuilder();
		StringBuilder sbMD5 = new StringBuilder();
		String OscVersion="1.70";
		sb.append("OscVersion\t"+OscVersion+"\r\n");
		sbMD5.append("OscVersion/"+OscVersion+";");
               
		if(Loader.DEBUG)
			System.out.println("getDatabaseSize() = "+getDatabaseSize());

		for(int i=0;i<getDatabaseSize();i++)
		{
                    // An exception on one entry, such as a null entry or a coefficient index that
                    // getEntry cannot resolve, is printed and that entry is left out while the
                    // loop goes on.
                    try{
			if(Loader.DEBUG)
				System.out.println("getDatabaseSize() = "+getDatabaseSize()+" i = "+i);
			RegisterValue serial = getEntry(i);
			
			if(! serial.m_name.equals("MD5"))
			{
				if(serial.readOnly)
				{
					String value = serial.formatValue();
					// An empty formatted value is written as 0, which also keeps it out of the
					// coefficient scaling below.
					if(value.equals(""))
						value = "0";

					// PARDate is replaced with today's date as day, month and year minus 2000; day
					// 7 becomes 07 and month 11 stays 11. Only day and month are zero-padded.
					if(serial.m_name.equals("PARDate"))
					{
						Calendar cal = Calendar.getInstance();
						int day = cal.get(Calendar.DAY_OF_MONTH);
						// Calendar.MONTH counts from zero, hence the +1.
						int month = cal.get(Calendar.MONTH) + 1;
						int year = cal.get(Calendar.YEAR) - 2000;

						String sday = "";
						if(day < 10)
							sday = "0";
						sday += day;

						String smonth = "";
						if(month < 10)
							smonth = "0";
						smonth += month;

						value = sday + smonth + year;
					}
					else if(serial.m_name.equals("PARVer"))
						value = "01.00.00";
					else 
					{  			
                                        	// Scaling applies only to a nonzero value whose entry
                                        	// names a coefficient: getSelectedValue is used as an
                                        	// index into this same entry list, and -1 means no
                                        	// coefficient.
                                        	if(!value.equals("0") && serial.hasSelectedValue()) 
						{ 
                                            		if (serial.getSelectedValue() != -1) 
                                            		{
                                                		if(Loader.DEBUG)
                                                    			System.out.println("COEFF = "+serial.getSelectedValue());
                                                		RegisterValue coeff = getEntry(serial.getSelectedValue());
                                                		if(Loader.DEBUG)
                                                    			System.out.println("COEFF = "+coeff.asFloat());
                                                		// Entries with format 4 keep their formatted text
                                                		// unscaled.
                                                		if(serial.format!= 4) 
                                                		{    
                                                    			float val = serial.asFloat() * coeff.asFloat();
                                                    			String sVal=null;
                                                    			// The product is rounded to the entry's precision,
                                                    			// using the default locale, and a comma decimal
                                                    			// separator is turned into a period so BigDecimal
                                                    			// can parse it. Trailing zeros are then stripped:
                                                    			// 12.5 times 0.1 with precision 3 gives 1.250 and is
                                                    			// written as 1.25, while toPlainString keeps 1200
                                                    			// from becoming 1.2E+3.
                                                    			sVal = String.format("%." + serial.precision + "f", val);
                                                    			sVal =sVal.replace(",", ".");                                                    			
									BigDecimal val2 = new BigDecimal(sVal);
																		
                                                    			value = val2.stripTrailingZeros().toPlainString();                                                            
                                                		}
                                            		}                        
                                        	}
					}
					sb.append(serial.m_name+"\t"+value+"\r\n");
					sbMD5.append(serial.m_name+"/"+value+";");
				}
			}
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace(System.out);
                    }
		}
		
		if(Loader.DEBUG)
			System.out.println("MD5 value = "+sbMD5.toString());
		if(Loader.DEBUG)
			System.out.println("MD5 = "+SerialLink.md5Hex(sbMD5.toString()));
		// The digest is appended after hashing, so the MD5 line itself is not part of the hashed
		// text.
		sb.append("MD5\t" + SerialLink.md5Hex(sbMD5.toString()) + "\r\n");
		
		try
		{
			FrameCodec.writeFile(fileName, sb.toString());
		}
		catch(Exception ex)
		{
			// A write failure returns false, for the caller to report.
			if(Loader.DEBUG)
				System.out.println("Errore scrittura file "+ex.getMessage());			
			return false;
		}
		return true;
	}	

	/**
	 * Bounds-checked lookup: any index outside 0 to size-1 returns null instead of throwing, so
	 * callers must check for null.
	 */
	public RegisterValue getEntry(int index)
	{
            if (index < 0) return null;
            if (entries.size() == 0) return null;

            if (index >= entries.size()) 
                    return null;

            return (RegisterValue)entries.get(index);
	}

	/**
	 * Linear search returning the first entry whose name equals name, or null when none matches; a
	 * null name throws NullPointerException once there is at least one entry.
	 */
	public RegisterValue findEntryByName(String name)
	{
		Iterator iter = entries.iterator();
		RegisterValue ret = null;
		while(iter.hasNext())
		{
			RegisterValue p = (RegisterValue)iter.next();
			if(name.equals(p.m_name))
			{
				ret = p;
				break;
			}
		}
		return ret;
	}	
	
	/**
	 * Appends the entry and, when it is read-only, also records its name for getMissingNames;
	 * duplicates are kept in both lists.
	 */
	public void addEntry(RegisterValue sp)
	{
		entries.add(sp);
		if(sp.readOnly)
			retainedNames.add(sp.m_name);
	}	
}
