/*
 * Loads firmware types in the constructor. It reads a list resource from /bin, skipping lines that
 * start with '#', and sets xmc when any listed name contains "XMC" in any case. Each listed file
 * under /bin/<path>/ is parsed with FirmwareParser and stored in microDescriptors under its CPU
 * type. A later file with the same CPU type replaces the earlier one, and missing files are
 * skipped.
 */
package it.sirius.firmware;

import it.sirius.Loader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

public class XmlTypeLoader extends FirmwareProgrammer 
{
	public XmlTypeLoader(String listFile,String path) throws IOException
		{
			
			
			if(Loader.DEBUG)
				{
					System.out.println("Loading xml type...\n");
				}
			
			ArrayList files=new ArrayList();
			String line=null;
			BufferedReader br=new BufferedReader(new InputStreamReader(XmlTypeLoader.class.getResourceAsStream("/bin/"+listFile)));
			while((line=br.readLine())!=null)
				{									
					// Only lines starting with '#' are skipped. Blank lines are still added as
					// file names.
					if(line.startsWith("#")==false)
						{
							files.add(line);
							
							if(line.toUpperCase().contains("XMC"))
								{
									xmc=true;
									if(Loader.DEBUG) System.out.println("Micro is XMC");
								}
						}
				}
			br.close();
					
			for(Iterator it=files.iterator();it.hasNext();)
				{

					String s=(String)it.next();
								
					if(Loader.DEBUG)
						System.out.print("File "+s+"... ");
					
					InputStream is=FirmwareProgrammer.class.getResourceAsStream("/bin/"+path+"/"+s);
					if(is!=null)
						{
							FirmwareParser fi=new FirmwareParser(is);
							if(Loader.DEBUG) System.out.println("MICRO CODE = "+fi.getCpuType());
														
							// Hashtable.put replaces any entry that has the same CPU type, so the
							// last file listed for a type is the one kept.
							microDescriptors.put(fi.getCpuType(), fi);
							is.close();
							
							if(Loader.DEBUG)
								System.out.println("File loaded.");
						}
					else
						{
							if(Loader.DEBUG)
								System.out.println("File not found.");
						}
					
					
				}
					
		}
	
	/**
	 * Does nothing, because the constructor has already filled microDescriptors.
	 */
	@Override
	public final void loadEntries()
		{
		
		}
	
}
