package ri.core.util;

import java.awt.Color;

import ri.core.riri.RiriSep;

/**
 * The rendering attributes of one index of a widget's RiAttributesSet, as set by
 * its 'setRendering' message, e.g. colors=`fg`bg`` (RiColor indexes).
 */
public class RiAttributes
{
  private Color _foreground = null;
  private Color _background = null;


  public RiAttributes()
  {
  }


  /** Sets the attributes from riri 'key=value' entries (level 3), e.g. colors=`1`7``. */
  public void setFrom(String[] entries)
  {
    for (int i=0;  entries != null  &&  i<entries.length;  i++)
    {
      String entry = entries[i];
      int p = (entry == null) ? -1 : entry.indexOf('=');
      if (p < 0) continue;
      String key = entry.substring(0, p).trim();
      if (key.equalsIgnoreCase("colors"))
      {
        String[] sa = RiriSep.separateAtLevel(4, entry.substring(p + 1), 0);
        if (sa != null  &&  sa.length > 0) _foreground = RiColor.instance().getColor(sa[0]);
        if (sa != null  &&  sa.length > 1) _background = RiColor.instance().getColor(sa[1]);
      }
    }
  }


  public Color getForeground()
  { return _foreground;  }


  public Color getBackground()
  { return _background;  }
}
