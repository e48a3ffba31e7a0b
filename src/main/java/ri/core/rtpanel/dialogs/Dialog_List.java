/*
 * Shows a list of RiString entries above a row of caller-named buttons and records the outcome in
 * _choice, which getChoice returns after the dialog closes. The constructor cleans the entries,
 * builds the buttons, preselects the default, lays out the window and then shows it. For a modal
 * dialog, setVisible blocks until a handler disposes the window. Every way out (a list selection,
 * a button or the close box) sets _choice first, then hides and disposes the dialog.
 */
package ri.core.rtpanel.dialogs;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import ri.core.util.RiString;

public class Dialog_List 
extends JDialog
{
// ===========================================================================================
    
    private RiString _choice = null;
    /**
     * Allows multiple-interval selection, but only the first selected value is ever read as the
     * result.
     */
    private JList _jlist = null;
    
    public Dialog_List(
        Frame parent, boolean modal, String promptMessage, 
        RiString[] contents, Object defaultChoice, ArrayList<String> buttons
        )
    {
        super(parent,promptMessage,modal);
        // Enabling window events routes them to processWindowEvent, which turns the close box into
        // a cancel.
        enableEvents(java.awt.AWTEvent.WINDOW_EVENT_MASK);
        if (promptMessage != null) this.setTitle(promptMessage);

        {
                // Null or empty entries are replaced by a single space in the caller's own array:
                // a null becomes new RiString(" "), and an empty string is set to " " in place.
                int clen = (contents == null) ? 0 : contents.length;
                for (int i=0; i<clen; ++i) 
                    if (contents[i] == null) {
                        contents[i] = new RiString(" ");
                    }
                    else if (contents[i].toString().length() == 0) {
                        contents[i].setString(" ");
                    }
                _jlist = new JList(contents);
                _jlist.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        }

        JPanel pnlS = new JPanel();

        // Labels are matched ignoring case: "cancel" yields null, "select" yields the list
        // selection, and any other label yields the label text itself as the choice.
        int butnLen = (buttons == null) ? 0 : buttons.size();
        boolean gotCancel = false;
        for (int i=0; i<butnLen; ++i) {
            String lbl = (String) buttons.get(i);
            JButton butn = new JButton(lbl);
            pnlS.add(butn);
            if (lbl.equalsIgnoreCase("cancel")) {
                butn.addActionListener(_cancelAction);
                gotCancel = true;
            }
            else if (lbl.equalsIgnoreCase("select")) {
                butn.addActionListener(_selectAction);
            }
            else {
                butn.addActionListener(_emitAction); 
            }
        }
        // A Cancel button is added when the caller supplied none, so there is always a way to
        // leave with a null result.
        if (!gotCancel) {
            JButton butn = new JButton("Cancel");
            pnlS.add(butn);
            butn.addActionListener(_cancelAction);
        }
        
        // The first entry equal to defaultChoice is selected. This runs before the listener below
        // is attached, so preselecting does not close the dialog.
        if (defaultChoice != null) {
            for (int i=0,len=contents.length; i<len; ++i) {
                if (contents[i] != null && contents[i].equals(defaultChoice)) {
                    _jlist.setSelectedIndex(i);
                    break;
                }
            }
        }

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new JScrollPane(_jlist),BorderLayout.CENTER);
        getContentPane().add(pnlS,BorderLayout.SOUTH);
        // Any finished selection change closes the dialog at once with that value, so a single
        // click chooses an entry.
        _jlist.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (e.getValueIsAdjusting()) return; // wait till list values are done changing
                doSelect();
            }
        } );

        pack();
        this.setLocationRelativeTo(parent);
        // When the dialog is modal, this returns only after a handler has disposed the window, so
        // the constructor returns with _choice already set.
        setVisible(true);
    }       
    
    ActionListener _cancelAction = new ActionListener() { 
        public void actionPerformed(ActionEvent e) { 
            doCancel();
        } 
    };
    ActionListener _selectAction = new ActionListener() { 
        public void actionPerformed(ActionEvent e) { 
            doSelect();
        } 
    };
    ActionListener _emitAction = new ActionListener() { 
        public void actionPerformed(ActionEvent e) { 
            doButtonEventEmit(e);
        } 
    };
    
    private void doSelect() {
        // getSelectedValue gives the first selected entry, or null when nothing is selected.
        _choice = (RiString) _jlist.getSelectedValue();
        setVisible(false); dispose();
    }
    private void doCancel() {
        _choice = null;
        setVisible(false); dispose();
    }
    private void doButtonEventEmit(ActionEvent e) {
        // The action command defaults to the button's label, so the result is the label wrapped in
        // an RiString.
        _choice = new RiString(e.getActionCommand());
        setVisible(false); dispose();
    }

    public Object getChoice() {
        return _choice;
    }
    
    /**
     * The closing event is handled as a cancel and is not passed to the superclass.
     */
    protected void processWindowEvent(WindowEvent e) {
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            doCancel();
        }
        else super.processWindowEvent(e);
    }
}
