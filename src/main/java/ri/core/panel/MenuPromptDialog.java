/*
 * Shows a modal, undecorated pop-up list at the mouse pointer and reports which item the user
 * picked. A click anywhere in the list accepts and closes it, while closing the window cancels.
 * Because the dialog is modal, the caller's setVisible(true) blocks until one of these happens.
 * After that, getSelectedIndex and getSelectedValue give the choice, or -1 and null when
 * cancelled. setFrom replaces the items so the same dialog can be shown again.
 */
package ri.core.panel;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Font;
import java.awt.MouseInfo;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ri.core.container.RiListModel;

public class MenuPromptDialog
	extends JDialog
{
//==========================
// Fields
//==========================

	private JPanel _pnl = new JPanel ();

	/**
	 * Starts true and is set back to true on each show, so only a click in the list makes the
	 * result count.
	 */
	private boolean _cancelled = true;
	private JList _jlist;
	private RiListModel _listModel;
	private boolean _useScrollPane = false;


//==========================
// Public Methods
//==========================

	public MenuPromptDialog (JFrame owner, String title, Object [] list, int fontSize, boolean useScrollpane)
	{
		super (owner, true);
		if (title != null)
			setTitle (title);

		setUndecorated (true);

		init (list, fontSize, useScrollpane);

		// Done after init so the packed dialog already has its size; its top-left corner lands on
		// the pointer.
		setLocation (MouseInfo.getPointerInfo ().getLocation ());
	}

//--------------------------
// Private Methods
//--------------------------

	private void init (Object [] list, int fontSize, boolean useScrollpane)
	{
		// Needed so that processWindowEvent below receives the window-closing event.
		enableEvents (AWTEvent.WINDOW_EVENT_MASK);

		_useScrollPane = useScrollpane;
		_listModel = new RiListModel (list);
		_jlist = new JList (_listModel);

		// A size of zero or less keeps the list's default font.
		if (fontSize > 0)
		{
			_jlist.setFont (new Font ("Sans Serif", Font.PLAIN, fontSize));
		}

		guiInit ();

		pack ();
	}

	private void guiInit ()
	{
		Container cpane = getContentPane ();
		cpane.setLayout (new BorderLayout ());

		if (_useScrollPane)
				cpane.add (new JScrollPane (_jlist), BorderLayout.CENTER);
		else	cpane.add (_jlist, BorderLayout.CENTER);

		_jlist.setCellRenderer (new MenuPromptCellRenderer ());
		_jlist.addMouseListener (new MouseAdapter ()
			{
				public void mouseClicked (MouseEvent e) { doOk (); }
			}
		);
	}

	protected void processWindowEvent (WindowEvent e)
	{
		// The closing event is handled here and not passed on, so a close always counts as a
		// cancel instead of the default close handling.
		if (e.getID () == WindowEvent.WINDOW_CLOSING)
			doCancel ();
		else 
			super.processWindowEvent (e);
	}

//--------------------------
// Private Methods
//--------------------------


	private void doCancel ()
	{ _cancelled = true; setVisible (false); dispose (); }

	private void doOk ()
	{ _cancelled = false; setVisible (false); dispose (); }



	public int getSelectedIndex ()
	{ return _cancelled ? -1 : _jlist.getSelectedIndex (); }

	public Object getSelectedValue ()
	{ return _cancelled ? null : _jlist.getSelectedValue (); }


	public void setFrom (Object [] list)
	{
		// Items are added with the false flag, and one interval-added notification over 0..len
		// follows; a null array leaves the list empty.
		_listModel.clear ();
		int len = list == null ? 0 : list.length;
		_listModel.ensureCapacity (len);
		for (int i = 0; i < len; i++)
			_listModel.add (list [i], false);

		_listModel.fireIntervalAdded (0, len);
	}

	public void setFrom (List<Object> list)
	{
		_listModel.clear ();
		int len = list == null ? 0 : list.size ();
		_listModel.ensureCapacity (len);
		for (int i = 0; i < len; i++)
			_listModel.add (list.get (i), false);

		_listModel.fireIntervalAdded (0, len);
	}


	//===============================================
	// Implementation of superclass
	//===============================================

	public void setVisible (boolean b)
	{
		// Showing again clears any earlier acceptance, so a reused dialog closed without a click
		// reports -1 and null.
		if (b) _cancelled = true;
		super.setVisible (b);
	}

} // end of class MenuPromptDialog
