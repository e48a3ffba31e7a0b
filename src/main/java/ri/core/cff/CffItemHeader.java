package ri.core.cff;

import ri.core.container.KeyValMap;
import ri.core.util.Csv;

/**
 A helper for dealing with a cff Item Header: the item name followed by
 optional comma-separated attributes.

 todo: better name, something like 'CffHeader'?
*/
public class CffItemHeader {
   /**
    * Set from the first comma-separated atom; "" when the header has no atoms.
    */
   private String _name;
   private KeyValMap _attribs = null;
   
  /////////////////////////////////////////////////////////////////////////////
   public static CffItemHeader makeFrom(String s)
   { if (s == null) return null;
     return new CffItemHeader(s);
   }
   
  /////////////////////////////////////////////////////////////////////////////
   private CffItemHeader(String s)
   { _attribs = null;
     
     //todo: what if s == "<name>, <name>=<val>" ie, comma present but first atom empty?
     //
     String[] sa = Csv.toArray(s);
     // A null result from Csv.toArray is handled like an empty header.
     int saLen = (sa == null) ? 0 : sa.length;
     
     // An empty header still yields a non-null header whose name is "".
     if (saLen == 0)
     { _name = "";
     }
     else // there is a name
     { _name = sa[0];
     
       // With no attributes, getAttributes() returns null rather than an empty map, so callers
       // must test for null.
       if (saLen == 1)
       { _attribs = null;
       }
       else
       { _attribs = new KeyValMap(sa, 1, false);
       }
     }
   }

  /////////////////////////////////////////////////////////////////////////////
   public  String getName()
   { return _name;
   }

  /////////////////////////////////////////////////////////////////////////////
   public  KeyValMap getAttributes()
   { return _attribs;
   }
}
