/*
 * Output-side connector, green when its tag is set, whose connection point is its right edge at
 * mid-height.
 */
package ri.core.rtpanel.pangolin;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;

public class PangoChgrButnOutput
    extends PangoChgrButnIO
{
  public PangoChgrButnOutput(String tag)
  {
    super(tag, false);
    _color = Color.green;

    if (_enabled)
      setBackground(_color);
  }

  public Point getTargetLoc()
         {                     /* Screen location of the right edge, vertically centered */
    Point p = getLocationOnScreen(); // screen coordinates
    Dimension sz = getSize();

    // Adds the full width to reach the right edge.
    p.x += sz.width;
    p.y += sz.height/2;

    return p;
  }
}
