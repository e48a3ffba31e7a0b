package ri.core.rtpanel;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

import ri.core.panel.Emit;

/** <u>SplitPane</u><p>
 */
public class RtWidget_SplitPane extends RtWidget_ {

  /**
   * Divider position as a percentage of the pane, 0 to 100; it is turned into a 0.0 to 1.0
   * proportion only when applied, so the default 50 centres the divider.
   */
  private double _dividerLoc = 50.0;

  /** Constructor */
  protected RtWidget_SplitPane(final RtPanel rtPanel) {
    super(rtPanel, "SplitPane");
    final JSplitPane pnl = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    pnl.setContinuousLayout(true);
    setGuiComponent(pnl);
  }

  /** @see RtWidget_#doPostVisibleInitialize(); */
  public void doPostVisibleInitialize() {
    // The proportional divider location is applied here, after the pane is visible, because
    // JSplitPane ignores a proportion while it has no size. For example, a stored 30 becomes 0.3.
    super.doCreateViewAction();
    ((JSplitPane)getGuiComponent()).setDividerLocation(_dividerLoc / 100.0);
  }

  /** Overridden from RtWidget_ so we can add this widget component to other widgets.
   *  @param childWidget  The child widget to be added.
   */
  public void addWidgetComponent(final RtWidget_ childWidget) {
    if (childWidget instanceof RtWidget_Menu) {
      setMenuWidget((RtWidget_Menu)childWidget);
    } else {
      final JComponent m = childWidget.getGuiComponent();
      final JScrollPane spane = childWidget.getScrollPane();

      final JSplitPane pnl = (JSplitPane)getGuiComponent();
      final Component comp = pnl.getLeftComponent();
      // The first non-menu child fills the left (or top) side. Every later child replaces the
      // right (or bottom) side. A child that owns a scroll pane is added through it.
      if (comp == null) {
        pnl.setLeftComponent(spane == null ? m : spane);
      }
      else {
        pnl.setRightComponent(spane == null ? m : spane);
      }
    }
  }

  /** Parse a sub-property message for this class, handling our specific cases, and if none are found, 
   *  calling our parent's parseSubMsg() method.
   */
  protected boolean parseSubMsg(final String cmd, final String val) {
    JSplitPane spane = (JSplitPane)getGuiComponent();

    if (cmd.equals("orientation")) {
      // Any value starting with "vert", in any case, gives a vertical split; every other value
      // gives a horizontal one.
      if (val.toLowerCase().startsWith("vert")) {

        spane.setOrientation(JSplitPane.VERTICAL_SPLIT);
      } else {
        spane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
      }

      return true;
    }

    if (cmd.equals("divider")) {
      try {
        // Only stored here; it takes effect in doPostVisibleInitialize. A value that will not
        // parse falls back to the centre, 50.
        _dividerLoc = Double.parseDouble(val);
      } catch (final Exception e) {
        _dividerLoc = 50;
      }
      return true;
    }

    if (cmd.equals("continuouslayout")) {
      spane.setContinuousLayout(val.equalsIgnoreCase("true"));
      return true;
    }

    if (cmd.equals("dividersize")) {
      try {
        spane.setDividerSize(Integer.parseInt(val));
      } catch (final Exception e) {
        Emit.out("SplitPane widget. Error in set divider size command: " + val);
      }
      return true;
    }

    // Matches any command that begins with this prefix, not just the exact word.
    if (cmd.startsWith("onetouchexpand")) {
      spane.setOneTouchExpandable(val.equalsIgnoreCase("true"));
      return true;
    }

    if (cmd.equals("resizeweight")) {
      try {
        // Percent to weight, e.g. 25 becomes 0.25. JSplitPane rejects weights outside 0.0 to 1.0,
        // which lands in the catch below.
        spane.setResizeWeight(Double.parseDouble(val) / 100.0);
      } catch (final Exception e) {
        Emit.out("SplitPane widget. Error in resizeWeight command: " + val + ". Must be a value between 0 and 100");
      }
      return true;
    }

    // We didn't find the sub property we were looking for, try our parent.
    return super.parseSubMsg(cmd, val);
  }

}
