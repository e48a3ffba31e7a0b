package ri.util;

import java.util.Collection;
import java.util.Iterator;
import ri.core.container.ByteBuffer;

/**
Conversions for Comma-separated values (CSV).
**/
public class Csv {

  /**
   * Exactly one of csvString and separatedList is normally the source; get() parses csvString into
   * separatedList on first use and caches it.
   */
  private String csvString     = null;
  private String[] separatedList = null;

  private static final String[] EMPTY_ARRAY = new String[0];

  private boolean _recognizeEmbeddedQuotes = true;


  /**
  * @param sa source string array
  */
  public Csv(String[] sa) {
    separatedList = sa;
    csvString      = null;
  }

  /**
  * @param s Comma separted value string
  */
  public Csv(String s) {
    csvString     = s;
    separatedList = null;
  }

  /**
  * Make a string from a string array.
  * @param sa string array to convert to a single string
  * @param sepBy character to put between items (ex: comma ',')
  * @return the merged string (empty string if sa is null)
  */
  public static final String makeStringSepBy (String[] sa, char sepBy) {
    // A null array is treated like an empty one and gives "".
    int len = (sa == null? 0: sa.length);
    switch (len) {
      case 0:
        return "";
      case 1:
        return sa[0];
      default: {
        // Seeding with the first item puts the separator only between items: {"a","b","c"} with
        // ',' gives "a,b,c".
        StringBuffer sb = new StringBuffer(sa[0]);
        for (int i=1; i<len; i++) {
          sb.append(sepBy).append(sa[i]);
        }
        return sb.toString();
      }    //default
    }      //switch
  }        //makeStringSepBy(sab,char)


  /**
  * @return the already-separated string array
  */
  public final String[] get() {
    // Parse once and cache; the cache stays until one of the set() methods replaces the source.
    if (separatedList == null) {
      separatedList = toArray(csvString);
    }
    return separatedList;
  }


  /**
  * Get the contents of current String array result converted into a CSV string.
  * <p>
  * @return The cSV
  */
  public final String getCsv() {
    return getCsv(0);
  }

  /**
  * Get the contents of current String array result converted into a CSV string.
  * <p>
  * @param startIndex  Starting index within the array from which to get elements.
  * @return The cSV or an empty string if no data available in the array (0-length array or 'null')
  */
  public final String getCsv(int startIndex) {
    get();
    if (separatedList == null) return "";
    // For an empty array stopIndex is -1, so with startIndex 0 makeCsv returns "".
    int stopIndex = separatedList.length-1;
    return makeCsv(separatedList, startIndex, stopIndex);
  }


  /**
  * Get the contents of current String array result converted into a CSV string.
  * <p>
  * @param startIndex  Starting index within the array from which to get elements.
  * @param stopIndex  Ending index within the array (inclusive) to get elements.
  * @return The cSV or an empty string if no data available in the array (0-length array or 'null')
  */
  public final String getCsv(int startIndex, int stopIndex) {
    get();
    if (separatedList == null) return "";
    int lastIndex = separatedList.length - 1;
    // Only stopIndex is clamped to the last element; startIndex is passed on unchanged.
    if (stopIndex > lastIndex) {
      stopIndex = lastIndex;
    }
    return makeCsv(separatedList, startIndex, stopIndex);
  }


  /**
  * Concatenate a string array into a CSV String.
  * @param sa a string array.
  * @return The cSV string.
  */
  private static final String makeCsv (String[] sa, int startIndex, int stopIndex) {
    // An empty range, including an empty array, gives "".
    if (startIndex > stopIndex) {
      return "";
    }
    // With one element and a non-empty range, a comma-free value is returned as is, without
    // building a buffer.
    if (sa.length==1) {
      if (sa[0] != null && sa[0].indexOf(',') < 0) {   //contains no comma
        return sa[0];    //no need to use intermediate output StringBuffer  :-)
      }
    }
    StringBuffer sb = new StringBuffer();
    for (int i=startIndex; i<= stopIndex; i++){
      String s = sa[i];
      // A null element becomes an empty field but still gets its separator, so positions are kept:
      // {"a",null,"b"} gives "a,,b".
      if (s==null) {
        sb.append("");
      }
      else if (s.indexOf(',') >= 0) {
        sb.append(""+'"'+s+'"');
      }
      else {
        sb.append(s);
      }
      // No separator follows the last field.
      if (i != stopIndex) {
        sb.append(",");
      }
    }
    return sb.toString();
  }


  /**
  * Change the Csv object to be based on a string array.
  * Any cached content based on a comma-separated string is discarded.
  */
  public final void set(String[] sa) {
    // Dropping the string makes the next get() use this array instead of a stale parse.
    csvString      = null;
    separatedList = sa;
  }


  /**
  * Change the Csv object to be based on a comma-separated string.
  * Any cached content based on a string array is discarded.
  */
  public final void set(String s) {
    separatedList = null;
    csvString      = s;
  }


  /**
  * Convert the input (comma-separated string) to a String array.
  * @param s Comma-separated string.
  * @return String array.
  */
  public static final String[] toArray(String s) {
    return toArray(s, ',');
  }


  /**
  * Convert the input (character-separated string) to a String array.
  * @param s Character-separated string.
  * @param sepBy The separator character (must be one character)
  * @return String array.
  */
  public static final String[] toArray(String s, char sepBy) {
    // Null and empty input both give the shared zero-length array, not one empty field.
    if (s==null) {
      return EMPTY_ARRAY;
    }

    int strLen = s.length();
    if (strLen==0) {
      return EMPTY_ARRAY;
    }

    // First pass only sizes the array: it counts separators that are outside quotes.
    int fieldCnt = 0;                 //count fields initially, not known yet

    boolean inQuotes = false;  //don't consider commas inside quotes
    char ch;
    for (int i=0; i<strLen; i++) {
      ch = s.charAt(i);
      if (ch == '"') {
        inQuotes = !inQuotes;    //flip flag
      }
      else if (!inQuotes && ch == sepBy) {
        fieldCnt++;
      }
    }
    // n separators give n+1 fields: "a,\"b,c\",d" has two separators outside quotes, so three
    // fields: a, b,c and d.
    fieldCnt++;               //one more field than delimiters

    String[] outArray = new String[fieldCnt];
    int currentLoc   = 0;
    int whichString = 0;
    int i           = 0;
    boolean done   = false; //once first True seen, then done
    inQuotes     = false; //this is a new loop
    while (true) {   //process one String (return from innner loop)
      StringBuffer sb     = new StringBuffer();
      boolean loopDone = false;
      while (true) {
        ch = s.charAt(i);
        // Quote characters are never copied; they only toggle whether separators split, so ""
        // inside a field adds nothing.
        if (ch == '"') { //comma inside quoted string is okay
          inQuotes = !inQuotes;
        }
        else if (inQuotes) {
          sb.append(ch);
        }
        else if (ch == sepBy) {
          // The separator ends the field and is not copied into it.
          loopDone = true;
        }
        else {
          sb.append(ch);
        }
        i++;
        // The end of input also closes the current field.
        if (i >= strLen) {
          loopDone = true;
          done    = true;
        }
        if (loopDone) {
          break;
        }
      }
      outArray[whichString++] = sb.toString();
      if (done) {
        break;
      }
    }
    // A trailing separator ends the loop one field short: "a,b," yields "a" and "b" here, and the
    // counted third field is set to "".
    if (whichString < fieldCnt) {
      outArray[whichString] = "";
    }
    return outArray;
  }


  /**
  * Convert the input (character-separated string) to a String array.
  * @param s Character-separated string.
  * @param sepBy The separator character (must be one character)
  * @param offset The number of characters to skip from the beginning of the string.
  * @return String array, (or 0-length array for null, empty, or length<offset input)
  */
  public static final String[] toArrayIgnoreQuotes (String s, char sepBy, int offset) {
    // A null string is treated as length 0.
    int strLen = (s==null? 0: s.length());

    // A negative offset means skip one leading separator if there is one: ",a,b" gives offset 1
    // and then {"a","b"}.
    if (offset < 0) {
      if (strLen < 1) {
        return EMPTY_ARRAY;
      }
      if (s.charAt(0) == sepBy) {
        offset = 1;     //if first character is sepBy character, then skip it
      }
      else {
        offset = 0;
      }
    }
    // An offset at or past the end gives the zero-length array.
    if ((strLen-offset) <= 0) {
      return EMPTY_ARRAY;
    }

    int fieldCnt = 0;                  //count fields initially, not known yet
    // Counting starts at offset, so separators in the skipped prefix add no fields. Quotes are not
    // special here; every separator splits.
    for (int i=offset; i<strLen; i++) {
      if (s.charAt(i) == sepBy) {
        fieldCnt++;
      }
    }
    fieldCnt++;               //one more field than delimiters

    String[] outArray = new String[fieldCnt];
    int whichString = 0;
    int i           = offset;
    boolean done   = false; //once first True seen, then done
    while (true) {   //process one String (return from innner loop)
      StringBuffer sb     = new StringBuffer();
      boolean loopDone = false;
      while (true) {
        char ch = s.charAt(i);
        if (ch == sepBy) {
          loopDone = true;
        }
        else {
          sb.append(ch);
        }
        i++;
        if (i >= strLen) {
          loopDone = true;
          done    = true;
        }
        if (loopDone) {
          break;
        }
      }
      outArray[whichString++] = sb.toString();
      if (done) {
        break;
      }
    }
    // A trailing separator leaves the last counted field unset; it is filled with "".
    if (whichString < fieldCnt) {
      outArray[whichString] = "";
    }
    return outArray;
  }


  /**
  * Convert the input (character-separated string) to a String array, ignoring quotes.
  * @param s Character-separated string.
  * @param sepBy1 Primary separator character.
  * @param sepBy2 Secondary separator character.
  * @param offset The number of characters to skip from the beginning of the string.
  * @return String array, (or 0-length array for null, empty, or length<offset input)
  */
  public static final String[] toArrayIgnoreQuotes (String s, char sepBy1, char sepBy2, int offset) {
    int strLen = (s==null? 0: s.length());

    // As in the one-separator form, a negative offset skips one leading character if it is either
    // separator.
    if (offset < 0) {
      if (strLen < 1) {
        return EMPTY_ARRAY;
      }
      if (s.charAt(0) == sepBy1) {
        offset = 1;     //if first character is sepBy character, then skip it
      }
      else if (s.charAt(0) == sepBy2) {
        offset = 1;     //if first character is sepBy character, then skip it
      }
      else {
        offset = 0;
      }
    }
    if ((strLen-offset) <= 0) {
      return EMPTY_ARRAY;
    }

    int fieldCnt = 0;                  //count fields initially, not known yet
    // Either separator splits: "a;b,c" with ';' and ',' gives three fields.
    for (int i=offset; i<strLen; i++) {
      if (s.charAt(i) == sepBy1) {
        fieldCnt++;
      }
      else if (s.charAt(i) == sepBy2) {
        fieldCnt++;
      }
    }
    fieldCnt++;               //one more field than delimiters

    String[] outArray = new String[fieldCnt];
    int whichString = 0;
    int i           = offset;
    boolean done   = false; //once first True seen, then done
    while (true) {   //process one String (return from innner loop)
      StringBuffer sb     = new StringBuffer();
      boolean loopDone = false;
      while (true) {
        char ch = s.charAt(i);
        if (ch == sepBy1) {
          loopDone = true;
        }
        else if (ch == sepBy2) {
          loopDone = true;
        }
        else {
          sb.append(ch);
        }
        i++;
        if (i >= strLen) {
          loopDone = true;
          done    = true;
        }
        if (loopDone) {
          break;
        }
      }
      outArray[whichString++] = sb.toString();
      if (done) {
        break;
      }
    }
    // A trailing separator of either kind gives a final "" field.
    if (whichString < fieldCnt) {
      outArray[whichString] = "";
    }
    return outArray;
  }


  /**
  * Convert the input (character-separated string) to a String array.
  * @param s Character-separated string.
  * @param sepBy The separator character (must be one character)
  * @return byte array of byte array
  */
  public static final byte[][] toByteArray(String s, char sepBy) {

    int strLen = (s==null? 0: s.length());
    if (strLen==0) {
      // Unlike toArray, null or empty input gives null rather than a zero-length array.
      return null;
    }

    int fieldCnt = 0;  //count fields initially, not known yet
    int strLenM1 = strLen-1;
    // The last character is left out of the count so a trailing separator does not add a field.
    for (int i=0; i<strLenM1; i++) {  //the -1 means don't check last character
      if (s.charAt(i) == sepBy) {
        fieldCnt++;
      }
    }
    if (s.charAt(strLenM1) == sepBy) {  //string ends with delim char;back up before last char
      strLen--;
    }
    // No separator before the end means one field. Each char is cast to byte, which keeps only its
    // low 8 bits: "abc," gives {"abc"} and "," gives one zero-length field.
    if (fieldCnt==0) {
      byte[][] outArray = new byte[1][strLen];
      for (int i=0; i<strLen; i++) {
        outArray[0][i] = (byte)s.charAt(i);
      }
      return outArray;
    }

    // The trailing separator is cut off before splitting: "a,b," is split as "a,b" into two
    // fields.
    if (s.charAt(strLenM1) == sepBy) {
      s = s.substring(0,strLenM1);
      strLen = s.length();
      if (strLen==0) {
        return new byte[1][0];
      }
    }
    fieldCnt++;

    byte[][] outArray = new byte[fieldCnt][];   //one more field than delimiters
    int whichString = 0;
    int i           = 0;
    boolean done   = false; //once end is reached, then done
    while (true) {   //process one String (return from inner loop)
      ByteBuffer bb     = new ByteBuffer();
      boolean loopDone = false;
      while (true) {
        char ch = s.charAt(i);
        if (ch == sepBy) {
          loopDone = true;
        }
        else {
          bb.append((byte)ch);
        }
        i++;
        if (i >= strLen) {
          loopDone = true;
          done    = true;
        }
        if (loopDone) {
          break;
        }
      }
      outArray[whichString++] = bb.toBytes();
      if (done) {
        break;
      }
    }
    return outArray;
  }      //toByteArray(String,char)


  public static final String[] toStringArray(byte[] baIn, byte[] sepBy) { return toStringArray(baIn, -1, sepBy); }
  public static final String[] toStringArray(byte[] baIn, int len, byte[] sepBy) {
    // A negative len means use the whole array.
    if (len < 0) {
      len = (baIn==null? 0: baIn.length);
    }
    byte[][] baa = toByteArray(baIn, len, sepBy);
    len = (baa==null? 0: baa.length);
    if (len==0) {
      // No fields, from null or empty input, give null.
      return null;
    }
    String[] sa = new String[len];
    for (int i=0; i<len; i++) {
      // Bytes are decoded with the platform default charset.
      sa[i] = new String(baa[i]);
    }
    return sa;
  }    //toStringArray(byte[],int,byte[])


  public static final byte[][] toByteArray(byte[] baIn, byte[] sepBy) { return toByteArray(baIn, -1, sepBy); }
  public static final byte[][] toByteArray(byte[] baIn, int len, byte[] sepBy) {
    if (baIn==null) {
      return null;
    }
    int baInLen = baIn.length;
    if (baInLen==0) {
      return null;
    }
    // A non-negative len below the array length limits splitting to the first len bytes; a larger
    // len is ignored.
    if (len >= 0) {
      if (len < baInLen) {
        baInLen = len;
      }
    }
    int sepByLen = (sepBy==null? 0: sepBy.length);
    // With no separators the single field is the input array itself, not a copy, and it is not cut
    // to len.
    if (sepByLen==0) {
      byte[][] outArray = new byte[1][];
      outArray[0] = baIn;
      return outArray;
    }

    int fieldCnt = 0;  //count fields initially, not known yet
    byte b;
    int i, j;
    for (i=0; i<baInLen; i++) {
      b = baIn[i];
      // Each byte in sepBy is an alternative separator.
      for (j=0; j<sepByLen; j++) {
        if (b == sepBy[j]) {
          fieldCnt++;
        }
      }
    }
    fieldCnt++;

    byte[][] outArray = new byte[fieldCnt][];   //one more field than delimiters
    int currentLoc   = 0;
    int whichArray  = 0;
    i               = 0;
    boolean loopDone = false;
    boolean done     = false; //once end is reached, then done
outerWhile:
    while (true) {   //process one String (return from inner loop)
      ByteBuffer bb   = new ByteBuffer();
      loopDone     = false;
      while (true) {
        b = baIn[i];
        for (j=0; j<sepByLen; j++) {
          if (b==sepBy[j]) {
            loopDone = true;
            break;
          }
        }
        if (!loopDone) {
          bb.append(b);
        }
        i++;
        if (i >= baInLen) {
          loopDone = true;
          done    = true;
        }
        if (loopDone) {
          outArray[whichArray++] = bb.toBytes();
          if (done) {
            // When the data ends with a separator, the counted last field is set to a zero-length
            // array.
            if (whichArray < fieldCnt) {
              outArray[whichArray] = new byte[0];
            }
            break outerWhile;
          }
          else {
            // Start a new buffer for the next field.
            continue outerWhile;
          }
        }
      }    //while
    }      //outerWhile
    return outArray;
  }        //toByteArray(byte[],int,byte[])


  public static final byte[][] toByteArray(byte[] baIn, byte sepBy) {
    int baInLen = (baIn==null? 0: baIn.length);
    if (baInLen==0) {
      return null;
    }

    // Fields are separators plus one; every separator counts, including a trailing one.
    int fieldCnt = 0;  //count fields initially, not known yet
    int i;
    for (i=0; i<baInLen; i++) {
      if (baIn[i] == sepBy) {
        fieldCnt++;
      }
    }
    fieldCnt++;

    byte[][] outArray = new byte[fieldCnt][];   //one more field than delimiters
    int currentLoc   = 0;
    int whichArray  = 0;
    i               = 0;
    boolean done     = false; //once end is reached, then done
    while (true) {   //process one String (return from inner loop)
      ByteBuffer bb   = new ByteBuffer();
      boolean loopDone = false;
      while (true) {
        byte b = baIn[i];
        if (b == sepBy) {
          loopDone = true;
        }
        if (!loopDone) {
          bb.append(b);
        }
        i++;
        if (i >= baInLen) {
          loopDone = true;
          done    = true;
        }
        if (loopDone) {
          break;
        }
      }    //while
      outArray[whichArray++] = bb.toBytes();
      if (done) {
        break;
      }
    }      //while
    return outArray;
  }        //toByteArray(byte[],byte)


  /**
  * Convert a string array into a CSV String.
  * @param sa string array
  * @return CSV string
  */
  public static final String toCsv (String[] sa) {
    if (sa == null) return "";
    return makeCsv(sa, 0, sa.length-1);
  }


  /**
  * Convert Collection<Collection<String>> - to a comma-separated string.
  * @param col A collection of Collection of Strings.
  * @param separators Separators for each indention level (null for the defaults ,;|&)
  */
  public static final String toCsv(Collection col, String separators) {
    return toCsv(col, separators, 0);
  }


  /**
  * Convert Collection<Collection<String>> - to a comma-separated string.
  * Uses default separator characters for each indention level (,;|&)
  * @param col A collection of Collection of Strings.
  */
  public static final String toCsv(Collection col) {
    return toCsv(col, null, 0);
  }


  /**
  * Convert Collection<Collection<String>> - to a comma-separated string.
  * @param col A collection of Collection of Strings.
  * @param separators Separators for each indention level (,;|&)
  * @return A CSV string.
  */
  private static final String toCsv(Collection col, String separators, int level) {
    // Unlike toCsv(String[]), a null collection gives null rather than "".
    if (col == null) {
      return null;
    }
    int slen = (separators==null? 0: separators.length());
    if (separators == null) {
      // Default separators by nesting depth: ',' at the top, then ';', '|' and '&'.
      separators = ",;|&";
    }
    boolean needsSeparator = false;
    StringBuffer sb = new StringBuffer();
    for (Iterator iter = col.iterator(); iter.hasNext(); ) {
      Object n = iter.next();
      // A nested collection is joined one level deeper and then joined at this level: [[a,b],[c]]
      // gives "a;b,c".
      if (n instanceof Collection) {
        if (needsSeparator) {
          sb.append(getSeparatorForLevel(separators, level));
        }
        else {
          needsSeparator = true;
        }
        sb.append(toCsv((Collection)n, separators, level+1));
      }
      else {
        // Null elements are skipped without adding a separator. Values are appended with
        // toString() and never quoted.
        if (n == null) {
          continue;
        }
        if (needsSeparator) {
          sb.append(getSeparatorForLevel(separators, level));
        }
        else {
          needsSeparator = true;
        }
        sb.append(n.toString());
      }
    }
    return sb.toString();
  }


  private static final String getSeparatorForLevel(String separators, int level) {
    int len = (separators==null? 0: separators.length());
    if (level < len) {
      return ( Character.toString (separators.charAt(level)) );
    }
    // Deeper than the given characters, the separator is the level number plus one in braces:
    // level 4 with the defaults gives " {5} ".
    return new StringBuilder(" {").append(level+1).append("} ").toString();
  }


  /**
  * Convert a string array into a CSV String.
  * @param sa string array
  * @param startIndex starting index within the array at which to start the CSV output.
  * @return CSV string
  */
  public static final String toCsv (String[] sa, int startIndex) {
    if (sa == null) return "";
    return makeCsv(sa, startIndex, sa.length-1);
  }


  /**
  * Parse a CSV string into an array of doubles.
  * @param sInput Input string
  * @return double[] array
  */
  public static final double[] toDoubleArray(String sInput) {
    String[] sa = toArray(sInput);
    int len = (sa==null?  0: sa.length);
    double[] da = new double[len];
    for (int i=0; i<len; i++) {
      // Fields are trimmed before parsing. A null or empty input gives a zero-length array, but an
      // empty field, as from ",," or a trailing comma, makes parsing throw NumberFormatException.
      da[i] = ((sa[i]==null)?  0.0: Double.parseDouble(sa[i].trim()));
    }
    return da;
  }


  /**
  * Parse a CSV string into an array of integers.
  * @param sInput Input string
  * @return int[] array
  */
  public static final int[] toIntArray(String sInput) {
    String[] sa = toArray(sInput);
    int len = (sa==null?  0: sa.length);
    int[] ia = new int[len];
    for (int i=0; i<len; i++) {
      ia[i] = ((sa[i]==null)?  0: Integer.parseInt(sa[i].trim()));
    }
    return ia;
  }


}
