/*
 * Reads a set of values from the device over TCP on a SwingWorker background thread and saves them
 * to a text file. It sends a control request whose reply must be acknowledged with 0x41 and
 * carries the expected byte count. It then asks for data frames alternately at 0x60 and 0x70 until
 * a reply has its low bit set. Log messages go through publish to process, which appends them to
 * the log area, and each return path calls showButtons to give the window back.
 */
package it.sirius.worker;

import it.sirius.Loader;
import it.sirius.FrameCodec;
import it.sirius.log.LogMessage;
import it.sirius.serial.SerialLink;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.List;

import javax.swing.SwingWorker;

					/**         ******************************************    START READ Worker Class     *************************************/



					final class ReadValuesWorker extends SwingWorker<Object, LogMessage>{

						private MainFrame frame;
						/**
						 * Destination path, passed unchanged to FrameCodec.writeFile.
						 */
						private String filename;

						public ReadValuesWorker(MainFrame frame,String filename) {
							this.frame = frame;
							this.filename = filename;
						}

						@Override
						protected final Object doInBackground() throws IOException, InterruptedException {
							return readValues();
						}

						private Void readValues() throws IOException, InterruptedException
						{
								StringBuilder values = new StringBuilder();
								StringBuilder toSave = new StringBuilder();





							/* **********************************   PACCHETTO DI CONTROLLO         **********************************************/

								publish(new LogMessage("Read started...\n"));
								Thread.sleep(50);

								// Expects the selected entry in host:port form, split at its first
								// colon.
								String address  = frame.ipBox.getSelectedItem().toString().substring(0, frame.ipBox.getSelectedItem().toString().indexOf(":"));
								String port     = frame.ipBox.getSelectedItem().toString().substring(frame.ipBox.getSelectedItem().toString().indexOf(":")+1);

								if(Loader.DEBUG)
								{
									System.out.println("ADDRESS " +address);
									System.out.println("PORT " +port);
								}

								Socket s;

								BufferedReader br;
								PrintWriter pw;

								try {

									// Any failure here, including a port that is not a number, is
									// caught below: it is logged, the window is given back and no
									// file is written.
									s = new Socket(address, Integer.parseInt(port));

									// A silent device makes readLine throw SocketTimeoutException,
									// which the outer catch treats as a read error.
									s.setSoTimeout(Loader.socketTimeout);

								} catch (Exception e) {

									if(Loader.DEBUG)
										System.out.println(e.getMessage());

									// err socket open
									publish(new LogMessage("Socket open error on reading values\n"));



									// shows button
									showButtons();

									// exit
									return null;
								}


								try {
								String line;
								String accumulator;
								byte msgAck;
								// send frame
								byte[] rd = new byte[8];
								// Bytes 0 to 3 form the control request; bytes 4 to 7 of the
								// 8-byte frame stay zero.
								rd[0] = 0x40;
								rd[1] = 0x50;
								rd[2] = 0x1f;
								rd[3] = 0x02;//READ type


								line = FrameCodec.encodeFrame(FrameCodec.REQUEST_ID,rd);
								if(Loader.DEBUG)
									System.out.println("richiesta lettura frame= "+line);

								pw = new PrintWriter(s.getOutputStream(),true);
								pw.println(line);
								pw.flush();

								br = new BufferedReader(new InputStreamReader(s.getInputStream()));
								accumulator = br.readLine();

								if(Loader.DEBUG)
								{
									System.out.println("Message received: " + accumulator + "\n");

								}

								msgAck = FrameCodec.decodeByte(accumulator, FrameCodec.REPLY_ID);
								// Any acknowledge other than 0x41 closes the socket and ends the
								// read without writing a file.
								if(msgAck != (byte)0x41)
								{
									s.close();
									publish(new LogMessage("Invalid read response.\n"));

									// shows button
									showButtons();

									return null;
								}

								// payload holds the expected byte count, low byte first
								byte[] data = FrameCodec.decodePayload(accumulator);
								if(Loader.DEBUG)
								{
									System.out.println("value = " + FrameCodec.toHex(data));

								}
								// Example: payload bytes 0x10, 0x02, 0x00, 0x00 give num = 0x0210
								// = 528. A payload shorter than four bytes throws and is caught
								// below as a read error.
								int num = 0;
								num |= ((data[3] & 0xFF) << 24);
								num |= ((data[2] & 0xFF) << 16);
								num |= ((data[1] & 0xFF) << 8);
								num |= (data[0] & 0xFF);


								int crt_indirizzo = 0x60;
								byte last = 0;
								// Acknowledge expected for a non-final frame: 0x00 after a 0x60
								// request, 0x10 after a 0x70 request.
								int mn = 0;
								// True while the next accepted frame should switch the request to
								// 0x70.
								boolean flipflop = true;


								// Only a reply with bit 0 set ends the loop normally; a reply
								// error or timeout leaves through the catch.
								while(last != 0x1)
								{


									rd = new byte[8];
									rd[0] = (byte)crt_indirizzo;
									line = FrameCodec.encodeFrame(FrameCodec.REQUEST_ID,rd);

									if(Loader.DEBUG)
										System.out.println(line);

									pw = new PrintWriter(s.getOutputStream(),true);
									pw.println(line);
									pw.flush();

									br = new BufferedReader(new InputStreamReader(s.getInputStream()));
									accumulator = br.readLine();


									// check AS ACK
									msgAck = FrameCodec.decodeByte(accumulator, FrameCodec.REPLY_ID);
									if(Loader.DEBUG)
										System.out.println("value = " + FrameCodec.toHex(msgAck));

									// check ultima trama


									last = (byte) (msgAck & 0x01);
									// Clears bit 0 so the remaining bits can be compared with mn
									// or read as a length.
									msgAck = (byte) (msgAck & 0xFe);



										if(last == 1)
										{
											// Bits 1 to 3 give how many of the seven payload bytes
											// are unused. Example: reply 0x07 gives last = 1,
											// masked value 0x06, (0x06 >> 1) = 3, nn = 7 - 3 = 4.
											int nn = 7 - ((msgAck & 0x0e) >> 1);
											byte b[] = FrameCodec.toBytes(accumulator);
											byte p[] = new byte[nn];
											// The payload starts at byte 3 of the decoded frame; a
											// frame shorter than 3 + nn bytes throws and ends as a
											// read error.
											System.arraycopy(b, 3, p, 0, nn);
											String cmd = new String(p);

											if(Loader.DEBUG)
											{
												System.out.println("last num " + nn);
												System.out.println("last " +  FrameCodec.toHex(b));
												System.out.println("last " +  FrameCodec.toHex(p));
												System.out.println("last " +  cmd);
											}

											values.append(cmd);


										}
										else
										{


											// An out-of-sequence frame ends the whole read without
											// saving.
											if(msgAck != (byte)mn)
											{
												publish(new LogMessage("Error reading values, invalid frame\n"));

												s.close();

												// shows button
												showButtons();
												return null;
											}

											byte b[] = FrameCodec.toBytes(accumulator);
											byte p[] = new byte[7];
											System.arraycopy(b, 3, p, 0, 7);
											String cmd = new String(p);

											if(Loader.DEBUG)
											{
												System.out.println(FrameCodec.toHex(b));
												System.out.println(FrameCodec.toHex(p));
												System.out.println(cmd);
											}

											values.append(cmd);
											// Address and expected acknowledge change only after a
											// frame has been accepted.
											if(flipflop)
											{
												crt_indirizzo = 0x70;
												mn = 0x10;

											}
											else
											{
												crt_indirizzo = 0x60;
												mn = 0x0;
											}
											flipflop=!flipflop;
										}
									}

									// The count is compared in default-charset bytes, the same
									// encoding used to build the strings. A mismatch is only
									// logged, and the values are still saved.
									if(!(values.toString().getBytes().length==num))
									{
										publish(new LogMessage("Excpected bytes number ="+num+"\n"+"Received = "+values.toString().getBytes().length+"\n"));
										Thread.sleep(50);

									}

									// A failed close is logged but does not stop the save.
									try {
										s.close();
									} catch (Exception e1) {
										if(Loader.DEBUG)
											System.out.println(e1.getMessage());

										// err socket close
										publish(new LogMessage("Socket close error on reading values\n"));


									}
								} catch (IOException | RuntimeException e) {
									// The device stopped answering: the socket is closed and the
									// window given back.
									s.close();
									publish(new LogMessage("Error reading values\n"));
									showButtons();
									return null;
								}


								String msg = "";

								// values header
								toSave.append("OscVersion/1.70;");

								// text file var = value
								String OscVersionheader = "OscVersion\t1.70\n";
								String valuesData = values.toString();
								String text = OscVersionheader + valuesData;

								// calculate md5
								text = text.replace("\n", "\r\n");
								String md5_string = SerialLink.md5Hex(text);
								text += "MD5\t" + md5_string + "\r\n";


								try {

									FrameCodec.writeFile(filename, text);
									msg = "Values saved successfully in\n"+filename;

								} catch (Exception e) {
									if(Loader.DEBUG)
										System.out.println("Errore scrittura file " + e.getMessage());

									// A write failure is reported in the log instead of being
									// thrown.
									msg = "File write error " + e.getMessage();
								}

								if(Loader.DEBUG)
									System.out.println(msg);



								publish(new LogMessage(msg));


								// shows button
								showButtons();

						
							return null;
						}


						/**
						 * Gives the window back: controls, address box and menu, and the pinger.
						 */
						private void showButtons()
						{
							// Every return in readValues is preceded by this call, so the
							// controls, address box, menu and pinger are given back after success
							// and after each error.
							frame.setControlsEnabled(true);
							frame.ipBox.setEnabled(true);
							frame.menuBar.setEnabled(true);
							frame.startPinger();
						}

						/* (non-Javadoc)
						 * @see javax.swing.SwingWorker#process(java.util.List)
						 */
						@Override
						protected final void process(List<LogMessage> chunks) {
							// Published messages can arrive in batches, and each of them is
							// appended to the log.
							for (LogMessage mostRecentStatus : chunks)
								frame.logArea.append(mostRecentStatus.output);
						  }


					}
