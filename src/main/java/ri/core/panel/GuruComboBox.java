/*
 * A combo box whose model is filled from a GuruMgr query; every mouse press or focus gain runs the
 * action list, where a null entry means reloading the model from the guru while keeping the
 * current selection.
 */
package ri.core.panel;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import ri.core.guru.GuruMgr;

public class GuruComboBox extends JComboBox {
    private ArrayList<GenericAction> _actions = new ArrayList<>();

    public GuruComboBox(GuruMgr guru, String givenEntries, String defaultEntry, String constraints, String keyName, boolean doInitialQuery)
    {
        super(new GuruComboBoxModel(guru, givenEntries, defaultEntry, constraints, keyName, doInitialQuery));
        // This null placeholder makes doActions call doUpdate(false), so a refresh happens by
        // default; removeAllActions drops it as well.
        addAction(null);
        addMouseListener(new MouseAdapter() { @Override public void mousePressed(MouseEvent e) { doActions(); } });
        addFocusListener(new FocusAdapter() { @Override public void focusGained(FocusEvent e) { doActions(); } });
        if(defaultEntry != null) setSelectedItem(defaultEntry);
    }

    public void removeAllActions() {
        _actions.clear();
    }

    public void addAction(GenericAction action) {
        _actions.add(action);
    }

    public GuruComboBoxModel getGuruModel() {return (GuruComboBoxModel)getModel();}

    private void doActions() {
        // The length is read once, so actions added during this pass wait for the next event.
        for(int ndx = 0, len = _actions.size(); ndx < len; ++ndx) {
            GenericAction action = _actions.get(ndx);
            if(action == null) doUpdate(false);
            else action.doAction();
        }
    }

    public void doUpdate(boolean useSeparateThread) {
        Object selected;
        if(!useSeparateThread) {
            selected = getSelectedItem();
            ((GuruComboBoxModel)getModel()).updateSelfFromGuru();
            // Restores the item chosen before the reload; any exception from setting it is
            // ignored.
            try {setSelectedItem(selected);} catch (Exception e1) {}
            return;
        }
        selected = getSelectedItem();
        // The thread only posts the refresh to the event dispatch thread, so the model update
        // still runs on the Swing thread.
        new Thread() {
            @Override
            public void run() {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        ((GuruComboBoxModel)getModel()).updateSelfFromGuru();
                        try {setSelectedItem(selected);} catch (Exception e1) {}
                    }
                });
            }
        }.start();
    }
}
