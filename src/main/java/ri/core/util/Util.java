/*
 * Small static helpers: lenient parsing of ints and booleans, stack-trace text, lookup by
 * toString, hash checking, array reshaping, random values and gcd. The random helpers share one
 * lazily created Random in _random, and each helper creates it on first use.
 */
package ri.core.util;

import java.awt.Color;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.security.MessageDigest;
import java.util.Random;

public class Util {
    /**
     * Created on first use by whichever random helper runs first, then reused by all of them.
     */
    private static Random _random = null;

    private Util() { }  // to prevent instantiation

    /**
     * Any parse failure, including null, non-numeric text or overflow, yields onError.
     */
    public static int intFrom(String  s, int onError) {
        try {
            return Integer.parseInt(s);
        }
        catch (Exception e) {
            return onError;
        }
    }

    /**
     * Case-insensitive: any text starting with t, y or 1 is true, and everything else, including
     * "", is false. onError is returned only for null.
     */
    public static boolean boolFrom(String s, boolean onError) {
        if (s == null) {
            return onError;
        }

        s = s.toLowerCase();
        if (s.startsWith("t") || s.startsWith( "y") || s.startsWith("1")) {
            return true;
        }

        return false;
    }

    /**
     * Captures the output of printStackTrace, which includes the exception's causes.
     */
    public static String getStackTrace(Throwable e) {
        Writer writer = new StringWriter();
        PrintWriter pw = new PrintWriter(writer);
        e.printStackTrace(pw);
        return writer.toString();
    }

    /**
     * msg is followed directly by e.toString() with no separator, then one frame per line using
     * the system line separator. Only this throwable's own frames are listed.
     */
    public static String getCustomStackTrace(String msg, Throwable e) {
        StringBuffer sb = new StringBuffer(msg);

        String NEW_LINE = System.getProperty("line.separator");
        sb.append(e.toString()).append(NEW_LINE);

        StackTraceElement[] elements = e.getStackTrace();
        int len = elements==null ? 0 : elements.length;

        for (int i=0 ; i<len ; i++) {
            sb.append(elements[i]).append(NEW_LINE);
        }

        return sb.toString();
    }

    /**
     * Compares by toString text and returns the first matching selection object itself. Null
     * selections are skipped, and a null matchOn or no match gives null.
     */
    public static Object getMatchingEntryFrom(Object matchOn, Object[] selections) {
        if (matchOn==null) { return null; }
        String matchString = matchOn.toString();

        int len = selections==null ? 0 : selections.length;
        for (int i=0 ; i<len ; i++) {

            if (selections[i]==null) {
                continue;
            }

            if (matchString.equals(selections[i].toString())) { return selections[i]; }
        }

        return null;
    }

    /**
     * A null hashed counts as a match, and a null algorithm defaults to "SHA". The digest of s is
     * compared, case-sensitively, with hashed after conversion by RiHexString.hexIt. Any exception
     * during hashing is printed, and the result is then false.
     */
    public static boolean checkHash(byte[] s, String hashed, String hashAlgo)  {
        if (hashed==null) { return true; }  // null means none available so therefore it matches...no exceptions thrown

        try {
            if (hashAlgo==null) { hashAlgo = "SHA"; }
            byte[] hash = MessageDigest.getInstance(hashAlgo).digest(s);
            return RiHexString.hexIt(hash).equals(hashed);
        }
        catch (Exception e) {
            System.out.println("Error Trying to check hash using [" + hashAlgo + "] algorithm:" + e);
            return false;
        }
    }

    /** Returns only indices indicated by keepIndices */
    public static byte[] decimate(byte[] ba, int[] keepIndices) {
        // The output follows keepIndices in order and keeps repeats: ba {10,20,30} with {2,0,2}
        // gives {30,10,30}.
        int baLen = ba==null ? 0 : ba.length;
        int keepLen = keepIndices==null ? 0 : keepIndices.length;
        byte[] newBa = new byte[keepLen];

        for (int i=0 ; i<keepLen ; i++) {
            newBa[i] = ba[keepIndices[i]];
        }

        return newBa;
    }

    /** Swaps last entry with the first entry, second to last with the second and so on  */
    public static String[] reverseEntries(String[] sa) {
        // Fills a new array, so sa is left unchanged. A null input gives an empty array.
        int len = sa==null ? 0 : sa.length;
        String[] newSa = new String[len];

        for (int i=0 ; i<len ; i++) {
            newSa[i] = sa[len-1 - i];
        }

        return newSa;
    }

    /** Removes the entry at removeNdx (0 offset) */
    public static String[] removeIndexFrom(String[] sa, int removeNdx) {
        // For example, {"a","b","c"} with index 1 gives {"a","c"}.
        int len = sa==null ? 0 : sa.length;
        if (removeNdx<0 || removeNdx>=len) { return sa; }   // Program error but return what was submitted
        if (len==1) { return null; }   // Remove last entry means all gone...

        String[] newSa = new String[len-1];
        int i=0,k=0;
        for (int j=0 ; j<len ; j++) {
            if (j!=removeNdx) {
                newSa[i++] = sa[j];
            }
        }

        return newSa;
    }

    public static Color randomColor() {
        if (_random==null) { _random = new Random(); }
        return new Color(_random.nextInt(256), _random.nextInt(256), _random.nextInt(256));
    }

    public static int randomInt(int bound) {
        if (_random==null) { _random = new Random(); }
        return _random.nextInt(bound);
    }

    public static char randomChar(boolean uppercase) {
        if (_random==null) { _random = new Random(); }
        return uppercase ? (char)(_random.nextInt(26) + 'A') : (char)(_random.nextInt(26) + 'a');
    }

    public static char randomDigit() {
        if (_random==null) { _random = new Random(); }
        return (char)(_random.nextInt(10) + '0');
    }

    public static char randomLetterOrDigit() {
        if (_random==null) { _random = new Random(); }

        // decide ranges over 0..11, so a digit comes 3 times in 12, an uppercase letter 5 times
        // and a lowercase letter 4 times.
        int decide = _random.nextInt(12);

        if (decide<=2) { return (char)(_random.nextInt(10) + '0'); }
        if (decide<=7) { return (char)(_random.nextInt(26) + 'A'); }

        return (char)(_random.nextInt(26) + 'a');
    }

    /** Greatest common divisor ( GCD(0,0)=0, GCD(0,a) = GCD(a,0) = a ) */
    public static int gcd(int first, int second) {
        if (first==0) { return second; }
        return gcd(second%first, first);
    }

    /**
     * Prints OK or FAIL for each gcd case against the expected values.
     */
    public static void main(String[] args) {

        int[] first = {  10,   15,   35,   31,   105, 102};
        int[] second = {15,   10,   10,   2,     102, 105};
        int[] exp = {    5,   5,    5,    1,     3,   3};

        int gcd;
        for (int i=0 ; i< first.length ; i++) {
            gcd = gcd(first[i], second[i]);
            System.out.println((gcd==exp[i] ? "OK" : "FAIL") + ": GCD("+first[i]+", "+second[i]+") = "+ gcd +", Expected "+exp[i]);
        }

    }

}
