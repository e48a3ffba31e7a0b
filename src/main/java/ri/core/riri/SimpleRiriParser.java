package ri.core.riri;

public class SimpleRiriParser
{
  private byte[] _ba;
  private int _ndx;
  private int _len;

  public SimpleRiriParser(byte[] ba)
  {
    _ba = null;
    _ndx = 0;
    _len = 0;

    if (ba == null)
      return;

    _ba = ba;
    _len = _ba.length;
  }

  // Returns the bytes up to the next <sep> (null if none) and skips past the <sep>.
  public final byte[] readTo(int sep)
  {
    int start, cnt;
    start = _ndx;
    while (   _ndx < _len
           && sep != _ba[_ndx]
           )
    {
      _ndx++;
    }

    cnt = _ndx - start;

    byte[] ret = null;
    if (cnt > 0)
    {
      byte[] temp = new byte[cnt];
      for (int i=0, j=start; i < cnt; i++, j++)
        temp[i] = _ba[j];

      ret = temp;
    }

    _ndx++;

    return ret;
  }

  // Like readTo(sep), but also stops before <sepB>, which is left to be skipped by the next call.
  public final byte[] readTo(int sep, int sepB)
  {
    int start, cnt;
    start = _ndx;

    if (_ndx >= _len)
      return null;

    // Check if we are at sepB right now:
    if (_ba[_ndx] == sepB)
    {
      _ndx++; // skip past sepB
      return null;
    }
    
    boolean gotSepB = false;
    boolean done = false;
    while (!done)
    {
      if (   _ndx < _len
          && _ba[_ndx] != sep
          )
      {
        if (_ba[_ndx] == sepB)
        {
          done = gotSepB = true;
          continue;
        }
        
        _ndx++;
      }
      else
        done = true;
    }

    cnt = _ndx - start;

    byte[] ret = null;
    if (cnt > 0)
    {
      byte[] temp = new byte[cnt];
      for (int i=0, j=start; i < cnt; i++, j++)
        temp[i] = _ba[j];

      ret = temp;
    }

    if (!gotSepB)
      _ndx++;

    return ret;
  }
}
