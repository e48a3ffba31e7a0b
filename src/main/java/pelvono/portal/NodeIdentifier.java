/*
 * Loads a node's id, private key and certificate text from a key file in the directory named by
 * the "home" argument, creating that file first when it is missing. Creation builds an id from a
 * masked millisecond clock in base 36 and generates a 512-bit RSA pair. It then writes the id, the
 * key values and the certificate as name=value lines through GuruUtilities.writeCff. Loading reads
 * those lines back into cellID, privateKeyInt and publicKey. cellName comes from the "cellname"
 * argument or is built from the id.
 */
package pelvono.portal;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Scanner;
import java.util.TimeZone;

import pelvono.util.GuruUtilities;
import pelvono.util.RtByteBuffer;

public class NodeIdentifier
	{
	public String homeDirPath=null;
	public String cellID=null;
	public String cellName=null;
	public BigInteger privateKeyInt=null;
	private BigInteger publicKeyInt=null;
	private BigInteger keyModulasInt=null;
	public String publicKey=null;

	public NodeIdentifier(HashMap<String,String> args)
		{
		initialize(args);
		}
	
	private void initialize(HashMap<String,String> map)
		{
		homeDirPath = map.get("home");
		
		File file = new File(homeDirPath + File.separator + "gurukey.dat");
		  
		if(!file.exists())
			createCellID();
		
		
		
		// If the file still cannot be opened, the FileNotFoundException is swallowed below, and
		// cellID and privateKeyInt keep the values createCellID set.
		file = new File(homeDirPath + File.separator + "gurukey.dat");

		  Scanner din = null;
		  
		  try
		    { 
		    din = new Scanner(file);
		    while(din.hasNext())
		    	{
				String next=din.nextLine();
				String[] a=next.split("=");
				// Names are compared without regard to case, so the "serialNumber", "KEY" and
				// "CERT" lines written by createCellID match, while lines such as ":INFO" are
				// skipped.
				if(a[0].equalsIgnoreCase("serialnumber"))
					cellID=a[1];
				if(a[0].equalsIgnoreCase("key"))
					{
					// Example: a value starting with "10" gives 16*4+4 = 68, so only its first 68
					// characters are parsed and any text after them is ignored.
					int len=Integer.parseInt(a[1].substring(0, 2),16)*4;
					len+=4;  //first two for lengths
					String key=a[1].substring(0, len);
					privateKeyInt=GuruUtilities.fromHexString(key);
					}
				if(a[0].equalsIgnoreCase("cert"))
					publicKey=a[1];
		    	}
		    }
		  catch(FileNotFoundException fnfe)
		    {
		    }
		  finally
		    {
		    if(din!=null)
		    	din.close();
		    }
		 
		cellName = map.get("cellname");
		if(cellName==null)
			{
			cellName="cell-"+cellID;
			}

		}

	private void createCellID()
		{
		// The mask keeps the low 35 bits of the millisecond reading from System.nanoTime, a clock
		// with an arbitrary origin.
		Long rawTime=(System.nanoTime()	/1000000L)&0x7ffffffffL;
		byte[] tmp=GuruUtilities.convertBase36(rawTime);
		// The first base-36 character is overwritten with 'X'.
		tmp[0]='X';
		cellID=GuruUtilities.asString(tmp);

		KeyPairGenerator kpg = null;
	     
	       try
			{
			kpg = KeyPairGenerator.getInstance("RSA");
			}
		catch(NoSuchAlgorithmException e){}
	     
	     kpg.initialize(512);
	     
	     KeyPair kp = kpg.genKeyPair();
	     
	     RSAPublicKey publicKey = (RSAPublicKey) kp.getPublic();
	     RSAPrivateKey privateKey = (RSAPrivateKey) kp.getPrivate();
	     
	     // When initialize can open the file afterwards, it rereads these values from it;
	     // publicKeyInt and keyModulasInt are used only to build the CERT line.
	     privateKeyInt=privateKey.getPrivateExponent();
	     publicKeyInt=publicKey.getPublicExponent();
			  
	     keyModulasInt=publicKey.getModulus();
	     
	     RtByteBuffer bb=new RtByteBuffer();
	     bb.appendLine(":INFO");
	     bb.appendLine("serialNumber="+cellID);
	     // CERT joins the modulus hex, the public exponent hex and the id, in that order.
	     bb.appendLine("CERT="+GuruUtilities.toModPowHex(keyModulasInt)+GuruUtilities.toModPowHex(publicKeyInt)+cellID);
	     bb.appendLine("KEY="+GuruUtilities.toModPowHex(privateKeyInt));
	     bb.appendLine("NAME="+cellID);
	     bb.appendLine("TITLE="+cellID);
	     
	     FileOutputStream fout=null;
	 	try
	 		{
	 		fout=new FileOutputStream(homeDirPath+File.separator+"gurukey.dat");
	     	// The buffer is wrapped by writeCff with the base-36 guruTime as its second argument;
	     	// write errors are ignored.
	     	fout.write(GuruUtilities.writeCff(bb, GuruUtilities.convertBase36(GuruUtilities.guruTime())).toBytes());
	 		}
	 	catch(IOException e){}
	 	finally
	 		{
	 		try
				{
				fout.close();
				}
	 		catch(Exception e){}
	 		}
	}

	/**
	 * Overwrites the key file in homeDirPath with the bytes of the given text. Here file is the
	 * content to write, not a path, and IO errors are ignored.
	 */
	public static void saveKeyFile(String homeDirPath,String file)
		{
		FileOutputStream fout=null;
	 	try
	 		{
	 		fout=new FileOutputStream(homeDirPath+File.separator+"gurukey.dat");
	     	fout.write(GuruUtilities.asBytes(file));
	 		}
	 	catch(IOException e){}
	 	finally
	 		{
	 		try
				{
				fout.close();
				}
	 		catch(Exception e){}
	 		}
		}


	/**
	 * Returns the milliseconds since a fixed GMT epoch set through the year, month, day, hour,
	 * minute and second fields. Both calendars use GMT, so the local time zone does not change the
	 * result.
	 */
	public static Long guruTimeMillis()
		{
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		Calendar epoch = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		epoch.set(Calendar.YEAR, 1990);
		epoch.set(Calendar.MONTH, 0);
		epoch.set(Calendar.DATE, 1);
		epoch.set(Calendar.HOUR_OF_DAY, 0);
		epoch.set(Calendar.MINUTE, 0);
		epoch.set(Calendar.SECOND, 0);
		long delta=cal.getTimeInMillis()-epoch.getTimeInMillis();
		return delta;
		}

	
}
