/*
 * A modal dialog that hosts one editor component in a bordered centre panel, with Clear, OK and
 * Cancel buttons below it. Showing the dialog resets the cancelled flag to true and gives focus to
 * the editor, so only pressing OK before it hides leaves checkCancelled false. Clear empties the
 * value through the owning editor's value holder. Because of this, setEditr and setOwner must both
 * be called before the dialog is shown.
 */
package ri.core.display;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class EditrDialog extends JDialog {

    private JPanel _pnl = new JPanel();
    private boolean _cancelled = true;
    private java.awt.Component _editr;
    private Editr_ _owner = null;

    public EditrDialog() {
        // With no owner frame and modal set to true, setVisible(true) blocks the caller until the
        // dialog is hidden.
        super((Frame) null, "", true);
        guiInit();
        pack();
    }

    void guiInit() {
        JButton butnClear = new JButton("Clear");
        JButton butnOk = new JButton("OK");
        JButton butnApply = new JButton("Apply");
        JButton butnCancel = new JButton("Cancel");

        JPanel pnlS = new JPanel();
        pnlS.add(butnClear, null);
        pnlS.add(butnOk, null);
        pnlS.add(butnCancel, null);

        _pnl.setLayout(new BorderLayout());
        _pnl.setBorder(BorderFactory.createEtchedBorder());
        getContentPane().add(_pnl, BorderLayout.CENTER);
        getContentPane().add(pnlS, BorderLayout.SOUTH);

        butnClear.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                doClear();
            }
        });
        butnOk.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                doOk();
            }
        });
        butnApply.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                doApply();
            }
        });
        butnCancel.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                doCancel();
            }
        });

    }

    public boolean checkCancelled() {
        return _cancelled;
    }

    void doCancel() {
        _cancelled = true;
        setVisible(false);
    }

    void doClear() {
        // Requires setOwner to have been called, because _owner is used without a null check.
        _owner.getValueHolder().setValue("");
    }

    void doOk() {
        _cancelled = false;
        setVisible(false);
    }

    void doApply() {
    }

    public void setEditr(java.awt.Component ed) {
        // Removing the old editor first lets one dialog be reused for different editors, one at a
        // time.
        _pnl.removeAll();
        _pnl.add(ed, BorderLayout.CENTER);
        _editr = ed;
    }

    public void setOwner(Editr_ owner) {
        _owner = owner;
    }

    @Override
    public void setVisible(boolean b) {

        if (b) {
            // _editr must already be set by setEditr, or showing the dialog fails here.
            _editr.requestFocus();
            // The reset must happen before super.setVisible, because the modal call blocks there
            // until OK or Cancel hides the dialog.
            _cancelled = true;
        }

        super.setVisible(b);
    }
}
