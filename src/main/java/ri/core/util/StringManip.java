/*
 * Static helpers for strings, byte buffers and comma-separated lists; every method works only on
 * its arguments and shares no state, and the class cannot be instantiated. Pattern search uses a
 * prefix-function table built once per call and then one pass over the data. The CSV helpers split
 * and rebuild through Csv, and the two results of removePrefixesFromCsv line up by position in the
 * same way addPrefixesToCsv pairs names with prefixes. The main method is a self-check of the
 * string pattern search against expected offsets.
 */
package ri.core.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StringManip {

    private StringManip() {} // can't instantiate

    // Start = 0 offset (array positions)

    public static int matchPattern(String data, String pattern, int start) {
        int[] failure = matchPatternFailCk(pattern);

        int j = 0;
        int dlen = data.length();
        int plen = pattern.length();

        for (int i = start ; i<dlen ; i++) {
            // Shrink j to the next shorter prefix that is also a suffix of what matched, until the
            // current character can extend it or nothing is left.
            while (j>0 && pattern.charAt(j) != data.charAt(i))
                j = failure[j-1];

            if (pattern.charAt(j) == data.charAt(i)) { j++; }

            if (j==plen) {
                // i is the index of the last matched character, so the match starts plen-1
                // earlier.
                return i-plen+1;  // 0 offset
            }
        }

        return -1;
    }

    /**
     * Same search as the String version, comparing bytes by value.
     */
    public static int matchPattern(byte[] data, byte[] pattern, int start) {
        int[] failure = matchPatternFailCk(pattern);

        int j = 0;
        int dlen = data.length;
        int plen = pattern.length;

        for (int i = start ; i<dlen ; i++) {
            while (j>0 && pattern[j] != data[i])
                j = failure[j-1];

            if (pattern[j] == data[i]) { j++; }

            if (j==plen) {
                return i-plen+1;  // 0 offset
            }
        }

        return -1;
    }

    /**
     * Builds the failure table: failure[k] is the length of the longest proper prefix of
     * pattern[0..k] that is also a suffix of it. For "abab" this gives [0,0,1,2], so after a
     * mismatch following "abab" the search resumes as if "ab" had matched.
     */
    private static int[] matchPatternFailCk(String pattern) {
        int plen = pattern.length();
        int[] failure = new int[plen];
        int j = 0;

        for (int i = 1; i<plen ; i++) {
            while (j>0 && pattern.charAt(j) != pattern.charAt(i))
            { j = failure[j-1]; }

            if (pattern.charAt(j) == pattern.charAt(i)) {
                j++;
            }
            failure[i] = j;
        }

        return failure;
    }

    /**
     * Byte counterpart of the String failure table, built the same way.
     */
    private static int[] matchPatternFailCk(byte[] pattern) {
        int plen = pattern.length;
        int[] failure = new int[plen];
        int j = 0;

        for (int i = 1; i<plen ; i++) {
            while (j>0 && pattern[j] != pattern[i])
            { j = failure[j-1]; }

            if (pattern[j] == pattern[i]) {
                j++;
            }
            failure[i] = j;
        }

        return failure;
    }

    /**
     * Joins elements with bare commas, adding no quotes or escapes. Null elements become empty
     * fields, and a null or empty list gives "".
     */
    public static String getAsCsvString(List<?> list) {
        int len = list==null ? 0 : list.size();
        if (len==0) { return ""; }
        Object ob = list.get(0);
        String s = ob==null ? "" : ob.toString();
        if (len==1) { return s; }

        StringBuffer sb = new StringBuffer();
        sb.append(s);
        for (int i=1 ; i<len ; i++) {
            sb.append(',');
            ob = list.get(i);
            s = ob==null ? "" : ob.toString();
            sb.append(s);
        }

        return sb.toString();
    }

    /**
     * Lengths 1 to 10 come from literals. Longer lengths append one ten-space block per ten and
     * recurse once for the remainder, so 23 gives two blocks plus spaces(3).
     */
    public static String spaces(int len) {
        if (len<=0) { return ""; }
        switch (len) {
            case 1: return " ";
            case 2: return "  ";
            case 3: return "   ";
            case 4: return "    ";
            case 5: return "     ";
            case 6: return "      ";
            case 7: return "       ";
            case 8: return "        ";
            case 9: return "         ";
            case 10: return "          ";

            default:
                StringBuffer sb = new StringBuffer(len);
                int len10 = len/10;
                for (int i=0 ; i<len10 ; i++) {
                    sb.append("          ");
                }
                sb.append(spaces(len-(len10*10)));
                return sb.toString();
        }
    }

    /**
     * Same scheme as spaces, using '0' characters.
     */
    public static String zeroes(int len) {
        if (len<=0) { return ""; }

        switch (len) {
            case 1: return "0";
            case 2: return "00";
            case 3: return "000";
            case 4: return "0000";
            case 5: return "00000";
            case 6: return "000000";
            case 7: return "0000000";
            case 8: return "00000000";
            case 9: return "000000000";
            case 10: return "0000000000";

            default:
                StringBuffer sb = new StringBuffer(len);
                int len10 = len/10;
                for (int i=0 ; i<len10 ; i++) {
                    sb.append("0000000000");
                }
                sb.append(zeroes(len-(len10*10)));
                return sb.toString();
        }
    }

    /**
     * Right-pads with spaces and never truncates. A null or empty s gives paddedLen spaces.
     */
    public static String padded(String s, int paddedLen) {
        int slen = s==null ? 0 : s.length();
        if (slen==0) { return spaces(paddedLen); }
        if (slen>=paddedLen) { return s; }

        return s + spaces(paddedLen-slen);
    }

    /**
     * Recurses through Array.get, so nested and primitive arrays print element by element. For
     * example, int[][]{{1,2},{3}} gives "[[1,2],[3]]". Anything that is not an array goes through
     * String.valueOf, so null becomes "null".
     */
    public static String arrayToString(Object arr) {
        if (arr==null || !arr.getClass().isArray()) {
            return String.valueOf(arr);
        }

        StringBuffer sb = new StringBuffer("[");
        int len = Array.getLength(arr);
        for (int i=0 ; i<len ; i++) {
            if (i>0) { sb.append(','); }
            sb.append(arrayToString(Array.get(arr,i)));
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Splits on '\n', dropping an adjacent '\r' on either side, so both "\r\n" and "\n\r" end a
     * line. "a\r\nb" gives ["a","b"]. Empty lines in the middle stay as "" entries, while a final
     * line break adds no trailing empty entry.
     */
    public static List<String> breakStringByCr(String s) {
        if (s==null) { return null; }
        List<String> list = new ArrayList<>();
        int len = (s==null ? 0 : s.length());

        char ch;
        int i = 0;
        int p1 = 0;

        while (i<len) {
            ch = s.charAt(i);
            if (ch == '\n') {
                list.add(s.substring(p1, (i>p1 && s.charAt(i-1)=='\r') ? i-1 : i));
                p1 = i+1;
                // Skips a '\r' that follows the '\n' so it is not copied into the next line.
                if (p1<len && s.charAt(p1)=='\r') { p1++; }
            }
            i++;
        }

        if ((i-p1)>0) { list.add(s.substring(p1,i)); }
        return list;
    }

    /**
     * Printable ASCII (32..126) is copied as is. Every other byte becomes "~" plus two lowercase
     * hex digits. Because the byte is signed, values from 0x80 up are negative and also take the
     * hex branch.
     */
    public static String clean(byte[] buf, int offset, int len, int maxCnt) {
        if (buf == null) {
            return "";
        }

        // A negative or too large len means "to the end of buf". A positive maxCnt then caps the
        // count.
        int max = buf.length - offset;
        if (len < 0 || len > max) {
            len = max;
        }
        if (maxCnt > 0 && len > maxCnt) {
            len = maxCnt;
        }
        StringBuffer sb = new StringBuffer();
        int b;
        for (int i = offset, stopAt = offset + len; i < stopAt; i++) {
            b = buf[i];
            if (b >= 32 && b <= 126) {
                sb.append((char) b);
            } else {
                sb.append("~");
                int val = (b & 0xff);
                // Integer.toHexString omits leading zeros, so single-digit values are padded; 0x0A
                // prints "~0a".
                if (val <= 0xF) {
                    sb.append('0');
                }
                sb.append(Integer.toHexString(val));
            }
        }

        return sb.toString();
    }

    /**
     * Same bounds rules as clean; every byte is written as two hex digits separated by spaces,
     * e.g. {10,-1} gives "0a ff".
     */
    public static String asHex(byte[] buf, int offset, int len, int maxCnt) {
        if (buf == null) {
            return "";
        }

        int max = buf.length - offset;
        if (len < 0 || len > max) {
            len = max;
        }
        if (maxCnt > 0 && len > maxCnt) {
            len = maxCnt;
        }
        StringBuilder sb = new StringBuilder();
        int b;
        for (int i = offset, stopAt = offset + len; i < stopAt; i++) {
            b = buf[i];
            if (i > offset) { sb.append(" "); }

            int val = (b & 0xff);
            if (val <= 0xF) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(val));
        }

        return sb.toString();
    }

    /**
     * Decodes the bytes with the platform default charset, then puts '.' at each position whose
     * source byte is outside 32..126.
     */
    public static String clean2(byte[] buf, int offset, int maxCnt) {
        if (buf == null) {
            return "";
        }

        int cnt = buf.length - offset;
        if (maxCnt > 0 && cnt > maxCnt) {
            cnt = maxCnt;
        }

        StringBuffer sb = new StringBuffer(new String(buf, offset, cnt));
        cnt = sb.length();
        for (int i = 0; i < cnt; i++) {
            if (buf[offset + i] < 32 || buf[offset + i] > 126) {
                sb.setCharAt(i, '.');
            }
        }

        return sb.toString();
    }

    /**
     * Joins with ", ". A single element is returned unchanged, and a null or empty array gives "".
     */
    public static String convertToString(String[] sa) {
        int cnt = sa == null ? 0 : sa.length;

        switch (cnt) {
            case 0:
                return "";

            case 1:
                return sa[0];

            default:  // more than one
                StringBuffer sb = new StringBuffer(sa[0]);
                for (int i = 1; i < cnt; i++) {
                    sb.append(", ").append(sa[i]);
                }
                return sb.toString();
        }
    }

    /**
     * Iterator form of the ", " join; an exhausted iterator gives "".
     */
    public static String convertToString(Iterator<String> iter) {
        if (!iter.hasNext())  { return ""; }

        StringBuffer sb = new StringBuffer();
        if (iter.hasNext()) { sb.append(iter.next()); }
        while (iter.hasNext()) { sb.append(", ").append(iter.next()); }

        return sb.toString();
    }

    // Gets the first field at position 1 (1's relative)
    public static String getField(int which, String s) {
        // pos1 is the start of the current field and pos2 the comma that ends it. For "a,b,c" with
        // which 2, the first pass moves pos1 to 2, and the second returns substring(2,3), "b". A
        // which of 0 or less, a null s, or fewer fields than asked for all give "".
        int pos1 = 0;
        int pos2 = -1;

        try {
            for (int i = 0; i < which; i++) {
                pos2 = s.indexOf(',', pos1);
                if (i == which - 1) {
                    return pos2 < 0 ? s.substring(pos1) : s.substring(pos1, pos2);
                }
                if (pos2 < 0) break;  // fewer fields than asked for
                pos1 = pos2 + 1;
            }
        }
        catch (StringIndexOutOfBoundsException | NullPointerException e) {
            ;
        }
        return ("");
    }

    /** Loops through entries in sa and returns the index where
     * an entry matches s
     */
    public static int getIndexOf(String s, String[] sa, boolean ignoreCase) {
        // Returns the index of the first equal entry, or -1, optionally ignoring case. A null s or
        // array gives -1.
        if (sa == null) { return -1; }
        if (s == null) { return -1; }

        int length = sa.length;
        if (ignoreCase) {
            for (int i=0 ; i<length ; i++) {
                if (sa[i].equalsIgnoreCase(s)) { return i; }
            }
            return -1;
        }

        for (int i=0 ; i<length ; i++) {
            if (sa[i].equals(s)) { return i; }
        }

        return -1;
    }

    public static String removeBlanks(String s) {
        if (s == null || s.length() == 0) {
            return (s);
        }

        // A string containing neither a space nor a tab is returned as is without being copied.
        // Otherwise the loop drops every character that Character.isSpaceChar accepts.
        int pos = s.indexOf(' ');
        if (pos < 0) {
            pos = s.indexOf('\t');
        }
        if (pos < 0) {
            return (s);
        }

        StringBuffer sb = new StringBuffer();
        char ch;
        int length = s.length();
        for (int i = 0; i < length; i++) {
            ch = s.charAt(i);
            if (!Character.isSpaceChar(ch)) {
                sb.append(ch);
            }
        }

        return (sb.toString());
    }

    /**
     * Lists each byte as an unsigned decimal, separated by commas, so {-1,5} gives "255,5".
     */
    public static String stringIt(byte[] ba) {
        if (ba == null || ba.length == 0) {
            return ("");
        }

        StringBuffer sb = new StringBuffer();
        int length = ba.length;
        for (int i = 0; i < length; i++) {
            sb.append((ba[i] & 0xff) + "");
            if (i != length - 1) {
                sb.append(",");
            }
        }

        return (sb.toString());
    }

    public static String stripExtension(String s) {
        if (s == null) {
            return (null);
        }

        // Cuts at the last dot anywhere in s, so "a.b.txt" gives "a.b" and a name with no dot is
        // returned whole.
        int pos = s.lastIndexOf('.');
        if (pos >= 0) {
            return (s.substring(0, pos));
        }

        return (s);
    }

    public static String stripPathExt(String s) {
        if (s == null)
            return (null);

        // The last backslash is used when there is one; only otherwise is '/' tried. Then the
        // extension is cut at the last dot, so "C:\\dir\\file.txt" gives "file".
        int pos = s.lastIndexOf('\\');
        if (pos < 0) {
            pos = s.lastIndexOf('/');
        }
        if (pos>=0) { s = s.substring(pos+1); }

        pos = s.lastIndexOf('.');
        if (pos >= 0) {
            return (s.substring(0, pos));
        }

        return (s);
    }

    /**
     * A first pass counts separators so the array has exactly count+1 slots. Empty fields are
     * kept, so "a,,b" gives ["a","","b"] and a trailing separator adds a final "". A null or empty
     * s gives null.
     */
    public static String[] toArray(String s, char ch)    {
        if (s == null || s.length() < 1) {
            return (null);
        }

        int sepCnt = 0;

        int length = s.length();
        for (int i = 0; i < length; i++) {
            if (s.charAt(i) == ch) {
                sepCnt++;
            }
        }
        String[] sa = new String[sepCnt + 1];

        int oldPos;
        int newPos = -1;
        int cnt = 0;
        do {
            oldPos = newPos;
            newPos = s.indexOf(ch, oldPos + 1);
            if (newPos >= 0) {
                sa[cnt++] = s.substring(oldPos + 1, newPos);
            } else {
                sa[cnt++] = s.substring(oldPos + 1);
            }
        }
        while (newPos >= 0);

        return (sa);
    }

    /**
     * combined[0] holds names and combined[1] holds prefixes, and each name gets the prefix at the
     * same position. Only as many pairs as the shorter list are emitted, so name lists "x,y" and
     * "a.,b." give "a.x,b.y". With one element it is returned unchanged.
     */
    public static String addPrefixesToCsv(String[] combined)  {
        int clen = combined==null ? 0 : combined.length;
        if (clen==0) { return null; }
        if (clen==1) { return combined[0]; }

        String[] names = Csv.toArray(combined[0]);
        String[] prefixes = Csv.toArray(combined[1]);

        int nLen = names.length;
        int pLen = prefixes.length;

        int len = Math.min(nLen, pLen);
        StringBuffer sb = new StringBuffer();

        if (len>0) { sb.append(prefixes[0]).append(names[0]); }
        for (int i=1 ; i<len ; i++) {
            sb.append(',').append(prefixes[i]).append(names[i]);
        }

        return sb.toString();
    }

    /**
     * Puts setPrefixTo in front of every field and rejoins them through Csv.toCsv. A null prefix
     * or source returns src untouched.
     */
    public static String addToCsv(String src, String setPrefixTo) {
        if (setPrefixTo==null) { return src; }
        if (src==null) { return src; }

        String[] sa = Csv.toArray(src);
        int len = (sa==null ? 0 : sa.length);
        if (len==0) { return ""; }

        for (int i=0 ; i<len ; i++) {
            sa[i] = setPrefixTo + sa[i];
        }

        return Csv.toCsv(sa);
    }

    /**
     * Removes searchFor only from the start of fields that begin with it; other fields are kept as
     * they are.
     */
    public static String removeFromCsv(String src, String searchFor) {
        if (searchFor==null) { return src; }
        if (src==null) { return src; }

        String[] sa = Csv.toArray(src);
        int len = (sa==null ? 0 : sa.length);
        if (len==0) { return ""; }

        int startPos = searchFor.length();
        String s;
        for (int i=0 ; i<len ; i++) {
            s = sa[i];
            if (s.startsWith(searchFor)) {
                sa[i] = s.substring(startPos);
            }
        }

        return Csv.toCsv(sa);
    }

    /**
     * Splits each field at its last dot into a prefix (dot included) and a name, and returns
     * {names, prefixes}. A field without a dot leaves an empty prefix slot. Commas are still added
     * after every field but the last, so both lists keep the same positions: "a.x,y" gives names
     * "x,y" and prefixes "a.,".
     */
    public static String[] removePrefixesFromCsv(String src) {
        String[] sa = Csv.toArray(src);
        int len = (sa==null ? 0 : sa.length);

        StringBuffer names = new StringBuffer();
        StringBuffer prefixes = new StringBuffer();

        int pos;
        String s;

        for (int i=0 ; i<len ; i++) {
            s = sa[i];
            pos = s.lastIndexOf('.');

            if (pos>=0) {
                prefixes.append(s.substring(0,pos+1));
                if (s.length()>=(pos+1)) {
                    names.append(s.substring(pos+1));
                }
            } else {
                names.append(s);
            }

            if (i<(len-1)) {
                prefixes.append(',');
                names.append(',');
            }
        }

        String[] rSa = new String[2];
        rSa[0] = names.toString(); rSa[1] = prefixes.toString();

        return rSa;
    }

    /**
     * Each index pairs data, pattern and start with the offset matchPattern should return; rows 1
     * to 3 move the start across the match at 2, and "mnop" tests the no-match result.
     */
    public static void main(String[] args) {
        String[] data = {
                "abcdefghijk","abcdefghijk","abcdefghijk","abcdefghijk",
                "abcdefghijk","abcdefghijk","abcdefghijk","abcdefghijk"
        };

        String[] pattern = {
                "cde", "cde", "cde", "cde"
                ,"ijk","abc","abcdefghijk","mnop"
        };

        int[] startLoc = {0,1,2,3,0,0,0,0};
        int[] expected = {2,2,2,-1,8,0,0,-1};

        int loc;
        int cnt= data.length;

        for (int i=0 ; i<cnt ; i++) {
            loc = matchPattern(data[i],pattern[i],startLoc[i]);
            if (loc==expected[i]) {
                System.out.print("ok - ");
            } else {
                System.out.print(" X - ");
            }

            System.out.println("Loc=" + loc + ", data=" + data[i] + ", pattern=" + pattern[i]);
        }

        System.out.println("Done");
    }
}
