package ri.core.cff;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import ri.core.container.KeyValPair;
import ri.core.container.KeyValueList;
import ri.core.container.OrderedMap;
import ri.core.guru.GuruException;
import ri.core.guru.GuruMgr;
import ri.core.guru.Query;
import ri.core.util.Csv;
import ri.core.util.RiHexString;

/**
  This class contains assorted methods intended to assist with reading
  of 'cff' formatted files.

  \par Usage
   CffReader cffReader = CffReader.createReader(guru, query);

   // to find out if we handled a "::..." sequence
   if (cffReader.isPushdown())
   { // do something here
   }

   // to read patterns
   KeyValueList kvs = cffReader.readPatternEntryLine();
*/

public class CffReader extends BufferedReader
{
  private int    checksum     = 0;
  private int    prevchecksum = 0;
  private static final String[] STRINGA0 = new String[0];
  private static final int BUFF_LEN = 20*1000;   //n chars
   
  private boolean _pushdown = false;  // true if most-recent Item was an 'internal push down' ("::name")
  private boolean _prevPushdown = false;
   
  private boolean _traceMode = false;
    
  private static final KeyValPair KVPA0 = new KeyValPair("");

  private boolean _lastLineReadHadContinuationEnding = false;

  ////////////////////////////////////////////////////////////////////////////
   public CffReader(InputStream din)
   { super(new InputStreamReader(din));
   }

  ////////////////////////////////////////////////////////////////////////////
   public CffReader(Reader din)
   { super(din);
   }

  ////////////////////////////////////////////////////////////////////////////
   public static CffReader createReader(GuruMgr guru, Query query) throws NullPointerException, GuruException
   {
   if (guru == null) return null;

     byte[] bytes = guru.objRetrieve(query);
     if (bytes == null) return null;

     return new CffReader(new InputStreamReader(new ByteArrayInputStream(bytes)));
   }

  ////////////////////////////////////////////////////////////////////////////
   // Reads the whole file into memory and returns a reader over its bytes;
   // returns null if the file is missing or can't be read
   static public CffReader getCffReaderFor(File file)
   {
     if (!file.exists()) return null;

     InputStream din = null;
     try
     {
       int flen = (int) file.length();

       din = new FileInputStream(file);

       byte[] bytes = new byte[flen];

       int cnt = din.readNBytes(bytes, 0, flen);
       if (cnt != flen)
       { System.out.println("Warning: read "+cnt+" bytes but expected "+flen);
       }

       return new CffReader(new ByteArrayInputStream(bytes));
     }
     catch(Exception e)
     { return null;
     }
     finally
     { try { din.close();
         } catch(Exception e) {}
     }

   }

  ////////////////////////////////////////////////////////////////////////////
   public final int getChecksum()
   { return checksum;
   }

  ////////////////////////////////////////////////////////////////////////////
   public final CffItemHeader getNextItemAndAttributes() throws IOException
   { return CffItemHeader.makeFrom(getNextItem());
   }

  ////////////////////////////////////////////////////////////////////////////
   // Skips lines until an item line (":name" or "::name") is found and returns
   // the text following the colon(s); returns null at end of stream
   public final String getNextItem() throws IOException
   {
     mark(BUFF_LEN);
   
     String nameAndAttribs = null;
   
     int slen;
     boolean done=false;
   
     String s;
     _pushdown = false;
   
     do 
     { s = readLine();
   
           if (s == null)               { done = true; }   // EOS
           else
           { slen = s.length();
   
             if ((slen >= 1) && (s.charAt(0) == ':')) 
             {
               if ((slen >= 2) && (s.charAt(1) == ':')) 
               {
                 // we have "^::"
                 //
                 _pushdown = true;
             
                 if (slen < 3)
                 { nameAndAttribs = "";
                 }
                 else
                 { nameAndAttribs = s.substring(2);
                 }
               }
               else if (slen < 2)
               { nameAndAttribs = "";
               }
               else
               { nameAndAttribs = s.substring(1);
               }
              
               done = true;
             }
           }
   
           if (!ready()) { done = true; }
     } while (!done);
   
     return nameAndAttribs;
   }

  ////////////////////////////////////////////////////////////////////////////
   public final String[] getNextLine() throws IOException
   { String s = getNextLineAsString();
     return getAsStringArray(s);   
  }

  ////////////////////////////////////////////////////////////////////////////
   public final String[] getAsStringArray(String s)
   { if (s == null) return null;
   
     if (s.length() < 1) return STRINGA0;
   
     String[] sa = Csv.toArray(s);
     if (sa == null) return null;
   
     return sa;
   }

  ////////////////////////////////////////////////////////////////////////////
   public final byte[] getNextLineAsBytes() throws IOException
   {
   // This one doesn't do the defaulting to an empty string
     mark(BUFF_LEN);
     String s = (ready()) ? readLine() : null;
     if (s == null) return null;
   
     if ((s.length() > 0) && (s.charAt(0) == ':')) 
     { reset();
       return null;
   
     }
     return RiHexString.toBytes(s);
   }

  ////////////////////////////////////////////////////////////////////////////
   public final KeyValPair getNextLineAsKeyValPair(boolean uppercaseTheKey) throws IOException
   { String s = getNextLineAsString();
     if (s == null) return null; 
     return new KeyValPair(s, uppercaseTheKey);
   }

  ////////////////////////////////////////////////////////////////////////////
   public final KeyValPair[] getNextLineAsKeyValPairs(boolean uppercaseTheKeys) throws IOException
   { String s = getNextLineAsString();
     return convertToKeyValPairs(s, uppercaseTheKeys);
   }

  ////////////////////////////////////////////////////////////////////////////
   public final KeyValPair[] convertToKeyValPairs(String s, boolean uppercaseTheKeys)
   { if (s == null) return null; 
   
     String[] sa = getAsStringArray(s);
     int cnt = (sa == null) ? 0 : sa.length; 
     
     KeyValPair[] kvpa = new KeyValPair[cnt];   
     for (int i = 0; i < cnt; i++)
     { kvpa[i] = new KeyValPair(sa[i], uppercaseTheKeys);
     }
     return kvpa;
   }

  ////////////////////////////////////////////////////////////////////////////
   public final Object getNextLineAsKeyVals(boolean uppercaseTheKeys) throws IOException
   { String[] sa = getNextLine(); 
     if (sa == null) return null; 
     
     int cnt = sa.length;
   
     switch(cnt)
     { 
   
      case 0: 
        return KVPA0;
   
      case 1: 
        return new KeyValPair(sa[0], uppercaseTheKeys);
   
      default: {
         KeyValPair[] kvpa = new KeyValPair[cnt];
         for (int i = 0; i < cnt; i++)
         { kvpa[i] = new KeyValPair(sa[i], uppercaseTheKeys);
         }
         return kvpa;
      }
   
     }
   }

  ////////////////////////////////////////////////////////////////////////////
   public final String getNextLineAsString() throws IOException
   { 
  // This one doesn't do the defaulting to an empty string
     mark(BUFF_LEN);
     String s = (ready()) ? readLine() : null;
     if (s == null) return null;
   
       if ((s.length() > 0) && (s.charAt(0) == ':')) 
     { reset();
       return null;
     }
   
     return s;
   
   }

  ////////////////////////////////////////////////////////////////////////////
   // Returns true if name of previously read Item is 'pushdown' type ("::name")
   //
   public final boolean isPushdown()
   { return _pushdown;
   }

  ////////////////////////////////////////////////////////////////////////////
   @Override
   public final void mark(int readAheadLimit) throws IOException
   { prevchecksum = checksum;
     _prevPushdown = _pushdown;
   
     super.mark(readAheadLimit);
   }

  ////////////////////////////////////////////////////////////////////////////
   @Override
   public final int read(char[] buf) throws IOException
   { int retVal = super.read(buf);
   
     if (buf != null)
     { int length = buf.length;
       for (int i = 0; i < retVal && i < length; i++)
       { checksum += (buf[i] & 0xff);
       }
       return retVal;
     }
   
     return retVal;
   }

  ////////////////////////////////////////////////////////////////////////////
   @Override
   public final int read(char[] buf, int off, int len) throws IOException
   { int retVal = super.read(buf, off, len);
   
     if (buf != null)
     { for (int i = off; i < off + retVal; i++)
       {
     checksum += (buf[i] & 0xff);
       }
       return retVal;
     }
   
     return retVal;
   }

  ////////////////////////////////////////////////////////////////////////////
  /**
   Reads the next non-empty line.

   Naive checksum approach: 
   - low byte of each character cummulatively summed together

   - trivial to break
   FIXME: needs to handle CrLf vs Lf
   FIXME: don't include whitespace?
  */
   @Override
   public final String readLine() throws IOException
   { String s = null;
     int len = 0;
   
     do
     { s = super.readLine(); 
       if (s == null)
       { len = -1;
       }
       else
       { len = s.length();
       }
     } while (len == 0);
   
     do
     { if (s == null) break;

         for (int i = 0; i < len; i++)
         { checksum += (s.charAt(i) & 0xff);
         }
     } while (false);
     return s;
   }

  ////////////////////////////////////////////////////////////////////////////
   public final String readLineCleanAndSimple() throws IOException
   { return super.readLine(); 
   }

  ////////////////////////////////////////////////////////////////////////////
   public final String readToNextItem() throws IOException
   { 
   // Reads chars as they come, stopping before a ":" that follows a "\r" or "\n".
     boolean done = false;
   
     StringBuffer sb = new StringBuffer();
   
     char ch;
     char prevCh = 0;
   
     int i;
     while (!done)
     { mark(3);
   
       if (!ready()) { done=true; break; }
   
       if ((i=read()) < 0) { done=true; break; }
   
       ch = (char) i;
   
       if ((ch == ':') && ((prevCh=='\n')||(prevCh=='\r')))
       { reset();
         done = true;
       }
       else
       { sb.append(ch);
       }
       prevCh = ch;
     }
   
     if (sb.length() == 0)
     { return null;
     }
   
     return sb.toString();
   }

  ////////////////////////////////////////////////////////////////////////////
  /**
    Eliminates special characters from a string. Newline, carriage-return,
    comma and semicolon characters are replaced.

    currently: LF->0x0E; CR->0x0F; ','->0x0B; ';'->0x0C
  */

   public static final String remapChars(String s)
   { int len = (s == null) ? 0 : s.length();
   
     boolean needingSubstitution = false;
   
     for (int i = 0; i < len; i++)
     { switch (s.charAt(i))
       { case ',':
         case ';':
         case '\r':
         case '\n':
           { needingSubstitution = true;
             i = len+1;
           }
       }
     }
   
     if (!needingSubstitution)
     { return s;
     }
   
     StringBuffer sb = new StringBuffer(s);
     for (int i = 0; i < len; i++)
     { switch (sb.charAt(i))
       { case ',':  sb.setCharAt(i, (char)0x0B); break;
         case ';':  sb.setCharAt(i, (char)0x0C); break;
         case '\n': sb.setCharAt(i, (char)0x0E); break;
         case '\r': sb.setCharAt(i, (char)0x0F); break;
       }
     }
     return sb.toString();
   }

  ////////////////////////////////////////////////////////////////////////////
   public static final String unmapChars(String s)
   { int len = (s == null) ? 0 : s.length();
   
     boolean needingSubstitution = false;
   
     for (int i = 0; i < len; i++)
     { switch (s.charAt(i))
       { case (char)0x0B:
         case (char)0x0C:
         case (char)0x0E:
         case (char)0x0F:
           {
             needingSubstitution = true;
             i = len+1;
           }
       }
     }
   
     if (!needingSubstitution)
     { return s;
     }
   
     StringBuffer sb = new StringBuffer(s);
     for (int i = 0; i < len; i++)
     { switch (sb.charAt(i))
       { case (char)0x0B: sb.setCharAt(i, ','); break;
         case (char)0x0C: sb.setCharAt(i, ';'); break;
         case (char)0x0E: sb.setCharAt(i, '\n'); break;
         case (char)0x0F: sb.setCharAt(i, '\r'); break;
       }
     }
     return sb.toString();
   }

  ////////////////////////////////////////////////////////////////////////////
   public final OrderedMap readMultiLineEntry(boolean uppercaseTheKeys) throws IOException
   { return readMultiLineEntry(uppercaseTheKeys, false);
   }

  ////////////////////////////////////////////////////////////////////////////
  /**
    Reads a collection of ordered key-value pairs.
    Each line of text is treated as key-value pairs, separated by Csv (comma-separated
    values). The expected format is <key>=<val>; atoms without '=' are added as-is.

    If the first atom of the first line is a pair, only that line is read.
    Otherwise the entry ends when we reach eof, a line (aka 'item') beginning with ':',
    or a following line whose first atom is not a pair.
    Note that upon reaching end (non-null return) that this method does not consume
    the terminating line.

    return OrderedMap or null (eof)
  */
   public final OrderedMap readMultiLineEntry(boolean uppercaseTheKeys, boolean allowDuplicateKeynames) throws IOException
   { OrderedMap omap = null;
     boolean firstLine = true;
     String s;
     int i;
     String[] sa;
     int len;
     int pos;
     KeyValPair kvp;
   
     boolean onelineOnly = false;
   
     while (ready())
     { sa = getNextLine();
       if (sa == null) break;
   
       len = sa.length;
   
       for (i = 0; i < len; i++)
       {
         s = sa[i];
         pos = (s == null) ? -1 : s.indexOf('=');   // a pair?
         //
         kvp = (pos < 0) ? null : new KeyValPair(s, uppercaseTheKeys);
   
         if (firstLine == false)
         { if ((i==0) && (kvp==null))
           { /* we've run into start of next item -- done with this one! */
                //
                reset();
       return omap;
           }
         }
         else
         { firstLine = false;
       if ((i==0) && (kvp != null))
       { /* there's only one line (item) in this entry */
         //
         onelineOnly = true;
       }
         }
   
         if (omap == null) 
         { omap = new OrderedMap(allowDuplicateKeynames);
         }
   
   
         if ((kvp != null) && (kvp.getKey() != null))
         { omap.put(kvp);
         }
         else if (s != null)
         { omap.add(s);
         }
       } // for each comma-sep atom in this line
   
       if (onelineOnly)
       { return omap;
       }
     }
   
     return omap;
   }

  ////////////////////////////////////////////////////////////////////////////
  /**
   Gets next line, splits it up into key-val pairs, adds to an OrderedMap and populates the map.

   @see toMap(String[],boolean)
  */
   public final OrderedMap readAsOrderedMap(boolean uppercaseTheKeys) throws IOException
   { return toMap(getNextLine(), uppercaseTheKeys);
   }

  ////////////////////////////////////////////////////////////////////////////
  /**
    Converts Csv-format key-value entry string into OrderedMap. If uppercaseTheKeys
    is true, the keys are normalized to uppercase.

    @param csvString "key1=val1,key2=val2,..."
  */
   public static final OrderedMap toMap(String csvString, boolean uppercaseTheKeys)
   { return toMap(Csv.toArray(csvString), uppercaseTheKeys);
   }

  ////////////////////////////////////////////////////////////////////////////
   /**
    Converts array of key-value entry strings into an OrderedMap. Similar to above except array must be already split into key-val pairs.
   */
   public static final OrderedMap toMap(String[] sa, boolean uppercaseTheKeys)
   { return toMap(sa, uppercaseTheKeys, false);
   }

  ////////////////////////////////////////////////////////////////////////////
   /**
    Converts array of key-value entry strings into an OrderedMap. Similar to above except array must be already split into key-val pairs.
   */
   public static final OrderedMap toMap(String[] sa, boolean uppercaseTheKeys, boolean allowDuplicateKeynames)
   { if (sa == null) return null;
     int len = sa.length;
   
     OrderedMap omap = new OrderedMap(allowDuplicateKeynames);
   
     for (int i=0; i < len; i++)
       omap.put(new KeyValPair(sa[i], uppercaseTheKeys));
     return omap;
   }

  ////////////////////////////////////////////////////////////////////////////
  /*
   Reads one pattern line; each comma-separated atom becomes a key-value entry
   ("key=val", "key=" -> empty value, no '=' -> null key).
  */
   public final KeyValueList readPatternEntryLine() throws IOException
   { String s = getNextLineAsString();

     _lastLineReadHadContinuationEnding = hasContinuationLineEnding(s);

     String sa[] = getAsStringArray(s);

     if (sa == null) return null;
   
     int saLen= sa.length;
   
     KeyValueList list = new KeyValueList();
   
     for (int i=0; i < saLen; i++)
     { s = sa[i];
   
       int pos = (s == null) ? -1 : s.indexOf('=');
   
       if (pos < 0)
       { list.add(null, s);
       }
       else if (pos == (s.length()-1))
       { list.add(s.substring(0, pos), "");
       }
       else
       { list.add(s.substring(0, pos), s.substring(pos+1));
       }
     }
   
     return list;
   }

  ////////////////////////////////////////////////////////////////////////////
   public final String readVectorEntry() throws IOException
   { String s = readLine();
     _lastLineReadHadContinuationEnding = hasContinuationLineEnding(s);
     return s;
   }

  ////////////////////////////////////////////////////////////////////////////
   public final boolean lastLineReadHadContinuationEnding()
   { return _lastLineReadHadContinuationEnding;
   }

  ////////////////////////////////////////////////////////////////////////////
  /**
   Reads an arbitary-length 'complete' entry, potentially built up
   from multiple lines (IE, 'continuation' lines). Breaks input pairs into KeyValPair
   objects and populates the OrderedMap that this method returns.
  */
   public OrderedMap readContinuationTypeEntry(boolean uppercaseTheKeys, boolean allowDuplicateKeynames) throws IOException
   { String s = readLineWithContinues();

     String[] sa = getAsStringArray(s);
   
     if (sa == null) return null;
   
     int len = sa.length;
   
     OrderedMap omap = null;
   
     for (int i=0; i < len; i++)
     { s = sa[i];
   
       int pos = (s == null) ? -1 : s.indexOf('=');   // a pair?
       KeyValPair kvp = (pos < 0) ? null : new KeyValPair(s, uppercaseTheKeys);
   
       if (omap == null) 
       { omap = new OrderedMap(allowDuplicateKeynames);
       }
   
       if ((kvp != null) && (kvp.getKey() != null))
       { omap.put(kvp);

       }
       else if (s != null)
       { omap.add(s);
       }
     } // for each comma-sep atom
   
     return omap;
   }

  ////////////////////////////////////////////////////////////////////////////
   private String readLineWithContinues() throws IOException
   { boolean done = false;
   
     String s;
     StringBuffer sb = null;
     String s1 = null;
   
     do
     { s = getNextLineAsString();
       if (s == null)
       { done = true;
       }
       else
       { if (s1 == null)
         { s1 = s;
         }
         else
         { if (sb == null)
           { sb = new StringBuffer(s1);
           }
           sb.append(s);
         }
   
         if (!hasContinuationLineEnding(s))
         { done = true;;
         }
       }
     } while (!done);
   
     if (sb == null)
     { return s1;
     }
     else
     { return sb.toString();
     }
   }

  ////////////////////////////////////////////////////////////////////////////
   // A line continues if its last non-whitespace char is ',', ';' or '='
   public static final boolean hasContinuationLineEnding(String s)
   { if (s == null) return false;

     int len = s.length();

     for (int pos=len-1; pos>=0; pos--)
     { char ch = s.charAt(pos);
       if (Character.isWhitespace(ch)) continue;
       switch(ch)
       { case ',':
         case ';':
         case '=':
           { return true;
           }
         default:
           { return false;
           }
       }
     }
     return false;
   }


  /////////////////////////////////////////////////////////////////////////////
   @Override
   public void reset() throws IOException
   {
     checksum  = prevchecksum;
   
     _pushdown = _prevPushdown;
     
     super.reset();
   
     if (_traceMode)
     { System.out.println("cff> [RESET]");
     }
   }

  /////////////////////////////////////////////////////////////////////////////
   public void setTraceMode(boolean b)
   { _traceMode = b;
   }
}
