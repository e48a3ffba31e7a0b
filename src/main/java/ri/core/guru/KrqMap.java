/*
 * Holds a map from string keys to either lists of strings or single values, filled by pairing a
 * key list by position with the children of a RipNode, or with one response list. Reading goes
 * through getListFor, which returns a stored list as is and wraps any other value in a QuickList
 * built from its string form, so getListAsCsv and toJson see every value as a list. toString
 * renders only the values, each in brackets.
 */
package ri.core.guru;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONObject;

import ri.core.container.MergeSort;
import ri.core.container.QuickList;
import ri.core.riri.RipNode;
import ri.core.riri.RiriStreamable;
import ri.core.web.CanJson;
import ri.core.web.json.JsonUtil;

public class KrqMap  extends HashMap<String,Object> implements RiriStreamable, CanJson
{  
  private int _ririLevel =1;

  public KrqMap()
  {
  }

  /**
   * Pairs keys.get(i) with root.getChild(i). A child that is itself a RipNode becomes an ArrayList
   * of its string array, which is empty when that array is null; any other child is stored
   * unchanged. A null root or key list leaves the map empty.
   */
  public KrqMap(List<String> keys, RipNode root)
  {
    if (root == null) {return;}
    if (keys == null) {return;}

    int kcnt = keys.size();
    int rcnt = root.getCnt();
    int cnt = kcnt;

    // On a count mismatch the message is printed and the shorter side wins: 3 keys against 2
    // children store only 2 entries.
    if (kcnt != rcnt)
    {
      System.out.println("ERROR: KrqMap constr rcvd "+kcnt+" keys and "+rcnt+" values.  These should be equal!");
      if (kcnt < rcnt)
      {
        cnt = kcnt;
      }
      else
      {
        cnt = rcnt;
      }
    }


    for (int i = 0; i < cnt; i++)
    {
      String key = keys.get(i);
      Object child = root.getChild(i);

      if (child instanceof RipNode)
      {
        RipNode ripi = (RipNode) child;
        ripi.getCnt();
        String [] kids = ripi.getAsStringArray();
        int kidsLen = (kids==null)? 0:kids.length;
        List<String> list = new ArrayList<String>(kidsLen);
        this.put(key, list);
        for (int j = 0; j< kidsLen; j++)
        {
          list.add (kids[j]);
        }
      }
      else
      {
        this.put(key, child);
      }
    }
  }

  public KrqMap(List<String> keys, ArrayList<String> resplist)
  {
    if (keys == null) {return;}
    if (resplist == null) {return;}

    // Only the first key is used, and the response list itself becomes its value; an empty key
    // list makes get(0) throw.
    this.put(keys.get(0), resplist);
  }
  
  public String getListAsCsv(String key, boolean sorted)
  {
    List<?> list = getListFor(key, sorted);
    if (list == null) {return "";}
    Iterator<?> iter = list.iterator();
    StringBuffer sb = new StringBuffer();

    while (iter.hasNext())
    {
      Object ob = iter.next();
      if (ob == null)
      {
        sb.append(',');
        continue;
      }

      String s = ob.toString();
      sb.append(s).append(',');
    }
    
    // Every element, null or not, is followed by a comma, so the last character is dropped: [a,
    // null, b] builds "a,,b," and returns "a,,b". A missing key returns an empty string.
    int len = sb.length();
    if (len > 0)
    {
      sb.deleteCharAt(len-1);
    }
    
    return sb.toString();
  }

  @SuppressWarnings("unchecked")
  public List<?> getListFor(String key, boolean sorted)
  {    
    Object ob = get(key);
    if (ob == null) {return null;}
    if (ob instanceof List)
    {
      List<?> list = (List<?>)ob;
      if (sorted) {MergeSort.sort(list);}
      return list;
    }
    // A non-list value is turned into a string and wrapped in a QuickList, so every stored value
    // comes back as a list.
    return new QuickList(ob.toString());
  }

  public void ririOut(OutputStream out)
    throws IOException
  {
    throw new Error(new StringBuilder().append("Call To Unimplemented method: ").append(getClass().getName()).append(".ririOut()").toString());
  }

  public void setRiriLevel(int level)
  {
    _ririLevel = level;
  }

  private String stringIt(List<?> list)
  {
    StringBuffer sb = new StringBuffer();
    Iterator<?> it = list.iterator();
    if (it.hasNext())
    {
      Object ob = it.next();
      if (ob != null)
      {
        sb.append(ob.toString());
      }
    }
    // A comma goes before each element after the first, so no trailing comma needs trimming; a
    // null element leaves an empty field.
    while (it.hasNext())
    {
      Object ob = it.next();
      sb.append(',');
      if (ob != null)
      {
        sb.append(ob.toString());
      }
    }

    return sb.toString();
  }

  public Object toJson()
  {
    JSONObject jso = new JSONObject();
    Iterator<?> iter = this.keySet().iterator();
    while (iter.hasNext())
    {
      String key = iter.next().toString();
      // Reading through getListFor makes scalar values come out as JSON arrays too.
      List<?> list = getListFor(key, false);
      jso.put(key, JsonUtil.toJsonArray(list));
    }
    return jso;
  }
  
  public String toString()
  {
    Iterator<?> it = this.keySet().iterator();
    StringBuffer sb = new StringBuffer();
    while (it.hasNext())
    {
      Object key = it.next();
      Object val = this.get(key);

      sb.append('[');
      if (val instanceof List)
      {
        sb.append(stringIt((List<?>)val));
      }
      else if (val==null)
      {
        sb.append("null");
      }
      else
      {
        sb.append(val.toString());
      }
      sb.append(']');
    }
    return sb.toString();
  }
}
