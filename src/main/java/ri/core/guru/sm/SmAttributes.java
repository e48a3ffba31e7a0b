/*
 * Holds the routing attributes of a Guru system message in one of two forms: the raw RIRI bytes in
 * _rawAttr, or the parsed fields SMDST, SMSRC, SRC and MSGID plus any other label=value items.
 * Parsing is lazy: each getter, setter and routing method first calls parseRawAttr when raw bytes
 * are present, which fills the fields and drops the bytes. getRiriBytes goes the other way,
 * rebuilding bytes from the fields and caching them in _rawAttr, so the next field access parses
 * that cached form again. routeAddSrc records a hop through a node, and toJson and toString render
 * the parsed fields.
 */
package ri.core.guru.sm;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import ri.core.container.ByteBuffer;
import ri.core.container.KeyValPair;
import ri.core.riri.RiriSep;
import ri.core.riri.SimpleRiriParser;
import ri.core.util.Csv;
import ri.core.web.CanJson;

/**
 * SmAttributes. Contains Guru System Message Attributes with methods for setting, removing and replacing
 * values. It is initialized using a RIRI string and provides methods to get the values back in various formats suitable
 * for different destinations. 
 * It also provides routing helpers -- isInSrcList routeAddSrc.
 */
public class SmAttributes implements CanJson {

   /**
    * Non-null means these bytes are the form to read from; every accessor parses them first, and
    * parsing sets this back to null.
    */
   private byte []                       _rawAttr    = null;
   private String []                     _smDst      = null;
   private String []                     _smSrc      = null;
   private String []                     _src        = null;
   private String                        _msgId      = null;

   /**
    * Labels other than the four known ones, kept as "label=value" strings in input order and
    * written back unchanged by getRiriBytes.
    */
   private ArrayList<String>             _additional = null;

   /**
    * Label prefixes written by getRiriBytes, encoded with the platform default charset.
    */
   private static final byte []          SMDST_EQ    = "SMDST=".getBytes();
   private static final byte []          SMSRC_EQ    = "SMSRC=".getBytes();
   private static final byte []          SRC_EQ      = "SRC=".getBytes();
   private static final byte []          MSGID_EQ    = "MSGID=".getBytes();
   private static final byte[]           BYTEA0      = new byte[0];
   
   public SmAttributes(byte [] attrBytes) {
      _rawAttr = attrBytes;
   }

   public SmAttributes(String attr) {
      // A null string leaves no raw bytes, so every field stays null until set.
      _rawAttr = (attr== null ? null: attr.getBytes());
   }      
   public SmAttributes(String smDstCsv,String  smSrcCsv) {
      // Values are split on commas without quote handling; in this two-argument form SRC and MSGID
      // stay null.
      _smDst = Csv.toArrayIgnoreQuotes(smDstCsv, ',',0);
      _smSrc = Csv.toArrayIgnoreQuotes(smSrcCsv, ',',0);
      _rawAttr   = null;
   }

   public SmAttributes(String smDstCsv,String  smSrcCsv,String srcCsv,String msgId) {
      _smDst = Csv.toArrayIgnoreQuotes(smDstCsv, ',',0);
      _smSrc = Csv.toArrayIgnoreQuotes(smSrcCsv, ',',0);
      _src   = Csv.toArrayIgnoreQuotes(srcCsv, ',',0);
      _msgId = msgId;
      _rawAttr   = null;
   }


   // ---------------------------------------------------------------------------------------------------------------
   //                               Routing
   // ---------------------------------------------------------------------------------------------------------------

   public boolean isInSrcList(String id) {
      // True only on an exact, case-sensitive match with an SRC entry; a null id or a missing SRC
      // list gives false.
      if (_rawAttr != null) parseRawAttr();
      if (_src == null) return false;
      if (id == null)   return false;
      int len = _src.length;
      for (int i = 0; i < len; i++) {
         if (id.equals(_src[i])) {
            return true;
         }
      }
      return false;
   }
   
   /**
    * Adds id to SRC and SMSRC unless already there and removes its first occurrence from SMDST.
    * Example: SRC {X}, SMSRC null, SMDST {A,B} with id B gives SRC {X,B}, SMSRC {B}, SMDST {A}. A
    * null id changes nothing.
    */
   public void routeAddSrc(String id) {
      if (_rawAttr != null) parseRawAttr();
      _src   = appendTo(_src, id);
      _smSrc = appendTo(_smSrc, id);
      _smDst = deleteFrom(_smDst, id);
   }

   /**
    * Returns arr itself when id is null or already present, otherwise a copy one longer with id at
    * the end; a null arr yields a one-element array.
    */
   private String[] appendTo(String [] arr, String id) {
      if (id == null) return arr;
      if (arr == null) {
         return (new String[]{id});
      } else {
         int i = 0, len = arr.length;
         for (i = 0; i < len; i++) {
            if (id.equals(arr[i])) {
               return arr;
            }
         }
         String [] newArr = new String [len+1];
         for (i = 0; i < len; i++) {
            newArr[i] = arr[i];
         }
         // After the copy loop i equals len, which is the free last slot.
         newArr[i] = id;
         return newArr;
      }
   }
   
   /**
    * Removes only the first entry equal to id by building a copy one shorter; when id is null or
    * absent the same reference comes back, and a null arr stays null.
    */
   private String[] deleteFrom(String [] arr, String id) {
      if (id == null) return arr;
      int len = arr == null ? 0 : arr.length;
      for (int i=0; i < len; i++) {
         if (id.equals(arr[i])) {
            String [] newArr = new String [len-1];
            for (int j=0, k=0; j < len; j++) {
               if (j != i) {
                  newArr[k++] = arr[j];
               }
            }
            return newArr; // leave right here.
         }
      }
      return arr;
   }
   
   // ---------------------------------------------------------------------------------------------------------------
   //                           RIRI Conversion
   // ---------------------------------------------------------------------------------------------------------------
   
   private synchronized void parseRawAttr() {
      // Runs under the instance lock. Each round reads a label up to '=' (byte 61), then its value
      // up to byte 29 or 28; known labels fill their fields and the rest go to _additional. A
      // field whose label is absent keeps its earlier value. Clearing _rawAttr at the end makes
      // later calls use the fields.
      if (_rawAttr == null) return;
      SimpleRiriParser parser = new SimpleRiriParser(_rawAttr);
      boolean done = false;
      String lbl,val;
      byte [] raw;
      boolean handled;
      int lblLen; 
      _additional = null;  // the raw bytes hold them all
      if (_rawAttr.length > 0 && _rawAttr[0] == 29) parser.readTo(29);  // as getRiriBytes() writes it
      while (!done) {
         // label runs up to '='
         raw = parser.readTo(61);
         // No further label was found, so the input is used up.
         if (raw == null) {
            done = true;
         } else {
            lbl = new String(raw);
            raw = parser.readTo(29,28);
            // A label with no value bytes after it is kept with an empty value.
            val = raw==null ? "" : new String(raw);
            handled = false;
            lblLen = lbl.length();
            // Dispatches on the third character before the full compare: SMDST has D, SMSRC has S,
            // SRC has C, MSGID has G. Labels shorter than three characters switch on 0 and fall to
            // default; a label sharing the letter but not the name, such as XXD, fails
            // equalsIgnoreCase and becomes an additional item.
            switch (lblLen >= 3 ? lbl.charAt(2) : 0) {
               case 'D':
               case 'd':
                  if (lbl.equalsIgnoreCase("SMDST")) {
                     _smDst = RiriSep.separateAtLevel(3, val, 0);
                     handled = true;
                  }
                  break;
               case 'S':
               case 's':
                  if (lbl.equalsIgnoreCase("SMSRC")) {
                     _smSrc = RiriSep.separateAtLevel(3, val, 0);
                     handled = true;
                  }
                  break;
               case 'C':
               case 'c':
                  if (lbl.equalsIgnoreCase("SRC")) {
                     _src = RiriSep.separateAtLevel(3, val, 0);
                     handled = true;
                  }
                  break;
               case 'G':
               case 'g':
                  if (lbl.equalsIgnoreCase("MSGID")) {
                     _msgId = val;
                     handled = true;
                  }
                  break;
               default:
                   break;
               
            }
            if (!handled) {
               if (_additional == null) {
                  _additional = new ArrayList<String>();
               }
               // Unknown items are rebuilt as label=value so getRiriBytes can write them back as
               // they came.
               _additional.add(new StringBuilder(lbl).append('=').append(val).toString());
            }
         }
      }
      _rawAttr = null;
      return;
   }

   /**
    * Returns the cached bytes while they are current; otherwise writes each attribute as a group
    * led by byte 29 and a LABEL= prefix. SMDST and SMSRC are written even when empty, SRC and
    * MSGID only when non-empty, then every additional item verbatim. Example: SMDST {A,B}, SMSRC
    * {C} gives 29 "SMDST=A" 30 "B" 29 "SMSRC=C". The result is cached in _rawAttr, so the next
    * accessor parses it again.
    */
   public final byte[] getRiriBytes() {
      
      if (_rawAttr != null) return _rawAttr;
      ByteBuffer buf = new ByteBuffer();
      byte [] bytes = null;
      int ulen = 0;
      
      buf.append((byte) 29);
      buf.append(SMDST_EQ);
      buf.append(toRiriAtSep3(_smDst));
      
      buf.append((byte) 29);
      buf.append(SMSRC_EQ);
      buf.append(toRiriAtSep3(_smSrc));
      
      bytes = toRiriAtSep3(_src);
      if (bytes != null && bytes.length > 0) {
         buf.append((byte) 29);
         buf.append(SRC_EQ);
         buf.append(bytes);
      }

      if (_msgId != null && _msgId.length() > 0) {
         buf.append((byte) 29);
         buf.append(MSGID_EQ);
         buf.append(_msgId.getBytes());
      }
      
      ulen = _additional == null? 0 : _additional.size();
      if (ulen > 0) {
         for (int i=0; i < ulen; i++) {
            buf.append((byte) 29);
            buf.append(_additional.get(i).toString().getBytes());
         }
      }
      
      _rawAttr = buf.toBytes();
      return _rawAttr;
   }
   
   
   // ---------------------------------------------------------------------------------------------------------------
   //                           METHODS
   // ---------------------------------------------------------------------------------------------------------------

   public String getSmDstSepBy(char sepBy) {
      // A missing or empty list gives an empty string; a single entry comes back without any
      // separator.
      if (_rawAttr != null) parseRawAttr();
      return toCsv(_smDst,sepBy);
   }

   public String getSmSrcSepBy(char sepBy) {
      if (_rawAttr != null) parseRawAttr();
      return toCsv(_smSrc,sepBy);
   }

   public String getSrcSepBy(char sepBy) {
      if (_rawAttr != null) parseRawAttr();
      return toCsv(_src,sepBy);
   }
   public String getMsgId() {
      if (_rawAttr != null) parseRawAttr();
      return _msgId;
   }

   /**
    * Returns the internal array itself, so a caller who changes its entries changes these
    * attributes; null when SMDST was never set.
    */
   public String []getSmDstAsArray() {
      if (_rawAttr != null) parseRawAttr();
      return _smDst;
   }
   
   public String [] getSmSrcAsArray() {
      if (_rawAttr != null) parseRawAttr();
      return _smSrc;
   }

   /**
    * Replaces the smdst entries.
    * 
    * @param smDst
    */
   public void setSmDst(String [] smDst) {
      // Parsing before the assignment clears the cached bytes; without it getRiriBytes would
      // return the old raw form and this change would be lost.
      if (_rawAttr != null) parseRawAttr();
      _smDst = smDst;
   }

   /**
    * Replaces the smsrc entries.
    * 
    * @param smSrc
    */
   public void setSmSrc(String [] smSrc) {
      if (_rawAttr != null) parseRawAttr();
      _smSrc = smSrc;
   }
   
   public String getAdditionalItemsSepBy(char sepBy) {
      // Unlike the list getters this returns null, not "", when there are no additional items;
      // each item passes through RiriSep.toString before joining.
      if (_rawAttr != null) parseRawAttr();
      int ulen = _additional == null? 0 : _additional.size();
      if (ulen == 0) return null;
      StringBuffer sb = new StringBuffer();
      for (int i=0; i < ulen; i++) {
         if (i > 0) {
            sb.append(sepBy);
         }
         sb.append(RiriSep.toString(_additional.get(i).toString()));
      }
      return sb.toString();
   }

   public void setAdditionalItemsFromCsv(String csv) {
      // Appends to the existing additional items rather than replacing them; null CSV entries are
      // skipped and the rest are stored as given, later written verbatim by getRiriBytes.
      if (_rawAttr != null) parseRawAttr();
      String [] sa = Csv.toArray(csv);
      int saLen = sa==null? 0 : sa.length;
      for (int i=0; i < saLen; i++) {
         if (_additional == null) {
            _additional = new ArrayList<String>();
         }
         if (sa[i] != null) {
            _additional.add(sa[i]);
         }
      }
   }

   public void setMsgId(String msgId) {
      if (_rawAttr != null) parseRawAttr();
      _msgId = msgId;
   }

   public void clearAdditionalItems() {
      // Empties the list but keeps it, so getRiriBytes then writes no additional items.
      if (_rawAttr != null) parseRawAttr();
      if (_additional != null) {
         _additional.clear();
      }
   }

   public void addSmDstEntry(String smDst) {
      if (_rawAttr != null) parseRawAttr();
      
   }
   
   // ---------------------------------------------------------------------------------------------------------------
   //                              Dumping and Debugging
   // ---------------------------------------------------------------------------------------------------------------
  
   private static final String toCsv(String [] arr, char sepBy) {
      // Null or empty gives "", one entry is returned as it is, more are joined with sepBy.
      int len = arr == null? 0 : arr.length;
      switch (len) {
         case 0:
            return "";
         case 1:
            return arr[0];
         default:
            StringBuffer sb = new StringBuffer();
            for (int i=0; i < len; i++) {
               if (i > 0) {
                  sb.append(sepBy);
               }
               sb.append(arr[i]);
            }
            return sb.toString();
      }
   }
   
   private static final byte [] toRiriAtSep3(String [] arr) {
      int len = arr == null? 0 : arr.length;
      switch (len) {
         case 0:
            return "".getBytes();
         case 1:
            return arr[0].getBytes();
         default:
            StringBuffer sb = new StringBuffer();
            for (int i=0; i < len; i++) {
               if (i > 0) { 
                  sb.append('\u001e');
               }
               sb.append(arr[i]);
            }
            return sb.toString().getBytes();
      }
   }
   
   /**
    * Null input yields an empty JSON array, which is why SMDST and SMSRC always appear in toJson.
    */
   private static final JSONArray getAsJsonArray(String [] arr) {
      JSONArray jsa = new JSONArray();
      int len = arr == null ? 0 : arr.length;
      for (int i=0; i < len; i++) {
         jsa.add(arr[i]);
      }
      return jsa;
   }
   
   @Override
   public Object toJson() {
      // SMDST and SMSRC are always present as arrays, SRC and MSGID only when non-empty. Each
      // additional item is split by KeyValPair with null parts mapped to empty strings; since all
      // keys share one object, an item whose key repeats an earlier one replaces it.
      if (_rawAttr != null) parseRawAttr();
      JSONObject retVal = new JSONObject();
      retVal.put("SMDST", getAsJsonArray(_smDst));
      retVal.put("SMSRC", getAsJsonArray(_smSrc));
      if (_src != null && _src.length > 0) {
         retVal.put("SRC", getAsJsonArray(_src));
      }

      if (_msgId != null && _msgId.length() > 0) {
         retVal.put("MSGID", _msgId);
      }
      int len = _additional == null ? 0 : _additional.size();
      for (int i=0; i < len; i++) {
         KeyValPair kvp = new KeyValPair(_additional.get(i).toString());
         String key = kvp.getKey();
         String val = kvp.getVal();
         retVal.put(key == null? "": key, val==null?"":val);
      }
      return retVal;
   }

   

   @Override
   public String toString() {
      // Joins the parts with '+', lists with ';' and additional items with ','; SRC and MSGID are
      // left out when empty.
      StringBuffer sb = new StringBuffer();
      String s;
      
      sb.append("SMDST=").append(getSmDstSepBy(';')).append("+SMSRC=").append(getSmSrcSepBy(';'));
      
      s = getSrcSepBy(';');
      if (s!=null && s.length() > 0) {
         sb.append("+SRC=").append(RiriSep.toString(s));
      }

      s = getMsgId();
      if (s!=null && s.length() > 0) {
         sb.append("+MSGID=").append(RiriSep.toString(s));
      }

      s = getAdditionalItemsSepBy(',');
      if (s!=null && s.length() > 0) {
         sb.append(new StringBuilder("+").append(s).toString());
      }
    
      return sb.toString();
   }

   /**
    * Runs three passes over the same inputs, each on a fresh instance: toString, toJson and
    * getRiriBytes. Each prints the index, a marker chosen by whether the result equals the
    * expected entry, and the result.
    */
   public static void main(String argv[]) {
      String data[] = {
            "",
            "",
            "",
            "",
            ""
       };
      
      String expectedToString[] = {
            "",
            "",
            "",
            "",
            ""
       };

      String expectedJson[] = {
            "",
            "",
            "",
            "",
            ""
       };

      String expectedRiri[] = {
            "",
            "",
            "",
            "",
            ""
       };

       int cnt = data.length;
       String result = null;

       System.out.println("");
       for (int i=0; i < cnt; i++) {
          SmAttributes sma = new SmAttributes(data[i]);
          result = sma.toString();
          System.out.print((i+1) + "");
          if (result.equals(expectedToString[i])) {
             System.out.print("");
          } else {
             System.out.print("");
          }
          System.out.println(result);
       }
       
       System.out.println("");
       for (int i=0; i < cnt; i++) {
          SmAttributes sma = new SmAttributes(data[i]);
          result = (sma.toJson()).toString();
          System.out.print((i+1) + "");
          if (result.equals(expectedJson[i])) {
             System.out.print("");
          } else {
             System.out.print("");
          }
          System.out.println(result);
       }

       System.out.println("");
       for (int i=0; i < cnt; i++) {
          SmAttributes sma = new SmAttributes(data[i]);
          // Forces a parse so getRiriBytes rebuilds the bytes from the fields instead of returning
          // the input unchanged.
          sma.getSmDstSepBy(',');
          result = new String(sma.getRiriBytes());
          System.out.print((i+1) + "");
          if (result.equals(expectedRiri[i])) {
             System.out.print("");
          } else {
             System.out.print("");
          }
          System.out.println(result);
       }
       
      
   }

}
