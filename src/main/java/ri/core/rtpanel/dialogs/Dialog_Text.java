/*
 * Shows an editable text area in a dialog with caller-named buttons and records either the edited
 * text or null in _choice, which the caller reads through getChoice. Button wiring and close-box
 * handling follow the same pattern as the list dialog. The difference is that every non-cancel
 * button returns the text area's contents. The constructor sizes and lays out the window, then
 * shows it, blocking when the dialog is modal.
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
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ri.core.rtpanel.RtPanel;
import ri.core.rtpanel.models.RtTextArea;

public class Dialog_Text 
extends JDialog
{
// ===========================================================================================
    
    private Object _choice = null;
    private RtTextArea _tarea = new RtTextArea();
    
    public Dialog_Text(
        Frame parent, boolean modal, String promptMessage, String contents, ArrayList<String> buttons
        )
    {
        super(parent,promptMessage,modal);
        enableEvents(java.awt.AWTEvent.WINDOW_EVENT_MASK);
        if (promptMessage != null) this.setTitle(promptMessage);

        {
                // The caller's text becomes the initial editable contents, and the area gets its
                // context menu before layout.
                _tarea.setText(contents);
                _tarea.setupContextMenu();
        }

        JPanel pnlS = new JPanel();

        // Labels are matched ignoring case: "cancel" yields null and "select" yields the current
        // text. Other labels go through doButtonEventEmit.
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
        // A Cancel button is added when the caller supplied none.
        if (!gotCancel) {
            JButton butn = new JButton("Cancel");
            pnlS.add(butn);
            butn.addActionListener(_cancelAction);
        }

        JScrollPane scrollPane = new JScrollPane(
            _tarea,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(scrollPane,BorderLayout.CENTER);
        getContentPane().add(pnlS,BorderLayout.SOUTH);

        // The size is set on the text area through a spec string, and validate lays the window out
        // without pack, so that size is kept.
        RtPanel.setWindowSize(_tarea,"100@200");
        this.validate();
        this.setLocationRelativeTo(parent);
        // When the dialog is modal, the constructor returns only after a button or the close box
        // has disposed the window.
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
        _choice = _tarea.getText();
        setVisible(false); dispose();
    }
    private void doCancel() {
        _choice = null;
        setVisible(false); dispose();
    }
    private void doButtonEventEmit(ActionEvent e) {
        // The action command is the button label. Any label that does not equal "cancel" returns
        // the edited text, not the label as the list dialog does.
        _choice = e.getActionCommand();
        if (_choice.equals("cancel")) {
            _choice = null;
        }
        else {
            _choice = _tarea.getText();
        }
        setVisible(false); dispose();
    }

    /**
     * Holds a String with the edited text, or null after a cancel or close.
     */
    public Object getChoice() {
        return _choice;
    }
    
    /**
     * The close box is treated as a cancel, not as the default close.
     */
    protected void processWindowEvent(WindowEvent e) {
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            doCancel();
        }
        else super.processWindowEvent(e);
    }
}
