package ri.core.guru.display;

import java.awt.Container;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import ri.core.container.KeyValPair;
import ri.core.panel.ActionList;
import ri.core.panel.ActionListListener;

/**
 * Panel that handles a key/value pair by displaying the key in the panel's title
 * bar and the value in a text field.
 *
 */
public class PnlKeyVal extends JPanel {

    private static final Font _font = new Font("Arial", Font.PLAIN, 9);
    
    private String _key;
    private JTextField _tfldVal;

    /**
    * Public constructor.
    * @param key Passed in since we will display the key in the border title bar.
    */
    public PnlKeyVal(String key, String val) {
        guiInit(key, val);
    }

    /**
    * Public constructor.
    * @param kvp kvp.getKey() gets used in the border title bar, and kvp.getVal()
    * goes in a text field.
    */
    public PnlKeyVal(KeyValPair kvp) {
        // A null pair gives an empty key and an empty value instead of failing.
        if(kvp == null) guiInit("", "");
        else guiInit(kvp.getKey(), kvp.getVal());
    }

    private void doRemove() {
        Container container = getParent();
        // The panel may already be detached; there is nothing to remove then.
        if(container == null) return;
        container.remove(this);
        // Revalidate and repaint so the remaining panels close the gap left by this one.
        container.invalidate();
        container.validate();
        container.repaint();
    }

    private void doRightClick(MouseEvent e) {
        ActionListListener actn = new ActionListListener() {
            String[] _actions = {"remove"};
            @Override
            public Object[] getActions() {return _actions;}
            @Override
            public void doAction(int index, MouseEvent ev) {
                // Index 0 is the position of "remove" in the action list above.
                if(index == 0) doRemove();
            }
        };
        new ActionList(this, e, actn).setVisible(true);
    }

    public KeyValPair getAsKeyValPair() {
        return new KeyValPair(_key, _tfldVal.getText());
    }

    public String getKey() {
        // A null key is reported as an empty string.
        return _key == null ? "" : _key;
    }

    public String getVal() {
        return _tfldVal.getText();
    }

    private void guiInit(String key, String val) {
        setOpaque(true);
        _key = key;
        if(val == null) val = "";
        _tfldVal = new JTextField(val, 14);
        _tfldVal.setFont(_font);
        TitledBorder border = new TitledBorder(_key);
        border.setTitleFont(_font);
        setBorder(border);

        add(_tfldVal);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only the right button opens the menu. Clicks inside the text field go to the
                // field, not to this listener.
                if(e.getButton() == MouseEvent.BUTTON3) doRightClick(e);
            }
        });
    }

    @Override
    public void setEnabled(boolean b) {
        super.setEnabled(b);
        // Disabling the panel alone leaves its child field editable, so pass the state on.
        _tfldVal.setEnabled(b);
    }

    @Override
    public String toString() {
        return _key + '=' + _tfldVal.getText();
    }
}
