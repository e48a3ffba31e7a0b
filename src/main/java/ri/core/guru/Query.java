/*
 * Represents a query as an ordered list of KeyValPair conditions plus one sort field string
 * holding "last", "all", "max:n", "hist:n" or "any:n". Constructors parse arrays, separated
 * strings or a KeyValMap into pairs, then set the sort field either from a trailing unparseable
 * element or through setSortCriteria, which encodes an int; getSortCriteria decodes the string
 * back to an int. The pairs and sort field are rendered as a riri stream, a riri string, a CSV
 * line, a map or plain text, with separators taken from RiriSep for the current level.
 */
package ri.core.guru;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import ri.core.container.KeyValMap;
import ri.core.container.KeyValPair;
import ri.core.container.ListRiriStreamable;
import ri.core.riri.RiriSep;
import ri.core.riri.RiriStreamable;
import ri.core.util.Csv;

public class Query implements RiriStreamable
{
  /**
   * Int codes for the sort field: LAST and ALL are special, a positive n means max:n and any other
   * negative n means hist:-n, so "hist:1" decodes to the same -1 as LAST.
   */
  public static final int LAST = -1;
  public static final int ALL = 0;

  /**
   * A null sort field reads as LAST in getSortCriteria and is left out by getAsRiriString and
   * toString.
   */
  protected String _sortFld = null;
  
  protected int _ririLevel = 1;

  private ListRiriStreamable<KeyValPair> _list = new ListRiriStreamable<KeyValPair>();

  public Query()
  {
    super();
  }


  /**
   * Construct a query from an array of strings.  A trailing 'sortField' is supported
   * optionally.  This field must not parse as a KeyValPair.
   * 
   * @param sa - array of strings
   */
  public Query(String [] sa)
  {
    if (sa == null) {return;}
    // cnt is the index of the last element, so an empty array gives -1 and adds nothing, and a
    // one-element array skips the loop and only tests that element.
    int cnt = sa.length-1;
    for (int i = 0; i < cnt; i++)
    {
      add(new KeyValPair(sa[i]));
    }
    if (cnt >= 0)
    {
      KeyValPair lastKvp = new KeyValPair(sa[cnt]);
      // Only the last element gets this test; earlier elements are added as pairs even when their
      // key is null.
      if (lastKvp.getKey() == null)
      {
        // not parseable as a keyvalpair, treat it as the sort criteria
        _sortFld = sa[cnt];
      }
      else
      {
        add(lastKvp);
      }
    }
  }

  /**
   * Construct a query from an array of strings and a sort criteria conveyed as an integer
   * -1 = last
   *  0 = all
   * +n = max:n
   * -n = hist:n
   * 
   * @param sa - array of strings
   * @param sortCriteria - int as defined
   */
  public Query(String [] sa, int sortCriteria)
  {
    int cnt = (sa==null)?0:sa.length;
    for (int i = 0; i < cnt; i++)
    {
      add(new KeyValPair(sa[i]));
    }
    setSortCriteria(sortCriteria);
  }

  public Query(String csvKeyVals)
  {
    this(csvKeyVals, LAST);
  }
  
  /**
   * Construct a query from a string with elements separated by some delimiters
   * 
   * @param keyVals - string of separated elements
   * @param sepBy - separator char
   */
  public Query(String keyVals, char sepBy)
  {
    this(Csv.toArray(keyVals, sepBy), LAST);
  }


  /**
   * Construct a query from a string with elements separated by some delimiters,
   * and a sort criteria conveyed as an integer
   * 
   * @param keyVals - string of separated elements
   * @param sepBy - separator char
   * @param sortCriteria - int as defined
   */
  public Query(String keyVals, char sepBy, int sortCriteria)
  {
    String [] sa = Csv.toArray(keyVals, sepBy);
    int cnt = (sa==null)?0:sa.length;
    for (int i = 0; i < cnt; i++)
    {
      add(new KeyValPair(sa[i]));
    }
    setSortCriteria(sortCriteria);
  }

  public Query(String csvKeyVals, int sortCriteria)
  {
    this(csvKeyVals, ',', sortCriteria);
  }


  public Query(KeyValMap kvm, int sortCriteria)
  {
    if (kvm != null)
    {
      Iterator<?> iter = kvm.keys();
      while (iter.hasNext())
      {
        Object key = iter.next();
        // Values are cast and appended straight to the list, skipping add(KeyValPair) and its null
        // check.
        _list.add((KeyValPair)kvm.get(key));
      }
    }
    setSortCriteria(sortCriteria);
  }


  public void add(KeyValPair ob)
  {
    if (ob == null) {return;}
    _list.add(ob);
  }

  public String [] getAsStringArray()
  {
    int len = _list.size();
    String [] sa = new String[len];
    for (int i = 0; i < len; i++)
    {
      sa[i] = _list.get(i).toString();
    }
    return sa;
  }

  public ArrayList<String> getAsArrayList()
  {
    ArrayList<String> rtn = new ArrayList<String>();
    for (int i = 0; i < _list.size(); i++)
    {
      rtn.add(_list.get(i).toString());
    }
    return rtn;
  }

  public HashMap<String, String> getAsHashMap()
  {
    HashMap<String, String> rtn = new HashMap<String, String>();
    for (int i = 0; i < _list.size(); i++)
    {
      KeyValPair tmp = _list.get(i);
      if (tmp.getKey() == null)
      {
        // A pair without a key is stored with its value as the key and an empty string as the
        // value; a later pair with the same key overwrites an earlier one.
        rtn.put(tmp.getVal(), new String());
      }
      else
      {
        rtn.put(tmp.getKey(), tmp.getVal());
      }
    }
    return rtn;
  }
  
  public KeyValMap getAsKeyValMap()
  {
    KeyValMap kvm = new KeyValMap();
    int len = _list.size();
    for (int i = 0; i < len; i++)
    {
      kvm.put(_list.get(i));
    }
    return kvm;
  }

  public int getEntryCnt()
  {
    return _list.size();
  }

  public String getEntry(int which)
  {
    // Any failure, such as an index out of range, returns null instead of throwing.
    try
    {
      return _list.get(which).toString();
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public void add(String key, String val)
  {
    this.add(new KeyValPair(key, val));
  }

  // Parse the Ints out of the strings for systematic query support
  private int getIntValForStringIndex(int loc)
  {
    // Parses the sort field from loc to its end, trimmed: "max:25" with loc 4 gives 25, while a
    // missing field, a loc past the end or text such as "25x" gives -1.
    if (_sortFld == null) {return -1;}
    if (loc >= _sortFld.length())
    {
      return -1;
    }

    try
    {
      String s = _sortFld.substring(loc);
      return Integer.parseInt(s.trim());
    }
    catch (Exception e)
    {
    }
    return -1;
  }

  public int getSortCriteria()
  {
    if (_sortFld == null) {return LAST;}
    if (_sortFld.equalsIgnoreCase("last"))
    {
      return LAST;
    }
    else if (_sortFld.equalsIgnoreCase("all"))
    {
      return ALL;
    }

    // The prefixes are searched anywhere in the lower-cased field and in this order, so max: is
    // matched before hist: and any:; text that matches none reads as LAST.
    String sortFieldString = _sortFld.toLowerCase();
    String param = "max:";
    int loc = sortFieldString.indexOf(param);
    if (loc >= 0)
    {
      return getIntValForStringIndex(loc+param.length());
    }

    param = "hist:";
    loc = sortFieldString.indexOf(param);
    if (loc >= 0)
    {
      int val = getIntValForStringIndex(loc+param.length());
      // "hist:5" returns -5; the -1 from a parse failure passes through unchanged and reads as
      // LAST.
      return (val > 0) ? -val: val;
    }

    param = "any:";
    loc = sortFieldString.indexOf(param);
    if (loc >= 0)
    {
      return getIntValForStringIndex(loc+param.length());
    }
    return LAST;
  }

  public void ririOut(OutputStream out)
  throws IOException
  {
    _list.ririOut(out);
    byte levelSepChar = RiriSep.getSepForLevel(_ririLevel);
    // A null sort field is replaced by "last" in the object itself before writing, so later
    // renderings show it too.
    if (_sortFld == null) {_sortFld = "last";}
    out.write(levelSepChar);
    out.write(_sortFld.getBytes());
  }

  public void setRiriLevel(int level)
  {
    this._ririLevel = level;
    _list.setRiriLevel(level);
  }
  
  public String getAsRiriString(int ririLevel)
  {
    StringBuffer sb = new StringBuffer();
    char levelSepChar = (char)RiriSep.getSepForLevel(ririLevel);
    Iterator<KeyValPair> iter =  _list.iterator();
    // Each non-null pair is preceded by the separator, so the result starts with one: pairs a=1
    // and b=2 with sort field last give sep a=1 sep b=2 sep last.
    while (iter.hasNext())
    {
      KeyValPair kvp = iter.next();
      if (kvp == null) continue;
      sb.append(levelSepChar);
      sb.append(kvp.toString());
    }
    if (_sortFld != null)
    {
      sb.append(levelSepChar);
      sb.append(_sortFld);
    }

    return sb.toString();
  }

  public void setSortCriteria(int sortCriteria)
  {
    // Encodes the int: 5 gives "max:5", -3 gives "hist:3", -1 gives "last" and 0 gives "all".
    if (sortCriteria == LAST)
    {
      _sortFld = "last";
    }
    else if (sortCriteria == ALL)
    {
      _sortFld = "all";
    }
    else if (sortCriteria > 0)
    {
      _sortFld = new StringBuilder().append("max:").append(sortCriteria).toString();
    }
    else if (sortCriteria < 0)
    {
      _sortFld = new StringBuilder().append("hist:").append(-sortCriteria).toString();
    }
    else
    {
      _sortFld = "last";
    }
  }

  public Iterator<KeyValPair> iterator()
  {
    return _list.iterator();
  }

  public String toCsvString(boolean useShortNames)
  {
    int cnt = _list.size();
    StringBuffer sb = null;
    // With a single entry no buffer is made and that entry's text is returned, with ",all"
    // appended when the sort field is all; with several entries they are joined by commas. Only
    // the all criterion is written; last, max and hist leave no trace in the CSV.
    if (cnt > 1)
    {
      sb = new StringBuffer();
    }
    String s = null;
    for (int i = 0; i < cnt; i++)
    {
      Object ob = _list.get(i);
      if (ob == null) {continue;}
      if (ob instanceof KeyValPair)
      {
        KeyValPair kvp = (KeyValPair)ob;
        if (useShortNames)
        {
          s = kvp.getKey()+"="+kvp.getVal();
        }
        else
        {
          s = KeyValMap.getAbbrevKeyValString(kvp.getKey(), kvp.getVal(), false);
        }
      }
      else
      {
        s = ob.toString();
      }
      if (sb != null)
      {
        if (i>0) {sb.append(",");}
        sb.append(s);
      }
    }
    if (_sortFld != null)
    {
      if (_sortFld.equalsIgnoreCase("all"))
      {
        if (sb != null)
        {
          sb.append(",all");
        }
        else
        {
          s = new StringBuilder().append(s).append(",all").toString();
        }
      }
    }
    if (sb != null)
    {
      return sb.toString();
    }
    return s;
  }


  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    // Same layout as getAsRiriString, but with the ASCII separator that RiriSep gives for the
    // stored level.
    String levelSep = RiriSep.getAsciiSepForLevel(_ririLevel);

    Iterator<KeyValPair> iter =  _list.iterator();
    while (iter.hasNext())
    {
      Object kvp = iter.next();
      if (kvp == null) {continue;}
      sb.append(levelSep);
      sb.append(kvp.toString());
    }
    if (_sortFld != null)
    {
      sb.append(levelSep);
      sb.append(_sortFld);
    }

    return sb.toString();
  }
}
