package ri.core.util;

public class BinarySearch
{
  private BinarySearch()
  {
  }


  /**
   * Returns the index of the last entry of the ascending array that is <= key,
   * or -1 when key is below the first entry (or the array is empty).
   */
  public static int lowIndexSearch(int key, int[] a)
  {
    if (a == null) return -1;
    return lowIndexSearch(key, a, 0, a.length - 1);
  }


  /**
   * Same as lowIndexSearch, but first looks within delta entries of startNdx
   * (the last index found); falls back to the whole array.
   */
  public static int lowIndexSearchAround(int key, int[] a, int startNdx, int delta)
  {
    if (a == null  ||  a.length == 0) return -1;
    int lo = Math.max(0, startNdx - delta);
    int hi = Math.min(a.length - 1, startNdx + delta);
    if (lo <= hi  &&  a[lo] <= key  &&  (hi == a.length - 1  ||  a[hi + 1] > key))
      return lowIndexSearch(key, a, lo, hi);
    return lowIndexSearch(key, a);
  }


  private static int lowIndexSearch(int key, int[] a, int lo, int hi)
  {
    int found = -1;
    while (lo <= hi)
    {
      int mid = (lo + hi) >>> 1;
      if (a[mid] <= key)
      {
        found = mid;
        lo = mid + 1;
      }
      else
        hi = mid - 1;
    }
    return found;
  }
}
