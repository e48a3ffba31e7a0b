package ri.core.util;

import java.util.regex.Pattern;

public class RegexUtil
{
  private static final Pattern NUMERIC = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");


  private RegexUtil()
  {
  }


  /** True when s is a plain decimal number, e.g. 12, -3.5, .5, 1e-3. */
  public static boolean isNumeric(String s)
  {
    if (s == null) return false;
    return NUMERIC.matcher(s.trim()).matches();
  }
}
