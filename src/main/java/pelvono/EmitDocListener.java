/*
 * Keeps a scroll pane at its bottom: each document insertion moves the vertical scroll bar to its
 * maximum, and changes and removals are ignored.
 */
package pelvono;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class EmitDocListener implements DocumentListener
	{
	private JScrollBar _scrollbar=null;
	public EmitDocListener(JScrollPane spane)
		{
		_scrollbar=spane.getVerticalScrollBar();
		}
	public void insertUpdate(DocumentEvent e)
		{
		if(_scrollbar!=null)
			_scrollbar.setValue(_scrollbar.getMaximum());
		}
	public void changedUpdate(DocumentEvent e)
		{
		}
	public void removeUpdate(DocumentEvent e)
		{
		}
	}
