package ri.core.rtpanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.undo.UndoManager;

import ri.core.container.OrderedMap;
import ri.core.guru.sm.GuruSystemMessage;
import ri.core.guru.sm.SmContent;
import ri.core.guru.sm.SmReceiver;
import ri.core.panel.Emit;
import ri.core.riri.RiriSep;
import ri.core.util.RiAttributes;
import ri.core.util.RiAttributesSet;
import ri.core.util.RiString;

/**
 * Base for every runtime panel widget. It holds the displayed Swing component, an optional scroll
 * pane, per-widget rendering attributes, variable/color maps and an attached context menu.
 * Subclasses extend parseSubMsg to accept their own definition messages.
 */
public abstract class RtWidget_ {

  //---------------------------------------------------------------------------------------------------------------------------------------------------------------

  private JComponent            _guiComponent          = null;  // The actual widget displayed
  private String                _frameRatio            = null;
  private String                _selectorAttribute     = null;
  private HashMap<String,VarColorMap>    _varColors     = null;
  private RiAttributesSet       _riAttributesSet       = null;
  private JPopupMenu            _popupMenu             = null;

  protected String              _widgetId              = null;
  protected RtPanel             _rtPanel               = null;  // The panel that contains this widget
  protected RtWidget_           _parent                = null;  // The parent window that contains this widget
  protected String              _widgetDescription     = "RtWidget";
  protected JScrollPane         _scrollPane            = null;
  protected boolean             _checkForModified      = false;     // Set by the 'checkformodified' message
  protected RtWidget_Menu       _menuWidget            = null;

  protected final UndoManager   _undoMgr               = new UndoManager();

  //---------------------------------------------------------------------------------------------------------------------------------------------------------------

  /**************************************************************************************************
  * Fly's class factory. Instantiates a GUI widget based on the class name.
  */

  public static RtWidget_ createWidgetFor(RtPanel rtPanel, String rtClassname) {
    
    // A null or empty name yields null, which also keeps charAt(0) from failing.
    if ((rtClassname == null) || (rtClassname.length() == 0)) return null;

    // The lower-cased name is used only to pick a built-in widget. The reflective lookup below
    // keeps the caller's spelling, because Java class names are case-sensitive.
    String nm = rtClassname.toLowerCase();

    switch (nm.charAt(0)) {
      case 'b': 
        if (nm.equals("button"))                    return new RtWidget_Button(rtPanel);
        break;

      case 'c': 
        if (nm.equals("cardpane"))                  return new RtWidget_CardPane(rtPanel);
        if (nm.equals("combobox"))                  return new RtWidget_ComboBox(rtPanel);
        break;

      case 'd': 
        if (nm.equals("databaseview"))              return new RtWidget_DatabaseView(rtPanel);
        if (nm.equals("datatable"))                 return new RtWidget_DataTable(rtPanel);
        // Both spellings build the same data table widget.
        if (nm.equals("datatablerlinda"))           return new RtWidget_DataTable(rtPanel);
        break;

      case 'g': 
        if (nm.equals("graphpane"))                 return new RtWidget_GraphPane(rtPanel);
        if (nm.equals("gridpane"))                  return new RtWidget_GridPane(rtPanel);
        if (nm.equals("grouppane"))                 return new RtWidget_GroupPane(rtPanel);
        if (nm.equals("gurubrowser"))               return new RtWidget_GuruBrowser(rtPanel);
        break;

		  case 'i':
        // An image viewer is served by the label widget.
        if (nm.equals("imageviewer"))               return new RtWidget_Label(rtPanel);
        break;

      case 'l': 
        if (nm.equals("label"))                     return new RtWidget_Label(rtPanel);
        if (nm.equals("listpane"))                  return new RtWidget_ListPane(rtPanel);
        if (nm.equals("logicanal"))                 return new RtWidget_LogicAnal(rtPanel);
        if (nm.equals("logicscope"))                return new RtWidget_LogicScope(rtPanel);
        break;

      case 'm': 
        if (nm.equals("menu"))                      return new RtWidget_Menu(rtPanel);
        break;

      case 'p': 
        if (nm.equals("panelpane"))                 return new RtWidget_PanelPane(rtPanel);
        break;

      case 's': 
        if (nm.equals("scrollbar"))                 return new RtWidget_Scrollbar(rtPanel);
        if (nm.equals("smbridge"))                  return new RtWidget_SmBridge(rtPanel);
        if (nm.equals("splitpane"))                 return new RtWidget_SplitPane(rtPanel);
        break;

      case 't': 
        if (nm.equals("tester"))                    return new RtWidget_PangoTester(rtPanel);
        if (nm.equals("testplaneditor"))            return new RtWidget_PangoEditor(rtPanel);
        if (nm.equals("textentry"))                 return new RtWidget_TextEntry(rtPanel);
        if (nm.equals("textpane"))                  return new RtWidget_TextPane(rtPanel);
        if (nm.equals("toppane"))                   return new RtWidget_TopPane(rtPanel);
        if (nm.equals("treepane"))                  return new RtWidget_TreePane(rtPanel);
        if (nm.equals("turtlesvg"))                 return new RtWidget_TurtleSvg(rtPanel);
        break;

    }
    
    // If we get here then it is not a pre-defined widget. The class is looked up as
    // 'RtWidget_<name>' or '<name>' in this package, then as a full java class name
    // (the class must extend from RtWidget_)
    
    try {
      
      // First... get the full package name for this class.
    
      String pkgName   = RtWidget_.class.getName();
      // Strips the simple class name, so "ri.core.rtpanel.RtWidget_" becomes "ri.core.rtpanel".
      int    pos       = pkgName.lastIndexOf('.');
      if (pos >= 0) pkgName = pkgName.substring(0,pos);

      Class<?> funcClass = null;

      try {
        // Lookups run in a fixed order. For "Foo" the tries are ri.core.rtpanel.RtWidget_Foo, then
        // ri.core.rtpanel.Foo, then Foo as a fully qualified name. The first class found wins.
        funcClass = Class.forName(pkgName + ".RtWidget_" + rtClassname);
      } catch (ClassNotFoundException e1) {
        try {
          funcClass = Class.forName(pkgName + '.' + rtClassname);
        } catch (ClassNotFoundException e2) {
          try {
            funcClass = Class.forName(rtClassname);
          } catch (ClassNotFoundException e3) {
            funcClass = null;
          }
        }
      }

      if (funcClass == null) return null;

      // The class needs a public constructor taking exactly an RtPanel, since getConstructor sees
      // only public constructors. Without one, the exception is caught below and null is returned.
      Constructor<?> construc = funcClass.getConstructor(RtPanel.class);
      Object ob = construc.newInstance(rtPanel);
      // The type is checked only after construction, so the constructor of a class that is not a
      // widget still runs before it is rejected.
      if (ob instanceof RtWidget_) return (RtWidget_)ob;
      Emit.out("Unable to create '" + rtClassname + "' because is not of type 'RtWidget_'");

    } catch (Exception e) {
      // Any reflective failure, including an exception thrown by the widget's constructor, is
      // logged and yields null rather than propagating.
      Emit.out("Unable to create RtWidget because: " + e);
    }

    return null;

  }

  //---------------------------------------------------------------------------------------------------------------------------------------------------------------

  protected RtWidget_(RtPanel rtPanel, String description) {
    _rtPanel        = rtPanel;
    _widgetDescription = description;
  }

  /**************************************************************************************************
  * The containers window changed size. The widget may want to check its attributes and handle the
  * change (ex: a graph may want to rescale itself).
  */

  public void containerWindowResized() {}

  /**************************************************************************************************
  * Retrieves the 'RiAttributes' bundle for the specified field index. If no attributes are set on
  * this widget then the parent's attributes are tried. If that returns null the default global set
  * is returned.
  */

  public RiAttributes getRiAttributes(int ndx) {
    
    // First try my own attributes
    
    if (_riAttributesSet != null) {
      // The lookup order is this widget's own set, then the owner chain, then the global set. The
      // parent's call walks its own chain, so owner links must not form a cycle.
      RiAttributes attr = _riAttributesSet.get(ndx);
      if (attr != null) return attr;
    }
    
    // Then try the parent
    
    if (_parent != null) {
      RiAttributes attr = _parent.getRiAttributes(ndx);
      if (attr != null) return attr;
    }
    
    // Then get the class-level bundle
    
    return RiAttributesSet.instance().get(ndx);
    
  }
  
  /**************************************************************************************************
  * Sets the values within the RiAttributesSet from an ASCII riri specification.
  */

  public void setRiAttributesFrom(String riri) {
    // The set is created only on first write. A widget that never sets attributes keeps a null set
    // and always falls through to its parent or the global set.
    if (_riAttributesSet == null) _riAttributesSet = new RiAttributesSet(false);
    _riAttributesSet.setFrom(riri);
  }

  /**************************************************************************************************
  * Set only one of the riATttributes managed by this widget.
  */

  public void setRiAttributes(int ndx, RiAttributes attrib) {
    if (_riAttributesSet == null) _riAttributesSet = new RiAttributesSet(false);
    _riAttributesSet.setAttribute(ndx, attrib);
  }

  /**************************************************************************************************
  * Retrieves the variable/colors mapping for the specified name.
  */

  public VarColorMap getVarColorsFor(String varName) {
     return (_varColors == null) ? null: _varColors.get(varName);
  }

  /**************************************************************************************************
  * Returns a set containing all of the user-defined variable/color mapping names
  */

  public Set<String> getVarColorNames() {
    // Returns null, not an empty set, when no map has been saved. The key set is a live view of
    // the map.
    return (_varColors == null) ? null: _varColors.keySet();
  }

  /**************************************************************************************************
  * Saves a variable/color map under its name. If it exists it is over-written. The name is returned.
  */

  protected String setVarColor(String val) {
    // A map whose name is already present replaces the earlier one.
    if (_varColors == null) _varColors = new HashMap<String,VarColorMap>();
    VarColorMap v = new VarColorMap(val);
    String nm = v.getVarName();
    _varColors.put(nm,v);
    return nm;
  }

  /**************************************************************************************************
  * Retrieves the gui component
  */

	protected JComponent getGuiComponent() {
		return _guiComponent;
	}

  /**************************************************************************************************
  * A version of getGuiComponent used by some widgets that need a separate pointer for menu services
  */

	protected JComponent getGuiComponent_ForMenus() {
		// Subclasses may override this to attach the context menu to a component other than the
		// displayed one.
		return _guiComponent;
	}

  /**************************************************************************************************
  * Sets the gui component
  */

	protected void setGuiComponent(JComponent guiComponent) {
		_guiComponent = guiComponent;
	}

  /**************************************************************************************************
  * Retrieves the parent 'owning' widget.
  */

  protected RtWidget_ getParent() {
    return _parent;
  }

  /**************************************************************************************************
  * Retrieves the scroll pane
  */

  protected JScrollPane getScrollPane() {
    return _scrollPane;
  }

  /**************************************************************************************************
  * Retrieves the desired frame ratio
  */

  protected String getFrameRatio() {
    return _frameRatio;
  }

  /**************************************************************************************************
  * Retrieves the selector attribute
  */

  public String getSelectorAttribute() {
    return _selectorAttribute;
  }

  /**************************************************************************************************
  * Sets the horizontal and vertical scrollbars to be at their leftmost and topmost position, 
  * if they exist.
  */

  public void resetScrollbars() {
    if (_scrollPane == null) return;
    _scrollPane.getVerticalScrollBar().setValue(0);
    _scrollPane.getHorizontalScrollBar().setValue(0);
  }

  /**************************************************************************************************
  * Notifies this widget that it is about to be closed.
  */

  public void closeDown() {}

  /**************************************************************************************************
  * Describes this widget to humans.
  */

  @Override
  public String toString() {
    return _widgetDescription;
  }

  /**************************************************************************************************
  * Parses the widget definition messages, removing each handled entry from the map. Entries left
  * over are reported as unrecognized.
  */

  public void parse(OrderedMap map) {

    // First, handle all messages that are dependencies of others...

    String[] initialTodos = {"frameratio","identifier", "name","events","enableevent","selector","value","submenu","owner","type","saveattributes,","savedefaultpath"};
    // This first pass runs in the listed order because later messages depend on earlier ones. For
    // example, 'owner' looks up a widget that 'identifier' must already have registered.
    int initialTodosCnt   = initialTodos.length;

    int ndx;
    String key;
    String val0;

    for (int i = 0; i < initialTodosCnt; ++i) {
      // Each name is looked up once, so a repeated key is left for the second pass. An entry whose
      // key reads as null is dropped. Any other entry is removed only when parseSubMsg handles it.
      ndx  = map.getIndexForIgnoreCase(initialTodos[i]);
      key  = map.getKeyAtAsString(ndx);
      key  = (key == null) ? null: key.toLowerCase();
      val0 = map.getValueAtAsString(ndx);
      if (key == null) {
        map.remove(ndx);
      } else if (parseSubMsg(key.toLowerCase(), val0)) {
        map.remove(ndx);
      }
    }

    // Now handle the rest of the keys...

    ndx = 0;

    // The index advances only when an entry is kept, because removing one shifts the later entries
    // down.
    while (ndx < map.size()) {
      key  = map.getKeyAtAsString(ndx);
      key  = (key == null) ? key: key.toLowerCase();
      val0 = map.getValueAtAsString(ndx);
      // An entry with no key is treated as a bare command: its value becomes the command name,
      // with no argument.
      if (key == null) {key = val0; val0 = null;}

      if (key == null) {
        Emit.out("Entry #" + ndx + " has a null key in [" + map + "]");
        map.remove(ndx);
        continue;
      }

      if (parseSubMsg(key, val0)) {
        map.remove(ndx);
      } else {
        ndx += 1;
      }

    }

    // Whatever is left was handled by no one and is reported, not thrown.
    int mapSz = map.size();
    if (mapSz > 0) {
      if (mapSz == 1) {
        Emit.out("Warning. Unrecognized message for " + _widgetDescription + ": " + map);
      } else {
        Emit.out("Warning. " + mapSz + " unrecognized messages for " + _widgetDescription + ": " + map);
      }
    }

  }

  protected void setMenuWidget(RtWidget_Menu w) {
    _menuWidget = w;
  }

  /**************************************************************************************************
  * Handles a context menu action. Actions with a tag of 2000 or more are emitted as system
  * messages; anything else is reported as unrecognized.
  */

  public void handleMenuAction(RiString action, int actionTag) {
    // Tags below 2000 are left to subclasses that override this method. The base class only
    // reports them.
    if (actionTag >= 2000) {
      _rtPanel.emitSmForMenuAction(_menuWidget, action, null);
    } else {
      Emit.out("Error: Unrecognized Context Menu action: " + action + " (" + actionTag + ")");
    }
  }

  /**************************************************************************************************
  * All created widgets should call me in doCreateViewAction.
  */

  protected void setupContextMenu() {
    
    // Without an attached menu widget there is nothing to build.
    if (_menuWidget == null) return;
    
    JComponent guiComponent = getGuiComponent_ForMenus();
    
    if (guiComponent != null) {
      
      // Is there already a popup menu?
      
      _popupMenu = guiComponent.getComponentPopupMenu();
      
      if (_popupMenu == null) {
        
        // No it didn't. Create one so we get go crazy doing stuff. Add it...
        
        _popupMenu = new JPopupMenu("Menu");
        
        guiComponent.add(_popupMenu);

        // Add a mouse listener, listen for right clicks, and when detected pop-up the menu!
        
        guiComponent.addMouseListener(new MouseAdapter() {
          @Override
          public void mouseClicked(MouseEvent e) {
            // Only a click with button 3 (normally the right button) opens the menu. Presses and
            // releases are ignored.
            boolean rtClicked = (e.getButton() == MouseEvent.BUTTON3);
            if (rtClicked && (_popupMenu != null)) _popupMenu.show(e.getComponent(), e.getX(), e.getY());
          }
        });
        
      } 
      
      // We have a pop-up menu. Destroy everything that might existing on it.

      Component[] coa = _popupMenu.getComponents();
      // Items are removed from the last index down so the remaining indexes stay valid. The menu
      // is then rebuilt from the menu widget's current definition.
      if (coa != null) for (int i = coa.length - 1; i >= 0; --i) _popupMenu.remove(i);
      
    }
    
    // Get all of the submenus and menu actions (including submenu actions, etc.)
    
    ArrayList<RtWidget_Menu> subMenus = _menuWidget.getSubMenus();
    // A null list from the menu widget is treated as empty.
    int submenuCnt = (subMenus == null) ? 0: subMenus.size();
    
    ArrayList<RiString> menuActions = _menuWidget.getMenuActions();
    int len = (menuActions == null) ? 0: menuActions.size();
    
    RtWidget_[] actionHandlers = _menuWidget.getActionHandlers();
    int ahlen = (actionHandlers == null) ? 0: actionHandlers.length;
    
    // Now add menu action

    for (int i = 0; i < len; ++i) {

      RiString  action = menuActions.get(i);
      String    actionName = action.getString();
      JMenuItem menuItem = null;
      
      // Determine if this menu action has a submenu associated
      
      for (int j = 0; j < submenuCnt; ++j) {
        RtWidget_Menu submenuWidget = subMenus.get(j);
        RiString      submenuName   = submenuWidget.getNameInParent();
        // A submenu belongs to the action whose tag matches the submenu's name in its parent. Only
        // the first match is used.
        if ((submenuName != null) && (action != null) && (submenuName.getTag() == action.getTag())) {
          menuItem = new JMenu(actionName);
          if (_popupMenu != null) {
            _popupMenu.add(menuItem);
          } else {
            Emit.out("Internal error in finishContextMenuSetup: cannot add menu item '" + actionName + "' because no popup menu defined.");
          }
          
          // Yes! There is a submenu! We need to add all of the actions...
          
          ArrayList<RiString> submenuActions = submenuWidget.getMenuActions();
          int smaCnt = (submenuActions == null)? 0: submenuActions.size();
          
          for (int k = 0; k < smaCnt; ++k) {
            RiString submAction = submenuActions.get(k);
            String nm = submAction.getString();
            JMenuItem jmenuItem = new JMenuItem(nm);
            menuItem.add(jmenuItem);
            // Submenu items get their own listener, which emits under the submenu widget rather
            // than through an action handler.
            menuset(submenuWidget,jmenuItem,submAction);
          }
          
          // Exit!
          
          break;  // breaks out of "for (j)" loop above
        }
      }
      
      if (menuItem == null) {
        menuItem = new JMenuItem(actionName);
        // Only top-level items are registered in the panel's menu item list.
        _rtPanel.getMenuItemsList().add(menuItem);
        if (_popupMenu != null) {
          _popupMenu.add(menuItem);
        }
        // Action handlers are positional and run parallel to the action list. When an action has
        // no handler at its index, this widget handles it.
        RtWidget_ actionHandler = (i < ahlen)? actionHandlers[i]: null;
        menuItem.addActionListener(new MenuWidgetActionListener(action, actionHandler));
      }
    }
  }
  
  /**
   * Dispatches a top-level menu choice to its own handler widget, or to the enclosing widget when
   * no handler was given.
   */
  class MenuWidgetActionListener implements ActionListener {
    
    private RiString _action;
    private RtWidget_ _actionHandler = null;
    
    public MenuWidgetActionListener(RiString action, RtWidget_ actionHandler) {
      _action = action;
      _actionHandler = actionHandler;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
      Integer actionTag = _action.getTag();
      if (_actionHandler != null) {
        _actionHandler.handleMenuAction(_action, actionTag);
      } else {
        handleMenuAction(_action, actionTag);
      }
    }
  }

  /**************************************************************************************************
  * Called to set up the listeners on the menu object.
  */

  private void menuset(RtWidget_Menu menuWidget, JMenuItem jmenuItem, RiString submValue) {
    
    // The action command carries the serialized action, so the listener can rebuild it with its
    // tag.
    jmenuItem.setActionCommand(submValue.emitSelfAsString());
    
    jmenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ev) {
        RiString action = new RiString(ev.getActionCommand());
        Integer actionTag = action.getTag();
        // The 2000 threshold matches handleMenuAction, but submenu choices bypass any override of
        // that method.
        if (actionTag >= 2000) {
          _rtPanel.emitSmForMenuAction(menuWidget, action, null);
        } else {
          Emit.out("Error: Unrecognized Context Menu action: " + action + " (" + actionTag + ")");
        }
      }
    });
    
  }

  /**************************************************************************************************
  * Retrieves the currently selected object. If the widget does not support selections (most) it
  * returns null.
  */

  public Object getSelection() {
    return null;
  }

  /**************************************************************************************************
  * Retrieves the attributes describing the widget in some attribute set.
  * Designed to be overridden.
  */

  public HashMap<String,Object> getAttributes() {
    return null;
  }

  /**************************************************************************************************
  * Determine whether or not the widget is a 'selector'.
  * Designed to be overridden.
  */

  public boolean isSingleSelectPane() {
    return false;
  }

  /**************************************************************************************************
  * Sets up the context menu if a menu widget has been attached.
  */

  public void doCreateViewAction() {
    if (_menuWidget != null) setupContextMenu();
  }

  /**************************************************************************************************
  * This method is called when the window view is fully visible.
  */

  public void doPostVisibleInitialize() {}

  /**************************************************************************************************
  * Adds a child widget to this widget. Only menu widgets are accepted here; any other widget
  * raises an IllegalActionException.
  */

  protected void addWidgetComponent(RtWidget_ childWidget) throws IllegalActionException {
    // Only menu widgets can be children here. Subclasses that contain other widgets override this
    // method.
    if (childWidget instanceof RtWidget_Menu) {
      setMenuWidget((RtWidget_Menu)childWidget);
    } else {
      throw(new IllegalActionException("Attempted to add a non-menu widget to a " + _widgetDescription));
    }
  }


  /**************************************************************************************************
  * Sets up links between this widget and its parent.
  */

  protected void setUpOwner(String parentWidgetId) {
    // The owner must already be registered under this id by its own 'identifier' message.
    // Otherwise the parent stays null and only a note is logged.
    _parent = _rtPanel.getWidgetNamed(parentWidgetId);
    if (_parent == null) {
      Emit.out("Note: Widget parent " + parentWidgetId + " for " + _widgetDescription + " set to null");
    } else {
      try {
        // The child attaches itself to the parent. A rejection is logged, and the parent link
        // stays set.
        _parent.addWidgetComponent(this);
      } catch (IllegalActionException  e) {
        Emit.out("Error. Unable to add component to parent because: " + e);
      }
    }
  }

  /**************************************************************************************************
  * Standard message response shared by all components.
  * Returns true if the message has been handled.
  */

  protected boolean parseSubMsg(String cmd, String val) {
    // Commands return true even when they have no effect, such as no component yet or an
    // unparsable color. They are consumed, not reported as unrecognized.
    if (cmd.equals("backcolor")) {
      JComponent co = getGuiComponent();
      if (co != null) {
        Color colr = RiString.getColor(val);
        if (colr != null) co.setBackground(colr);
      }
      return true;
    }
    // 'events' and 'name' are accepted here with no action, so the first pass removes them from
    // the map.
    if (cmd.equals("events")) {
    	return true;
    }
    if (cmd.equals("font")) {
      // The value holds three riri fields joined as "name-style-size", the form Font.decode reads.
      String[] sa = RiriSep.separateAtLevel(3,val);
      Font font = Font.decode(sa[0] + "-" + sa[1] + "-" + sa[2]);
      if (font != null) {
        JComponent co = getGuiComponent();
        if (co != null) co.setFont(font);
      }
      return true;
    }
    if (cmd.equals("forecolor")) {
      JComponent co = getGuiComponent();
      if (co != null) {
        Color colr = RiString.getColor(val);
        if (colr != null) co.setForeground(colr);
      }
      return true;
    }
    if (cmd.equals("frameratio")) {
      _frameRatio = val;
      return true;
    }
    if (cmd.equals("hovertext")) {
      JComponent co = getGuiComponent();
      if (co != null) {
        co.setToolTipText(val);
      }
      return true;
    }
    if (cmd.equals("hscroll")) {
      if (_scrollPane != null) {
        // A null value, or anything other than true/on/false/off, leaves the policy at as-needed.
        int policy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED;
        if (val != null) {
          if      (val.equalsIgnoreCase("true" ) || val.equalsIgnoreCase("on" )) {policy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS;}
          else if (val.equalsIgnoreCase("false") || val.equalsIgnoreCase("off")) {policy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER;}
        }
        _scrollPane.setHorizontalScrollBarPolicy(policy);
      }
      return true;
    }
    if (cmd.equals("identifier")) {
      // Registers this widget in the panel under its id, which later 'owner' lookups rely on.
      _widgetId = val;
      _rtPanel.addWidget(val,this);
      return true;
    }
    if (cmd.equals("name")) {
      return true;
    }
    if (cmd.equals("owner")) {
      setUpOwner(val);
      return true;
    }
    if (cmd.equals("selector")) {
      _selectorAttribute = val;
      return true;
    }
    if (cmd.equals("setrendering")) {
      setRiAttributesFrom(val);
      return true;
    }
    if (cmd.equals("setvarcolor")) {
      setVarColor(val);
      return true;
    }
    if (cmd.equals("vscroll")) {
      if (_scrollPane != null) {
        int policy = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED;
        if (val != null) {
          if      (val.equalsIgnoreCase("true" ) || val.equalsIgnoreCase("on" )) {policy = ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS;}
          else if (val.equalsIgnoreCase("false") || val.equalsIgnoreCase("off")) {policy = ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER;}
        }
        _scrollPane.setVerticalScrollBarPolicy(policy);
      }
      return true;
    }
    
    if (cmd.equals("checkformodified")) {
      // Only "true", in any case, turns the check on. Every other value turns it off.
      if (val.equalsIgnoreCase("true")) {
        _checkForModified = true;
      } else {
        _checkForModified = false;
      }
      return true;
    }

    // False lets an overriding subclass, or the leftover report in parse, deal with the command.
    return false;
  }

  /**************************************************************************************************
  * Designed to be overridden.
  */

  public boolean checkForModifications() {return false;}


  /**************************************************************************************************
  * Undoes the last edit recorded by the undo manager, if any.
  */

  public void doWidgetUndo() {
    if (_undoMgr == null) return;

    try {
      // canUndo is checked first. Any exception from the undo itself is logged, not thrown.
      if (_undoMgr.canUndo()) {
        _undoMgr.undo();
      } else {
        Emit.out("Nothing to undo");
      }
    } catch (Exception e) {
      Emit.out("Unable to perform undo because: " + e);
    }
  }

  /**************************************************************************************************
  * Redoes the last undone edit recorded by the undo manager, if any.
  */

  public void doWidgetRedo() {
    if (_undoMgr == null) return;

    try {
      // Same pattern as undo: nothing to redo is reported, and failures are logged.
      if (_undoMgr.canRedo()) {
        _undoMgr.redo();
      } else {
        Emit.out("Nothing to re-do");
      }
    } catch (Exception e) {
      Emit.out("Unable to perform re-do because: " + e);
    }
  }

  /**************************************************************************************************
  * Sends a system message. Used as a convenience for widgets that generate SMs (ex: buttons, etc.)
  */

  public void sendSm(String smDst, String smSrc, String smChannel, SmContent smc) {
    try {
      // Errors while building or sending the message are logged with a stack trace and never reach
      // the caller.
      byte[] smBytes = (new GuruSystemMessage(smDst, null, smChannel, smc).getAsRiriBytes());
      _rtPanel.sendSm(smBytes);
    } catch (Exception e) {
      Emit.out("RtWidget_: Error sending SM: " + e);
      e.printStackTrace();
    }
  }
  
  /**************************************************************************************************
  * Allow the widget to register the desire to listen on a channel, if the top window is a
  * WhiteboardApp.
  */
  
  public void registerSmReceiver(String smChannel, SmReceiver smReceiver) {
    // Registration happens only when the top window is a WhiteboardApp. Otherwise the call does
    // nothing.
    WbTopPanelInterface t = _rtPanel.getTopWindow();
    if (t instanceof WhiteboardApp) {
      ((WhiteboardApp)t).registerSmReceiver(smChannel, smReceiver);
    }
  }

} // End of class
