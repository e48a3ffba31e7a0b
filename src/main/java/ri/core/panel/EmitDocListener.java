package ri.core.panel;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A small class to automatically scroll to the bottom of a JScrollPane. This allows us to
 * emit text to a JTextArea without having to worry about the scrollbar so much.
 */
public class EmitDocListener implements DocumentListener
{
    private JScrollBar _scrollbar;
	public EmitDocListener(JScrollPane spane) {_scrollbar = spane.getVerticalScrollBar();}
	/**
	 * Every insertion jumps the vertical scrollbar to its maximum, so the view follows new text.
	 * Removals and attribute changes leave the scroll position alone.
	 */
	public void insertUpdate(DocumentEvent e) {if(_scrollbar != null) _scrollbar.setValue(_scrollbar.getMaximum());}
	public void removeUpdate(DocumentEvent e) {}
	public void changedUpdate(DocumentEvent e) {}
}
