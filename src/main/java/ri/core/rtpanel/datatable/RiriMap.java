package ri.core.rtpanel.datatable;

import ri.core.container.KeyValPair;
import ri.core.container.OrderedMap;
import ri.core.riri.RiriSep;
import ri.core.util.Csv;

/** Maintains Riri settings as named sections, each holding an ordered map of key/value entries.
 * */
public class RiriMap {
  private OrderedMap _sections;
  
  /** Constructs a Riri from the passed String.
   * @param settings Input String containing what will become a Riri
   * @param isVisualAscii If TRUE, <code>settings</code> is first converted from its visual ASCII form.   
   */
  public RiriMap(String settings, boolean isVisualAscii) {
    _sections = new OrderedMap(true);  // order matters to keep callers in sync
    if( isVisualAscii)   settings = RiriSep.getRiriFromVisualAscii(settings);
    // Level 1 separates sections, level 2 separates entries within a section.
    String[] sections = RiriSep.separateAtLevel(1, settings);   // split at level 1 separators
    int secLen = sections==null? 0 : sections.length;
    for( int i=0; i<secLen; i++) {
      String[] entries    = RiriSep.separateAtLevel(2, sections[i]);   // split at level 2 separators
      // The first entry names the section and is also stored as an entry itself, since the loop
      // starts at 0.
      String sectionName = entries[0];
      OrderedMap entryMap = new OrderedMap(true);  // order matters to keep callers in sync
      int entLen = entries==null? 0 : entries.length;
      for( int j=0; j<entLen; j++) {
        String key = KeyValPair.getKeyFor(entries[j]);
        String val = KeyValPair.getValueFor(entries[j]);
        // A keyless entry is stored as a key with null value, so it can be matched by presence
        // alone.
        if( key==null) { key=val; val=null; }
        entryMap.put(key, val); 
      }
      _sections.put(sectionName, entryMap);
    }
  }
  
  
  /** Returns the first entry map which contains all the keys and values requested. */
  public OrderedMap getSectionMap(String matchKeyValsCsv) {
    String[] pairs = Csv.toArray(matchKeyValsCsv, ',');
    int keyValCnt = pairs==null? 0 : pairs.length;
    KeyValPair[] keyVals = new KeyValPair[keyValCnt];
    for( int j=0; j<keyValCnt; j++)   keyVals[j] = new KeyValPair(pairs[j]);
    int secLen = _sections.size();
    // Sections are tried in order and the first match wins; an empty or null match string matches
    // the first section.
    for( int i=0; i<secLen; i++) {
      OrderedMap entryMap = (OrderedMap)_sections.getValueAt(i);
      boolean isMatch = true;
      for( int j=0; j<keyValCnt; j++) {
        String key = keyVals[j].getKey();
        String val = keyVals[j].getVal();
        if( key==null) { key=val; val=null; }
        int ndx = entryMap.getIndexForIgnoreCase(key);
        if( ndx<0 ) { isMatch=false; break; }
        // A requested pair with no value only requires the key to exist; comparison ignores case.
        if( val!=null) {
          String gotVal = entryMap.getValueAtAsString(ndx);
          if( !val.equalsIgnoreCase(gotVal) )   { isMatch=false; break; }  // found, but values don't match 
        }
      }
      if( isMatch )   return entryMap;        // all requested keys and values matched
    }
    return null;
  }
  
  public OrderedMap getSectionMap(String sectionName, String matchKey, String matchVal) {
    int secLen = _sections.size();
    for( int i=0; i<secLen; i++) {
      String key = _sections.getKeyAtAsString(i);
      if( key==null )   continue;
      // Section name, key and value all compare ignoring case; a null stored value never matches.
      if( key.equalsIgnoreCase(sectionName) ) {
        OrderedMap entryMap = (OrderedMap)_sections.getValueAt(i);
        int keyNdx = entryMap.getIndexForIgnoreCase(matchKey);
        if( keyNdx>=0 ) {
          String testVal = entryMap.getValueAtAsString(keyNdx);
          if( testVal!=null && testVal.equalsIgnoreCase(matchVal) )  return entryMap;
        }
      }
    }
    return null;
  }
  
  
  /** Convenience alias for <code>entryMap.getValueAtAsString(ndx)</code> looked up by parameter name. 
   */
  public static String getParamFrom(OrderedMap entryMap, String param) {
    // Lookup ignores the case of the parameter name.
    int ndx = entryMap.getIndexForIgnoreCase(param);
    return entryMap.getValueAtAsString(ndx);
  }
}
