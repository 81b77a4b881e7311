/*
 * Reads a properties resource from /bin whose values have the form
 * "hexChannels;startPage;binFile". loadEntries then turns each value into a SerialBlockSet built
 * from /bin/<binFolder>/<binFile> and stores it in the inherited microDescriptors map. Entries
 * whose binary resource is missing, or whose binary fails to parse, are dropped without an error.
 */
package it.sirius.firmware;

import it.sirius.FrameCodec;
import it.sirius.Loader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

public class DescriptorLoader extends FirmwareProgrammer
{
	private Properties descriptors=new Properties();
	private String binFolder;

	
	
	public DescriptorLoader(String descFile,String binFolderTemp) throws IOException
		{
			InputStream is=DescriptorLoader.class.getResourceAsStream("/bin/"+descFile);
			// getResourceAsStream returns null rather than throwing when the resource is absent,
			// so the null check turns that into an IOException for the caller.
			if(is==null) throw new FileNotFoundException("descriptor not found.");
			descriptors.load(is);
			is.close();
						
			this.binFolder=binFolderTemp;
		}
	
	@Override
	public final void loadEntries() throws IOException
		{
			Iterator keys =descriptors.stringPropertyNames().iterator();
			while(keys.hasNext())
				{
					String key=(String)keys.next();
					String entry=(String)descriptors.get(key);
					
					if(Loader.DEBUG)
						{
							System.out.println(entry);
						}
					
					// For a value such as "0A0B;3;a.bin", the three tokens give the channel bytes,
					// start page 3 and the resource "/bin/<binFolder>/a.bin". A value with fewer
					// than three tokens makes nextToken throw NoSuchElementException, and a
					// non-numeric page makes parseInt throw NumberFormatException; both leave
					// loadEntries.
					StringTokenizer st=new StringTokenizer(entry,";");
					
					String sChannels=st.nextToken();
					byte[] channels=FrameCodec.hexToBytes(sChannels);
					
					int startPage=Integer.parseInt(st.nextToken());
					
					String binfile="/bin/"+binFolder+"/"+st.nextToken();
					if(Loader.DEBUG) System.out.println(binfile);
					
					InputStream is;
					SerialBlockSet md=null;
					if((is=SerialBlockSet.class.getResourceAsStream(binfile))!=null)
						{
							try
								{
									// The micro type is parsed from the key as written, but the
									// map key is upper-cased, so getMicroDescriptor lookups must
									// use upper case.
									md=new SerialBlockSet(FrameCodec.parseMicroType(key),channels,startPage,is);
									microDescriptors.put(key.toUpperCase(), md);
									if(Loader.DEBUG) System.out.println("aggiunto MD a mappa, picType ="+key);
								}
							catch (IOException e)
								{
									if(Loader.DEBUG) System.out.println("errore di caricamento file bin");
								}
							is.close();
						}
					
					
				}//end while
			
			if(Loader.DEBUG)System.out.println("map.size() = "+microDescriptors.size());
		}
	
	
	
}
