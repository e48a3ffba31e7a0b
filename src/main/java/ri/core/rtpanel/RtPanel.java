/*
 * Hosts a Swing panel whose widgets are built and updated from system messages sent by a model,
 * and reports user events back to that model. Messages arrive either as Guru content or as Pelvono
 * messages, and both are handed to the Swing event thread before parsing. Parsing sends each
 * top-level message to a handler (toppane, subpane, menu, dialog, command, and for Guru also
 * subscriber messages) or to the widget registered under that name. Outgoing events are built in
 * one of two formats, chosen by the parent window's isPelvono flag, and are addressed to the model
 * response address. The widget registry, selection groups, button groups, menu items and last
 * message source are shared state that these paths read and reset.
 */
package ri.core.rtpanel;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import ri.core.container.OrderedMap;
import ri.core.guru.GuruException;
import ri.core.guru.GuruHelper;
import ri.core.guru.sm.GuruSystemMessage;
import ri.core.guru.sm.SmContent;
import ri.core.panel.Emit;
import ri.core.panel.PanelUtil;
import ri.core.riri.RiriSep;
import ri.core.rtpanel.turtle.TurtleWidget;
import ri.core.util.Csv;
import ri.core.util.RiString;
import ri.core.util.Util;

import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;
import pelvono.util.GuruUtilities;

/**
* A panel that builds and hosts widgets described by system messages from a model,
* and sends widget events back to that model.
*/
public class RtPanel extends JPanel {

	/**
	 * Registry of widgets by id. Parsing uses it to route widget messages, event emission reports
	 * every entry's state from it, and lifecycle methods walk it in order.
	 */
	private RtWidgetMap _widgets = new RtWidgetMap();
	/**
	 * Destination channel for every event and action message sent to the model. It stays empty
	 * until setModelSmResponseAddress is called, and handleMsg_Unsubscribe compares incoming
	 * channels against it.
	 */
	private String _modelSmResponseAddress = "";
	private WbTopPanelInterface _parent;
	/**
	 * Window size in "width@height" character cells. The createview command falls back to "60@40"
	 * when this is still null.
	 */
	private String _windowSizeSetting = null;
	private static RiString EMPTY_RISTRING = new RiString("");
	/**
	 * Selection groups, keyed by the sorted, comma-joined ids of their members. The values hold
	 * the same ids as an array.
	 */
	private	HashMap<String, String[]> _selectionGroups = new HashMap<String, String[]>();
	/**
	 * Swing button groups by name, created on first use so that their buttons are mutually
	 * exclusive.
	 */
	private HashMap<String, ButtonGroup> _buttonGroups = new HashMap<String, ButtonGroup>();
	/**
	 * Source field of the last Guru or Pelvono message received. Outgoing Guru messages use it as
	 * their destination, with a fixed default when it is null.
	 */
	private String _smSrcFieldCsv = null;

	/**
	 * Cleared at the start of each command message that carries a non-empty argument.
	 */
	private ArrayList<JMenuItem> _menuItemsList = new ArrayList<JMenuItem>();
	private	HashMap<String, String> _cmdArgs = new HashMap<String, String>();
	/**
	 * Created lazily by the first addWindowResizeListener call, so a null value means no widget
	 * wants resize notices.
	 */
	private ArrayList<RtWidget_> _windowResizeListeners = null;
		
	// -------------------------------------------------------------------------
	// Constructor
	// -------------------------------------------------------------------------

	public RtPanel(WbTopPanelInterface parent) {
		// The component-event mask is needed so that processComponentEvent receives resize events
		// even though no ComponentListener is registered. The custom layout positions the widget
		// components.
		_parent = parent;
		enableEvents(AWTEvent.COMPONENT_EVENT_MASK);
		setLayout(new RtPanelLayout());
	}
	
	public boolean isPelvono() {
		return _parent.isPelvono();
	}

	public void setWindowSizeSetting(String s) {
		_windowSizeSetting = s;
	}
	public void addWindowResizeListener(RtWidget_ w) {
		// The list is allocated only on first registration. processComponentEvent checks it for
		// null before iterating.
		if (_windowResizeListeners == null)
			_windowResizeListeners = new ArrayList<RtWidget_>();
		_windowResizeListeners.add(w);
	}

	public void setCmdArg(String key, String s) {
		// Null or blank values are ignored, so an earlier value for the key is kept. For example,
		// createview with no dbpath leaves any previous "dbpath" unchanged.
		if ((s == null) || (s.toLowerCase().trim().length() == 0))
			return;
		_cmdArgs.put(key, s);
	}
	public String getCmdArg(String key) {
		// Returns null for keys that were never set, including keys whose only attempted values
		// were blank.
		if (!_cmdArgs.containsKey(key))
			return null;
		return (String)_cmdArgs.get(key);
	}
	
	public WbTopPanelInterface getTopWindow() {
		return _parent;
	}

	public void smUnsubscribe() {
		// Tells the model to drop this window's receive channel by sending an "unsubscribe"
		// message to the model response address. Failures are logged rather than rethrown, so
		// shutdown can continue.
		try {
			SmContent smc = new SmContent("unsubscribe", false);
			smc.newMsg();
			smc.addSubMsg(_parent.getSmReceiveChannel(), false);
			byte[] smBytes = (new GuruSystemMessage("00000000", null, _modelSmResponseAddress, smc)).getAsRiriBytes();
			_parent.sendSm(smBytes);
		}
		catch (Exception e) {
			String msg = "RtPanel. Error unsubscribing: " + e;
			Emit.out(msg);
			System.out.println(msg);
			e.printStackTrace();
		}
	}

	// -------------------------------------------------------------------------
	// Menu items and incoming messages
	// -------------------------------------------------------------------------
public ArrayList<JMenuItem> getMenuItemsList() {
	// Returns the live list rather than a copy, so changes made by callers are seen here, and the
	// clear in handleMsg_Command is seen by callers.
	return _menuItemsList;
}

public void receiveGuruSystemMessage(final GuruSystemMessage sm) {
	// Parsing is deferred to the Swing event thread because it creates and changes components. The
	// source field is stored first so that events emitted during parsing are addressed back to
	// this sender.
	SwingUtilities.invokeLater(new Runnable() {
		public void run() {
			_smSrcFieldCsv = sm.getAttributes().getSmSrcSepBy(',');
			parse(sm.getMessageContent());
		}});
}

public void receiveSystemMessage(final SystemMessage sm) {
	SwingUtilities.invokeLater(new Runnable() {
		public void run() {
			// Same thread hand-off as the Guru path. This path does not update the stored source
			// field; passSmToApp is the Pelvono entry that does.
			parsePelvono(sm);
		}});
}


	// -------------------------------------------------------------------------
	// Parsing
	// -------------------------------------------------------------------------

/**
* Handle each message of a Guru system message: top-level commands
* (toppane, subpane, menu, dialog, command, ...) or updates for a named widget.
*/
private void parse(SmContent smc) {

	//TODO: refactor to reduce code duplication with parsePelvono(SystemMessage sm)
	
	int msgCnt, subMsgCnt;
	String cmd, cmdOrig, arg;
	OrderedMap map;
	RtWidget_ w;

	// Each message is one command, and its first entry names the command. A single message may
	// carry several commands, which are handled in order; some handlers consume the messages that
	// follow by advancing ndxMsg.
	msgCnt = smc.getMsgCnt();
	for (int ndxMsg = 0; ndxMsg < msgCnt; ndxMsg++) {

		map = smc.getMsgAsOrderedMap(ndxMsg, true);
		// Empty or unreadable messages are skipped without logging.
		subMsgCnt = (map == null) ? 0 : map.size();
		if (subMsgCnt == 0)
			continue;

		// Message Name
		cmd = map.getKeyAtAsString(0);

		// Message Name value
		// For some messages the value of the name tag is
		// an argument (e.g. createView=<arg>).
		arg = map.getValueAtAsString(0);

		// Removing the name entry leaves only the command's settings in the map, which is what the
		// handlers and widget parsers expect.
		map.remove(0);		// remove message line  e.g. toppane=nrows=1,..

		// When the first entry has no key, its value is the command name and there is no argument.
		if (cmd == null) {
			cmd = arg;
			arg = null;
		}
			
		if (cmd == null) {
			Emit.out("RtPanel got a null cmd [" + map.toString() + "]");
			continue;
		}
		// The lower-cased name is matched against the built-in commands. The original spelling is
		// kept because widget ids are looked up case-sensitively.
		cmdOrig = cmd;
		cmd = cmd.toLowerCase();

		try {
			if (cmd.equals("toppane")) {
				handleMsg_TopPane(map);
			}
			else if (cmd.equals("subpane")) {
				handleMsg_SubPane(map);
			}
			else if (cmd.equals("menu")) {
				handleMsg_Menu(map);
			}
			else if (cmd.equals("dialog")) {
				// 1st attempt to get 2nd line of message: if it works, we have a 2-line Dialog msg.
				// If it doesn't work, go back to the 1-line dialog.
				OrderedMap dialogSettings = null;
				String dialogResponse = null;
				
				// A progress dialog is described entirely by this message. Every other dialog also
				// reads the next message as its settings, and the one after that as the response
				// channel.
				String dialogType = map.getValueAsStringIgnoreCase("type");
				if ((dialogType != null) && dialogType.equalsIgnoreCase("progress")) {
					dialogSettings = map;
				}
				else {
					try {
						dialogSettings = smc.getMsgAsOrderedMap(++ndxMsg, true);
					}
					catch (Exception e2) {
						// Found 1-line dialog. 
						dialogSettings = smc.getMsgAsOrderedMap(--ndxMsg, true);
					}
					try {
						dialogResponse = smc.getSubMsgAsStringFrom(++ndxMsg, 0);
					}
					catch (Exception e2) {
					}
				}
				DialogFactory.instance().handleMsg_Dialog(this, dialogSettings, dialogResponse, null);
			}
			else if (cmd.equals("command")) {
				handleMsg_Command(arg, map);
			}
			else if (cmd.equals("createsubscriber")) {
				// The subscriber channel comes from the next message and the parameters from the
				// one after. Advancing ndxMsg here stops those messages from being handled as
				// commands in later iterations.
				String subscriberChannel;
				subscriberChannel = (++ndxMsg < msgCnt) ? smc.getSubMsgAsStringFrom(ndxMsg, 0) : null;
				map = (++ndxMsg < msgCnt) ? smc.getMsgAsOrderedMap(ndxMsg, true) : null;
				handleMsg_CreateSubscriber(subscriberChannel, map);
			} 
			else if (cmd.equals("unsubscribe")) {
				// The channel to unsubscribe is read from the following message, which is then
				// skipped by the loop.
				String unsubscribeChannel = (++ndxMsg < msgCnt) ? smc.getSubMsgAsStringFrom(ndxMsg, 0) : null;
				handleMsg_Unsubscribe(unsubscribeChannel);
			}
		// Widget messages
		// ----------------
			else {
				// Any name that is not a built-in command is treated as a widget id. The widget
				// then parses the remaining entries as its own update.
				w = _widgets.getWidget(cmdOrig);	// case-preserved
				if (w == null) {
					Emit.out("RtPanel: Unrecognized cmd or widget [" + cmdOrig + "] [" + map.toString() + "]");
					continue;
				}
				w.parse(map);
			}
		}
		catch (Exception e) {
			// An exception affects only this one message; the loop goes on with the next.
			Emit.out("RtPanel: Exception [" + e + "] msg [" + map + "]");
			e.printStackTrace();
		}
	}
}

/**
 * Handles Pelvono messages with the same dispatch as parse, reading one ordered map at a time
 * until the message has none left. It has no subscriber commands, and it takes the dialog response
 * from the message source.
 */
private void parsePelvono(SystemMessage sm) {

	int subMsgCnt;
	String cmd, cmdOrig, arg;
	OrderedMap map;
	RtWidget_ w;
	SmOmap nextOmap = null;
	
	while ((nextOmap = sm.nextOmap()) != null) {

		// Each Pelvono ordered map is wrapped as an OrderedMap so the same handlers and widget
		// parsers can be reused.
		map = new OrderedMap(nextOmap);
		
		subMsgCnt = (map == null) ? 0 : map.size();
		if (subMsgCnt == 0)
			continue;

		// Message Name
		cmd = map.getKeyAtAsString(0);

		// Message Name value
		// For some messages the value of the name tag is
		// an argument (e.g. createView=<arg>).
		arg = map.getValueAtAsString(0);

		map.remove(0);		// remove message line  e.g. toppane=nrows=1,..

		if (cmd == null) {
			cmd = arg;
			arg = null;
		}
			
		if (cmd == null) {
			Emit.out("RtPanel got a null cmd [" + map.toString() + "]");
			continue;
		}
		cmdOrig = cmd;
		cmd = cmd.toLowerCase();

		try {
			if (cmd.equals("toppane")) {
				handleMsg_TopPane(map);
			}
			else if (cmd.equals("subpane")) {
				handleMsg_SubPane(map);
			}
			else if (cmd.equals("menu")) {
				handleMsg_Menu(map);
			}
			else if (cmd.equals("dialog")) {
				OrderedMap dialogSettings = null;
				String dialogResponse = null;
				String dialogType = map.getValueAsStringIgnoreCase("type");
				// A dialog message with any "type" entry carries its own settings. Without one,
				// the next map in the message is used as the settings. In both cases the response
				// channel is the message's source.
				if (dialogType != null) {
					dialogSettings = map;
					dialogResponse = sm.getSource();
				}
				else {
					try {
						dialogSettings = new OrderedMap(sm.nextOmap());
					} catch (Exception e2) {}
					try {
						dialogResponse = sm.getSource();
					} catch (Exception e2) {}
				}
				DialogFactory.instance().handleMsg_Dialog(this, dialogSettings, dialogResponse, sm);
			}
			else if (cmd.equals("command")) {
				handleMsg_Command(arg, map);
			}
		// Widget messages
		// ----------------
			else {
				w = _widgets.getWidget(cmdOrig);	// case-preserved
				if (w == null) {
					Emit.out("RtPanel: Unrecognized cmd or widget [" + cmdOrig + "] [" + map.toString() + "]");
					continue;
				}
				w.parse(map);
			}
		}
		catch (Exception e) {
			Emit.out("RtPanel: Exception [" + e + "] msg [" + map + "]");
			e.printStackTrace();
		}
	}
}

	// -------------------------------------------------------------------------
	// handle Top-level SM types
	// -------------------------------------------------------------------------

private void handleMsg_TopPane(OrderedMap map) {
	// The top pane always uses the TopPane widget class. Any "class" entry is removed so the
	// widget does not see it as a setting.
	String rtClassName = "TopPane";
	map.remove(map.getIndexForIgnoreCase("class"));
	RtWidget_ widget = RtWidget_.createWidgetFor(this, rtClassName);
	if (widget == null) {
		Emit.out("RtPanel: Unable to create a Widget of type [" + rtClassName + "]");
		return;
	}
	// A new top pane replaces the whole view. Old components are hidden and removed, and the
	// widget, selection-group and button-group registries are emptied before the new widget parses
	// its settings, so nothing from the previous view stays reachable by id.
	PanelUtil.showComponentsOf(this, false);	// first hide old results
	this.removeAll();
	_widgets.clear();
	_selectionGroups.clear();
	_buttonGroups.clear();
	widget.parse(map);
}

private void handleMsg_SubPane(OrderedMap map) {
	// Unlike toppane and menu, a subpane must name its widget class. Without a "class" entry the
	// message is logged and dropped.
	String rtClassName = map.getValueAsString("class");
	if (rtClassName == null) {
		Emit.out("RtPanel: Missing required element for subPane: no 'class' element found in [" + map + "]");
		return;
	}
	map.remove(map.getIndexForIgnoreCase("class"));
	RtWidget_ widget = RtWidget_.createWidgetFor(this, rtClassName);
	if (widget == null) {
		Emit.out("RtPanel: Unable to create a Widget of type [" + rtClassName + "]");
		return;
	}
	widget.parse(map);
}

private void handleMsg_Menu(OrderedMap map) {
	String rtClassName = "Menu";
	map.remove(map.getIndexForIgnoreCase("class"));
	// Menus are built by the Menu widget class. After parsing, the widget's context menu is set up
	// from the parsed entries.
	RtWidget_ widget = RtWidget_.createWidgetFor(this, rtClassName);
	if (widget == null) {
		Emit.out("RtPanel: Unable to create a Widget of type [" + rtClassName + "]");
	}
	else {
		widget.parse(map);
		widget.setupContextMenu();
	}
}

private void handleMsg_Menu(SmOmap map) {
	
	// Converts a Pelvono ordered map into an OrderedMap for the Menu widget. The map's name
	// becomes the first key with no value, and the remaining string key/value pairs are read in
	// order until the map reports its end.
	RtWidget_ widget = RtWidget_.createWidgetFor(this, "Menu");
	OrderedMap om = new OrderedMap(true);
	om.put(map.getName(),null);
	while (!map.atEnd()) {
		om.put(map._contents.getString(),(String)(map._contents.getObject()));
	}
	
	widget.parse(om);
}

private void handleMsg_Command(String arg, OrderedMap map) {
	try {
		// The command's name is its argument, such as "createView,dbpath=...". The map holds any
		// extra settings.
		if ((arg == null) || (arg.length() == 0)) {
			Emit.out("RtPanel handleMsg_Command(): Got no command [" + map + "]");
			return;
		}

		if (arg.equalsIgnoreCase("close")) {
			doCloseDown();
		}
				
		_menuItemsList.clear();
		// The argument is split as CSV, and only the first field selects the command. For example,
		// "createView,dbpath=/data" selects "createView".
		String[] args = Csv.toArray(arg);
		int alen = (args == null) ? 0 : args.length;
		String command = (alen > 0) ? args[0] : "";

	// createView
	// ----------
		if (command.equalsIgnoreCase("createview")) {
			// Optional ',dbpath=' argument
			String dbpath = null;
			// The dbpath is everything after the first ",dbpath=" (8 characters). For
			// "createView,dbpath=/data" that gives "/data". Because of the p > 0 test, a match at
			// the very start of the argument is not used.
			int p = arg.indexOf(",dbpath=",0);
			if (p > 0)
				dbpath = arg.substring(p + 8, arg.length());
			setCmdArg("dbpath", dbpath);

			// check for top menu items:
			ArrayList<RtWidget_Menu> topMenusList = new ArrayList<RtWidget_Menu>();
			// Top-level menu widgets are collected in registry order, and their order decides the
			// order of the menus in the bar.
			Iterator<RtWidget_> iter1 = _widgets.orderedWidgets();
			RtWidget_ widget;
			while(iter1.hasNext()) {
				widget = iter1.next();
				if ((widget instanceof RtWidget_Menu) && ((RtWidget_Menu)widget).isTopMenu())
					topMenusList.add((RtWidget_Menu)widget);
			}
			if (topMenusList.size() > 0)
				setupMenuBar(topMenusList);
			Window parentWindow = PanelUtil.getWindowFor(this);
			if (_windowSizeSetting == null)
				_windowSizeSetting = "60@40";
			// Layout is validated before sizing so that setWindowSize can measure the real gap
			// between the window and this panel.
			if (_windowSizeSetting != null) {
				parentWindow.validate();				
				setWindowSize(this, _windowSizeSetting);
			}
								
			// Each widget gets its create-view action before the panel becomes visible, and its
			// post-visible step only after validate and setVisible. Widgets that need real
			// on-screen sizes rely on this order.
			Iterator<String> iter = _widgets.keySet().iterator();
			while (iter.hasNext()) {
				widget = _widgets.getWidget(iter.next().toString());
				widget.doCreateViewAction();
			}
			invalidate();
			parentWindow.validate();
			setVisible(true);
			iter = _widgets.keySet().iterator();
			while (iter.hasNext()) {
				widget = _widgets.getWidget(iter.next().toString());
				widget.doPostVisibleInitialize();
			}
		}
	// subscribe
	// ---------
		else if (command.equals("subscribe")) {
			// "viewname" is preferred, with "view" as the fallback key.
			String viewName = map.getValueAsStringIgnoreCase("viewname");
			if (viewName == null)
				viewName = map.getValueAsStringIgnoreCase("view");
			String id = map.getValueAsStringIgnoreCase("identifier");
	
			// Opens a separate whiteboard that subscribes to the named view. It inherits this
			// panel's message source field and echo mode.
			String[] cmdLineArgs = {"-sm", id, "subscribe", "view=" + viewName, "MYCHANNEL"};
			new WhiteboardApp(false, _smSrcFieldCsv, cmdLineArgs, _parent.smEchoMode());
		}
	// top
	// ---
		else if (command.equals("top")) {
			// Raising the window only works when the parent is a Frame; otherwise the command is
			// silently ignored.
			if (_parent instanceof Frame) {
				GuruHelper.doZorderTopFor((Frame)_parent);
			}
		}
		else {
			Emit.out("RtPanel: Unrecognized command msg '" + arg + "' [" + map + "]");
		}
	}
	catch (Exception e) {
		Emit.out("RtPanel: Error in command msg '" + arg + "': [" + map + "]: " + e );
		Emit.out("Stack Trace: " + Util.getStackTrace(e));
		e.printStackTrace();
	}
	return;
}

private void handleMsg_CreateSubscriber(String subscriberChannel, OrderedMap parameters) {
	// A missing or empty channel name is logged and ignored. Otherwise a new whiteboard is
	// launched with arguments built from the channel and parameters, using "MYCHANNEL" as the
	// default channel name.
	if ((subscriberChannel == null) || (subscriberChannel.length() == 0)) {
		Emit.out("RtPanel handleMsg_CreateSubscriber(): Got no subscriber channel name [" + parameters + "]");
		return;
	}
	// MYCHANNEL is passed as the default channel name
	
	String[] cmdLineArgs = DbManager.makeCmdLineArray(subscriberChannel, parameters, "MYCHANNEL");
	try {
		new WhiteboardApp(false, _smSrcFieldCsv, cmdLineArgs, _parent.smEchoMode());
	}
	catch (Exception e) {
		Emit.out("RtPanel: Error handling 'create subscriber' msg for '" + subscriberChannel + "' [" + parameters + "]: " + e );
		e.printStackTrace();
	}
}

private void handleMsg_Unsubscribe(String unsubscribeChannel) {
	if ((unsubscribeChannel == null) || (unsubscribeChannel.length() == 0)) {
		Emit.out("RtPanel handleMsg_Unsubscribe(): Got no unsubscriber channel name. Ignored");
		return;
	}
	// Only an unsubscribe for this panel's own model closes it down. For example, if the model
	// address is "m1", an unsubscribe for "m2" is logged and ignored.
	if (!unsubscribeChannel.equals(_modelSmResponseAddress)) {
		Emit.out("RtPanel handleMsg_Unsubscribe(): Got unsubscribe message from " + unsubscribeChannel + ". But my model is " + _modelSmResponseAddress + ". Ignored");
		return;
	}

	doCloseDown();
}

	// -------------------------------------------------------------------------
	// Sending Events to the Model
	// -------------------------------------------------------------------------

	protected void emitSmForSelectionEvent(RtWidget_ eventWidget, Object selectionEvent) {
		// A list or table selection. It carries no menu pick, content or mouse event.
		emitSmForEvent(eventWidget, selectionEvent, null, null, null);
	}

	protected void emitSmForMenuAction(RtWidget_ eventWidget, RiString menuPick, String content) {
		emitSmForEvent(eventWidget, null, menuPick, content, null);
	}
	
	protected void emitSmForSelectionEvent(RtWidget_ eventWidget, TurtleWidget selectionEvent, String mouseEventName) {
		// Turtle events report the turtle's name as the selection, together with the mouse event
		// name.
		emitSmForEvent(eventWidget, selectionEvent.getName(), null, null, mouseEventName);
	}
	
	protected void emitSmForEvent(RtWidget_ eventWidget, Object selectionEvent, RiString menuPick, String content, String mouseEventName) {
	
		// In Pelvono mode the same event is encoded as a CBOR ordered map. The rest of this method
		// builds the Guru text form.
		if (_parent.isPelvono()) {
			emitSmForPelvonoEvent(eventWidget, selectionEvent, menuPick, content, mouseEventName);
			return;
		}
		
		// selectionEvent: may be String, RiString, or null
		// menuPick: may be RiString or null
		// content: may be String or null
		// mouseEvent: may be String or null
		
		String myChannel = _parent.getSmReceiveChannel();
		// Widgets that are not in the registry are reported with the id "unknown".
		String widgetId = _widgets.getIdForWidget(eventWidget);
		if (widgetId == null)
			widgetId = "unknown";

		// The message starts with "event", followed by key=value entries. For example, a click on
		// widget "list1" sent from channel "c7" gives "event", "widget=list1", "channel=c7", then
		// "selection=...".
		SmContent smc = new SmContent();
		smc.addSubMsg("event", false);
		smc.addSubMsg("widget=" + widgetId, false);
		smc.addSubMsg("channel=" + myChannel, false);
		if (selectionEvent != null) {
			if (selectionEvent instanceof RiString)
				smc.addSubMsg("selection=" + ((RiString)selectionEvent).emitSelfAsString(), false);
			else
				smc.addSubMsg("selection=" + selectionEvent.toString(), false);
		}
		if (menuPick != null)
			smc.addSubMsg("selection=" + menuPick.emitSelfAsString(), false);

		if (content != null)
			smc.addSubMsg("content=" + content, false);
		
		if (mouseEventName != null)
			smc.addSubMsg("mouse=" + mouseEventName, false);
		
		// The widget's selector attribute, when present, lets the model route the event.
		String selectorAttribute = eventWidget.getSelectorAttribute();
		if (selectorAttribute != null)
			smc.addSubMsg("selector=" + selectorAttribute, false);
		
		if (mouseEventName != null)
			smc.addSubMsg("mouse=" + mouseEventName, false);

		// Attributes for events outside the widget
		Iterator<String> iter = _widgets.keySet().iterator();
		// Every registered widget adds its current selection as "selection<id>=value". For a
		// widget "tree" whose selection is "a/b", that is "selectiontree=a/b". Each widget's
		// attribute values, already in key=value form, are then appended as they are. The model
		// therefore receives the whole panel state with each event.
		while (iter.hasNext()) {

			// Get widget's current selection
			Object which = iter.next();
			String id = (which == null) ? null : which.toString();
			RtWidget_ w = _widgets.getWidget(id);
			if (w == null)
				continue;
			
			Object selectn = w.getSelection();
			if (selectn != null) {
				if (selectn instanceof RiString)
					smc.addSubMsg("selection" + id + "=" + ((RiString)selectn).emitSelfAsString(), false);
				else
					smc.addSubMsg("selection" + id + "=" + selectn.toString(), false);
			}

			// Get widget's current attribute set
			HashMap<String, Object> list;
			list = w.getAttributes();
			if (list == null)
				continue;
			for (Iterator<String> keys = list.keySet().iterator(); keys.hasNext(); ) {
				String key = keys.next();
				Object keyval = list.get(key);
				if (keyval != null) {
					if (keyval instanceof RiString)
						smc.addSubMsg(((RiString)keyval).emitSelfAsString(), false);
					else
						smc.addSubMsg(keyval.toString(), false);
				}
			}
		}
		
		// Send the SM
		String dst = (_smSrcFieldCsv == null) ? "00000000" : _smSrcFieldCsv;
		String src = null;
		String toChannel = _modelSmResponseAddress;
		try {
			byte[] smBytes = (new GuruSystemMessage(dst, src, toChannel, smc)).getAsRiriBytes();
			_parent.sendSm(smBytes);
		}
		catch (Exception ex) {
			Emit.out("RtPanel: Error sending event SM for widget " + widgetId + ": " + ex);
			ex.printStackTrace();
		}
	}
	protected void emitSmForPelvonoEvent(RtWidget_ eventWidget, Object selectionEvent, RiString menuPick, String content, String mouseEventName) {
	
		// selectionEvent: may be String, RiString, or null
		// menuPick: may be RiString or null
		// content: may be String or null
		// mouseEvent: may be String or null
		
		String widgetId = _widgets.getIdForWidget(eventWidget);
		if (widgetId == null)
			widgetId = "unknown";

		SystemMessage sm = new SystemMessage(_modelSmResponseAddress, "action", null, _parent.getSmReceiveChannel());

		SmCborBuffer buffer = sm.getPayload();

		buffer.startOmap("event");
		
		buffer.put("widget", widgetId);
		buffer.put("channel", _parent.getSmReceiveChannel());
		
		if (selectionEvent != null) {
			if (selectionEvent instanceof RiString)
				buffer.put("selection", ((RiString)selectionEvent).emitSelfAsString());
			else {
				// Only the key is written here; insertArrayOrString then writes the value as
				// either a string or an array.
				buffer.put("selection");
				insertArrayOrString(buffer,selectionEvent);
			}
		}
		if (menuPick != null)
			buffer.put("selection", menuPick.emitSelfAsString());

		if (content != null)
			buffer.put("content", content);
		
		if (mouseEventName != null)
			buffer.put("mouse", mouseEventName);
		
		String selectorAttribute = eventWidget.getSelectorAttribute();
		if (selectorAttribute != null)
			buffer.put("selector", selectorAttribute);
		
		if (mouseEventName != null)
			buffer.put("mouse", mouseEventName);

		// Attributes for events outside the widget
		Iterator<String> iter = _widgets.keySet().iterator();
		while (iter.hasNext()) {

			// Get widget's current selection
			String id = iter.next();
			RtWidget_ w = _widgets.getWidget(id);
			if (w == null)
				continue;
			
			Object selectn = w.getSelection();
			if (selectn != null) {
				if (selectn instanceof RiString)
					buffer.put("selection" + id, ((RiString)selectn).emitSelfAsString());
				else {
					buffer.put("selection" + id);
					insertArrayOrString(buffer,selectn);
				}
			}

			// Get widget's current attribute set
			HashMap<String, Object> list;
			list = w.getAttributes();
			if (list == null)
				continue;
			for (Iterator<String> keys = list.keySet().iterator(); keys.hasNext(); ) {
				String key = keys.next();
				Object keyval = list.get(key);
				if (keyval != null) {
					// attribute values are "key=value" strings
					String s = (keyval instanceof RiString) ? ((RiString)keyval).emitSelfAsString() : keyval.toString();
					// Attributes are stored as "key=value" strings and are split at the first "="
					// only. For example, "mode=a=b" becomes key "mode" and value "a=b", and "flag"
					// becomes key "flag" with value "".
					String[] kv = s.split("=", 2);
					buffer.put(kv[0], (kv.length > 1) ? kv[1] : "");
				}
			}
		}
		
		// Closes the "event" ordered map before sending; every start call must be matched by end
		// for the payload to be well formed.
		buffer.end();
		
		// Send the SM
		_parent.sendSm(sm);
	}

private void insertArrayOrString(SmCborBuffer buffer, Object selectn) {
	
	// The selection is treated as a String. If its first byte is 30, it is split on that byte into
	// a CBOR array of strings; otherwise it is written as one string. For example, bytes
	// 30,'a',30,'b' become the array ["a","b"], because ririToArray skips the leading separator.
	byte[] tmp = GuruUtilities.asBytes((String)selectn);
	if ((tmp.length > 0) && (tmp[0] == 30)) {
		
		byte[][] list = ririToArray(tmp,30);
		buffer.startArray();
		for (int i = 0; i < list.length; i++)
			buffer.put(GuruUtilities.asString(list[i]));
		buffer.end();
		
	} else
		buffer.put(selectn.toString());
}

protected void emitActionSm(RtWidget_ eventWidget, String[] keys, StringBuilder values) {
	// Sends an "action" message (as opposed to an "event"), holding the widget id, optional
	// selector, key names and values. In Pelvono mode it is encoded as CBOR instead of Guru text.
	if (_parent.isPelvono()) {
		emitSmForAction(eventWidget, keys, values);
		return;
	}
	_parent.getSmReceiveChannel();
	String widgetId = _widgets.getIdForWidget(eventWidget);
	if (widgetId == null)
		widgetId = "unknown";

	// Create SM
	SmContent smc = new SmContent();
	smc.addSubMsg("action", false);
	smc.addSubMsg("widget=" + widgetId, false);
	String selectorAttribute = eventWidget.getSelectorAttribute();
	if (selectorAttribute != null)
		smc.addSubMsg("selector=" + selectorAttribute, false);
	StringBuilder theKeys;
	// Each key is prefixed with "~". For example, keys {"name","age"} give "keys=~name~age".
	if (keys != null) {
		theKeys = new StringBuilder();
		for (String keyName : keys)
			theKeys.append("~").append(keyName);
		smc.addSubMsg("keys=" + theKeys, false);
	}

	// With keys, the values go under "selection="; without keys, the values are sent as they are,
	// as a complete entry.
	if (values != null) {
		if (keys == null)
			smc.addSubMsg(values.toString(), false);
		else
			smc.addSubMsg("selection=" + values, false);
	}
	String dst = (_smSrcFieldCsv == null) ? "00000000" : _smSrcFieldCsv;
	String src = null;
	String toChannel = _modelSmResponseAddress;
	try {
		byte[] smBytes = (new GuruSystemMessage(dst, src, toChannel, smc)).getAsRiriBytes();
		_parent.sendSm(smBytes);
	}
	catch (Exception ex) {
		Emit.out("RtPanel: Error sending event SM for widget " + widgetId + ": " + ex);
		ex.printStackTrace();
	}
}

protected void emitSmForAction(RtWidget_ eventWidget, String[] keys, StringBuilder values) {

	_parent.getSmReceiveChannel();
	String widgetId = _widgets.getIdForWidget(eventWidget);
	if (widgetId == null)
		widgetId = "unknown";

	// Create SM
	SystemMessage sm = new SystemMessage(_modelSmResponseAddress, "action", null, _parent.getSmReceiveChannel());
	// Builds the Pelvono form as an "action" ordered map. Keys become an array, and the
	// "~"-separated values become another array.
	SmCborBuffer buffer = sm.getPayload();
	
	buffer.startOmap("action");
	buffer.put("widget", widgetId);
	
	String selectorAttribute = eventWidget.getSelectorAttribute();
	if (selectorAttribute != null)
		buffer.put("selector", selectorAttribute);

	if (keys != null) {
		buffer.put("keys");
		buffer.startArray();
		for (int i=0; i< keys.length; i++)
			buffer.put(keys[i]);
		buffer.end();
	}
	
	if (values != null) {
		// Values are split on "~". For example, "x~y~z" becomes ["x","y","z"]. Without keys, the
		// array follows the previous entry directly, with no "selection" key.
		String[] list = values.toString().split("~");		
		if (keys != null)
			buffer.put("selection");
		buffer.startArray();
		for (int i=0; i<list.length; i++)
			buffer.put(list[i]);
		buffer.end();
	}
	buffer.end();
	
	// Send the SM
	_parent.sendSm(sm);
}

public void emitSmForDialogEvent(String selector, String value, String cookie, String responseChannel) {

	// Answers a dialog to the given response channel, not to the model address. The message
	// carries the selector, this window's channel, the chosen value and the cookie that was passed
	// in.
	String myChannel = _parent.getSmReceiveChannel();

	// Create SM
	SmContent smc = new SmContent();
	smc.addSubMsg("event", false);
	smc.addSubMsg("selector=" + selector, false);
	smc.addSubMsg("channel=" + myChannel, false);
	// A leading U+FEFF byte-order mark is removed from the value before it is sent.
	if (value.startsWith("\uFEFF"))
		smc.addSubMsg("selection=" + value.substring(1), false);
	else
		smc.addSubMsg("selection=" + value, false);
	smc.addSubMsg("cookie=" + cookie, false);

	// Attributes of the top pane of the Whiteboard that submitted the request.
	RtWidget_ widget = getWidgetNamed("top");
	HashMap<String, Object> list = null;
	if (widget != null)
		list = widget.getAttributes();
	
	if (list != null) {
		for (Iterator<String> keys = list.keySet().iterator(); keys.hasNext(); ) {
			String key = keys.next();
			Object keyval = list.get(key);
			if (keyval != null) {
				if (keyval instanceof RiString)
					smc.addSubMsg(((RiString)keyval).emitSelfAsString(), false);
				else
					smc.addSubMsg(keyval.toString(), false);
			}
		}
	}
	
	// Send the SM
	String dst = (_smSrcFieldCsv == null) ? "00000000" : _smSrcFieldCsv;
	String src = null;
	String toChannel = responseChannel;
	try {
		byte[] smBytes = (new GuruSystemMessage(dst, src, toChannel, smc)).getAsRiriBytes();
		_parent.sendSm(smBytes);
	}
	catch (Exception ex) {
		Emit.out("RtPanel: Error sending event SM for Dialog (selector=" + selector + ", value=" + value + ", cookie=" + cookie + "): " + ex);
		ex.printStackTrace();
	}
}

public void sendSm(byte[] bytes) {
	// Send failures are printed and swallowed, so callers get no error.
	try {
		_parent.sendSm(bytes);
	}
	catch (GuruException e) {
		e.printStackTrace();
	}
}

public void emitPelvonoSmForDialogEvent(String selector, String value, String cookie, String responseChannel, SystemMessage sm) {

	// Pelvono dialog answers are built as a reply to the original dialog message, so the routing
	// comes from that message.
	SystemMessage reply = sm.replyFrom(_parent.getSmReceiveChannel(), "action",null);

	SmCborBuffer buffer = reply.getPayload();
	
	buffer.startOmap("event");

	// The selector is written under both "widget" and "selector".
	buffer.put("widget", selector); // old name
	
	buffer.put("selector", selector);
	
		buffer.put("channel", _parent.getSmReceiveChannel());
	
	if (value.startsWith("\uFEFF"))
		buffer.put("selection", value.substring(1));
	else
		buffer.put("selection", value);
	
	// The "cookie" key and its value are written as two separate puts.
	buffer.put("cookie");
	buffer.put(cookie);

	// Attributes of the top pane of the Whiteboard that submitted the request.
	RtWidget_ widget = getWidgetNamed("top");
	HashMap<String, Object> map = null;
	if (widget != null)
		map = widget.getAttributes();
	
	if (map != null) {
		for (Iterator<String> keys = map.keySet().iterator(); keys.hasNext(); ) {
			String key = keys.next();
			Object keyval = map.get(key);
			if (keyval != null) {
				// The top widget's attribute values are cast to String and split at the first "=",
				// as in emitSmForPelvonoEvent.
				String[] kv = ((String)keyval).split("=", 2);
				buffer.put(kv[0], (kv.length > 1) ? kv[1] : "");
			}
		}
	}
	buffer.end();
	
	_parent.sendSm(reply);

}

	public SystemMessage sendSyncSm(SystemMessage sm) {
		return _parent.sendSyncSm(sm);
	}

	public boolean sendSm(SystemMessage sm) {
		return _parent.sendSm(sm);
	}

	public void passSmToApp(final SystemMessage sm) {
		
		// Like receiveSystemMessage, but it also records the message source, so later Guru-format
		// replies are addressed to it.
		final SystemMessage msg = sm;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				_smSrcFieldCsv = msg.getSource();
				parsePelvono(msg);
			}});
	}

	// -------------------------------------------------------------------------
	// Misc Support
	// -------------------------------------------------------------------------

	public void addWidget(String id, RtWidget_ w) {
		// Registers a widget under an id. Parsing routes messages by this id, and events report
		// it.
		_widgets.add(id, w);
	}

	public RtWidget_ getWidgetNamed(String id) {
		return _widgets.getWidget(id);
	}

	String getIdForWidget(RtWidget_ w) {
		return _widgets.getIdForWidget(w);
	}

	public void setModelSmResponseAddress(String s) {
		_modelSmResponseAddress = s;
	}

	public void setRtTitle(String label) {
		// Sets the title of the window that contains this panel.
		PanelUtil.setTitleForEnclosingWindow(this, label);
	}

	// -------------------------------------------------------------------------
	// Menu Setup
	// -------------------------------------------------------------------------

private void setupMenuBar(ArrayList<RtWidget_Menu> topMenusList) {
	
	// Builds a Swing menu bar from the top-level menu widgets and installs it on the parent
	// window. Each menu widget becomes one menu, and each of its actions becomes one item.
	int len = (topMenusList == null) ? 0 : topMenusList.size();
	if (len == 0)
		return;
	
	JMenuBar menuBar = new JMenuBar();
	_parent.setJMenuBar(menuBar);

	for (int i = 0; i < len; i++) {
		RtWidget_Menu menuWidget = topMenusList.get(i);
		String title = menuWidget.getMenuTitle();
		ArrayList<RiString> menuEvents = menuWidget.getMenuActions();
		RtWidget_[] actionHandlers = menuWidget.getActionHandlers();
		
		int ahlen = (actionHandlers == null) ? 0 : actionHandlers.length;

		JMenu aMenu = new JMenu(title);
		menuBar.add(aMenu);
		int eventCnt = (menuEvents == null) ? 0 : menuEvents.size();
		for (int j = 0; j < eventCnt; j++) {
			JMenuItem menuItem = new JMenuItem(((menuEvents.get(j)).getString()));
			aMenu.add(menuItem);
			// Handlers match actions by index, and actions beyond the handler array get none. For
			// example, with 3 actions and 2 handlers, the third item's clicks are sent to the
			// model.
			RtWidget_ actionHandler = (j < ahlen) 
					? actionHandlers[j] 
					: null;
			menuItem.addActionListener(new MenuWidgetActionListener(menuWidget, (menuEvents.get(j)), actionHandler));
		}
	}
}

/**
 * Inner class, so an item without a handler can emit a selection event through the enclosing panel
 * on behalf of its menu widget.
 */
class MenuWidgetActionListener implements ActionListener {
	
	private RtWidget_Menu _menuWidget;
	private RiString _selectionEvent;
	private RtWidget_ _actionHandler = null;

	public MenuWidgetActionListener(RtWidget_Menu menuWidget, RiString action, RtWidget_ actionHandler) {
		_menuWidget = menuWidget;
		_selectionEvent = action;
		_actionHandler = actionHandler;
	}
	
	public void actionPerformed(ActionEvent e) {

		// The tag on the action's RiString decides where the click goes when there is no local
		// handler.
		Integer actionTag = _selectionEvent.getTag();
		if (_actionHandler != null) {
			_actionHandler.handleMenuAction(_selectionEvent, actionTag);
		}
		else {
			switch (actionTag) {
			default:
				// tags from 2000 up are sent to the model
				if (actionTag >= 2000)
					emitSmForSelectionEvent(_menuWidget, _selectionEvent);
				else
					Emit.out("Error: Unrecognized Context Menu action: " + _selectionEvent + " (" + actionTag + ")");
				break;
			}
		}
	}
}

	// -------------------------------------------------------------------------
	// WhiteboardApp Setup
	// -------------------------------------------------------------------------

public static void setWindowSize(JComponent co, String windowSzString) {
	try {
		// The size string is "width@height" in character cells. The window is sized from the
		// font's "H" width and line height, plus the space that the window frame and other
		// components take beyond this panel.
		String[] sa = Csv.toArray(windowSzString, '@');
		int wd = Integer.parseInt(sa[0]);
		int ht = Integer.parseInt(sa[1]);
		double ratio = (double)wd/ht;
		Window parentWindow = PanelUtil.getWindowFor(co);
		Font font = co.getFont();
		Graphics g = co.getGraphics();
		if (g == null)
			g = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB).getGraphics();
		FontMetrics fontMetrics = g.getFontMetrics(font);
		// Character width is at least 10 pixels, so a very small or missing font still gives a
		// usable window.
		int charWd = fontMetrics.stringWidth("H");
		int charHt = fontMetrics.getHeight();
		if (charWd < 10)
			charWd = 10;
		Dimension parentSz = parentWindow.getSize();
		Dimension thisSz = co.getSize();
		// A panel that has not been laid out may report a tiny size. It is treated as at least
		// 400x300 so the measured frame overhead is not overstated.
		if (thisSz.width < 400)	// default sizes used when Component is not yet visible
			thisSz.width = 400;
		if (thisSz.height < 300)
			thisSz.height = 300;
		int deltaWd = (parentSz.width - thisSz.width);
		int deltaHt = (parentSz.height - thisSz.height);
		if (deltaWd < 0)
			deltaWd = 0;
		if (deltaHt < 0)
			deltaHt = 0;
		// The final height is the width divided by the cell ratio. For example, with "60@40", a
		// 10-pixel character width and no extra space, the width is 600 and the height is 600 /
		// 1.5 = 400.
		int newSzWd = wd * charWd + deltaWd;
		int newSzHt = ht * charHt + deltaHt;
		newSzHt = (int)(newSzWd / ratio);
		Dimension newSz = new Dimension(newSzWd, newSzHt);
		// Each side is capped at 80% of the screen. For example, on a 1000-pixel-high screen the
		// height is at most 800.
		Dimension scnSz = Toolkit.getDefaultToolkit().getScreenSize();
		if (newSz.width > (scnSz.width * 8 / 10))
			newSz.width = (scnSz.width * 8 / 10);
		if (newSz.height > (scnSz.height * 8 / 10))
			newSz.height = (scnSz.height * 8 / 10);
		
		parentWindow.setSize(newSz);
		// Moves the window back so that its bottom-right corner stays on screen after the resize.
		Point p = parentWindow.getLocation();
		if ((p.x + newSz.width) > scnSz.width)
			p.x = scnSz.width - newSz.width;
		if ((p.y + newSz.height) > scnSz.height)
			p.y = scnSz.height - newSz.height;

		parentWindow.setLocation(p);
	}
	catch (Exception e) {
		// Bad size strings, a missing window or font problems are logged, and the window keeps its
		// current size.
		Emit.out("RtPanel: Unable to set Whiteboard size because: " + e);
		Emit.out("Stack Trace: " + Util.getStackTrace(e));
	}
}

	// -------------------------------------------------------------------------
	// Selection groups
	// -------------------------------------------------------------------------

/**
* Find a selectionGroup for the passed widget. Return null if none found.
*/
public RtWidget_[] getAndClearSelectionGroupFor(RtWidget_ w) {
	// Returns the first group, in map order, that contains this widget, with its member ids
	// resolved through the registry. The group is removed, so a second call for any of its members
	// finds nothing.
	Iterator<String> iter = _selectionGroups.keySet().iterator();
	String thisId = getIdForWidget(w);
	if (thisId == null)
		return null;
	while (iter.hasNext()) {
		String csvKey = iter.next();
		String[] widgetIds = _selectionGroups.get(csvKey);
		int len = (widgetIds == null) ? 0 : widgetIds.length;
		for (int i = 0; i < len; i++) {
			if (thisId.equals(widgetIds[i])) {
				// Removing while iterating is safe here only because the method returns at once,
				// before the iterator is used again.
				_selectionGroups.remove(csvKey);
				RtWidget_[] widgets = new RtWidget_[len];
				for (int j = 0; j < len; j++) {
					widgets[j] = getWidgetNamed(widgetIds[j]);
				}
				return widgets;
			}
		}
	}
	return null;
}

public void addToSelectionGroup(String widgetId, String selectionGroupMembers) {
	// Members are split at separator level 3 and joined with the widget's own id. Duplicates and
	// empty ids are dropped.
	String[] members = RiriSep.separateAtLevel(3, selectionGroupMembers);
	HashSet<String> set = new HashSet<String>();
	if ((widgetId != null) && (widgetId.length() > 0))
		set.add(widgetId);
	for (int i = members.length - 1; i >= 0; i--) {
		if ((members[i] != null) && (members[i].length() > 0))
			set.add(members[i]);
	}
	Object[] sorted = set.toArray();
	// Sorting makes the key independent of order. For example, id "b" with members "c" and "a"
	// gives the key "a,b,c". Any widget in the group that declares the same set replaces the entry
	// instead of adding a duplicate.
	java.util.Arrays.sort(sorted);
	StringBuffer sb = new StringBuffer();
	int len = sorted.length;
	String[] widgetIds = new String[len];
	for (int i = 0; i < len; i++) {
		String s = sorted[i].toString();
		widgetIds[i] = s;
		if (i != 0)
			sb.append(',');
		sb.append(s);
	}
	String csvName = sb.toString();
	_selectionGroups.put(csvName, widgetIds);
}

	// -------------------------------------------------------------------------
	// ButtonGroup (exclusive buttons)
	// -------------------------------------------------------------------------

public void addToButtonGroup(RtWidget_ w, String buttonGroupName) {
	// Groups are created by name on first use, so buttons that share a name become mutually
	// exclusive.
	ButtonGroup buttonGroup = _buttonGroups.get(buttonGroupName);
	if (buttonGroup == null) {
		buttonGroup = new ButtonGroup();
		_buttonGroups.put(buttonGroupName, buttonGroup);
	}
	JComponent guiComp = w.getGuiComponent();
	if (guiComp == null)
		return;
	try {
		// A component that is not an AbstractButton throws ClassCastException here. The error is
		// logged, and the widget is left out of the group.
		buttonGroup.add((AbstractButton)guiComp);
	}
	catch (Exception e) {
		String cname = (guiComp == null) ? "null" : guiComp.getClass().getName();
		String id = (w == null) ? "(null)" : w._widgetId;
		Emit.out("Error adding widget '" + id + "' to selection group. Expecting a 'button' type, got '" + cname + "': " + e);
		return;
	}
}
	
	// -------------------------------------------------------------------------	
	// Lifecycle
	// -------------------------------------------------------------------------

	public void doCloseDown() {
		// Closes every widget first and then asks the parent window to exit.
		closeDownAllWidgets();
		_parent.doExit(null, false);
	}

	public void closeDownAllWidgets() {
		// Widgets close in registry order before the registry is emptied.
		Iterator<RtWidget_> iter = _widgets.orderedWidgets();
		RtWidget_ w;
		while (iter.hasNext()) {
			w = iter.next();
			w.closeDown();
		}
		_widgets.clear();
	}

	/**
	* Returns true if widgets have unsaved changes. Calls their checkForModifications()
	* method.
	*/
	public boolean checkForModifications() {
		// Stops at the first widget that reports unsaved changes.
		Iterator<RtWidget_> iter = _widgets.orderedWidgets();
		RtWidget_ w;
		while (iter.hasNext()) {
			w = iter.next();
			if (w.checkForModifications())
				return true;
		}
		return false;
	}

	// -------------------------------------------------------------------------
	// Window Resize
	// -------------------------------------------------------------------------

	@Override
	protected void processComponentEvent(ComponentEvent e) {
		super.processComponentEvent(e);
		// Only resize events are forwarded. They reach every registered widget in the order the
		// widgets registered.
		if (e.getID() != ComponentEvent.COMPONENT_RESIZED)
			return;
		
		if (_windowResizeListeners == null)
			return;
		for (RtWidget_ w : _windowResizeListeners) {
			w.containerWindowResized();
		}
	}
	
	// -------------------------------------------------------------------------
	// RiriSep
	// -------------------------------------------------------------------------
	
	/**
	 * Return an array of byte arrays representing the passed Riri string, separated by sepBy.
	 * The parts are the original parts of the string--no modification is done.
	 * 
	 * Returns null for a null or empty input. Without separators, returns a single-element array.
	 * 
	 * Two sequential separators indicate an empty byte array--a blank string.
	 * 
	 * @param sepBy the separator byte
	 */
	
	public static byte[][] ririToArray(byte[] s, int sepBy) {
		if (s == null)
			return null;
		int strLen = s.length;
		if (strLen == 0)
			return null;
	//--- count the fields
		int i;
		int whichString, start, stop, fieldCnt;
		// Counts fields as separators plus one, ignoring byte 0. For example, [A,30,B] with
		// separator 30 gives 2 fields.
		fieldCnt = 1;
		start = stop = 0;
		for (i = 1; i < strLen; i++) {	// zero-th byte can't be a separator
			if (s[i] == sepBy)
				fieldCnt++;
		}
		byte[][] outArray = new byte[fieldCnt][];
		if (fieldCnt == 0)
			return outArray;		// won't be null if fieldCnt == 0
	//--- check for and remove leading separator
	// check for leading separator that isn't meant to indicate a 'null' key,
	// but rather the start of a string: e.g. 20 30Azathoth 30AlHazred as opposed to 30Azathoth 30AlHazred
		if (s[0] == sepBy) {
			start = 1;
			stop = 1;
		}
	//--- handle single field: remove leading separator if present.
	// Does not modify s[0] separator state
		if (fieldCnt == 1) {
			outArray[0] = Arrays.copyOfRange(s, start, s.length);
			return outArray;
		}
	//---- handle multiple values
		whichString = 0;
		i = start;
		byte[] sb = null;
		boolean done = false;
		do {
			boolean loopDone = false;
			do {
				// Scans to the next separator or the last byte. On the last byte, stop moves past
				// it unless it is itself a separator. For example, [A,30,B] copies [0,1) as "A",
				// then [2,3) as "B".
				if ((i >= strLen - 1) || (s[i] == sepBy)) {
					stop = i;
					loopDone = true;
					if (i >= strLen - 1) {
						done = true;
						if (s[i] != sepBy)	// handle last string without trailing separator: stop = i + 1
							stop = i + 1;
					}
				}
				i++;
			} while (!loopDone);
	
			sb = Arrays.copyOfRange(s, start, stop);
			
			outArray[whichString++] = sb;
			// starting at char after separator
			start = stop + 1;
			loopDone = false;
		} while (!done);
	// add empty string if s ends with a separator
		if (s[strLen - 1] == sepBy)
			outArray[whichString] = new byte[0];
		return outArray;
	}

	//================================ Compatibility ================================

	public void addSubscription(String channel) {
		// Adds the channel through the parent window.
		_parent.addSubscription(channel);
	}
	
}
