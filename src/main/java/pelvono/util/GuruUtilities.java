package pelvono.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import pelvono.sm.PelvonoListString;
import pelvono.sm.SmCborBuffer;

/** Static helpers for base-36 and hex conversion, file reading, guru time stamps,
 *  key/value lookups in separator-delimited bytes and Riri string parsing.
 ***/
public class GuruUtilities {

    public GuruUtilities(){
        super();
    }

    /**
     *  Converts upper case base-36 digits (0-9, A-Z) into their value.
     * */
    public static Long convertBase36(byte[] time){
        long result=0;

        int index=0;
        int size=time.length;

        for (int i = 0; i < size ; i++) {
            result *=  36;
            long next=time[index++];
            if (next >='A')
                result += next - 'A' + 10;
            else
                result +=  next - '0';
        }
        return result;
    }

    /**
     *  Returns the value as 8 upper case base-36 digits, left zero padded.
     * */
    public static byte[] convertBase36(Long time){
        byte[] rtn=new byte[8];

        int pos=7;
        long value = time;
        for (int i = 0; i < 8; i++) {
            long result = value % 36 + '0';
            if (result >= 58)
                result += 7;
            rtn[pos] = (byte)result;
            value /= 36;
            pos--;
        }
        return rtn;
    }
    public static byte [] convertBase64(int value){
        ByteBuffer bytes=ByteBuffer.allocate(4);
        bytes.putInt(value);
        return asBytes(Base64.encodeBytes(Arrays.copyOfRange(bytes.array(),1,4)));
    }
    public static String getGuruFileNameFor(byte[] file){
        MessageDigest md =null;
        try {
            md = MessageDigest.getInstance("SHA");
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] bytesHash= new byte[20];
        bytesHash=md.digest(file);
        return hexIt(bytesHash);
    }
    public static BigInteger fromHexString(String s)   {
        int len = s.length();
        byte[] ba = new byte[(len - 4) / 2];
        for (int i = 4, j = ba.length - 1; i < len; i += 2, j--)
            ba[j] = (byte) Integer.valueOf(s.substring(i, i + 2), 16).intValue();
        return new BigInteger(1, ba);
    }

    /** Converts a BigInteger into a hex string that fromHexString() can read back.
     @param key The BigInteger to convert.

     The conversion sequence is like this:<br>
     <br>&nbsp;&nbsp;&nbsp;1. drop a leading zero sign byte,
     <br>&nbsp;&nbsp;&nbsp;2. reverse the byte array and pad it to an even length,
     <br>&nbsp;&nbsp;&nbsp;3. write the number of 16 bit words as two bytes, low byte first,
     <br>&nbsp;&nbsp;&nbsp;4. write the reversed bytes as hex.
     * */
    public static String toModPowHex(BigInteger key) {
        byte[] tmp       = key.toByteArray();
        byte[] ba        = null ;
        if (tmp[0]  == 0x00)
            ba = Arrays.copyOfRange(tmp, 1, tmp.length) ;
        else
            ba = tmp ;
        int    i ;
        int    len       = (ba == null) ?  0 : ba.length ;
        int    newLen    = ((len + 1) / 2) * 2 ;
        byte[] b         = new byte[newLen] ;

        for (int i1 =0, j = len-1;i1<len;i1++,j--) {
            b[i1] = ba[j];
        }

        // Word count first, low byte then high byte.
        StringBuffer sb = new StringBuffer () ;
        addaByteTo (sb, (byte)((newLen / 2) & 0xff)) ;
        addaByteTo (sb, (byte)(((newLen / 2) >>> 8) & 0xff)) ;

        // Append each byte to the string buffer individually.
        for (i = 0 ; i < b.length ; i ++) addaByteTo (sb, b[i]) ;
        return sb.toString () ;
    }
    private static void addaByteTo (StringBuffer sb, byte b) {
        int hi = ((b & 0xf0) >>> 4) ;
        int lo = (b &   0x0f) ;

        // Magic to switch to using alphabetics.
        sb.append ((char) ((hi <= 9) ? (48 + hi) : (65 + hi - 10))) ;
        sb.append  ((char) ((lo <= 9) ? (48 + lo) : (65 + lo - 10))) ;
    }
    /** Fetch a file.  The file must exist at the input  File.
     *
     * @param file The File to fetch.
     * @return     Returns the contents of the file, or null if it is missing or can't be read.
     * */
    public static byte [] getFile(File file) {
        if (file == null) return null ;
        if (!file.exists()) return null;
        InputStream input = null;
        byte[] bytes ;
        byte[] result = null;

        try {
            int fileLength = (int) file.length();
            input = new FileInputStream(file) ;
            bytes = new byte[fileLength] ;

            int bytesRead = input.read(bytes) ;
            if (bytesRead != fileLength)
                System.out.println("Warning: read " + bytesRead + " bytes but expected " + fileLength);
        }
        catch (Exception e) {   // Return null if anything is wrong.
            try {input.close();}
            catch(Exception e1) {}
            return null;
        }
        catch (Throwable e) {
            try {input.close();}
            catch(Exception e1) {}
            throw e;
        }

        try {
            result = bytes ;
            input.close() ;
        }
        catch (Exception e) {}

        return result ;
    } // end of method getFile(File)

    public static byte [] getFile(String name) {
        File file = new File(name) ;
        return getFile(file) ;
    }
    /** Converts a byte array to an upper case hex string, two digits per byte. For example, 0x0A, 0xFF gives "0AFF".
     *  A null or empty array gives "0".
     *
     * @param ba  Input byte[] array.
     * @return    Hex version of the byte array.
     */
    public static String hexIt(byte[] ba) {
        int  len = (ba == null) ? 0 : ba.length ;
        if  (len < 1) return "0"  ;
        StringBuffer sb  = new  StringBuffer() ;
        try {
            for (int i = 0 ; i < len ; i++) {
                String s = Integer.toHexString(ba[i] & 0xff) ;
                if (s.length () <= 1) sb.append ('0') ;
                sb.append(s.toUpperCase()) ;
            }
        }
        catch(Exception e) {System.out.println("Error in RiHexString.hexIt(): " + e) ;}
        return sb.toString() ;
    }  // end hexIt

    /** This is a symmetric mirror of hexIt(). It converts the output of that method back to their original bytes.
     *  */
    public static  byte[] unHexIt(String s)   {
        int len = s.length();
        byte[] ba = new byte[len / 2];
        for (int i = 0, j = 0; i < len; i += 2)
            ba[j++] = (byte)Integer.valueOf(s.substring(i, i + 2), 16).intValue();
        return ba;
    }
    /** Reverses the byte order in place and returns the same array.
     * */
    public static byte[] reverse(byte[]array){
        for (int i = 0,  j = array.length-1; i < j; i++,j--) {
            byte temp = array[i];
            array[i]=array[j];
            array[j]=temp;
        }
        return array;
    }
    /** This formats the date object passed into it as yyyy-MM-dd-HH:mm:ss.SSSS.

     *   The time zone used is the default time zone for the machine.
     */
    public static String dateFormatter(Date date) {
        TimeZone tmz = TimeZone.getDefault();
        SimpleDateFormat fmtr = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss.SSSS");
        fmtr.setTimeZone(tmz);
        return fmtr.format(date);
    }

    /**
     * Converts seconds since 1990-01-01 GMT to a date string, formatted in the default time zone.
     * @param secs seconds since 1990.0 to convert to yyyy-MM-dd-HH:mm:ss.SSSS
     */
    public static String getDateForGmtSecs(Long secs) {
        Calendar cal  = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Calendar epoch = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        epoch.set(1,1990);
        epoch.set(2,0);
        epoch.set(5,1);
        epoch.set(11,0);
        epoch.set(12,0);
        epoch.set(13,0);
        epoch.set(14,0);
        // epoch is now at 1990
        cal.setTimeInMillis( (secs * 1000l)+epoch.getTimeInMillis());
        SimpleDateFormat fmtr = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss.SSSS");
        return fmtr.format(cal.getTime());
    }

    public static int findFirstByte (byte[] bytes, byte target){
        for(int i=0;i<bytes.length;i++){
            if(bytes[i]==target){return i;}
        }
        return -1;
    }

    /**
     * This finds and returns the Value for the key passed in. It returns null if the key is not found.
     * Fields look like K=V and are separated by bytes 28, 29 or sepBy. The key is matched ignoring case.
     *
     * */
    public static String findValueForKey(byte[] bytes, String keyString, int sepBy){
        byte[] key=null;
        String tKey="";
        int valStart=0;
        try {
            key=keyString.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
        }
        byte tChar=0;
        byte cTest=0;
        if(key[0]>96){
            cTest=(byte) (key[0]  - 32);  // convert someone being lazy with upcase.
        }
        else
            cTest=key[0] ;
        int i=0;
        while(bytes[i]==28 || bytes[i]==29 || bytes[i]==(byte)sepBy){
            i++;
        }
        boolean loop=true;   // exit flag for skipping to the next separator.
        while(i<bytes.length){
            if(bytes[i]>96){
                tChar=(byte) (bytes[i]  - 32);  // convert someone being lazy with upcase.
            }
            else
                tChar=bytes[i] ;

            if(i+key.length+1>bytes.length)  // exit if it is not going to fit
                return null ;

            if(tChar==cTest && bytes[i + key.length]==61){ // first chars match and '=' follows the key.
                try {
                    tKey=new String(Arrays.copyOfRange(bytes, i, i + key.length), "ISO-8859-1");
                } catch (UnsupportedEncodingException e) {
                }
                if(keyString.equalsIgnoreCase(tKey)){  // we have a winner!
                    valStart=i+key.length+1;
                    i=valStart;
                    while(i<bytes.length){
                        if(bytes[i]==29 || bytes[i]==28 || bytes[i]==(byte)sepBy||i==bytes.length -1){
                            if(i==bytes.length-1){
                                i++;    // make end point correct for this case
                            }
                            try {
                                return  new String(Arrays.copyOfRange(bytes, valStart,i), "ISO-8859-1");
                            } catch (UnsupportedEncodingException e) {
                                return null;
                            }
                        }
                        i++;
                    }
                }
            }
            i++;
            loop=true;
            while(loop){
                if(i>bytes.length-1){
                    return null;
                }
                if(bytes[i]==29 || bytes[i]==28 || bytes[i]==(byte)sepBy) {
                    loop = false;
                    i++;    // point to the start of the next field
                }
                else
                    i++;
            }
        }
        return null;
    }

    /**
     *  Runs the KMP pattern match of the UTF-8 bytes of pattern over data.
     *
     */
    public static int primMatchPattern(byte[] data, String pattern) {
        try {
            return primMatchBytePattern(data, pattern.getBytes("utf8"), 0);
        }
        catch (UnsupportedEncodingException e) {return -1;}
    }

    /** Classic KMP algorithm.
     *
     * @param data The base array to find the match in.
     * @param pattern The pattern to find within the base.
     * @param from The index in data to start searching at.
     * @return The 1-based position of the first match, or -1 if there is none.
     */
    public static int primMatchBytePattern(byte[] data, byte[] pattern, int from) {
        int[] failure = primMatchBytePatternFailCk(pattern);
        int   j       = 0;
        int   start   = from;

        for (int i = start; i < data.length; i++) {
            while (j > 0 && pattern[j] != data[i]) {
                j = failure[j - 1];
            }
            if (pattern[j] == data[i]) {
                j++;
            }
            if (j == pattern.length) {
                return i - pattern.length + 1 + 1;
            }
        }
        return -1;
    }

    /** Builds the KMP failure table for the pattern.
     *
     * @param pattern The pattern to prepare.
     * @return  The failure table.
     */
    private static int[] primMatchBytePatternFailCk(byte[] pattern) {
        int[] failure = new int[pattern.length];
        int   j       = 0;

        for (int i = 1; i < pattern.length; i++) {
            while (j > 0 && pattern[j] != pattern[i]) {
                j = failure[j - 1];
            }
            if (pattern[j] == pattern[i]) {
                j++;
            }
            failure[i] = j;
        }
        return failure;
    }

    /** This will put the time stamp line, the checksum and the padding on and return a CFF (Check FIle) ready to write to a file.
     *
     * @param bytes the attributes
     * @param timeSt the guru time in base 36; only the first 6 bytes are used
     */

    public static RtByteBuffer writeCff(RtByteBuffer bytes, byte[] timeSt) {
        RtByteBuffer result=new RtByteBuffer();
        try {
            result.appendLine(new String(Arrays.copyOf(timeSt,6),"ISO-8859-1"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        result.append(bytes.toBytes()) ;
        result.appendLine(":CHECKSUM")  ;
        int cks=0;
        byte[] attrBytes=result.toBytes();
        for(int i=0;i<attrBytes.length;i++){
            byte c=attrBytes[i];
            if(c!=(byte)10 && c!=(byte)13) {   // don't count the line endings.
                cks=cks+c;
            }
        }
        result.appendLine(cks+"");
        cks=0;
        attrBytes=result.toBytes();
        for(int i=0;i<attrBytes.length;i++){
            byte c=attrBytes[i];
            if(c!=(byte)10 && c!=(byte)13) {   // don't count the line endings.
                cks=cks+c;
            }
        }
        int tmp=  (256 - (cks % 256) + 16);
        // five padding chars: 'z' while more than 74 is left, then '0' + the rest, then '0's
        for(int i=0;i<5;i++){
            if(tmp>74){result.append((byte)122);
                tmp=tmp-74;}
            else if(tmp==0){
                result.append((byte)48);
            }
            else {
                result.append((byte)(48 + tmp));
                tmp=0;
            }
        }
        return result;
    }

    /** Takes a Key Set and a sorting Comparator, then returns a List that is sorted according to that Comparator.
     *  If the Comparator is null, then it uses a case-insensitive alpha comparison.
     * @param keys  Set of object to sort
     * @param c     Comparator to do the sorting
     * @return      The sorted list
     */
    public static List<String> sortedKeys(Set<String> keys, Comparator<String> c) {
        // If Comparator is null, provide the usual alphabetic ordering
        if (c == null) {
            c = new Comparator<String>() {
                public int compare(String s1, String s2) {
                    try {
                        return s1.toLowerCase().compareTo(s2.toLowerCase());
                    }
                    catch (NullPointerException e) {
                        if (s1 == null && s2 == null) return 0 ;
                        else if (s1 == null) return -1 ;
                        else                 return 1 ;
                    }
                }
            };
        }
        List<String> sorted = new ArrayList<String>(keys);
        Collections.sort(sorted, c);
        return sorted;
    }

    public static byte[] asBytes(String string){
        byte[] rtn = null;
        try {
            rtn=string.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return rtn;
    }
    public static String asString(byte[] bytes){
        String rtn = null;
        try {
            rtn=new String(bytes,"ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return rtn;
    }
    /**
     * @return seconds since 1990-01-01 00:00 GMT.
     * */
    public static Long guruTime(){
        Calendar cal  = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Calendar epoch = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        epoch.set(1,1990);
        epoch.set(2,0);
        epoch.set(5,1);
        epoch.set(11,0);
        epoch.set(12,0);
        epoch.set(13,0);
        epoch.set(14,0);
        // epoch is now at 1990
        long delta  = cal.getTimeInMillis()-epoch.getTimeInMillis();
        return delta/1000;
    }

    /** This takes an array of Strings that have <key>=<value> and returns their HashMap equiv.
     *
     * @param keyVals   String[] to convert
     * @return          Converted HashMap
     */
    public static HashMap<String, String> stringsAsHashMap(String[] keyVals){
        HashMap<String, String> map = new HashMap<String, String>();

        int cnt=keyVals.length;
        String ob;
        for(int i=0;i<cnt;i++){
            ob=keyVals[i];
            String[] kv=ob.split("=");
            map.put(kv[0],kv[1]);
        }
        return map;
    }

    /** Parses the command line args and puts them in a Hashmap using = as a seperator. If there is no = in an arg it is entered
     * into the hash as a just that arg for its key and true for the value.
     * @param args    Command line args
     * @return        HashMap of parsed args.
     */
    static HashMap<String, String> parseArgs(String[] args) {
        HashMap<String, String>startupArgs = new HashMap<String, String>();
        String[] pair = null;
        int len = args.length;

        for (int i=0; i<len; i++) {
            int pos = args[i].indexOf('=');
            if (pos < 0) startupArgs.put(args[i], "true");
            else {
                pair = args[i].split("=");
                startupArgs.put(pair[0], pair[1]);
            }
        }
        return startupArgs;
    }

    /** This function converts a ririString to a set of oMaps and inserts them into the buffer.
     *
     * @param riri    omaps separated by ^
     * @param buffer  the buffer to write to
     */
    public static void insertRiriString(String riri, SmCborBuffer buffer)   {
        String[] omaps;
        if (riri.charAt(0) == '^') {omaps = riri.substring(1).split("\\^");} // just remove a front lead.
        else                       {omaps = riri.split("\\^");}

        for(int i=0;i< omaps.length;i++) {
            insertRiri(omaps[i], buffer);
        }
    }

    public static void insertRiri(String riri, SmCborBuffer buffer)   {
        int start=0;
        if(riri.charAt(0)=='^') start=1;
        if(riri.charAt(start)=='+') start++;
        String[] msg = (riri.substring(start)).split("\\+");
        int cnt=msg.length;
        int equals=-1 ;
        for(int i=0;i<cnt;i++) {
            String ob = msg[i];
            equals = ob.indexOf("=");
            if (i == 0 && equals == -1) {  // this is a top level omap to put as a key and not as a +key=value
                buffer.startOmap(ob);
            }
            else {
                if(i==0){
                    buffer.startOmap(null);
                }
                buffer.put(equals == -1 ? ob : ob.substring(0, equals));
                String value = equals == -1 ? "" : ob.substring(equals + 1, ob.length());
                if(value.startsWith("~")){
                    String [] array = value.substring(1).split("~");
                    buffer.startArray();
                    for(int j=0;j<array.length;j++){
                        buffer.put(PelvonoListString.fromDef(array[j]));    // no recurrent lists
                    }
                    buffer.end();
                }
                else
                    buffer.put(PelvonoListString.fromDef(value));
            }
        }
        buffer.end();
    }

    public static void main(String[] args) {

        SmCborBuffer buffer=new SmCborBuffer();

        String riri="^foo+help=test+menu=~1~2~3~%100:3:5 pick~%101:3:6 pick2^bar+help=none";

        insertRiriString(riri, buffer);
        buffer.rewind();
        System.out.println(buffer.getOmap());
        byte[] test=asBytes("test hex convert");
        String hex=hexIt(test);
        System.out.println(hex);
        System.out.println(asString(unHexIt(hex)));
        System.out.println(hexIt(unHexIt(hex)));
    }
}
