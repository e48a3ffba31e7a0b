package ri.core.guru;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import ri.core.container.KeyValPair;
import ri.core.panel.Emit;
import ri.core.riri.RiriSep;

/**
 * QuerySingle is a descendant of class Query that queries a single record
 * by its ri.sys.Cid, always with the "last" sort criteria.
 * <br/>
 * Adding further key=val entries through add(Object) or add(String, String)
 * is disabled (ignored).
 */
public class QuerySingle extends Query
{
  String _cid;
  
  public QuerySingle(String cid)
  {
    _cid = cid;
    super.add(new KeyValPair("ri.sys.Cid", cid));
    _sortFld = "last";
  }
  
  public void add(Object ob)
  {
    Emit.err("Error Call to QuerySingle.add("+ob+"): This call is disabled (ignored)");
  }
  
  public void add(String key, String val)
  {
    Emit.err("Error Call to QuerySingle.add("+key+", "+val+"): This call is disabled (ignored)");
  }
  
  public int getSortCriteria()
  {
    return LAST;
  }
  
  public void ririOut(OutputStream out)
  throws IOException
  {
    if (_cid == null || _cid.length() == 0) {return;}
    byte levelSepChar = RiriSep.getSepForLevel(_ririLevel);

    out.write(levelSepChar);
    out.write("ri.sys.Cid=".getBytes());
    out.write(_cid.getBytes());
    out.write(levelSepChar);
    out.write("last".getBytes());
  }
    
  public void setSortCriteria(int sortCriteria)
  {
    // override to prevent setting this
  }
  
  public String toString()
  {
    String levelSep = RiriSep.getAsciiSepForLevel(_ririLevel);
    return levelSep+"ri.sys.Cid="+_cid+levelSep+"last";
  }
  
  public HashMap<String, String> getAsHashMap()
  {
    HashMap<String, String> rtn = new HashMap<String, String>();
    rtn.put("ri.sys.Cid", _cid);
    return rtn;
  }
}
