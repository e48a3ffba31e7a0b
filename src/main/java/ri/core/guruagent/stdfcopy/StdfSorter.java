package ri.core.guruagent.stdfcopy;

import java.util.ArrayList;

import ri.core.container.KeyValMap;
import ri.core.guruagent.Logger;

/**
 * Most of our stdf pieces are not in order (first piece stored in guru is 3, etc.)
 * This routine records the CIDs in thei proper orders and determines if and which
 * pieces are misssing.
 */
public class StdfSorter
{
  /**
   * Index i holds the Cid for SortOrder i+1. Null marks a piece not yet seen.
   */
  private ArrayList<String> _cids = new ArrayList<String>(); // Array of type String, 0-based

  StdfSorter(int pktCntExpected)
  {
    _cids.clear();

    for (int i=0; i<pktCntExpected; i++)
    {
      _cids.add(null);
    }
  }

  public int getExpectedPieceCnt() { return _cids.size(); }


  /**
   * which is 1-based, and 0 or below is logged and ignored. A larger value grows the list with
   * null slots; for example, 3 expected and which=5 gives size 5 with slot 4 null. A repeated
   * index overwrites the earlier Cid.
   */
  public void setRcvdPkt(int which, String cid)
  {
    if (which <= 0) {log(1,
      "Internal Error in StdfSorter.setGotPkt: index out of bounds (1 is the minimum, got " + which);return;}

    // Do more work in case we've been asked to grow beyond the expected size
    // (maybe we lied and they gave a bigger size).
    int loc = which - 1;

    while (_cids.size() <= loc)
    {
      _cids.add(null);
    }

    _cids.set(which-1, cid);
  }

  public void setRcvdPkt(KeyValMap kvm)
  {
    if (kvm == null) return;

    String cid = kvm.getValFor("ri.sys.Cid");

    int ndx = 0;
    try {ndx = Integer.parseInt(kvm.getValFor("ri.sys.SortOrder"));} catch (Exception e) {}

    if (ndx > 0 && cid != null) setRcvdPkt(ndx, cid);
  }

  private void log(int level, String s)
  {
    Logger.instance().out(level, s);
  }


  /**
   * Checks against the grown size, so a piece beyond the expected count makes any gaps before it
   * count as missing.
   */
  public boolean isRcvdAllPkts()
  {
    int pktCntExpected = getExpectedPieceCnt();
    for (int i=0; i<pktCntExpected; i++)
    {
      if (_cids.get(i) == null) return false;
    }

    return true;
  }

  public String[] getCidList()
  {
    int len = _cids.size();
    String[] sa = new String[len];
    for (int i=0; i<len; i++)
    {
      sa[i] = _cids.get(i);
    }

    return sa;
  }

  public int getMissingPktCnt()
  {
    int missingCnt = 0;
    int pktCntExpected = getExpectedPieceCnt();

    for (int i=0; i<pktCntExpected; i++)
    {
      if (_cids.get(i) == null) missingCnt++;
    }

    return missingCnt;
  }

  /** Returns a list of entry numbers, where 1 is the first item */
  public int[] getMissingPktsList()
  {
    int missingCnt       = getMissingPktCnt();
    int missing[]        = new int[missingCnt];
    int pktCntExpected = getExpectedPieceCnt();

    int j = 0;
    for (int i=0; i<pktCntExpected; i++)
    {
      if (_cids.get(i) == null) missing[j++] = i+1;
    }

    return missing;
  }

  /**
   * True only when there are at least two slots and the next-to-last is the only gap, e.g. 5
   * expected with only piece 4 missing.
   */
  public boolean isOnlyMissingNextToLastItem()
  {
    int missingCnt = 0;
    int pktCntExpected = getExpectedPieceCnt();

    // A single-piece file has no next to last item
    if (pktCntExpected < 2 || _cids.get(pktCntExpected-2) != null) return false;

    for (int i=0; i<pktCntExpected; i++)
    {
      if (_cids.get(i) == null) missingCnt++;
    }

    if (missingCnt == 1) return true;
    else return false;
  }

  /**
   * For example, missing pieces 2 and 4 give "2,4". The result is empty when nothing is missing.
   */
  public String getMissingPktsAsString()
  {
    StringBuffer sb = new StringBuffer();

    int[] missing = getMissingPktsList();
    int missingCnt = missing==null? 0 : missing.length;

    for (int i=0; i<missingCnt; i++)
    {
      sb.append(missing[i]);
      if (i != missingCnt-1) sb.append(',');
    }

    return sb.toString();
  }
}
