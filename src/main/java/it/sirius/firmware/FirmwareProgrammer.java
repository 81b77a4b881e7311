/*
 * Base for loaders that fill microDescriptors with type-to-BlockSet entries through loadEntries
 * and fill a rule list through loadRules. matchesRules checks a device header against those rules,
 * and getMicroDescriptor looks up the BlockSet to send. The upload methods push a BlockSet's
 * blocks over TCP, UDP or serial, wait for a per-block acknowledgement, and report the outcome as
 * a status string instead of throwing. checkHardware probes the serial line for the FrameHeader
 * that the rule check needs. A subclass sets xmc, and uploadSerialStreamed reads it to decide how
 * block bytes are written.
 */
package it.sirius.firmware;

import it.sirius.FrameCodec;
import it.sirius.Loader;
import it.sirius.device.DeviceProbe;
import it.sirius.device.PacketCodec;
import it.sirius.device.SerialProtocol;
import it.sirius.c.frame.Frame;
import it.sirius.c.frame.FrameSet;
import it.sirius.worker.FirmwareLoadWorker;
import it.sirius.worker.FirmwareUpdateTask;
import it.sirius.worker.FirmwareUploadWorker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;

public abstract class FirmwareProgrammer 
{
		/**
		 * McuRule objects in file order. matchesRules scans them in this order, and each loadRules
		 * call appends to the list rather than replacing it.
		 */
		private ArrayList rules=new ArrayList();
		/**
		 * Maps a type string to a BlockSet (SerialBlockSet or FirmwareParser). Hashtable rejects
		 * null keys and values, so a null type from a loader makes put throw NullPointerException.
		 */
		protected Hashtable microDescriptors=new Hashtable();
	
		/**
		 * When true, uploadSerialStreamed writes only the first cf.size bytes of each block, one
		 * byte per millisecond, and resends only those bytes.
		 */
		protected boolean xmc=false;
	

	
		/**
		 * Subclasses fill microDescriptors here; XmlTypeLoader already fills it in its
		 * constructor.
		 */
		public abstract void loadEntries() throws IOException;
	

	
	public final void loadRules(String rulesFile) throws IOException
		{
			if(Loader.DEBUG)
				{
					System.out.println("\nLoading rules... "+rulesFile);
				}
			
			String line=null;
			BufferedReader br=new BufferedReader(new InputStreamReader(FirmwareProgrammer.class.getResourceAsStream("/bin/"+ rulesFile)));
			while((line=br.readLine())!=null)
				{
					if(Loader.DEBUG)
						{
							System.out.println("---"+line+"---");
						}
					
					try
						{
							// Blank lines are skipped. A line that McuRule rejects is caught here
							// and dropped, so one bad rule does not stop the rest from loading.
							if(line.isEmpty()==false)
								rules.add(new McuRule(line));
						}
					catch(Exception ex)
						{
							if(Loader.DEBUG) System.out.println("wrong rule: "+line+" "+ex.getMessage());
						}
				}
			br.close();
			
			if(Loader.DEBUG) 
				{
					System.out.println("done\n");
				}
			
			
		}

	
	public final BlockSet getMicroDescriptor(String type)
		{
			if(Loader.DEBUG)
				{
					System.out.println("getMicroDescriptor = "+type);
					System.out.println("map.size() = "+microDescriptors.size());
				}
			
			// Returns null when no loader stored this exact key; matching is case-sensitive.
			return (BlockSet)microDescriptors.get(type);
		}
	

		
	/**
	 * Returns true for the first rule whose hardware equals the header's model code and whose
	 * optional preparation and version constraints all hold. The loop condition stops scanning as
	 * soon as ok stays true after an iteration. With no rule for this hardware, the result is
	 * false.
	 */
	public final boolean matchesRules(FrameHeader fh)
		{
			boolean ok=false;
			
			if(Loader.DEBUG) 
				System.out.println("rules.size() "+rules.size());
			
			for(Iterator it=rules.iterator();(it.hasNext()) && (ok==false);)
				{
					final McuRule rule=(McuRule)it.next();
					
					//rules for other hardware are skipped
					if(rule.hardware.equals(fh.getModelCode())==false)
						continue;
					
					ok=true;
					
					//if preparation is set and doesn't match, then not ok
					if(rule.preparation!=null)
						{
							// Byte 8 of the header is read as a character and upper-cased, so rule
							// "ABC X" matches a header byte of 'x' or 'X'.
							if(rule.preparation.equals(String.valueOf((char)fh.data[8]).toUpperCase())==false)
								ok=false;
						}
					
					//if firmware is single version
					if(rule.rangeStart!=-1 && rule.rangeEnd==-1)
						{
							// A single version must equal the header version exactly as a double.
							if(rule.rangeStart!=fh.getVersion())
								ok=false;
						}
					//if firmware is in a range
					if(rule.rangeStart!=-1 && rule.rangeEnd!=-1)
						{
							// Both ends of the range are inclusive: rule "ABC 1.0__2.0" accepts
							// versions 1.0, 1.5 and 2.0 but rejects 2.1.
							if(rule.rangeStart>fh.getVersion() || rule.rangeEnd<fh.getVersion())
								ok=false;
						}
				}
			
			return ok;
		}

		
	/**
	 * Each non-null FrameSet is sent block by block as encoded text lines, and one acknowledgement
	 * is read after every block. Any exception restarts the whole FrameSet from its first block.
	 * Every failure is reported as the returned string, never as an exception.
	 */
	public static final String uploadOverTcp(final String ip,final String port,final BlockSet blockSet,final FirmwareLoadWorker task)
		{
			String err=null;
			int retry=0,ntentativi=3;
		
			Socket socket=null;
			try
				{
					socket=new Socket(ip, Integer.parseInt(port));
					socket.setSoTimeout(Loader.socketTimeout);
				}
			catch(Exception e)
				{
					if(Loader.DEBUG) System.out.println(e.getMessage());
					return "Socket open error on upload\n";
				}
			
			int k=0;
			
			while(k<blockSet.getEntries().size())
				{
					FrameSet p=blockSet.getEntry(k);
					if(p==null)
						{
							k++;
							continue;
						}
					// The retry check runs before each attempt and retry is reset after a
					// successful FrameSet. With ntentativi at 3, the check passes at 0, 1, 2 and 3
					// and fails at 4, so the fifth attempt is never made and the upload stops
					// after four consecutive failures.
					if(retry>ntentativi) //se ho superato il numero di tentativi allora esco
						{
							err="Error uploading frame "+k+"\n";
							break;
						}
					
					try
						{
							byte parte_prec=0x00;
							
							for(int i=0;i<p.blocks.size();i++)
								{
									
									// The first byte of each block is a control byte. When a
									// FrameSet has only one block, this branch wins, so that block
									// gets 0x20 and not the final-block bits.
									if(i==0)
										p.blocks.get(i).data[0]=0x20; //pacchetto iniziale
									else if(i==p.blocks.size()-1)
										{
											// For a last block of size 3: (7-2)<<1 = 0x0A, then
											// |0x01 gives 0x0B, then any carried ack bits are
											// added.
											p.blocks.get(i).data[0]=(byte)(((7-(p.blocks.get(i).size-1))<<1)); //inserisco il numero dei valori validi, client-server id
											p.blocks.get(i).data[0]|=0x01;//inserisco il bit di "pacchetto finale"
											p.blocks.get(i).data[0]|=parte_prec;//aggiungo il bit di ack. utilizzo la res
											if(Loader.DEBUG) System.out.println("codice ultimo pacchetto = "+p.blocks.get(i).data[0]);
										}
									else
										p.blocks.get(i).data[0]=parte_prec;
									
									String s=FrameCodec.encodeFrame(FrameCodec.REQUEST_ID,p.blocks.get(i).data);
																	
									if(Loader.DEBUG) System.out.println("index = "+k+" subindex = "+i+" frame= "+s);
									
									// autoflush is true, so println already pushes the encoded
									// line onto the socket.
									PrintWriter out=new PrintWriter(socket.getOutputStream(),true); 
									
									out.println(s);
									out.flush();
						
									//leggo risposta: ack o 0x00 
									int response_code=FrameCodec.readAck(socket);
									// A value of -1 becomes an exception, which sends control to
									// the retry path for the whole FrameSet.
									if(response_code==-1)
										throw new Exception("Invalid response code");
									
									
									if(response_code==0x20)//se la risposta è 0x20 indico che ho ricevuto con successo il pacchetto (ack) 
										{
											//setto nella prossima trama il bit di ack per dire che ho ricevuto la trama precedente											
											parte_prec=(byte)(p.blocks.get(i).data[0] |= 0x10);
										}
									else
										{
											// Any reply other than 0x20 clears the carried bits,
											// so the next block reports no acknowledgement.
											parte_prec=0x00;
										}
								}
							
							k++;/*go to next frame*/
							retry=0; //azzero il numero di tentativi in modo da ricominciare il conteggio con il prossimo pacchetto
							// Progress is the count of entries passed, and it is reported only
							// after a FrameSet that was sent; skipped null entries are not
							// reported on their own.
							if(task!=null)
								task.updateProgress(k);
							/*aggiorno la barra di progressione*/	
						}
					catch(Exception e2)
						{
							e2.printStackTrace();
							retry++;
						}
				}
			
			if(err==null)
					err="Upload finished succesfully,\n\n";
			
			try
				{
					// If closing fails, the close error replaces the upload result, even after a
					// successful upload.
					socket.close();
				}
			catch(Exception e2)
				{
					if(Loader.DEBUG) System.out.println(e2.getMessage());
					return "Socket close error on upload\n";
				}
			
			if(Loader.DEBUG) System.out.println(err);
			
			return err;
		}

	
	/**
	 * First announces the block count through DeviceProbe. Then it sends each data block as one
	 * UDP packet to the same host and port, and blocks for a reply of up to 10 s. The first byte
	 * of the reply decides the next step: 'K' advances to the next block, 'N' resends the same
	 * block, and 'E', 'W' or any other byte ends the upload. Exceptions, including a receive
	 * timeout, are returned as an error string.
	 */
	public static final String uploadOverUdp(final String server_ip, final String server_port, final BlockSet bs,final FirmwareUpdateTask swingWorker)
		{	
				try  
					{
					    int block=0;//contatore dei pacchetti
					    int retry=0;
					    					    
					    System.out.println("NUMBER OF FRAMES = "+bs.getDataBlocks().size());
					    					    
					    // A false result means the device refused the count, so nothing is sent.
					    if(DeviceProbe.sendBlockCount(server_ip, server_port, bs.getDataBlocks().size())==true)
					    	{
			    			  DatagramSocket socket = new DatagramSocket();
							  socket.setSoTimeout(10000);
			    			  
							    InetAddress address = InetAddress.getByName(server_ip);
					    	  
								while(block<(bs.getDataBlocks().size()))
									{							
										System.out.println("inizio while per pacchetto "+block);
										
										Frame cf=bs.getDataBlock(block);
										
										System.out.println("FP_DATA: "+FrameCodec.toHex(cf.data));
										
										byte[] buf=PacketCodec.encodePacket(cf.data);
																				
										DatagramPacket packet = new DatagramPacket(buf, buf.length, address, Integer.parseInt(server_port));
										System.out.println("prima di send");
										socket.send(packet);
										System.out.println("dopo send");
										
										// A fresh 1024-byte buffer is used for each reply.
										// parseFrame is given the whole buffer, not just the
										// received length.
										buf = new byte[1024];
										DatagramPacket packet2 = new DatagramPacket(buf, buf.length);
									  								  	
											socket.receive(packet2);
											if(Loader.DEBUG) 
												System.out.println(FrameCodec.toHex(packet2.getData()));
											
											FrameCodec frame=PacketCodec.parseFrame(packet2.getData(),(byte) 0xB3);
										    // A reply that does not parse as a 0xB3 frame ends the
										    // upload at once.
										    if(frame==null)
										    	{
										    			socket.close();
									    	  			return "Hardware is not responding yet... break\n";
										    	}
												
										    if(Loader.DEBUG) System.out.println("Response is: "+(char)frame.data[0]);
											if(Loader.DEBUG) System.out.println("block: "+block);
											
											if((char)frame.data[0] == 'K')
												{																
													retry=0;//azzero il contatore
													
													block++;
												}
											else if((char)frame.data[0] == 'N')
												{
													// retry goes 0 to 4 on the first four 'N' replies;
													// the fifth consecutive 'N' for one block aborts. A
													// 'K' resets the count.
													if(retry>3)
														{
															socket.close();	
															return "Error while flashing. Too many retry for "+block+" page\n";
														}	
													else	
														{
															retry++;
															
															if(Loader.DEBUG) System.out.println("Error while flashing page "+block+"...\n");
														}
												}
											else if((char)frame.data[0] == 'E')
												{
													socket.close();										
													return "Error while erasing. Page "+block+" with Address = 0x" + Integer.toHexString(cf.channel)+"\n";
												}
											else if ((char)frame.data[0] == 'W')
												{
													socket.close();										
												    return "Error while writing. Page "+block+" with Address = 0x" + Integer.toHexString(cf.channel)+"\n";
												}
											else {socket.close();	return "Unknow error for Page "+block+" with Address = 0x" + Integer.toHexString(cf.channel)+"\n";}
										
											// Progress is also reported after an 'N', with the
											// block index unchanged.
											if(swingWorker!=null)
												swingWorker.updateProgress(block);														
								
											System.out.println("fine while per pacchetto");
											
									}
								
								 socket.close();
							}
					    	else
								    return "Hardware invalid response...\nNothing to upload\n";					    	
						
						return "Upload finished successfully.\n";
					} 
				catch (Exception e) 
					{
					
				return "Error while uploading firmware:"+e.getMessage()+"\n";
					}

		}
	
	
	/**
	 * Announces the block count and requires a 0xB2 reply starting with 'K' before any data. Each
	 * block is then sent and polled for a 0xB3 reply. On an exception the serial connection is
	 * closed before the error string is returned; on success it stays open.
	 */
	public static final String uploadSerial(BlockSet bs,final FirmwareUploadWorker swingWorker)
		{	
		
				try  
					{
					    int block=0;//contatore dei pacchetti
					    int retry=0;
					    					    
					    System.out.println("NUMBER OF FRAMES = "+bs.getDataBlocks().size());
					    
					    SerialProtocol.sendBlockCount(bs.getDataBlocks().size());						  			  
					    // The 20 ms pause gives the device time to answer the count before
					    // readReply is called.
					    Thread.sleep(20);
					    
					    FrameCodec sp=SerialProtocol.readReply((byte) 0xB2,1);
					    if(sp==null)
					    	{
					    		System.out.println("serialUpdateFirmwareBios sp == null");
					    		return "Hardware is not responding...\nNothing to upload\n";
					    	}
					    if(sp.data.length==0)
					    	{
					    		System.out.println("serialUpdateFirmwareBios sp.data.length == 0");
					    		return "Hardware is not responding...\nNothing to upload\n";
					    	}
					    if((char)sp.data[0]!='K') //se il comando non è K esco subito segnalando l'errore
					    	{
					    		System.out.println("serialUpdateFirmwareBios (char)sp.data[0] != 'K'");
					    		return "Hardware is not responding...\nNothing to upload\n";
					    		
					    	}
					    while(block<(bs.getDataBlocks().size()))
							{							
								Frame cf=bs.getDataBlock(block);
												
								SerialProtocol.sendBlock(cf.data);
								Thread.sleep(20);
								
								// Up to 300 empty polls about 20 ms apart, roughly 6 s per block.
								// Exceptions inside are printed and count as an empty poll.
								int timeout=300;
								while(timeout>0)
									{
										try
											{
												int z=SerialProtocol.getAvailableBytes(); 
												if(Loader.DEBUG) System.out.println("z= "+z);
												if(z>0)
													{
														FrameCodec sp1=SerialProtocol.readReply((byte) 0xB3,1);												
														if(sp1==null)
															{
																Thread.sleep(20);
																if(Loader.DEBUG) 
																	{
																		System.out.println("timeout "+timeout);
																	}
																timeout--;
															}
														else if(sp1.data.length == 0)
																{
																	Thread.sleep(20);
																	if(Loader.DEBUG) 
																		{
																			System.out.println("timeout "+timeout);
																		}
																	timeout--;
																}
															else
																{
																	// Storing the reply in sp lets the code after the
																	// loop read it as the answer to this block.
																	sp = sp1;
																	break;//esco dal while
																}
													}
												else //se z<=0 quindi non ho ricevuto la risposta al pacchetto
													{
														Thread.sleep(20);
														
														if(Loader.DEBUG) 
															{
																System.out.println("timeout "+timeout);
															}
														timeout--;
													}
												}
										catch(Exception e4)
											{
												e4.printStackTrace(System.out);
												timeout--;
											}
									}//end while
						
									// The loop ends at 0 only when every poll came back empty; the
									// break path leaves timeout above 0.
									if(timeout==0)
										return "Hardware is not responding yet... break\n";
							
													   
									if(Loader.DEBUG) System.out.println("Response is: "+(char)sp.data[0]);
									if(Loader.DEBUG) System.out.println("block: "+block);
									
									// The same rules as the UDP upload apply: 'K' advances, the
									// fifth consecutive 'N' aborts, and 'E' or 'W' aborts with the
									// block's channel in hex. Any other byte leaves block
									// unchanged, so the same block is sent again.
									if((char)sp.data[0] == 'K')
										{								
											retry=0;//azzero il contatore
											block++;
										}
									else if((char)sp.data[0] == 'N')
										{
											if(retry>3)
												return "Error while flashing. Too many retry for "+block+" page\n";	
											else	
												{
													retry++;
													if(Loader.DEBUG) System.out.println("Error while flashing page "+block+"...\n");
												}
										}
									else if((char)sp.data[0] == 'E')
										{
											return "Error while erasing. Page "+block+" with Address = 0x" + Integer.toHexString(cf.channel)+"\n";
										}
									else if ((char)sp.data[0] == 'W')
										{									
											return "Error while writing. Page "+block+" with Address = 0x" + Integer.toHexString(cf.channel)+"\n";
										}
						
									if(swingWorker!=null)
										swingWorker.updateProgress(block);														
							}
						  
						return "Upload finished successfully.\n";
			
					} 
				catch (Exception e) 
					{
						try
							{
								SerialProtocol.closeConnection();
							}
						catch (Exception e2) 
							{
								e2.printStackTrace();
							}
						return "Error while uploading firmware:"+e.getMessage()+"\n";
					}

		}

	
	/**
	 * An instance method because it reads xmc. A one-byte 0xCC handshake must be answered by a
	 * single 'K'. After that, each block is written raw and answered by one raw byte instead of a
	 * framed reply.
	 */
	public final String uploadSerialStreamed(BlockSet bs,final FirmwareUploadWorker swingWorker)
		{
				try  
					{
						//invia 11001100b, aspetta K
						
						SerialProtocol.writeBytes(new byte[]{(byte)0xCC});
						if(Loader.DEBUG)	System.out.println("scritto CC");
						
						Thread.sleep(10);
						
						byte[] kBuf=null;
						
						// Only a jssc.SerialPortTimeoutException from readBlock counts down. A read returning something
						// other than 'K' resends the handshake without using up the count.
						int timeout=100;
						boolean ok=false;
						while((timeout>0) && !ok)
							{
								try
									{
										kBuf=SerialProtocol.readBlock(1,50);
									}
								catch (jssc.SerialPortTimeoutException e) 
									{
										if(Loader.DEBUG)	System.out.println("CC timeout");
										
										timeout--;
									}
								
								// A read that returns anything other than exactly one 'K' byte
								// leaves ok false, and the handshake byte is then written again.
								if(kBuf!=null) 
									{
										if(kBuf.length==1 && (char)kBuf[0]=='K')
											ok=true;
									}
								
								if(!ok) SerialProtocol.writeBytes(new byte[]{(byte)0xCC});
							}
						
						// A timeout count of 0 means 100 read timeouts passed without a 'K'.
						if(timeout==0)
							{
								System.out.println("No response for writing...");
								return "Hardware is not responding...\nNothing to upload\n";
							}
						
						if(ok)
							{
								if(Loader.DEBUG)	System.out.println("scrittura pacchetti");
								
								int block=0,retry=0;
								while(block<(bs.getDataBlocks().size()))
									{							
										Frame cf=bs.getDataBlock(block);
										// Null blocks are skipped and count as done.
										if(cf==null) {block++;continue;}
										
										if(xmc)
											{
												for (int i = 0; i <cf.size; i++) 
													{
														SerialProtocol.writeByte((byte)cf.data[i]);
														Thread.sleep(1);
													}
											}
										else
											{
												SerialProtocol.writeBytes(cf.data);
											}
										
										byte[] data=null;
										
										// Polls up to 300 times about 20 ms apart, roughly 6 s,
										// for the one-byte reply.
										timeout=300;
										Thread.sleep(20);
										while(timeout>0)
											{
												int z=SerialProtocol.getAvailableBytes(); 
												if(Loader.DEBUG) System.out.println("z= "+z);
												if(z>0)
													{
														data=SerialProtocol.readFixedBytes(1);
														// A null or empty read counts as an empty poll, the
														// same as no bytes being available.
														if((data==null)  || ((data!=null) && (data.length<=0)))
															{
																Thread.sleep(20);
																if(Loader.DEBUG) 
																	{
																		System.out.println("timeout "+timeout);
																	}
																timeout--;
															}
														else
															{
																break;//esco dal while
															}
													}
												else //se z<=0 quindi non ho ricevuto la risposta al pacchetto
													{
														Thread.sleep(20);
														
														if(Loader.DEBUG) 
															{
																System.out.println("timeout "+timeout);
															}
														timeout--;
													}
											}//end while
										
										// After 300 empty polls the block is resent once, as it was
										// sent, and waited on for another 300 polls.
										if(timeout==0)
											{
												timeout=300;
												
												SerialProtocol.writeBytes(xmc ? Arrays.copyOf(cf.data, cf.size) : cf.data);
												
												while(timeout>0)
													{
														int z=SerialProtocol.getAvailableBytes(); 
														if(Loader.DEBUG) System.out.println("z= "+z);
														if(z>0)
															{
																data=SerialProtocol.readFixedBytes(1);
																if((data==null)  || ((data!=null) && (data.length<=0)))
																	{
																		Thread.sleep(20);
																		if(Loader.DEBUG) 
																			{
																				System.out.println("timeout "+timeout);
																			}
																		timeout--;
																	}
																else
																	{
																		break;//esco dal while
																	}
															}
														else //se z<=0 quindi non ho ricevuto la risposta al pacchetto
															{
																Thread.sleep(20);
																
																if(Loader.DEBUG) 
																	{
																		System.out.println("timeout "+timeout);
																	}
																timeout--;
															}
													}//end while
											}
									
										// After the resend, 0 means both 300-poll waits came back
										// empty.
										if(timeout==0)
											return "Hardware is not responding yet... break\n";
									
															   
										if(Loader.DEBUG) System.out.println("Response is: "+(char)data[0]);
										if(Loader.DEBUG) System.out.println("block: "+block);
										
										// 'K' advances and 'N' counts toward the limit, with the
										// fifth consecutive 'N' aborting. Any other byte is
										// neither counted nor fatal, so the same block is written
										// again.
										if((char)data[0] == 'K')
											{								
												retry=0;//azzero il contatore
												block++;
												
											}
										else if((char)data[0] == 'N')
											{
												if(retry>3)
													return "Error while flashing. Too many retry for "+block+" page\n";	
												else	
													{
														retry++;
														if(Loader.DEBUG) System.out.println("Error while flashing page "+block+"...\n");
													}
											}
										
										// Progress is reported after every reply, including 'N',
										// with the current block index.
										if(swingWorker!=null)
											swingWorker.updateProgress(block);														
									}
							}//end if(ok)
						
						return "Upload finished successfully.\n";
					} 
				catch (Exception e) 
					{
						try
							{
								SerialProtocol.closeConnection();
							}
						catch (Exception e2) 
							{
								e2.printStackTrace();
							}
						return "Error while uploading firmware:"+e.getMessage()+"\n";
					}
		}


	
	
	/**
	 * With usePort false, sends 0xC2 up to 250 times, 25 ms apart. It accepts only a 19-byte reply
	 * starting with 'V', and returns null after the last try while the progress counts down from
	 * 249 to 0. With usePort true, it sends one header request and builds the header from any reply, with
	 * no length check.
	 */
	public static final FrameHeader checkHardware(final FirmwareUploadWorker swingWorker,boolean usePort) throws InterruptedException, jssc.SerialPortException	  
		{
			FrameHeader fh=null;
			
			if(usePort==false)
				{
					for(int k=250;k>0;k--) //max tentativi
						{	
							SerialProtocol.writeBytes(new byte[]{(byte) 0xC2});
							if(Loader.DEBUG) { System.out.println("C2, count="+k);};
								
							try
								{
									Thread.sleep(25);
								}
							catch (InterruptedException e2)
								{
									e2.printStackTrace();
								}
							
							byte[] arr=SerialProtocol.readResponse();
							
							if(arr!=null && arr.length==19 && (char)arr[0] == 'V')
								{
									fh=new FrameHeader(arr);
									return fh;
								}
							
							if(swingWorker!=null)
								swingWorker.updateProgress(k-1);
						}
					System.out.println("No response from hardware");
			    }
			else
				{
					System.out.println("checkForHardare 1");
					SerialProtocol.sendHeaderRequest();					
														
		    		Thread.sleep(20);
		    		System.out.println("checkForHardare 2");
		    		// The reply must be a frame with marker 0xB1. If there is no reply, fh stays
		    		// null and null is returned.
		    		FrameCodec sp=SerialProtocol.readReply((byte) 0xB1,1);
		    		if(sp!=null)
		    			{
		    				System.out.println("checkForHardare 4444");
						    if(Loader.DEBUG) 
						    		{
						    			System.out.println(FrameCodec.toHex(sp.data,true));
						    			System.out.println(sp.len);
						    		}
						    fh=new FrameHeader(sp.data);
							
						}
		    		System.out.println("checkForHardare 3");
						    								  											    	
				}
			
			return fh;
		}	
	
}
