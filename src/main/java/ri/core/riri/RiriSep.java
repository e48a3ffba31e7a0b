/*
 * Defines the five separator bytes SEP0 to SEP4 (0x03 and 0x1C to 0x1F) as byte and char
 * constants, and maps levels 0 to 4 onto them. convertAsciiToRiri and convertRiriToAscii translate
 * SEP1 to SEP4 to and from the printable characters ^, +, ~ and `. getVisualAsciiFromRiri adds
 * newlines and indentation for display, and getRiriFromVisualAscii strips them before converting
 * back. The separateAtLevel methods split text or bytes at a level's separator. SEP0 has no
 * printable form in the conversions, although getAsciiSepForLevel gives it "#".
 */
package ri.core.riri;

import ri.core.container.ByteBuffer;
import ri.core.util.Csv;

/**
 *  RIRI separators (<b>SEP0</b> .. <b>SEP4</b>) and helpers for converting RIRI-strings
 *  to and from their printable ASCII forms.
 */
public class RiriSep
{
  private RiriSep() {}

  // Special low-level separators now for use in <b>RIRI</b>-strings:
  public static final byte SEP0     = (byte) 0x03;
  public static final byte SEP1     = (byte) 0x1c;
  public static final byte SEP2     = (byte) 0x1d;
  public static final byte SEP3     = (byte) 0x1e;
  public static final byte SEP4     = (byte) 0x1f;
  public static final byte SEP_STREAM = SEP0;

  public static final byte[] SEPARATORS = {SEP0, SEP1, SEP2, SEP3, SEP4};

  public static final char CSEP0     = (char) SEP0;
  public static final char CSEP1     = (char) SEP1;
  public static final char CSEP2     = (char) SEP2;
  public static final char CSEP3     = (char) SEP3;
  public static final char CSEP4     = (char) SEP4;
  public static final char CSEP_STREAM = CSEP0;

  public static final char[] CSEPARATORS = {CSEP0, CSEP1, CSEP2, CSEP3, CSEP4};

  public final static char GURU_OR = CSEP3;

  public static String convertAsciiToRiri(String s)
  {
    // Return the given string converted from ASCII-Guru to RIRI-string.
    int len = (s == null) ? 0 : s.length();
    boolean nothingToDo = true;
    char ch;
    // The pre-scan returns the same string, including null, when none of the four printable
    // separators occurs, so no buffer is built.
    for (int i=0; i < len && nothingToDo; i++)
    {
      switch (s.charAt(i))
      {
        case '+':
        case '^':
        case '`':
        case '~':
          nothingToDo = false;
        break;
      }
    }
    
    if (nothingToDo)
      return s;

    StringBuffer sb = new StringBuffer(len);

    for (int i=0, holdOff=0; i < len; i++)
    {
      ch = s.charAt(i);

      // After 0x01 the next 4 characters are copied unconverted, and after 0x02 the next 6. For
      // example, 0x01 followed by "^^^^^" yields 0x01, "^^^^" and then one CSEP1.
      if (holdOff > 0)
      {
        sb.append(ch);
        holdOff--;
      }
      else
      {
        switch (ch)
        {
          case 0x01:
          {
            holdOff = 4; // the following 4 chars are copied unconverted
            sb.append(ch);
          }
          break;

          case 0x02:
          {
            holdOff = 6; // the following 6 chars are copied unconverted
            sb.append(ch);
          }
          break;

          case '^':
          {
            // Standard notation for FS
            sb.append(CSEP1);
          }
          break;

          case '~':
          {
            // Standard notation for RS
            sb.append(CSEP3);
          }
          break;

          case '+':
          {
            // Standard notation for GS
            sb.append(CSEP2);
          }
          break;

          case '`':
          {
            sb.append(CSEP4);
          }
          break;

          default:
          {
            sb.append(ch);
          }
        }
      }
    }

    return sb.toString();
  }

  /**
   * A null s yields an empty string here, unlike the convert methods, which return null.
   */
  public static String getVisualAsciiFromRiri(String s)
  {
    int len = (s == null) ? 0 : s.length();

    StringBuffer sb = new StringBuffer(len);

    // firstGs puts the first SEP2 after a SEP1 on the same line and each later SEP2 on a new line
    // indented by four spaces. For example, SEP1,"A",SEP2,"b",SEP2,"c" becomes "\n^A+b\n    +c".
    boolean firstGs = false;
    char ch;
    
    for (int i=0; i < len; i++)
    {
      ch = s.charAt(i);
    
      switch (ch)
      {
        case CSEP1:
        {
          sb.append("\n^");
          firstGs = true;
        }
        break;

        case CSEP2:
        {
          if (firstGs)
          {
            firstGs = false;
            sb.append("+");
          }
          else
            sb.append("\n    +");
        }
        break;

        case CSEP3:
        {
          sb.append("~");
        }
        break;

        case CSEP4:
        {
          sb.append("`");
        }
        break;

        default:
        {
          sb.append(ch);
        }
      }
    }

    return sb.toString();
  }

  public static String getRiriFromVisualAscii(String s)
  {
    String snew, sold;

    snew = s;
    // Replacing newline-plus-space until nothing changes removes indentation of any depth.
    // Dropping the newlines afterwards turns "\n^A+b\n    +c" back into "^A+b+c" before
    // conversion. Real newlines and leading spaces in the data are lost as well, and s must not be
    // null.
    do
    {
      sold = snew;
      snew = sold.replaceAll("\n ", "\n");
    }
    while (! snew.equals(sold));

    // Take out any newlines now
    snew = snew.replaceAll("\n", "");

    return convertAsciiToRiri(snew);
  }

  /**
   * For example, level 1 and "a\r\nb" give "^a\n^b". s must not be null.
   */
  public static String insertAsciiSeps(String s, int level)
  {
    // Prefix the string and every line with the ASCII separator for the level; CRs are dropped.
    String sep = getAsciiSepForLevel(level);
    StringBuilder sb = new StringBuilder();
    int len = s.length();

    sb.append(sep);
    
    for (int i=0; i < len; i++)
    {
      if (s.charAt(i) == '\n')
        sb.append("\n").append(sep);
      else if (s.charAt(i) != '\r')
        sb.append(s.charAt(i));
    }

    return sb.toString();
  }

  public static String toString(String s) { return convertRiriToAscii(s); }

  public static String convertRiriToAscii(String[] sa, char sepBy)
  {
    StringBuilder sb = new StringBuilder();
    // A null array gives an empty string, and sepBy goes only between elements.
    int cnt = (sa == null ? 0 : sa.length);

    for (int i=0; i < cnt; i++)
    {
      sb.append(convertRiriToAscii(sa[i]));
      if (i < cnt-1)
        sb.append(sepBy);
    }

    return sb.toString();
  }

  public static String convertRiriToAscii(String s)
  {
    int len = (s == null) ? 0 : s.length();

    boolean nothingToDo = true;
    for (int i=0; i < len && nothingToDo; i++)
    {
      switch (s.charAt(i))
      {
        case CSEP1: case CSEP2:
        case CSEP3: case CSEP4:
          nothingToDo = false;
      }
    }

    if (nothingToDo)
      return s;

    StringBuffer sb = new StringBuffer(len);

    char ch;
    for (int i=0; i < len; i++)
    {
      ch = s.charAt(i);
    
      switch (ch)
      {
        case CSEP1:
        {
          sb.append('^');
        }
        break;

        case CSEP2:
        {
          sb.append('+');
        }
        break;

        case CSEP3:
        {
          sb.append('~');
        }
        break;

        case CSEP4:
        {
          sb.append('`');
        }
        break;

        default:
        {
          sb.append(ch);
        }
      }
    }

    return sb.toString();
  }

  public static final String getAsciiSepForLevel(int level)
  {
    switch (level)
    {
      case 0:
        return "#";
      case 1:
        return "^";
      case 2:
        return "+";
      case 3:
        return "~";
      case 4:
        return "`";
    }

    // Any level outside 0 to 4 gets "*".
    return "*";
  }

  public static final int getLevelForSep(byte sepChar)
  {
    // Make sure that the byte given is indeed one of these:
    switch (sepChar)
    {
      case SEP0:
        return 0;
      case SEP1:
        return 1;
      case SEP2:
        return 2;
      case SEP3:
        return 3;
      case SEP4:
        return 4;

      default:            // byte given has no special role in the RIRI-encoding
        return -1;
    }
  }

  public static final byte getSepForLevel(int level)
  {
    switch (level)
    {
      case 0:
        return SEP0;
      case 1:
        return SEP1;
      case 2:
        return SEP2;
      case 3:
        return SEP3;
      case 4:
        return SEP4;

      default:
        // An unknown level returns byte 0xFF. The char casts in separateAtLevel widen it to
        // 0xFFFF.
        return -1;
    }
  }

  public static final String[] separateAtLevel(int level, String s)
  {
    return Csv.toArrayIgnoreQuotes(s, (char) getSepForLevel(level), -1);
  }

  public static final String[] separateAtLevel(int level, String s, int startNdx)
  {
    char sep = (char) getSepForLevel(level);
    // One separator at startNdx is skipped, so text that begins with its own separator does not
    // yield an empty first field.
    if (s != null && s.length() > startNdx && s.charAt(startNdx) == sep)
      startNdx++;
    return Csv.toArrayIgnoreQuotes(s, sep, startNdx);
  }
  
  public static final String[] separateAtLevel(int level, byte[] bytes)
  {
    return separateAtLevel(level, bytes, 0);
  }

  public static final String[] separateAtLevel(int level, byte[] bytes, int offset)
  {
    int blen = (bytes == null ? 0 : bytes.length);
    // A null or empty array returns null. An array holding only a separator at offset returns an
    // empty array instead.
    if (blen == 0)
      return null;

    byte sep = getSepForLevel(level);

    if (blen > offset && bytes[offset] == sep)
      offset++;
    if (offset >= blen)
      return new String[0];

    // The field count is the number of separators from offset onward plus one. For example,
    // 'a',sep,'b' gives two fields, "a" and "b", and two adjacent separators give an empty field
    // between them.
    int fieldCnt = 0;
    int i;
    for (i=offset; i < blen; i++)
      if (bytes[i] == sep)
        fieldCnt++;
      
    fieldCnt++;

    String[] outArray = new String[fieldCnt];

    ByteBuffer bb;
    boolean done;
    byte b;
    int whichArray = 0;
    i = offset;
    done = false;
    do
    {
      bb = new ByteBuffer();

      boolean loopDone = false;
      do
      {
        b = bytes[i];
        if (b == sep)
          loopDone = true;
        
        if (!loopDone)
          bb.append(b);
        
        // Advancing past the last byte ends both loops, so the final field is stored without
        // needing a closing separator.
        if (++i >= blen)
          loopDone = done = true;
      }
      while (!loopDone);

      outArray[whichArray++] = bb.toString();
    }
    while (!done);

    return outArray;
  }
}
