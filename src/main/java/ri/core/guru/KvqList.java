package ri.core.guru;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONArray;

import ri.core.container.KeyValMap;
import ri.core.container.KeyValPair;
import ri.core.container.MergeSort;
import ri.core.panel.Emit;
import ri.core.riri.RipNode;
import ri.core.riri.RiriStreamable;
import ri.core.web.CanJson;

/**
 * A list of records, each a KeyValMap of key to value.
 */
public class KvqList extends ArrayList<KeyValMap> implements RiriStreamable, CanJson
{
  
  private int _ririLevel = 1;

  public KvqList()
  {
  }


  @SuppressWarnings("unchecked")
  public KvqList(List<?> keys, RipNode root)
  {
    if (root == null) {return;}
    if (keys == null) {return;}

    int kcnt = keys.size();

    // Each child node is one column. Child i supplies the values for key i, and its j-th value
    // goes into record j. Keys [a,b] with children [x1,x2] and [y1,y2] give {a=x1,b=y1} and
    // {a=x2,b=y2}.
    Iterator<?> iter = root.children();
    int whichKey = 0;
    while (iter.hasNext())
    {
      Object ob = iter.next();
      KeyValMap kvm = null;
      if (ob == null)
      {
        System.out.println("*WARNING*: null RipItem in KvqList");
      }
      else if (ob instanceof RipNode)
      {
        RipNode ripi = (RipNode) ob;
        if (whichKey < kcnt)
        {
          Object keyname = keys.get(whichKey);
          List<?> kids = ripi.getAsList();
          int kidsCnt = (kids==null)? 0:kids.size();
          for (int whichObj = 0; whichObj < kidsCnt; whichObj++)
          {
            // A longer column creates the missing records.
            if (whichObj >= this.size())
            {
              kvm = new KeyValMap();
              this.add(whichObj, kvm);
            }
            else
            {
              kvm = this.get(whichObj);
              if (kvm == null)
              {
                kvm = new KeyValMap();
                // add(index, ...) inserts, so the null slot shifts right instead of being
                // replaced.
                this.add(whichObj, kvm);
              }
            }
            kvm.put(new KeyValPair(keyname, kids.get(whichObj)));
          }
        }
        else
        {
          // A child past the last key is skipped, but whichKey still advances.
          Emit.out("*WARNING*: Ignored Key #"+whichKey);
        }
      }
      else
      {
        // A non-node child becomes its own record under the first key, appended at the end.
        kvm = new KeyValMap();
        this.add(kvm);
        kvm.put(new KeyValPair(keys.get(0), ob.toString()));
      }
      whichKey++;
    }
  }

  public KvqList(List<String> keys, ArrayList<String> values)
  {
    if (values == null) {return;}
    if (keys == null) {return;}

    int kcnt = keys.size();
    // without keys no value would ever be consumed
    if (kcnt == 0) {return;}

    // Values fill the records row by row, kcnt per record, and the last record may be short. Keys
    // [a,b] with values [1,2,3] give {a=1,b=2} and {a=3}.
    int vIndex = 0;
    while (vIndex < values.size())
    {
      KeyValMap object = new KeyValMap();
      this.add(object);
      for (int kIndex = 0; kIndex < kcnt && vIndex < values.size(); kIndex++)
      {
        object.put(keys.get(kIndex), values.get(vIndex++));
      }
    }
  }
  
  public KeyValPair [] getKeyValsFor(int which, boolean sorted)
  {
    KeyValPair [] kvpa = null;
    KeyValMap m = (KeyValMap) this.get(which);
    if (m == null) {return null;}
    int sz = m.size();
    
    kvpa = new KeyValPair[sz];
    int i = 0;
    Iterator<String> it = m.keys();
    while (it.hasNext())
    {
      kvpa[i++] = (KeyValPair)m.get(it.next());
    }
    if (sorted)
    {
      MergeSort.sort(kvpa);
    }
        
    return kvpa;
  }
  
  /**
   * Return a HashSet with a unique cid for every unique entity/record in the
   * source KvqList.  If an entity/record appears multiple times in the source,
   * then the row with the highest (most recent) cid value is used.
   * 
   * @param src - source KvqList from which we harvest the most recent unique record/revision id's
   * @return - HashSet with the most recent unique cid's for entity/record
   */
  public static HashSet <String>getLastRevisionOfCids(KvqList src)
  {
    if (src == null) {return new HashSet<String>(0);}
    String aRevOf, aCid,checkCid;
    KeyValMap aMap;
    int listLen = src.size();
    int hmapLen = Math.min((int)(listLen*1.5+.5), 100);  // initial capacity is capped at 100
    HashMap <String,String> revOfMap = new HashMap<String,String>(hmapLen);
    for (int i = 0; i < listLen; i++)
    {
      aMap = src.getMap(i);
      aRevOf = (String) aMap.getValFor("ri.sys.RevisionOf");
      aCid = (String) aMap.getValFor("ri.sys.Cid");
      // Cids are compared as strings, so "highest" is lexicographic: "9" beats "10".
      if (revOfMap.containsKey(aRevOf))
      {
        checkCid = revOfMap.get(aRevOf).toString();
        if (checkCid.compareTo(aCid) < 0)  // test cid values so that we save the latest (highest, newest) for each revisionOf (book)
        {
          revOfMap.put(aRevOf, aCid);  // replace previous cid value with current higher value (most recent)
        }
      }
      else
      {
        revOfMap.put(aRevOf, aCid);
      }
    }
    
    // Now get a set of the last Cid for each (of possibly many) unique revisionOf.
    HashSet <String>cidSet = new HashSet<String>((int)(revOfMap.size()*1.5+.5));
    Iterator <String>keys = revOfMap.keySet().iterator();
    String val;
    while (keys.hasNext())
    {
      val = revOfMap.get(keys.next()) ;
      cidSet.add(val);
    }
    return cidSet;    
  }
  
  /**
   * Return KvqList containing the most recent (last) revision for each entity
   * described therein.
   */
  public KvqList getLastRevisionOfList()
  {
    HashSet <String>cidSet = getLastRevisionOfCids(this);
    if (cidSet == null) {return this;}
    
    KeyValMap aMap;
    int listLen = this.size();
    String aCid;
    KvqList trimmed = new KvqList();
    for (int i = 0; i < listLen; i++)
    {
      aMap = this.getMap(i);
      aCid = (String) aMap.getValFor("ri.sys.Cid");
      // Every row whose cid won is kept, in its original order.
      if (cidSet.contains(aCid))
      {
        trimmed.add(aMap);
      }
    }
    return trimmed;
  }
  
  public KeyValMap getMap(int i)
  {
    return (KeyValMap) this.get(i);
  }

  public void ririOut(OutputStream out)
    throws IOException
  {
    // Always throws, so this list cannot be streamed.
    throw new Error(new StringBuilder().append("Call To Unimplemented method: ").append(getClass().getName()).append(".ririOut()").toString());
  }

  public void setRiriLevel(int level)
  {
    _ririLevel = level;
  }

  public Object toJson()
  {
    KeyValMap kvm;
    JSONArray allList = new JSONArray();
    Iterator<KeyValMap> iter = iterator();
    while (iter.hasNext())
    {
      kvm = iter.next();
      allList.add(kvm.toJson());
    }  
    return allList;
  }

  /**
   * Gives the count, then each record in brackets, e.g. "2 Items,[..][..]".
   */
  public String toString()
  {
    int cnt = this.size();
    StringBuffer sb = new StringBuffer();
    sb.append(Integer.toString(cnt));
    sb.append(" Items,");
    KeyValMap m;
    for (int i = 0; i < cnt; i++)
    {
      m = this.get(i);
      if (m == null)
      {
        sb.append("[null]");
      }
      else
      {
        sb.append('[').append(m.toString()).append(']');
      }
    }

    return sb.toString();
  }
}
