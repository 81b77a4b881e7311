/*
 * Parses one rule line. The first three characters, upper-cased, must be letters and form the
 * hardware code. The space-separated tokens after them are read as a one-letter preparation, an
 * "a__b" version range or a single version, and later tokens replace earlier ones. For example,
 * "abc x 1.2__1.5" gives hardware ABC, preparation X and a range from 1.2 to 1.5.
 */
package it.sirius.firmware;

import java.util.StringTokenizer;

public final class McuRule
{
	public String hardware=null;
	public String preparation=null;
	/**
	 * A value of -1 means the bound is unset, and matchesRules reads it that way.
	 */
	public double rangeStart=-1.0,rangeEnd=-1.0;
	
	
	
	public McuRule(final String rule)
		{
			try 
				{
					if(rule==null || rule.length()<3)
						throw new Exception("wrong data");
					
					//hardware
					{
						hardware=rule.substring(0,3).toUpperCase();
						if(hardware.matches("[A-Z]{3}")==false)
							throw new Exception("wrong hardware");
					}
					
					//other
					{
						String other=rule.substring(3).trim();
						
						StringTokenizer st=new StringTokenizer(other," ");
						while(st.hasMoreElements())
							{
								String item=st.nextToken().toUpperCase();
								if(item.length()==1)//se solo un carattere
									{
										if(item.matches("[A-Z]"))
											preparation=item;
										else
											throw new Exception("wrong preparation");
									}
								else if(item.indexOf("__")!=-1)
									{
										// StringTokenizer treats each '_' as a delimiter, so
										// "1.2__1.5" splits into "1.2" and "1.5". A token such as
										// "1.2__" has no second part, so nextToken throws
										// NoSuchElementException.
										StringTokenizer st1=new StringTokenizer(item,"__");
										rangeStart=Double.parseDouble(st1.nextToken());
										String v=st1.nextToken();
										
										rangeEnd=Double.parseDouble(v);
									}
								else
									{
										// A single version replaces only rangeStart. After an
										// earlier range token, the rule becomes a range with the
										// new start.
										rangeStart=Double.parseDouble(item);
									}
								
							}
					}
				}
			catch (Throwable t)
				{
					// Every failure, including NumberFormatException from a bad version, leaves
					// the constructor unchanged; loadRules catches it and skips the line.
					throw sneakyThrow(t);
				}
		}
	
	//rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
		{
			// Because of erasure, the unchecked cast does nothing at run time, so the original
			// throwable is thrown as it is.
			throw (T) thrown;
		}
	
}
