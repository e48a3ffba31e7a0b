/*
 * Widget wrapping an SvgTurtlePanel, which is given this widget when it is built: "contents" and
 * "clear" messages are applied to the panel, a few options are accepted with no effect, and
 * selection events are relayed to the owning RtPanel.
 */
package ri.core.rtpanel;

import ri.core.panel.SvgTurtlePanel;
import ri.core.rtpanel.turtle.TurtleWidget;

public class RtWidget_TurtleSvg
        extends RtWidget_
{
    protected RtWidget_TurtleSvg(RtPanel rtPanel)
    {
        super(rtPanel, "TurtleSvg");
        setGuiComponent(new SvgTurtlePanel(this));
    }

    public void emitSmForSelectionEvent(RtWidget_ eventWidget, TurtleWidget selection, String mouseEventName)
    {
        // Relays the event unchanged to the panel.
        _rtPanel.emitSmForSelectionEvent(eventWidget, selection, mouseEventName);
    }

    protected boolean parseSubMsg(String cmd, String val)
    {
        if (cmd.equals("contents"))
        {
            SvgTurtlePanel svgPanel = (SvgTurtlePanel) getGuiComponent();
            svgPanel.setTurtleDrawContent(val);
            return true;
        }

        if (cmd.equals("clear"))
        {
            SvgTurtlePanel svgPanel = (SvgTurtlePanel) getGuiComponent();
            svgPanel.clear();
            return true;
        }

        if (cmd.equals("readonly"))
        {
            // readonly, panemodenoredraw and stretch are accepted but ignored, so the base class
            // never sees them.
            return true;
        }

        if (cmd.equals("panemodenoredraw"))
        {
            return true;
        }

        if (cmd.equals("stretch"))
        {
            return true;
        }


        return super.parseSubMsg(cmd, val);
    }
}
