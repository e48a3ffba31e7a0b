/*
 * A list of sequence numbers that can report the gaps between its smallest and largest values,
 * used here for the RiAdmin records' SEQUENCE numbers.
 */
package ri.core.guruagent.riadmin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class Seqnos extends ArrayList<Integer>{

  public Seqnos() { super(); }
  
  /**
   * Sorts this list in place, then adds each integer strictly between neighbours. Duplicates give
   * a count of -1 and add nothing. With main's values (5, 6, 7, 9, 10, 12, 15, 19) the result is
   * 8, 11, 13, 14, 16, 17, 18.
   */
  public ArrayList<Integer> getMissingValues() {
    Collections.sort(this);
    Iterator<Integer> iter = iterator();
    Integer val, nxt;
    int xval, cnt;
    ArrayList<Integer> list = new ArrayList<Integer>();
    if (iter.hasNext()) {
      val = iter.next();
      while (iter.hasNext()) {
        nxt = iter.next();
        xval = val;
        cnt = nxt-val-1;
        for (int i=0; i<cnt; i++) {
          list.add(xval+i+1);
        }
        val = nxt;
      }
    }
    return list;
  }
  
  public String getMissingValuesAsString() {
    ArrayList<Integer> mlist = getMissingValues();
    return toString(mlist);
  }
  
  /**
   * Joins the values with commas and no spaces; an empty list gives an empty string.
   */
  public String toString(ArrayList<Integer> list) {
    StringBuffer sb = new StringBuffer();
    Iterator<Integer> it = list.iterator();
    if (it.hasNext()) {
      sb.append(it.next().toString());
    }
    while (it.hasNext()) {
      sb.append(',').append(it.next().toString());
    }
    return sb.toString();
  }
  
  public static void main(String[] args) {
    Seqnos p = new Seqnos();
    p.add(5);
    p.add(7);
    p.add(10);
    p.add(12);
    p.add(15);
    p.add(6);
    p.add(19);
    p.add(9);
    System.out.println("Missing Numbers: "+p.getMissingValuesAsString());
    
  }
}
