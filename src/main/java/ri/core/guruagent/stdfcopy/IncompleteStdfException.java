/*
 * Checked exception recording how many STDF pieces are missing, their 1-based positions as a
 * comma-separated string, and whether only the next-to-last piece is absent, which callers treat
 * as a possible race.
 */
package ri.core.guruagent.stdfcopy;

/**
 * Indicates we don't yet have all of the stdf constituent entries
 */
public class IncompleteStdfException extends Exception
{
  private int     _missingCnt = 0;
  /**
   * Example: pieces 2 and 5 missing gives "2,5".
   */
  private String  _missing    = null;
  private boolean _possibleRaceCondition = false;

  public IncompleteStdfException(int missingCnt, String missing, boolean possibleRaceCondition)
  {
    _missingCnt = missingCnt;
    _missing    = missing;
    _possibleRaceCondition = possibleRaceCondition;
  }

  public int    missingCnt() { return _missingCnt; }
  public String missing()    { return _missing; }
  public boolean isPossibleRaceCondition() { return _possibleRaceCondition; }

}
