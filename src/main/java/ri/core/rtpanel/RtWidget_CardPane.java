/*
 * Provides a container widget that shows one child at a time in a card layout, with each child's
 * component stored under its widget id. The 'select' and 'removeall' sub-messages switch the
 * visible card or clear all cards. The selection is the name of the shown card.
 */
package ri.core.rtpanel;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

import ri.core.rtpanel.models.ACardLayoutPanel;

public class RtWidget_CardPane extends RtWidget_ {

    protected RtWidget_CardPane(RtPanel rtPanel) {
        super(rtPanel, "CardPane");

        ACardLayoutPanel cpanel = new ACardLayoutPanel();
        setGuiComponent(cpanel);
    }

    @Override // RtWidget_
    public Object getSelection()
    {
        ACardLayoutPanel cpanel = (ACardLayoutPanel)getGuiComponent();
        return (cpanel.getSelectedName());
    }

    @Override // RtWidget_
    public void addWidgetComponent(RtWidget_ childWidget) {
        // A menu child becomes this widget's context menu rather than a card.
        if (childWidget instanceof RtWidget_Menu) {
            setMenuWidget((RtWidget_Menu)childWidget);
        } else {
            JComponent  m = childWidget.getGuiComponent();
            JScrollPane spane = childWidget.getScrollPane();
            ACardLayoutPanel cpanel = (ACardLayoutPanel)getGuiComponent();
            // A child's scroll pane is used when it has one, so the card keeps its scrolling; the
            // child's widget id is the name that 'select' uses.
            cpanel.addThisOne(childWidget._widgetId, (spane == null) ? m : spane);
        }
    }

    @Override // RtWidget_
    protected boolean parseSubMsg(String cmd, String val)
    {
        ACardLayoutPanel cpanel = (ACardLayoutPanel) getGuiComponent();
        if (cmd.equals("select")) {
            cpanel.showThisOne(val);
            return true;
        } else if (cmd.equals("removeall")) {
            cpanel.clearAll();
            return true;
        }
        return super.parseSubMsg(cmd,val);
    }
} //RtWidget_CardPane
