package ri.core.container;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Stable sorts by natural order (Arrays.sort / Collections.sort are merge sorts for objects). */
public class MergeSort
{
  private MergeSort()
  {
  }


  public static void sort(Object[] a)
  {
    if (a != null) Arrays.sort(a);
  }


  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static void sort(List list)
  {
    if (list != null) Collections.sort(list);
  }
}
