/*
 * Clickable bordered label that holds six echo flags and shows the enabled ones as letters. A
 * mouse click opens a LogItemsDialog, which writes the chosen values back through the setters.
 */
package ri.tool.smbridge;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.border.EtchedBorder;

public class LogItemsPanel extends JLabel {

	private boolean _time = false;
	private boolean _hdr = false;
	private boolean _chan = false;
	private boolean _msg = false;
	private boolean _raw = false;
	private boolean _rawDebug = false;
	/**
	 * Lets the anonymous mouse listener pass this panel as the dialog's parent.
	 */
	private LogItemsPanel _me = this;
	
	public LogItemsPanel() {
		setBorder(new EtchedBorder());
		setText(getLabelText());
		setToolTipText("Items to log: (T)ime, (C)hannel, (H)eader, (M)essage, (R)aw mode, (D)ebug raw mode");
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				new LogItemsDialog(_me).setVisible(true);
			}
		});
	}

	// set
	public void logTime(boolean b) { _time = b; setText(getLabelText()); } 
	public void logHdr(boolean b) { _hdr = b; setText(getLabelText()); } 
	public void logChan(boolean b) { _chan = b; setText(getLabelText()); } 
	public void logMsg(boolean b) { _msg = b; setText(getLabelText()); } 
	public void logRaw(boolean b) { _raw = b; setText(getLabelText()); } 
	public void logRawDebug(boolean b) { _rawDebug = b; setText(getLabelText()); } 
	
	// get
	public boolean logTime() { return _time; }
	public boolean logHdr() { return _hdr; }
	public boolean logChan() { return _chan; }
	public boolean logMsg() { return _msg; }
	public boolean logRaw() { return _raw; }
	public boolean logRawDebug() { return _rawDebug; }
	
	/**
	 * True only when all six flags are false.
	 */
	public boolean logNothing() { return (_time || _hdr || _chan || _msg || _raw || _rawDebug) ? false : true; }
	
	private String getLabelText() {
		StringBuffer sb = new StringBuffer();
		// Letters always appear in the order T, H, C, M, R, D; for example, timestamp and message
		// give "echo: TM".
		if (_time) sb.append('T');
		if (_hdr) sb.append('H');
		if (_chan) sb.append('C');
		if (_msg) sb.append('M');
		if (_raw) sb.append('R');
		if (_rawDebug) sb.append('D');
		// With no flag set, the label reads "echo off" padded with spaces instead of an empty
		// letter list.
		if (sb.length() == 0) return "  echo off      ";
		return "echo: " + sb.toString();
	}

}
