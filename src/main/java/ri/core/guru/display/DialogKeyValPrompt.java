/*
 * Shows a modal prompt where the user picks or types a Guru key and a value. The key list is
 * loaded once, when the dialog is built. The value list is loaded only when Update Vals is
 * pressed, and it holds the values for the key shown at that time. After the dialog closes, the
 * caller reads the getters, which return null unless Ok was pressed.
 */
package ri.core.guru.display;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import ri.core.container.KeyValPair;
import ri.core.guru.GuruAccess;
import ri.core.guru.GuruHelper;
import ri.core.guru.GuruMgr;
import ri.core.panel.Emit;
import ri.core.panel.RiComboBoxModel;

public class DialogKeyValPrompt extends JDialog
{
    /**
     * Starts true, so closing the window any way other than Ok still reads as cancelled.
     */
    private boolean    _cancelled = true;
    private JComboBox  _cboxKey;
    private JComboBox  _cboxVal;
    private RiComboBoxModel<String> _valsModel = new RiComboBoxModel<String>();
    /**
     * Key whose values were last loaded, used to skip a reload when the same key is asked for
     * again.
     */
    private String  _lastKeyQueried = null;


    public DialogKeyValPrompt(Dialog parent)
    {
        super(parent, "Select or Enter A Guru Key/Value", true);
        guiInit();
        pack();

    }

    public DialogKeyValPrompt(Frame parent)
    {
        super(parent, "Select or Enter A Guru Key/Value", true);
        guiInit();
        pack();
    }

    private void guiInit()
    {
        getContentPane().setLayout(new BorderLayout());

        JPanel pnlS     = new JPanel(); // south
        JPanel pnlC     = new JPanel(); // center
        JButton butnUpdate  = new JButton("Update Vals");
        JButton butnOk      = new JButton("Ok");
        JButton butnCancel  = new JButton("Cancel");

        _cboxKey        = getKeysComboBox(true);
        _cboxVal        = new JComboBox(_valsModel);
        _cboxKey.setEditable(true);
        _cboxKey.setEnabled(true);
        _cboxVal.setEditable(true);
        _cboxVal.setEnabled(true);
        _cboxKey.setBorder(new TitledBorder("Key"));
        _cboxVal.setBorder(new TitledBorder("Value"));

        pnlC.add(_cboxKey);
        pnlC.add(_cboxVal);

        pnlS.add(butnUpdate);
        pnlS.add(butnOk);
        pnlS.add(butnCancel);

        butnUpdate.setToolTipText("Update the values to match the currently selected Key");
        butnOk.setToolTipText("Apply the new key and exit");
        butnCancel.setToolTipText("Cancel this dialog");

        getContentPane().add(pnlC, BorderLayout.CENTER);
        getContentPane().add(pnlS, BorderLayout.SOUTH);

        butnUpdate.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) { doUpdateVals();   }});
        butnOk.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { doOk();  }});
        butnCancel.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { doCancel();  }});
    }

    void doUpdateVals()
    {
        Object ob = _cboxKey.getSelectedItem();
        if (ob == null)
            return;
        String selKey = ob.toString();
        if (selKey.length() == 0)
            return;
        // Pressing Update again for the same key returns here, so the value list keeps its current
        // items.
        if ((_lastKeyQueried != null) && _lastKeyQueried.equals(selKey))
            return;
        // Recorded before the connection check, so if no Guru is available, later presses for this
        // same key return early without another attempt.
        _lastKeyQueried = selKey;

        GuruMgr guru = GuruAccess.instance();

        // Cleared before the connection check, so values from a previous key never stay listed
        // under a new one.
        _valsModel.clear(true);
        if (guru == null)
            return;

        try
        {
            String[] vals = GuruHelper.getAllValuesForKey(guru, selKey, true, true);

            if (vals != null)
                _valsModel.addItems(vals, true);
            // Selects the first value and re-packs so the dialog grows to fit the new entries.
            if (_valsModel.getSize() > 0)
            {
                _cboxVal.setSelectedIndex(0);
                pack();
            }
        }
        catch (Exception e)
        {
            // A failed lookup is only logged, and the value list stays empty.
            Emit.out("Guru Error in doValBoxSelected(): " + e);
        }
    }

    private JComboBox getKeysComboBox(boolean globalGuruScope)
    {
        // Empty default, so if the lookup throws, the dialog still gets an editable key box with
        // no entries.
        Object[] oa = new String[0];
        try
        {
            GuruMgr guru = GuruAccess.instance();

            // With no current instance, a local hookup is made so the key list can still be
            // filled.
            if (guru == null)
                guru = GuruAccess.localHookup(true);

            List klist = GuruHelper.getListOfAllGuruKeys(guru, true, globalGuruScope);

            // A null list counts as zero keys, giving an empty combo box.
            int klen = (klist == null) ? 0: klist.size();
            oa = new String[klen];
            for (int i=0; i<klen; i++)
                oa[i] = klist.get(i);
        }
        catch (Exception e)
        {
            Emit.out("Guru Error in getKeysComboBox(): " + e);
        }
        return new JComboBox(oa);
    }


     void doOk()
    {
        _cancelled = false;
        dispose();
    }

    void doCancel()
    {
        _cancelled = true;
        dispose();
    }

    public boolean isCancelled()
    {
        return _cancelled;
    }

    /**
     * Both combo boxes are editable, so this returns typed text as well as a chosen entry.
     */
    public String getKey()
    {
        if (_cancelled)
            return null;
        Object ob = _cboxKey.getSelectedItem();
        if (ob == null)
            return null;
        return ob.toString();
    }

    public String getVal()
    {
        if (_cancelled)
            return null;
        Object ob = _cboxVal.getSelectedItem();
        if (ob == null)
            return null;
        return ob.toString();
    }

    public KeyValPair getKeyValPair()
    {
        if (_cancelled)
            return null;

        // The key or the value may be null if nothing was selected or entered, even after Ok.
        return new KeyValPair(getKey(), getVal());
    }



}
