/*
 * Provides a drop-down widget backed by a custom model. A 'contents' message replaces the whole
 * item list, and other messages set the selection or whether the box is editable. Each action
 * event that leaves an item selected sends a selection event with that item's text.
 */
package ri.core.rtpanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

import ri.core.panel.RiComboBoxModel;
import ri.core.util.RiString;

/**
 * RT Panel Combo Box Widget
 */
public class RtWidget_ComboBox extends RtWidget_
{
    private RiComboBoxModel<Object>   _cboxModel = new RiComboBoxModel<Object>();

    protected RtWidget_ComboBox(RtPanel rtPanel)
    {
        super(rtPanel, "ComboBox");
        JComboBox cbox = new JComboBox(_cboxModel);
        cbox.setRenderer(new RtList_CellRenderer());
        // The event carries a new RiString built from the selected item's toString(). A null
        // selection sends nothing.
        cbox.addActionListener (
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    JComboBox cbox = getMyComboBox();
                    Object ob = cbox.getSelectedItem();
                    if (ob != null) {
                        _rtPanel.emitSmForSelectionEvent(RtWidget_ComboBox.this, new RiString(ob.toString()));
                    }
                }
            }
        );
        setGuiComponent(cbox);
    }

    private JComboBox getMyComboBox()
    {
        return ((JComboBox)getGuiComponent());
    }

    @Override // RtWidget_
    public Object getSelection()
    {
        JComboBox cbox = getMyComboBox();
        return (cbox.getSelectedItem());
    }

    @Override // RtWidget_
    protected boolean parseSubMsg(String cmd, String val)
    {
        if (cmd.equals("contents")) {
            // The model is cleared first so the new contents replace the old list instead of being
            // appended to it.
            _cboxModel.clear(true);
            // Items in the value are separated by the ASCII record separator character.
            RiString rsa[] = RiString.getAsArray(val, '\u001e', -1);
            _cboxModel.addItems(rsa, true);
            return true;
        } else if (cmd.equals("setselected")) {
                JComboBox cbox = getMyComboBox();
                cbox.setSelectedItem(val);
                return true;
        } else if (cmd.equals("editable")) {
            JComboBox cbox = getMyComboBox();
            // Any value other than 'true', compared ignoring case, makes the box non-editable.
            cbox.setEditable(val.equalsIgnoreCase("true"));
            return true;
        }
        return super.parseSubMsg(cmd, val);
    }
} //RtWidget_ComboBox
