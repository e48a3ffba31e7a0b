/*
 * Input-side connector, royal blue when its tag is set, whose connection point is its left edge at
 * mid-height.
 */
package ri.core.rtpanel.pangolin;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;

public class PangoChgrButnInput
    extends PangoChgrButnIO
{
  public PangoChgrButnInput(String tag)
  {
    super(tag, true);
    _color = new Color(65, 105, 225);

    // The colour applies only when the tag was non-null.
    if (_enabled)
      setBackground(_color);
  }

  public Point getTargetLoc()
  {                     /* Screen location of the left edge, vertically centered */
    Point p = getLocationOnScreen(); // screen coordinates
    Dimension sz = getSize();

    p.y += sz.height/2;

    return p;
  }
}
