package ri.core.util;

import java.util.Arrays;

public class RiHexString
{
  /**
   * A zero-length array has no elements to change, so this one instance is returned to every
   * caller.
   */
  private static final byte [] BYTEA0 = new byte[0];    // Single instance to return whenever an empty array is needed


  private RiHexString()
  {
  }
  

  /**
   * Returns the bytes as uppercase hex, e.g. DEADBEEF, or DE AD BE EF when spaces are added.
   * Returns "0" for a null or empty array.
   */
  public static String hexIt(byte[] ba)
  { return hexIt(ba, false);  }


  public static String hexIt(byte[] ba, boolean addSpaces)
  {
    int len = (ba == null)  ?  0  :  ba.length;

    // Returns "0" here, while toHex() returns "" for the same input.
    if (len < 1)  return "0";

    StringBuffer sb = new StringBuffer();
    try
    {
      for (int i=0;  i<len;  i++)
      {
        if (addSpaces  &&  i>0)   sb.append(' ');
        // The mask turns negative bytes into 0-255. For example, (byte)0xF0 gives "f0", and 0x0A
        // gives "a", which is padded to "0A".
        String s = Integer.toHexString(ba[i] & 0x000000FF);
        if (s.length() <= 1)
          sb.append('0');
        sb.append(s.toUpperCase());
      }
    }
    catch (Exception e)
    {
      System.out.println("Error in " + "RiHexString" + ".hexIt(): " + e);
    }
    return sb.toString();
  }


  /**
   * Covers indexes ndx to ndx+cnt-1. An index past the end is caught, and the digits built so far
   * are returned.
   */
  public static String hexIt(byte[] ba, int ndx, int cnt, boolean addSpaces)
  {
    int len = (ba == null)  ?  0  :  ba.length;
    if (len < 1)  return "0";

    StringBuffer sb = new StringBuffer();
    try
    {
      for (int i=ndx;  i<ndx+cnt;  i++)
      {
        if (addSpaces  &&  i>ndx)
          sb.append(' ');

        String s = Integer.toHexString(ba[i] & 0x000000FF);
        if (s.length() <= 1)
          sb.append('0');
        sb.append(s.toUpperCase());
      }
    }
    catch (Exception e)
    {
      System.out.println("Error in " + "RiHexString" + ".hexIt(): " + e);
    }
    return sb.toString();
  }


  public static String toHex(byte[] ba)
  {
    int len = (ba == null)  ?  0  :  ba.length;
    if (len == 0)  return "";

    StringBuffer sb = new StringBuffer();
    for (int i=0; i<len; i++)
      addaByteTo(sb,ba[i]);

    return sb.toString();
  }


  public static byte[] toBytes(String s)
  {
    int len = (s == null)  ?  0  :  s.length();
    if (len == 0)    return BYTEA0;
    // For odd lengths, the last character becomes a high nibble with a zero low nibble. For
    // example, "ABC" gives AB C0.
    int sz = len / 2;           
    boolean isEven = ((sz<<1) == len);     // True if there is a full second nibble in the high side
    if (!isEven)  sz++;
    byte [] ba = new byte[sz];

    char hi, lo;
    int ndx = 0, i = 0, val;
    while (i < len)
    {
      hi = s.charAt(i++);
      try        {  lo = s.charAt(i++);  }             // Gobble up the low nibble
      catch (Exception e) {  lo = '0';  }              // If end of array it is "assumed" to be a zero
      
      // Convert hex characters to numbers
      val = 0;
      if (hi>='0' && hi<='9')      val += hi - '0';
      else if (hi>='A' && hi<='F')  val += hi - 'A' + 10;
      else if (hi>='a' && hi<='f')  val += hi - 'a' + 10;
      else                        val += 0;    // Assume 0 refers to all invalid values

      val <<= 4;
      if (lo>='0' && lo<='9')      val += lo - '0';
      else if (lo>='A' && lo<='F')  val += lo - 'A' + 10;
      else if (lo>='a' && lo<='f')  val += lo - 'a' + 10;
      else                        val += 0;    // Assume 0 refers to all invalid values
      
      ba[ndx++] = (byte)val;
    }

    return ba;
  }


  /**
   * Needs an even-length hex string. The last extraBytes bytes of the result are left zero.
   */
  public static byte[] fromHexString(String s, int extraBytes)
  {
    int len = s.length();
    byte[] ba = new byte [len / 2 + extraBytes];
    int i=0, j=0;
    while (i<len)
    {
      ba[j++] = (byte) Integer.valueOf(s.substring(i,i+2),16).intValue();
      i += 2;
    }
    
    return ba;
  }


  /**
   * Creates a byte array with a leading 2-byte little endian value holding half the source length,
   * followed by the source bytes.
   * @param src
   * @return   The length prefix followed by a copy of src
   */
  public static byte [] toModPowBytes(byte [] src)
  {
    int len = (src == null)  ?  0  :  src.length;    // Length in bytes currently in use in the array

    byte [] dest = new byte[len+2];
    // Prefix is len/2 as 16 bits, little endian. For example, 6 source bytes give 03 00, and 5
    // give 02 00.
    dest[0] = (byte) ((len/2) & 0xFF);            // Little endian format, least significant first
    dest[1] = (byte) (((len/2)>>>8) & 0xFF);

    int i = 2;
    for (int j=0; j < len;)
      dest[i++] = src[j++];

    return dest;
  }


  /**
   * Converts the passed in byte array to a hex string: a little endian length prefix (half the padded byte count)
   * followed by the bytes in reverse order, zero padded to an even count.
   * @param tmp
   * @return
   */
  public static String toModPowHex(byte[] tmp)
  {
    byte [] ba = null;
    // Drops only one leading zero byte.
    if (tmp[0]==0)  ba = Arrays.copyOfRange(tmp, 1, tmp.length);      // Remove leading zero byte
    else            ba = tmp;

    int len = (ba == null) ? 0 : ba.length;            // Size in bytes
    // For example, {01,02,03} gives len 3 and newLen 4, reverses to 03 02 01 00, and returns
    // "0200" + "03020100".
    int newLen = ((len+1)/2)*2;                        // Round up to nearest even # of bytes
    byte[] b = new byte[newLen];
    for (int i=0, j=len-1; i<len; i++, j--)          // Reverse the bytes
      b[i] = ba[j];

    StringBuffer sb = new StringBuffer();

    // Prefix with half the padded length, little endian
    addaByteTo(sb, (byte)((newLen/2) & 0x00FF)); 
    addaByteTo(sb, (byte)(((newLen/2)>>>8) & 0x00FF));
    
    for (int i=0; i<newLen; i++)
      addaByteTo(sb, b[i]); 

    return sb.toString();
  }
  
  private static void addaByteTo(StringBuffer sb, byte b)
  {
    int h = (b & 0x00F0) >>> 4;
    int l = b & 0x000F;
    // 48 is '0' and 65 is 'A', so nibbles come out as uppercase hex. For example, 0xF0 gives 'F'
    // and '0'.
    sb.append( (char)(h<=9  ?  (48+h) : (65+h-10)) );
    sb.append( (char)(l<=9  ?  (48+l) : (65+l-10)) );
  }


  // Test harness
  public static void main(String [] args)
  {
    byte [] ba = new byte[] { 2, (byte)0xAA, (byte)0x55, 0x12, 0x23, (byte)0xFF, (byte)0xF0, 0x3B, (byte)0xFC, (byte)0xA5 };
    String s = RiHexString.toHex(ba);
    System.out.println("S1=[" + s + ']');

    // Round trip: decoding and re-encoding must give back the same string.
    byte [] bb = RiHexString.toBytes(s);
    String s2 = RiHexString.toHex(bb);
    System.out.println("S2=[" + s2 + ']');
    
    if (s.equals("02AA551223FFF03BFCA5"))
      System.out.println("PASSED hexToBytes");
    else
      System.out.println("***FAILED hexToBytes***");

    if (s.equals(s2))
      System.out.println("PASSED bytesToHex");
    else
      System.out.println("***FAILED bytesToHex***");
  }
  
}
