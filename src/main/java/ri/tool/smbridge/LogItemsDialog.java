/*
 * Modal dialog for editing the six echo flags of a LogItemsPanel. The checkboxes start from the
 * panel's getters, and the values go back through its setters only when OK is pressed; Cancel or
 * closing discards every change. The checkbox listeners keep the two raw modes apart from the
 * structured ones: header, channel or message clears both raw boxes, and either raw box clears
 * header, channel, message and the other raw box. Timestamp combines freely with any mode.
 */
package ri.tool.smbridge;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

import ri.core.panel.PanelUtil;

public class LogItemsDialog extends JDialog {

	// instance --------------------------------------------------------------------------------
	
	private LogItemsPanel _parent;
	private JCheckBox _chkShowTime      = new JCheckBox("Timestamp", false);
	private JCheckBox _chkShowHdr       = new JCheckBox("Header",    false);
	private JCheckBox _chkShowChan      = new JCheckBox("Channel",   false); 
	private JCheckBox _chkShowMsg       = new JCheckBox("Message",   false);
	private JCheckBox _chkShowRaw       = new JCheckBox("Raw",       false);
	private JCheckBox _chkShowRawDebug  = new JCheckBox("Raw (debug)", false);

	// construct ---------------------------------------------------------------------
	
	public LogItemsDialog(LogItemsPanel parent)	{
		// Being modal, showing the dialog blocks the caller until doOk or doCancel disposes it.
		super(PanelUtil.getFrameFor(parent), "Echo Items", true);
		_parent = parent;
		
		// gui comps
        JPanel pnlC = new JPanel(new GridLayout(0,1));
        pnlC.add(_chkShowTime);
        pnlC.add(_chkShowHdr);
        pnlC.add(_chkShowChan);
        pnlC.add(_chkShowMsg);
        pnlC.add(_chkShowRaw);
        pnlC.add(_chkShowRawDebug);
        
        _chkShowTime.setToolTipText("Show message time stamps");
        _chkShowHdr.setToolTipText("Show message headers");
        _chkShowChan.setToolTipText("Show message channel name");
        _chkShowMsg.setToolTipText("Show message using ^ for top level separator, + for second level, ~ for third level.");
        _chkShowRaw.setToolTipText("Show message in its raw form");
        _chkShowRawDebug.setToolTipText("Show message in its raw form, but with visible RIRI separators");
        
        // Initial states come from the panel, so reopening the dialog shows the flags last
        // applied.
        _chkShowTime.setSelected( parent.logTime() );
        _chkShowHdr.setSelected( parent.logHdr() );
        _chkShowChan.setSelected( parent.logChan() );
        _chkShowMsg.setSelected( parent.logMsg() );
        _chkShowRaw.setSelected( parent.logRaw() );
        _chkShowRawDebug.setSelected( parent.logRawDebug() );
        
        JPanel pnlS = new JPanel();
		JButton butnOk = new JButton("OK");
		JButton butnCancel = new JButton("Cancel");
        pnlS.add(butnOk);
        pnlS.add(butnCancel);
        
        // layout
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(pnlC, BorderLayout.CENTER);
        getContentPane().add(pnlS, BorderLayout.SOUTH);
        
        // listeners
        butnOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	doOk();
            }
        });
        butnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	doCancel();
            }
        });
        // The timestamp box has an empty listener because it conflicts with no other option.
        _chkShowTime.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			}
		});
        _chkShowHdr.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// These listeners fire on both check and uncheck, so even unchecking Header clears
				// Raw and Raw (debug).
				_chkShowRaw.setSelected(false);
				_chkShowRawDebug.setSelected(false);
			}
		});
        _chkShowChan.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_chkShowRaw.setSelected(false);
				_chkShowRawDebug.setSelected(false);
			}
		});
        _chkShowMsg.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_chkShowRaw.setSelected(false);
				_chkShowRawDebug.setSelected(false);
			}
		});
        _chkShowRaw.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Choosing a raw form leaves only Timestamp untouched, so at most one of the two
				// raw forms is ever selected together with nothing structured.
				_chkShowHdr.setSelected(false);
				_chkShowChan.setSelected(false);
				_chkShowMsg.setSelected(false);
				_chkShowRawDebug.setSelected(false);
			}
		});
        _chkShowRawDebug.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_chkShowHdr.setSelected(false);
				_chkShowChan.setSelected(false);
				_chkShowMsg.setSelected(false);
				_chkShowRaw.setSelected(false);
			}
		});
        
		// pack runs after every component is added so the size fits them, and placement follows so
		// it uses the final size.
		pack();
        setLocationRelativeTo(parent);
	}

	//	actions ---------------------------------------------------------------------------
	
	private void doOk() {		
		// Each setter rebuilds the panel's label, so the label shows the new letters once all six
		// calls are done.
		_parent.logTime( _chkShowTime.isSelected() );
		_parent.logHdr( _chkShowHdr.isSelected() );
		_parent.logChan( _chkShowChan.isSelected() );
		_parent.logMsg( _chkShowMsg.isSelected() );
		_parent.logRaw( _chkShowRaw.isSelected() );
		_parent.logRawDebug( _chkShowRawDebug.isSelected() );
		
		// Disposing ends the modal block in the code that opened the dialog.
		dispose();
	}

	private void doCancel() {
		dispose();		
	}
	
}
