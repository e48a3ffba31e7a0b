/*
 * Lays out a container's children from frame-ratio strings, passed as the name in
 * addLayoutComponent. Each ratio gives left, top, right and bottom as percentages of the container
 * size, with the vertical axis counted from the bottom. Children without a usable ratio get their
 * preferred size and keep their location. Both layoutContainer and preferredLayoutSize apply the
 * ratios, so asking for the preferred size also moves and resizes the children. getFrameRatioFor
 * converts a pixel location and size back into a ratio string.
 */
package ri.core.rtpanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.util.HashMap;

import ri.core.util.Csv;

public class RtPanelLayout implements LayoutManager {


  /**
   * Maps each child to its frame-ratio string. A child without an entry has a null ratio and falls
   * back to its preferred size.
   */
  private HashMap<Component, String> _mapLayout = new HashMap<Component, String>();
  /**
   * Returned as this very object by minimumLayoutSize; it is 10x10 unless setMinimumSize replaces
   * it.
   */
  Dimension _minSize = new Dimension(10, 10);

  public RtPanelLayout() {
  }

  public void setMinimumSize(Dimension d) {
    _minSize = d;
  }

  public void addLayoutComponent(String frameRatio, Component comp) {
    _mapLayout.put(comp, frameRatio);
  }

  public void removeLayoutComponent(Component comp) {
    _mapLayout.remove(comp);
  }

  public Dimension minimumLayoutSize(Container target) {
    return _minSize;
  }

  public void layoutContainer(Container target) {

    // Holds the AWT tree lock so the child list and sizes don't change while they are placed.
    synchronized (target.getTreeLock()) {
      Insets insets = target.getInsets();
      int cnt = target.getComponentCount();
      for (int i = 0; i < cnt; i++) {
        Component m = target.getComponent(i);
        if (m.isVisible()) {
          String fratio = _mapLayout.get(m);
          // When the ratio is missing or unparsable, only the size is set and the current location
          // is kept.
          boolean frOk = setFrameRatio(target, fratio, m);
          if (!frOk) {
            m.setSize(m.getPreferredSize());
          }

          // Keep the component inside the insets.
          Point p = m.getLocation();
          // Only the left and top insets are enforced; nothing stops a child from running past the
          // right or bottom edge.
          if (p.x < insets.left) {
            p.x = insets.left;
          }
          if (p.y < insets.top) {
            p.y = insets.top;
          }
          m.setLocation(p);
        }
      }
    }
  }

  /**
   * Finds which x value is greatest (by starting position + width),
   * and which y value is greatest (by starting position +
   * height), and returns that as a Dimension.
   */
  public Dimension preferredLayoutSize(Container target) {
    // Runs the same placement as layoutContainer before measuring, so the extent reflects the
    // ratio-based bounds.
    synchronized (target.getTreeLock()) {
      int maxX = 0;
      int maxY = 0;

      int cnt = target.getComponentCount();
      for (int i = 0; i < cnt; i++) {
        Component m = target.getComponent(i);
        if (m.isVisible()) {

          String fratio = _mapLayout.get(m);
          boolean frOk = setFrameRatio(target, fratio, m);
          if (!frOk) {
            m.setSize(m.getPreferredSize());
          }

          Point p = m.getLocation();
          int x = p.x + m.getWidth();
          int y = p.y + m.getHeight();
          if (x > maxX) {
            maxX = x;
          }
          if (y > maxY) {
            maxY = y;
          }
        }
      }
      // Left and top insets are already part of the child locations, so only the right and bottom
      // insets are added. For example, a farthest child edge at (120,60) with insets of 5 gives
      // 125x65.
      Insets insets = target.getInsets();
      maxX += insets.right;
      maxY += insets.bottom;
      return (new Dimension(maxX, maxY));
    }
  }

  public String toString() {
    return ("RtPanelLayout");
  }


  /** Given a frameRatio, figure out what the layout for the
   *  co component should be, and make it. Width and Height are
   *  determined by setting it.
   *
   * @param frameRatio "left@top;right@bottom", relative to the size of
   *    the target. All values are integers between 0 and 100.
   *    The top of the target is at 100; the bottom is at 0.
   *
   * @return True if it sets it with the given ratio, false if it could not.
   */
  private static boolean setFrameRatio(Container target, String frameRatio, Component co) {
    if (frameRatio == null) {
      return false;
    }
    Dimension targetSz = target.getSize();

    // The string is split on ';' and '@' into four integers. Fewer parts or a non-integer part
    // throws an exception, which returns false and leaves the component untouched.
    String[] sa = Csv.toArrayIgnoreQuotes(frameRatio, ';', '@', 0);
    try {
      int lt = Integer.parseInt(sa[0]);
      int top = Integer.parseInt(sa[1]);
      int rt = Integer.parseInt(sa[2]);
      int bot = Integer.parseInt(sa[3]);

      int topWd = targetSz.width;
      int topHt = targetSz.height;

      lt = (int) Math.round((topWd * lt / 100.0));
      rt = (int) Math.round((topWd * rt / 100.0));
      // Flips the axis so that percent 100 maps to the top pixel row. For a 200x100 target,
      // "10@90;60@40" places the child at (20,10) with size 100x50.
      top = topHt -(int) Math.round((topHt * top / 100.0));
      bot = topHt -(int) Math.round((topHt * bot / 100.0));
      Dimension d = new Dimension(rt - lt, bot - top);

      co.setLocation(lt, top);
      co.setSize(d);
    } catch (Exception e) {
      return false;
    }
    return true;
  }

  /**
   * Does the same computation as setFrameRatio but prints and returns {x, y, width, height}
   * instead of moving a component. It returns null on a missing or unparsable ratio.
   */
  private static int[] getValsFromFrameRatio(Container target, String frameRatio) {
    if (frameRatio == null) {
      return null;
    }
    Dimension targetSz = target.getSize();

    String[] sa = Csv.toArrayIgnoreQuotes(frameRatio, ';', '@', 0);
    int lt;
    int top;
    int rt;
    int bot;
    try {
      lt = Integer.parseInt(sa[0]);
      top = Integer.parseInt(sa[1]);
      rt = Integer.parseInt(sa[2]);
      bot = Integer.parseInt(sa[3]);
    } catch (Exception e) {
      return null;
    }
    int topWd = targetSz.width;
    int topHt = targetSz.height;

    lt = (int) Math.round((topWd * lt / 100.0));
    rt = (int) Math.round((topWd * rt / 100.0));
    top = topHt -(int) Math.round((topHt * top / 100.0));
    bot = topHt -(int) Math.round((topHt * bot / 100.0));
    Dimension d = new Dimension(rt - lt, bot - top);
    System.out.println("FrameRatio: Given " +frameRatio+ ", loc=(" +lt+ "," +top+ ") Sz=("+d.width+","+d.height+")");
    int locX = lt;
    int locY = top;
    int szWid = d.width;
    int szHt = d.height;
    return new int[] { locX, locY, szWid, szHt };
  }


  /**
   * Inverse of setFrameRatio. For a 200x100 parent, a child at (20,10) with size 100x50 gives
   * 10@90;60@40, since top becomes 100-10=90 and bottom becomes 100-60=40 as percentages of the
   * height.
   */
  public static String getFrameRatioFor(Dimension parentSz, java.awt.Point childLoc, Dimension childSz) {
    int pWid = parentSz.width;
    int pHt = parentSz.height;

    int lt = childLoc.x;
    int rt = childSz.width + childLoc.x;
    // turn this around by subtracting from the parent height.
    int top = pHt -childLoc.y;
    int bot = pHt -(childSz.height + childLoc.y);

    lt  =  (int)Math.round(((double)lt/(double)pWid)*100);
		rt  =  (int)Math.round(((double)rt/(double)pWid)*100);
		top =  (int)Math.round(((double)top/(double)pHt)*100);
		bot =  (int)Math.round(((double)bot/(double)pHt)*100);
    return lt +"@" +top + ";" +rt +"@"+ bot;
  }

  /**
   * A standalone check that converts a ratio to pixels and then back, printing both results.
   */
  public static void main(String[] args) {
    Container target = new Container();
    target.setSize(200,100);
    target.setLocation(30,40);
    int[] vals = getValsFromFrameRatio(target, "0@90;90;0");
    String fr = getFrameRatioFor(new Dimension(100,100), new Point(vals[0],vals[1]), new Dimension(vals[2],vals[3]));
    System.out.println("FrameRatio: " + fr);
  }

}
