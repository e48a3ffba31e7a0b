/*
 * Keeps the sources in insertion order and attaches each destination to the first source whose
 * name equals the destination's source name, ignoring case. A destination with no matching source
 * is logged and dropped.
 */
package ri.core.guruagent;

import java.util.ArrayList;

public class SourcesList {

   private ArrayList<Source_> _list = new ArrayList<Source_>();

   public int getSourceCnt() {
      return _list.size();
   }

   public Source_ getSource(int i) {
      return _list.get(i);
   }


   public void addSource(Source_ fcs) {
      _list.add(fcs);
   }

   public void addDest(Destination fcd) {
      if (fcd == null) return;
      // run thru our list looking for a match
      int cnt = getSourceCnt();
      String srcName = fcd.getSourceName();
      // A null name on either side is treated as empty, so a destination with no source name
      // matches the first source that also has no name.
      if (srcName == null) srcName = "";
      String nm = "";
      for (int i = 0; i < cnt; i++) {
         nm = getSource(i).getSourceName();
         if (nm == null) nm = "";
         if (nm.equalsIgnoreCase(srcName)) {
            getSource(i).addDest(fcd);
            return;
         }
      }
      log(2, "WARNING: Unable to find a Source named [" + srcName + "] for Destination [" + fcd.getName() + "]. Destination Ignored");
   }

   private void log(int level, String s) {
      Logger.instance().out(level, s);
   }

   public String toString() {
      StringBuffer sb = new StringBuffer();
      int cnt = _list.size();
      for (int i = 0; i < cnt; i++) {
         sb.append(_list.get(i).toString()).append("\n");
      }
      return sb.toString();
   }
}
