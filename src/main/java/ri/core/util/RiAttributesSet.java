package ri.core.util;

import java.util.HashMap;

import ri.core.riri.RiriSep;

/**
 * RiAttributes by index. Each widget may hold its own set; instance() is the class-level
 * set used when neither a widget nor its parents define an index.
 */
public class RiAttributesSet
{
  private static RiAttributesSet _instance = null;

  private final HashMap<Integer, RiAttributes> _map = new HashMap<Integer, RiAttributes>();


  public RiAttributesSet(boolean classLevel)
  {
  }


  public static synchronized RiAttributesSet instance()
  {
    if (_instance == null) _instance = new RiAttributesSet(true);
    return _instance;
  }


  /** Returns the attributes for ndx, or null if none are set. */
  public synchronized RiAttributes get(int ndx)
  { return _map.get(ndx);  }


  public synchronized void setAttribute(int ndx, RiAttributes attrib)
  {
    if (attrib == null) _map.remove(ndx);
    else                _map.put(ndx, attrib);
  }


  /** Sets one index from riri: index, then 'key=value' entries, e.g. ~33~colors=`1`7`` */
  public void setFrom(String riri)
  {
    String[] sa = RiriSep.separateAtLevel(3, RiriSep.convertAsciiToRiri(riri), 0);
    if (sa == null  ||  sa.length < 1) return;
    int ndx;
    try
    {
      ndx = Integer.parseInt(sa[0].trim());
    }
    catch (NumberFormatException e)
    {
      System.out.println("Warning: RiAttributesSet.setFrom: illegal index in: '" + RiriSep.convertRiriToAscii(riri) + "' (ignored)");
      return;
    }
    RiAttributes attrib = new RiAttributes();
    String[] entries = new String[sa.length - 1];
    System.arraycopy(sa, 1, entries, 0, entries.length);
    attrib.setFrom(entries);
    setAttribute(ndx, attrib);
  }
}
