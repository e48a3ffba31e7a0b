/*
 * Describes one menu: a title, item labels (RiStrings whose tags act as action tags), each paired
 * by index with an optional handler widget id, and optional nested sub-menus. Messages build it.
 * "value" replaces every item and has the parent rebuild its context menu, and "menuitem" appends
 * one label and handler pair. "submenu" records the name used in the parent, and "owner" marks a
 * top menu when the owner is a RtWidget_TopPane. "enable" and "disable" act on the panel-wide
 * JMenuItem list by tag. The ACTIONTAG constants are the tags pane widgets switch on in
 * handleMenuAction.
 */
package ri.core.rtpanel;

import java.util.ArrayList;

import javax.swing.JMenuItem;

import ri.core.panel.Emit;
import ri.core.util.RiString;

public class RtWidget_Menu extends RtWidget_
{
	//----------------------------------------------------------------
	// Constants
	//----------------------------------------------------------------

	// Note that the pane widgets must know these ACTIONTAG values.
	public static final int ACTIONTAG_UNDO = 1000;
	public static final int ACTIONTAG_CUT = 1001;
	public static final int ACTIONTAG_COPY = 1002;
	public static final int ACTIONTAG_PASTE = 1003;
	public static final int ACTIONTAG_DELETE = 1004;
	public static final int ACTIONTAG_SELECTALL = 1005;
	public static final int ACTIONTAG_WORDWRAP = 1006;
	public static final int ACTIONTAG_FINDREPLACE = 1007;
	public static final int ACTIONTAG_FINDAGAIN = 1008;

	// Save actions.
	public static final int ACTIONTAG_SAVE_CSV = 1010;
	/**
	 * The save actions use tags 1010 to 1014. All built-in tags stay below 2000, because ListPane
	 * forwards tags at or above 2000 to the panel as custom actions.
	 */
	public static final int ACTIONTAG_SAVE_STDF = 1011;
	public static final int ACTIONTAG_SAVE_GURU_CSV = 1012;
	public static final int ACTIONTAG_SAVE_GURU_STDF = 1013;
	public static final int ACTIONTAG_SAVE_CYLAZO = 1014;

	public static final int ACTIONTAG_SCROLLTOGGLE = 1030;
	public static final int ACTIONTAG_AUTO_WIDTH = 1031;
	public static final int ACTIONTAG_COLUMN_CNT = 1032;
	public static final int ACTIONTAG_DEBUG_MODE = 1033;
	public static final int ACTIONTAG_CLEAR_ALL = 1034;
	public static final int ACTIONTAG_SELECT_FONT = 1035;

	//----------------------------------------------------------------
	// Members
	//----------------------------------------------------------------
	private String _menuTitle = null;
	/**
	 * Set only by an "owner" message naming a RtWidget_TopPane, and never reset.
	 */
	private boolean _isTopMenu = false;

	// Sub-Menu placement:
	private RiString _submenuNameInParent = null;
	/**
	 * Stays null until the first sub-menu is added, so getSubMenus returns null for a menu with
	 * none.
	 */
	private ArrayList<RtWidget_Menu> _subMenus = null;

	// List of menu items for this menu:
	private ArrayList<RiString> _menuActions = new ArrayList<RiString>();
	/**
	 * Kept the same length as _menuActions: entry i is the handler widget id for item i, or null.
	 */
	private ArrayList<String> _actionHandlers = new ArrayList<String>();

	//----------------------------------------------------------------
	// Constructor
	//----------------------------------------------------------------
	protected RtWidget_Menu(RtPanel rtPanel)
	{
		super(rtPanel, "Menu");
	}

	//----------------------------------------------------------------
	// Accessors
	//----------------------------------------------------------------
	public boolean isTopMenu()
	{
		return _isTopMenu;
	}

	public ArrayList<RiString> getMenuActions()
	{
		return _menuActions;
	}

	public RtWidget_[] getActionHandlers()
	{
		// Builds an array in the same order as the items, resolving ids through the panel at call
		// time. Null ids stay null.
		int len = (_actionHandlers == null ? 0 : _actionHandlers.size());
		RtWidget_[] widgets = new RtWidget_[len];
		for(int j = 0; j < len; j++)
		{
			String id = _actionHandlers.get(j);
			widgets[j] = (id == null ? null : _rtPanel.getWidgetNamed(id));
		}
		return widgets;
	}
	
	public ArrayList<RtWidget_Menu> getSubMenus()
	{
		return _subMenus;
	}

	public RiString getNameInParent()
	{
		return _submenuNameInParent;
	}
	
	public String getMenuTitle()
	{
		// The widget id is used only when it is longer than two characters. With no title, an id
		// "m1" gives "" and an id "file" gives "file".
		if(_menuTitle != null && _menuTitle.length() > 0)
			return _menuTitle;
		else if(_widgetId != null && _widgetId.length() > 2)
			return _widgetId;
		else
			return "";
	}

	//----------------------------------------------------------------
	// GUI Composition
	//----------------------------------------------------------------
	public void addWidgetComponent(RtWidget_ childWidget)
		throws IllegalActionException
	{
		// Specialized for Menus
		if(childWidget instanceof RtWidget_Menu)
		{
			// The sub-menu list is created on first use.
			if(_subMenus == null)
				_subMenus = new ArrayList<RtWidget_Menu>();
			_subMenus.add((RtWidget_Menu)childWidget);
			setMenuWidget((RtWidget_Menu)childWidget);	// only call for menus
		}
		else
		{
			// Only menu widgets can be nested; anything else is rejected.
			throw new IllegalActionException("Attempted to add a non-menu widget to a menu widget.");
		}
	}

	private void enableDisableMenuItems(String val, boolean enable)
	{
		RiString[] entries = RiString.getAsArray(val, '\u001e', -1);
		int entryCnt = (entries == null ? 0 : entries.length);
		// An empty or null value means every item. "disable" with no value disables every
		// JMenuItem the panel holds, not just this menu's.
		boolean doAll = (entryCnt == 0);
		ArrayList<JMenuItem> menuItems = _rtPanel.getMenuItemsList();

		// Search for correct menu item
		int menuCnt = menuItems.size();
		for(int menuNdx = 0; menuNdx < menuCnt; menuNdx++)
		{
			JMenuItem jmenuItem = menuItems.get(menuNdx);

			// determined appropriate action event.
			RiString action = new RiString(jmenuItem.getActionCommand());
			// The tag is read from each item's action command string and compared with every
			// requested entry, so any item whose tag matches is switched.
			int menuTag = action.getTag();
			if(!doAll)
			{
				for(int entryNdx = 0; entryNdx < entryCnt; entryNdx++)
				{
					if(menuTag == entries[entryNdx].getTag())
						jmenuItem.setEnabled(enable);
				}
			}
			else
				jmenuItem.setEnabled(enable);
		}
	}

	//----------------------------------------------------------------
	// Message Parsing
	//----------------------------------------------------------------
	protected boolean parseSubMsg(String cmd, String val)
	{
		boolean hasChanged = false;
		if(cmd.equals("title"))
		{
			_menuTitle = val;
			hasChanged = true;
		}
		else if(cmd.equals("disable"))
		{
			enableDisableMenuItems(val, false);
			hasChanged = true;
		}
		else if(cmd.equals("enable"))
		{
			enableDisableMenuItems(val, true);
			hasChanged = true;
		}
		else if(cmd.equals("frameratio"))
		{
			// Accepted and counted as handled, but it only prints a warning.
			Emit.out(new StringBuilder("Warning: cannot set frameRatio on a ").append(_widgetDescription).toString());
			hasChanged = true;
		}
		else if(cmd.equals("owner"))
		{
			// The owner is checked for the top-pane case, and the command still goes to RtWidget_
			// for its own handling.
			RtWidget_ ownerWidget = _rtPanel.getWidgetNamed(val);
			if(ownerWidget instanceof RtWidget_TopPane)
				_isTopMenu = true;
			hasChanged = super.parseSubMsg(cmd, val);
		}
		else if(cmd.equals("submenu"))
		{
			_submenuNameInParent = new RiString(val);
			hasChanged = true;
		}
		else if(cmd.equals("value"))
		{	// Reset all menu items (do not keep any old ones)
			RiString[] items = RiString.getAsArray(val, '\u001e', -1);
			_menuActions = new ArrayList<RiString>();
			_actionHandlers = new ArrayList<String>();
			// "value" discards all previous items. Both lists get one slot per item, with handlers
			// null until "menuitem" supplies them.
			int len = (items == null ? 0 : items.length);

			// Setup default menu actions/handlers (add one at a time)
			for(int i = 0; i < len; i++)
			{
				_menuActions.add(items[i]);
				_actionHandlers.add(null);
			}

			// Setup each JMenuItem.
			if(_parent != null)
				_parent.setupContextMenu();

			// done
			hasChanged = true;
		}
		else if(cmd.equals("menuitem"))
		{	// Add the specified item as a new menu entry
			RiString[] items = RiString.getAsArray(val, '\u001e', -1);
			int i = 0;
			int len = (items == null ? 0 : items.length);

			// The first field is the label and the second the handler id. Missing fields become
			// null, and a blank handler becomes null. "Open" alone gives a null handler. Unlike
			// "value", this message does not ask the parent to rebuild its context menu.
			RiString menuLabel = (i >= len ? null : items[i++]);
			String actionHandler = (i >= len ? null : items[i++].getString());
			if(actionHandler != null && actionHandler.trim().length() == 0)
				actionHandler = null;
			
			_menuActions.add(menuLabel);
			_actionHandlers.add(actionHandler);

			// done
			hasChanged = true;
		}
		else
		{
			// Any other command is decided by RtWidget_.
			hasChanged = super.parseSubMsg(cmd, val);
		}
		return hasChanged;
	}

}
