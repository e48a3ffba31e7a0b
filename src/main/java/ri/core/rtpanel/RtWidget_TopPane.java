/*
 * Top-level widget that stands for the RtPanel itself: its GUI component is the panel, and child
 * widgets are placed into it using their frame ratio as the layout name. parseSubMsg handles
 * panel-wide commands (title, close, model address, subscriptions, window size, identifier and an
 * attribute map) and passes anything else to the base class. getAttributes exposes the map built
 * up by "attribute" messages.
 */
package ri.core.rtpanel;

import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

import ri.core.container.KeyValPair;
import ri.core.guru.GuruAccess;
import ri.core.panel.Emit;

public class RtWidget_TopPane extends RtWidget_
{
    /**
     * Filled by "attribute" sub-messages; each entry stores the whole key/value string under its
     * key, not just the value part.
     */
    private HashMap<String, Object> _attributes;

    protected RtWidget_TopPane(RtPanel rtPanel)
    {
        super(rtPanel, "TopPane");

        _attributes = new HashMap<String, Object>();

        setGuiComponent(rtPanel);
    }

    @Override
    public HashMap<String, Object> getAttributes()
    {
        // An empty map is reported as null, so callers must treat null as meaning no attributes.
        int cnt = _attributes.size();
        if (cnt == 0)
            return null;

        return _attributes;
    }

    @Override
    public void addWidgetComponent(RtWidget_ childWidget)
    {
        // A menu child is kept as the menu widget instead of being placed in the layout; every
        // other child goes into the panel.
        if (childWidget instanceof RtWidget_Menu)
        {
            setMenuWidget((RtWidget_Menu) childWidget);
        }
        else
        {
            JComponent guiComponent = childWidget.getGuiComponent();
            JScrollPane scrollPane = childWidget.getScrollPane();
            String frameRatio = childWidget.getFrameRatio();

            // The scroll pane, when the child has one, is added in place of the raw component so
            // that scrolling is kept; the frame ratio is passed as the layout name.
            getGuiComponent().add(frameRatio, scrollPane == null ? guiComponent : scrollPane);

            // The warning is given after the add, so a child with no frame ratio is still placed.
            if (frameRatio == null)
                Emit.out("Warning: " + childWidget._widgetDescription + " placed inside of " + _widgetDescription + " w/o layout info (i.e. frameRatio)");
        }
    }

    protected boolean parseSubMsg(String cmd, String val)
    {
        // Only "true", in any case, clears the map; any other value is accepted and does nothing.
        if (cmd.equals("clearattributes"))
        {
            if ("true".equalsIgnoreCase(val))
            {
                _attributes.clear();
            }

            return true;
        }

        if (cmd.equals("command"))
        {
            // Only "close", in any case, shuts the panel down; other values are accepted and
            // ignored.
            if ("close".equalsIgnoreCase(val))
            {
                _rtPanel.doCloseDown();
            }

            return true;
        }

        if (cmd.equals("identifier"))
        {
            _widgetId = val;
            // Registers this widget with the panel under the given id, as well as storing the id
            // locally.
            _rtPanel.addWidget(val, this);

            return true;
        }

        if (cmd.equals("label"))
        {
            _rtPanel.setRtTitle(val);

            // The title is set first, so a failure to update the app button still leaves the new
            // title in place.
            try
            {
                GuruAccess.instance().setRiriAppButtonText(val);
            }
            catch (Exception e)
            {
                // failure to update the app button text is ignored
            }

            return true;
        }

        if (cmd.equals("model"))
        {
            _rtPanel.setModelSmResponseAddress(val);

            return true;
        }

        if (cmd.equals("subscribe"))
        {
            _rtPanel.addSubscription(val);

            return true;
        }

        // Accepted and ignored, so the base class never sees it.
        if (cmd.equals("type"))
        {
            return true;
        }

        if (cmd.equals("attribute"))
        {
            KeyValPair kvp = new KeyValPair(val);
            String keyOnly = kvp.getKey();
            String valueOnly = kvp.getVal();

            // A null or empty value part removes the key; otherwise the key maps to the full val
            // string.
            if ((valueOnly == null) || (valueOnly.length() == 0))
                _attributes.remove(keyOnly);
            else
                _attributes.put(keyOnly, val);

            return true;
        }

        if (cmd.equals("frameratio"))
        {
            // Rejected with a warning but still reported as handled, so the base class never
            // applies a frame ratio here.
            Emit.out("Warning: cannot set frameRatio on a " + _widgetDescription);
            return true;
        }

        if (cmd.equals("windowsize"))
        {
            _rtPanel.setWindowSizeSetting(val);
            return true;
        }

        // Commands not matched above fall through to the base widget's parsing.
        return super.parseSubMsg(cmd, val);
    }

}
