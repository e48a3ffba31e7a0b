/*
 * Shows a multi-selectable list of RiString entries filled by "contents", "append", "clear" and
 * "selection" messages, and reports the user's selections to the owning RtPanel. The selection
 * listener remembers the last accepted index. If the panel reports pending modifications, the
 * listener reverts to that index instead of emitting. The listener and the message parser share
 * two flags: _ignoreSelectionEvents mutes the listener while messages change the list, and
 * _reverting swallows the one event caused by a revert. handleMenuAction maps RtWidget_Menu action
 * tags onto the copy, select-all and delete actions.
 */
package ri.core.rtpanel;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import ri.core.container.RiListModel;
import ri.core.panel.Emit;
import ri.core.util.ClipboardUtil;
import ri.core.util.RiString;

public class RtWidget_ListPane extends RtWidget_
{	//----------------------------------------------------------------
	// Members
	//----------------------------------------------------------------
	private int _lastSelectionIndex = 0;
	/**
	 * Set just before the listener calls setSelectedIndex to revert, so the event that call
	 * produces is consumed once and cleared rather than checked for modifications again.
	 */
	private boolean _reverting = false;
	/**
	 * True only while parseSubMsg clears, refills or selects, so changes made by messages are not
	 * echoed back as user selections.
	 */
	private boolean _ignoreSelectionEvents = false;

	//----------------------------------------------------------------
	// Constructor
	//----------------------------------------------------------------
	protected RtWidget_ListPane(RtPanel rtPanel)
	{
		super(rtPanel, "ListPane");

		RiListModel<Object> model = new RiListModel<Object>();
		JList jlist = new JList<Object>(model);

		jlist.setAutoscrolls(true);
		jlist.setCellRenderer(new RtList_CellRenderer());
		// Several rows can be selected for copying, but the listener only uses getSelectedIndex
		// and getSelectedValue, which give the lowest selected row.
		jlist.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		jlist.addListSelectionListener
			(
				new ListSelectionListener()
				{
					public void valueChanged(ListSelectionEvent e)
					{
						JList list = (JList)e.getSource();
						int index = list.getSelectedIndex();
						
						if(_ignoreSelectionEvents)
							return;
						
						// Events are dropped while the user is still dragging, so a finished
						// gesture emits once.
						if (e.getValueIsAdjusting())
							return;

						if (_reverting)
						{
							_reverting = false;
							return;
						}
						else if (_rtPanel.checkForModifications())
						{
							// Example: the last accepted row is 2 and the user clicks row 5 with
							// unsaved changes. Row 2 is reselected, and the event from that
							// reselection reaches the _reverting branch and is ignored.
							_reverting = true;
							list.ensureIndexIsVisible(_lastSelectionIndex);
							list.setSelectedIndex(_lastSelectionIndex);
						}
						else
						{
							// The new index is remembered only once the change has been accepted.
							_lastSelectionIndex = index;
							list.ensureIndexIsVisible(index);
							// The cast expects RiString entries, which is what doFillList adds.
							// The value is null when the selection was cleared, and then nothing
							// is emitted.
							RiString selected = (RiString)list.getSelectedValue();
							if (selected != null)
								_rtPanel.emitSmForSelectionEvent(RtWidget_ListPane.this, selected);
						}
					}
				}
			);

		setGuiComponent(jlist);
		// The JList is the widget's GUI component, and the inherited _scrollPane wraps it for
		// display.
		_scrollPane = new JScrollPane(jlist);
	}

	//----------------------------------------------------------------
	// Context Menu Actions
	//----------------------------------------------------------------
	public void doContextMenuAction_Copy()
	{
		JList list = getMyJlist();
		Object[] selected = list.getSelectedValues();
		// A null result counts as no selection. One item is copied as its own text; several are
		// joined with newlines and no trailing newline, so "a", "b", "c" give "a\nb\nc". RiString
		// entries use emitSelfAsString and any other object uses toString.
		int selectedLen = (selected == null ? 0 : selected.length);

		// 0 Selections, do nothing
		if(selectedLen == 0)
			return;
			
			
		String toPaste;

		// More than one selection, create a newline-separated String
		if(selectedLen != 1)
		{
			StringBuffer sb = new StringBuffer();
			for(int i = 0; i < selectedLen; i++)
			{
				if(selected[i] instanceof RiString)
					sb.append(((RiString)selected[i]).emitSelfAsString());
				else
					sb.append(selected[i].toString());
					
				// The separator goes only between items, never after the last one.
				if(i != selectedLen - 1)
					sb.append("\n");
			}
			toPaste = sb.toString();
		}
		else
		{
			if(selected[0] instanceof RiString)
				toPaste = ((RiString)selected[0]).emitSelfAsString();
			else
				toPaste = selected[0].toString();
		}

		ClipboardUtil.putToClipboard(toPaste);
	}

	JList getMyJlist()
	{
		// The cast relies on the constructor having installed a JList as the GUI component.
		return (JList)getGuiComponent();
	}

	public void doContextMenuAction_SelectAll()
	{
		JList jlist = getMyJlist();
		// Selects the range from 0 to size minus 1, which is every row.
		jlist.setSelectionInterval(0, jlist.getModel().getSize() - 1);
	}

	public void doContextMenuAction_Delete()
	{
		// Empties the whole model whatever is selected. The "clear" message reuses this.
		JList jlist = getMyJlist();
		((RiListModel)jlist.getModel()).clear(true);
	}

	//----------------------------------------------------------------
	// Abstract Implementation
	//----------------------------------------------------------------
	public Object getSelection()
	{
		// Gives the first selected entry, or null when nothing is selected.
		return getMyJlist().getSelectedValue();
	}

	public void handleMenuAction(RiString action, int actionTag)
	{
		// Undo, copy, delete and select-all are handled here. Any other tag at or above 2000 goes
		// to the panel as a custom action of _menuWidget. Anything else below 2000, such as CUT or
		// PASTE, is only logged as unrecognized.
		switch (actionTag)
		{
		case RtWidget_Menu.ACTIONTAG_UNDO:
			doWidgetUndo();
			break;

		case RtWidget_Menu.ACTIONTAG_COPY:
			doContextMenuAction_Copy();
			break;

		case RtWidget_Menu.ACTIONTAG_DELETE:
			doContextMenuAction_Delete();
			break;

		case RtWidget_Menu.ACTIONTAG_SELECTALL:
			doContextMenuAction_SelectAll();
			break;

		default:
			// Example: tag 2003 is emitted through emitSmForMenuAction, while tag 1001
			// (ACTIONTAG_CUT) prints the error message.
			if (actionTag >= 2000)
			{
				_rtPanel.emitSmForMenuAction(_menuWidget, action, null);
			}
			else
			{
				Emit.out(	new StringBuilder("Error: Unrecognized Context Menu action: ")
							.append(action)
							.append(" (")
							.append(actionTag)
							.append(")")
							.toString()
						);
			}
			break;
		}
	}

	//----------------------------------------------------------------
	// Utilities
	//----------------------------------------------------------------

	/**
	 * @param val is the new content to use, or null to simply clear the list.
	 * @param doAppend indicates whether to simply append the given content
	 * @param doScrollToView indicates whether to scroll to the inserted items
	 */
	private void doFillList
	(
		String val,
		boolean doAppend,
		boolean doScrollToView
	)
	{
		JList jlist = getMyJlist();
		RiListModel<Object> model = (RiListModel<Object>)jlist.getModel();

		RiString[] entries = RiString.getAsArray(val, '\u001e', -1);
		int len = (entries == null ? 0 : entries.length);

		if(!doAppend)
			model.clear(true);

		// The size is taken after the optional clear, so the interval fired below starts at the
		// first newly added row.
		int initialSz = model.getSize();

		for(int i = 0; i < len; i++)
			model.add(entries[i], false);

		int finalSz = model.getSize();

		// One notification is fired after the loop for all rows added, instead of one per row.
		model.fireIntervalAdded(initialSz, finalSz);

		// Only appends ask to scroll, and only to the last row of a non-empty list. "contents"
		// leaves the view where resetScrollbars puts it.
		if(doScrollToView)
			if(finalSz > 0)
				jlist.ensureIndexIsVisible(finalSz - 1);
	}

	private void doSelectOn(RiString riString)
	{
		if(riString == null)
			return;
			
		// Matching is by tag, not by text. The first entry with an equal tag is selected and
		// scrolled into view. Null entries are skipped, and with no match the selection stays as
		// it was.
		int matchTag = riString.getTag();

		JList jlist = getMyJlist();
		RiListModel<Object> model = (RiListModel<Object>)jlist.getModel();

		int len = model.getSize();
		for(int index = 0; index < len; index++)
		{
			RiString entry = (RiString)model.getElementAt(index);
			if(entry == null)
				continue;

			int entryTag = entry.getTag();
			if(entryTag == matchTag)
			{
				jlist.ensureIndexIsVisible(index);
				jlist.setSelectedIndex(index);
				break;
			}
		}
	}

	//----------------------------------------------------------------
	// Event Parsing (abstract implementation)
	//----------------------------------------------------------------
	protected boolean parseSubMsg(String cmd, String val)
	{
		boolean hasChanged = false;
		if(cmd.equals("contents"))
		{
			// The flag covers the clear, the refill and the scrollbar reset, so the selection
			// events these cause are not emitted.
			_ignoreSelectionEvents = true;
			JList jlist = getMyJlist();
			jlist.clearSelection();
			doFillList(val, false, false);
			resetScrollbars();
			hasChanged = true;
			_ignoreSelectionEvents = false;
		}
		else if(cmd.equals("append"))
		{
			// Keeps the existing rows and scrolls to the last new one.
			doFillList(val, true, true);
			hasChanged = true;
		}
		else if(cmd.equals("clear"))
		{
			doContextMenuAction_Delete();
			hasChanged = true;
		}
		else if(cmd.equals("selection"))
		{
			// A selection set by message is not emitted back. _lastSelectionIndex is not updated
			// either, so a later revert still returns to the last user-accepted row.
			_ignoreSelectionEvents = true;
			doSelectOn(new RiString(val));
			hasChanged = true;
			_ignoreSelectionEvents = false;
		}
		else if(cmd.equals("enableevent"))
		{	// Ignore, but accept command to avoid showing error.
			hasChanged = true;
		}
		else
		{
			// Commands not handled here go to RtWidget_, which decides the result.
			hasChanged = super.parseSubMsg(cmd, val);
		}
		return hasChanged;
	}

}
