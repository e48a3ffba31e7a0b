/*
 * Runs a small Swing window that registers with a Guru manager and watches system messages on the
 * "whiteboard" and "database" channels. A "createsubscriber" command on either channel starts a
 * WhiteboardApp or DatabaseApp in this JVM. Messages on other channels are passed to the
 * BrownSocket when it is connected. DatabaseApps are kept in a concurrent map keyed by subscriber
 * channel, so a second request for a channel is ignored and the entry is dropped when that app
 * reports its exit. Stdout can be redirected to a size-capped file, GuruAgent can be toggled from
 * the menu, and old .sqlite files can be purged at most once an hour.
 */
package ri.core.rtpanel;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import org.sqlite.SQLiteJDBCLoader;

import ri.core.container.OrderedMap;
import ri.core.dbase.DatabaseApp;
import ri.core.guru.GuruAccess;
import ri.core.guru.GuruException;
import ri.core.guru.GuruHelper;
import ri.core.guru.GuruMgr;
import ri.core.guru.GuruMgrListener;
import ri.core.guru.sm.GuruSystemMessage;
import ri.core.guru.sm.SmContent;
import ri.core.guruagent.GuruAgent_NEW;
import ri.core.panel.AboutBox;
import ri.core.panel.Emit;
import ri.core.riri.Ripload;
import ri.core.riri.RiriApp;
import ri.core.riri.RiriAppExitListener;
import ri.core.util.Delay;
import ri.core.util.StdoutLogger;
import ri.core.util.StringManip;
import ri.tool.smbridge.LogItemsDialog;
import ri.tool.smbridge.LogItemsPanel;

/**
 * Monitors the database for Worksheets.
 *
 */
public class DbManager extends JFrame implements RiriApp, GuruMgrListener, RiriAppExitListener
{
  //***************************************

  private static final String _appVersionNo = "74";
  /**
   * Used with _appVersionNo to work out the launch CID in doReconnect. It also appears in the
   * window title.
   */
  private static final String _appPartNo = "GRMTB32A";

  // Set "true" to run GuruAgent on startup of DbManager
  private boolean _runGuruAgent = false;

  //***************************************

  /** Whether stdout/stderr is redirected to file on startup. */
  private static final boolean START_WITH_CONSOLE_REDIRECTED = true;

  /** Reference to GUI so the text can be changed. */
  private JCheckBoxMenuItem _menuRedirStdout;

  /** Watches the specified debug output file and purges when appropriate. */
  private StdoutLogger _stdoutLogger =
     new StdoutLogger("DbManager","DbManager_stdout.txt",10000000); // limit to 10 megs

  //***************************************
  //***** Variables for launching other applications

  private static final Integer WHITEBOARD = Integer.valueOf(0);
  /**
   * _channelNames and _channelIndices are parallel arrays: the name at position i maps to the
   * index at position i, and launchinSameProcess picks the application by that index.
   */
  private static final Integer DATABASE   = Integer.valueOf(1);
  /**
   * Names must be lower case, because receiveGuruSystemMessage lowercases the incoming channel
   * before the lookup.
   */
  private static String[] _channelNames = {"whiteboard", "database"};
  private static Integer[] _channelIndices = {WHITEBOARD, DATABASE};

  /**
   * Static but filled by the constructor. Until a DbManager is built, no channel is recognised.
   */
  private static HashMap<String, Integer> _channelMap = new HashMap<String, Integer>();

  /**
   * Null when running standalone. This choices the Exit/Hide label, whether the Emit text area is
   * shown, and what doExit does.
   */
  private Object _parent = null;
  private BrownSocket _brownSocket;
  private GuruMgr _guru = null;
  /**
   * The same instance drives the filters in displayIt and is handed to LogItemsDialog.
   */
  private LogItemsPanel _logItems = new LogItemsPanel();
  /**
   * -1 means no purge has run yet, so the first call to deleteDbFilesOlderThanNdays always goes
   * ahead.
   */
  private long _timeOfLastFilePurge = -1L;

  /**
   * Concurrent because entries are added on the message path and removed from the ririAppExited
   * callback.
   */
  private ConcurrentHashMap<String, DatabaseApp> _dbaseSubscriberChannels
    = new ConcurrentHashMap<String, DatabaseApp>();

  private GuruAgent_NEW _guruAgent = null;
  private JCheckBoxMenuItem _menuGuruAgent = null;

  /**
   * Starts up this application. If a parent is supplied, then that parent will be used so the
   * applet can set up its a dynamic environment to view the screens.
   *
   * @param parent - pass the applet's JApplet or null when running stand alone as an application.
   * @param enableGui - true to display GUI on start
   */
  public DbManager(Object parent, boolean enableGui)
  {
    // Steps run in order: the channel map is filled, then the Guru connection is made, then the
    // GUI is built, then stdout is redirected, then the BrownSocket is created, then GuruAgent is
    // applied.
    Emit.out("In DBManager");

    _parent = parent;
    // Without this mask, processWindowEvent would not receive window events, so close requests
    // would skip the confirmation dialog.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    StringBuffer sb = new StringBuffer("Db Manager - "+_appPartNo);
    sb.append(": ");
    int cnt = _channelNames.length;
    // Builds the title and fills _channelMap in the same pass, e.g. "Db Manager - GRMTB32A:
    // whiteboard, database".
    for (int i=0; i<cnt; i++)
    {
      if (i>0) sb.append(", ");
      sb.append(_channelNames[i]);
      _channelMap.put(_channelNames[i], _channelIndices[i]);
    }

    setTitle(sb.toString());

    // Let's connect now
    doReconnect();

    guiInit();

    Dimension scrnSz = Toolkit.getDefaultToolkit().getScreenSize();
    setSize(400, 200);
    validate();

    Dimension sz = getSize();
    // Puts the 400x200 window at the bottom-right corner. On a 1920x1080 screen it lands at
    // x=1510, y=800, which is 10 pixels from the right and 80 from the bottom.
    setLocation(scrnSz.width -sz.width -10, scrnSz.height -sz.height -80 );

    // Support iconification on minimize button only when not loaded in an applet.
   if (parent == null) // Nothing to parent us ...must be a standalone application
    {
      if (!enableGui)
          setExtendedState(JFrame.ICONIFIED);

      setVisible(true);
      if (enableGui) setExtendedState(JFrame.ICONIFIED);
    }

    try
    {
      // This must run after guiInit, because _menuRedirStdout is only created in setupMenuBar. The
      // checkbox is synced to the starting state here.
      _stdoutLogger.doRedirect(START_WITH_CONSOLE_REDIRECTED);
      _menuRedirStdout.setSelected(START_WITH_CONSOLE_REDIRECTED);
      Emit.out("stdout/stderr redirected to file '"+_stdoutLogger.getRedirectPathname()+"'");
    }
    catch (Exception e){Emit.out("Error redirecting stdout/stderr: "+e);}

    // The socket is given this frame as its owner and is used for forwarding and disconnect.
    _brownSocket = new BrownSocket(this);

    setGuruAgentMode(_runGuruAgent);
  }

  /**
   * The menu bar goes first so the redirect checkbox exists before the constructor uses it.
   */
  private void guiInit()
  {
    setupMenuBar();

    getContentPane();
    getContentPane().setLayout(new BorderLayout());

    if (_parent == null)
    {
      // The Emit text area is only docked in the centre when standalone. The log-filter panel is
      // always added at the bottom.
      Component emit = Emit.checkoutTextArea(true);
      if (emit != null) getContentPane().add(emit, BorderLayout.CENTER);
      Emit.setTextAreaRows(8);
    }

    getContentPane().add(_logItems, BorderLayout.SOUTH);
  }

  private void setupMenuBar()
  {
    JMenuBar menuBar = new JMenuBar();
    JMenu menuFile = new JMenu("File");
    JMenu menuView = new JMenu("View");
    JMenu menuHelp = new JMenu("Help");

    setJMenuBar(menuBar);
    menuBar.add(menuFile);
    menuBar.add(menuView);
    menuBar.add(menuHelp);

    _menuRedirStdout = new JCheckBoxMenuItem("Redirect stdout (debug)");

    JMenuItem menuRedirFileClear = new JMenuItem("Clear stdout redirect log file");

    // The label shows the action that clicking will perform, not the current state.
    if(_runGuruAgent)
    {
        _menuGuruAgent = new JCheckBoxMenuItem("Disable GuruAgent", _runGuruAgent);
    }
    else
    {
        _menuGuruAgent = new JCheckBoxMenuItem("Enable GuruAgent", _runGuruAgent);
    }

    JMenuItem menuFileExit = new JMenuItem((_parent == null) ? "Exit" : "Hide");
    JMenuItem menuViewMessages = new JMenuItem("Message echo dialog");
    JMenuItem menuHelpAbout = new JMenuItem("About");

    menuFile.add(_menuRedirStdout);
    menuFile.add(menuRedirFileClear);
    menuFile.add(_menuGuruAgent);
    menuFile.addSeparator();
    menuFile.add(menuFileExit);
    menuView.add(menuViewMessages);
    menuHelp.add(menuHelpAbout);

    // Checking the item redirects stdout/stderr to the logger's file, and unchecking restores
    // them. A failed redirect is only reported, and the checkbox stays checked.
    _menuRedirStdout.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e)
      {
        if (_menuRedirStdout.isSelected())
        {
          try
          {
            _stdoutLogger.doRedirect(true);
            Emit.out("stdout/stderr redirected to file '"+_stdoutLogger.getRedirectPathname()+"'");
          }
          catch (Exception e2){Emit.out("Error redirecting stdout/stderr: "+e2);}
        }
        else
        {
          _stdoutLogger.unRedirect();
          Emit.out("stdout/stderr restored to normal");
        }
      }});

    // Reads the new checkbox state into _runGuruAgent, swaps the label to the opposite action,
    // then starts or stops the agent.
    _menuGuruAgent.addActionListener(new ActionListener(){
        public void actionPerformed(ActionEvent e)
        {
            _runGuruAgent = _menuGuruAgent.isSelected();

            if(_runGuruAgent)
            {
                _menuGuruAgent.setText("Disable GuruAgent");
            }
            else
            {
                _menuGuruAgent.setText("Enable GuruAgent");
            }

            setGuruAgentMode(_runGuruAgent);
        }
    });

    menuRedirFileClear.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e)
      {
        _stdoutLogger.clearOutputFile();
        Emit.out("stdout redirect log file cleared.");
      }});

    // Both the "Exit" and "Hide" labels go through the same confirmation in handleClosing.
    menuFileExit.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){handleClosing();}});

    menuViewMessages.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e)
      {
        // Launch a frame with the log items panel available so it can be set
        new LogItemsDialog(_logItems).setVisible(true);
      }});

    menuHelpAbout.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){doHelpAbout();}});
  }

  /**
   * Returns the shared filter panel that displayIt consults.
   */
  public LogItemsPanel getmsgLogMenu()
  {
      return _logItems;
  }

  /** Enable or disable GuruAgent */
  private void setGuruAgentMode(boolean enabled)
  {
    // The branch is chosen from the _runGuruAgent field, which the menu listener sets before
    // calling.
    if (_runGuruAgent == true)
    {
        Emit.out("Starting GuruAgent...");
        if(_guruAgent != null)
        {
            setGuruAgentMode(false);
        }
        // Starts a fresh agent.
        _guruAgent = new GuruAgent_NEW(false, true);
        _guruAgent.execute(null, null, true);

        Emit.out("GuruAgent enabled");
        System.out.println("GuruAgent enabled. "+new Date());
    }
    else if(_guruAgent != null)
    {
        // Shuts the agent down and waits one second before dropping the reference, so a later
        // start begins from a null agent.
        _guruAgent.closeDown();
        Delay.sleep(1000);
        _guruAgent = null;

        Emit.out("GuruAgent disabled");
        System.out.println("GuruAgent disabled. "+new Date());
    }
  }

  /**
   * Deletes all RIRI database files older than "daysBack" days.
   */
  public void deleteDbFilesOlderThanNdays(final int daysBack, final String dirWay)
  {
    final long timeNow = System.currentTimeMillis();

    // as this method is called a lot, only allow it to run every hour.
    long timeSinceLastPurge = timeNow - _timeOfLastFilePurge;
    // 3,600,000 ms. The timestamp is stored before the directory check, so a missing directory
    // also blocks retries for an hour.
    long timeBetweenPurges = (60*60*1000); // once an hour
    if((_timeOfLastFilePurge != -1) && (timeSinceLastPurge < timeBetweenPurges)) return;
    _timeOfLastFilePurge = timeNow;

    File directory = new File(dirWay);

    if(!(directory.exists()))
    {
      Emit.out("Error: unable to purge database files from "+dirWay+" because: directory does not exist");
      return;
    }

    // need a filter for files ending with the sqlite suffix
    FileFilter filter = new FileFilter()
    {
        public boolean accept(File file)
      {
          if(file.getName().endsWith(".sqlite"))
        {
          return true;
        }
        else
        {
          return false;
        }
      }
    };
    File[] listFiles = directory.listFiles(filter);

    long diff;

    int deleteCnt = 0;
    // Computed in long to avoid int overflow. For daysBack=7 it is 7*24*60*60*1000 = 604,800,000
    // ms. A file is deleted only if its age is strictly greater than this.
    long purgeTime = ((daysBack * 24L) * 60L) * 60L * 1000L;

    for (File listFile : listFiles)
     {
       diff = timeNow - listFile.lastModified();
       if(diff > purgeTime)
       {
         // delete
         if(listFile.delete())
         {
           deleteCnt++;
           Emit.out("Note: Deleted database file: "+listFile.getAbsolutePath()+" because: older than "+daysBack+" days");
         }
         else
         {
           Emit.out("Warning: Unable to delete old database file: "+listFile.getAbsolutePath()+" (dated "+new Date(listFile.lastModified())+")");
         }
       }
     }

    // A summary line is written only when three or more files were deleted. Each deletion is
    // already logged on its own.
    if(deleteCnt > 2)
    {
         Emit.out("    Deleted "+deleteCnt+" database files older than "+daysBack+" days from "+dirWay);
    }
  }

  //***************************************
  //***** Main Window Callbacks

  /** Called whenever user attempts to close this. */
  private void handleClosing()
  {
    // Index 0 is "Yes". Choosing "No" returns 1, and closing the dialog returns -1, so both keep
    // the window open. "No" is the default button.
    int answer = JOptionPane.showOptionDialog(this,
      "Closing this window my cause data to be lost.\n"+
      "Do you want to still close this window?",
      "Warning",
      JOptionPane.YES_NO_OPTION,
      JOptionPane.WARNING_MESSAGE,
      null,
      new String[] {"Yes", "No"},
      "No");

    if (answer == 0)
    {
      System.out.println("DbManager option: Quit");
      // Disconnects the BrownSocket and ends the JVM.
      ririExitApplication();
    }
    else
    {
      System.out.println("DbManager option: Don't Quit");
    }
  }

  /** Returns a description of how new applications are launched */
  private String getCreateSettingsString()
  {
    // Describes the launch mode. Launching is always in-process in launchinSameProcess.
    return "New applications will be launched in the same process";
  }

  //***************************************
  //***** Actions

  /** Logs the system message according to the selected log options */
  public void displayIt(String descrip, GuruSystemMessage sm)
  {
    // Nothing is built when there is no message or when the panel says to log nothing.
    if ((sm == null) || ( _logItems.logNothing())) return;

    StringBuffer sb = new StringBuffer(descrip);
    // Produces a prefix such as "RX[9:5:3]:" when time logging is on.
    if (_logItems.logTime()) sb.append('[').append(getTime()).append(']');
    sb.append(":");

    // Raw output takes precedence over raw-debug. The header, channel and message parts are only
    // used when neither raw mode is chosen, and they are appended in that order.
    if (_logItems.logRaw()) // user wants to see the raw RI messages
    {
      String s = new Ripload(sm.getAsRiriBytes()).toString();
      sb.append(s);
    }
    else if(_logItems.logRawDebug())
    {
        String s = new Ripload(sm.getAsRiriBytes()).toString();
        // The raw text is passed through StringManip.clean with a limit of 500 before it is
        // appended.
        sb.append(StringManip.clean(s.getBytes(), 0, s.length(), 500 ));
    }
    else
    {
      if (_logItems.logHdr()) sb.append(" |").append(sm.getAttributesAsString()).append('|');
      if (_logItems.logChan()) sb.append(' ').append(sm.getChannelAsString()).append(' ');
      if (_logItems.logMsg()) sb.append(sm.getMessagesAsString());
    }

    Emit.out(sb.toString());
  }

  /** Returns a formatted string containing the current time */
  private String getTime()
  {
    Calendar cc = Calendar.getInstance();
    int h = cc.get(Calendar.HOUR_OF_DAY);
    int m = cc.get(Calendar.MINUTE);
    int s = cc.get(Calendar.SECOND);
    // Fields are not zero-padded, so 09:05:03 is shown as "9:5:3".
    return ""+h+':'+m+':'+s;
  }

  /** Exits this application. */
  public void doExit()
  {
    // When standalone, ririExitApplication already calls System.exit, so the next line is reached
    // only if that exit does not happen. When hosted by a parent, the window is just hidden.
    if (_parent == null) // running stand alone
    {
      ririExitApplication();
      System.exit(0);
    }
    else setVisible(false);
  }

  /** Displays about box. */
  private void doHelpAbout()
  {
    ArrayList<String> msg = new ArrayList<String>();
    msg.add("Db Manager");
    msg.add("Monitors the database for Worksheets.");
    msg.add("Version: "+_appVersionNo);
    msg.add("Copyright Acme Labs (c) "+AboutBox.getYearStringFor(2015));
    msg.add("");
    msg.add("Listening for creation events on the following SM channels:");

    // Keys come from a HashMap, so the order in which channels are listed is not fixed.
    for (Iterator< String> iter = _channelMap.keySet().iterator(); iter.hasNext(); )
    {
      msg.add("        \""+iter.next()+'"');
    }

    msg.add("");
    msg.add("For example:");
    msg.add("        "+_channelNames[0]+" subscribe view=transcript response_channel");
    msg.add("Launches a "+_channelNames[0]+" (in the same jvm process)  with:");
    msg.add("    -sm response_channel subscribe view=transcript MYCHANNEL");
    msg.add("And");
    msg.add("        "+_channelNames[0]+"_np launches it in a separate jvm process.");

    // message, URL to open
    new AboutBox(this, msg.toArray(), null);
  }

  //***************************************
  //***** Riri Callbacks

  /** This is called by the Riri framework on the event section */
  public void ririExitApplication()
  {
    System.out.println("Db Manager RIRI Exit. "+new Date());
    // The BrownSocket is closed before the process ends. Any exception from System.exit is
    // swallowed.
    _brownSocket.disconnect();
    try { System.exit(0); } catch (Exception e) {}
  }

  /** This is called by the Riri framework on the event section */
  public void ririUserChanged(String cid) { }

  /** This is called by the Riri framework on the event section */
  public void ririZorderTop() { GuruHelper.doZorderTopFor(this); }

  //***************************************
  //***** Sending and Receiving System Messages

  /** Broadcasts the SystemMessage through Guru.
      Returns true if successful, false if unsuccessful. */
  public boolean systemMessageBroadcast(GuruSystemMessage sm)
  {
    // Returns false both when there is no Guru connection and when the broadcast throws a
    // GuruException. The error is logged only in the second case.
    if(_guru != null)
    {
      try { _guru.systemMessageBroadcast(sm); return true; }
      catch (GuruException e)
      {
        Emit.out("DbMgr Bridge: Error Sending SM "+sm+": "+e);
        return false;
      }
    }
    else
    {
        return false;
    }
  }

  /** Invoked when a SystemMessage is recieved. */
  public void receiveGuruSystemMessage(GuruSystemMessage sm)
  {
    if(sm == null)
    {
      return;
    }

    // The channel is lowercased so matching against _channelMap ignores case. A null channel finds
    // no entry and falls through to forwarding.
    String toChannel = sm.getChannelAsString();
    toChannel = (toChannel == null)
                ? null : toChannel.toLowerCase();

    Integer launchNdx = _channelMap.get(toChannel);

    if(launchNdx != null)
    {
      Emit.err("DbManager got SM: ["+sm+"]");
      Emit.out("dbMgr toChannel="+toChannel);
      Emit.out("Creating a "+toChannel);

      SmContent smc = sm.getMessageContent();
      // Expected layout: sub-message 0 is the command, sub-message 1 is the subscriber channel,
      // and message 2 is an ordered parameter map. Missing parts become null.
      int msgCnt = (smc == null) ? 0 :smc.getMsgCnt();

      String cmd = (msgCnt > 0)
                   ? smc.getSubMsgAsStringFrom(0,0)
                   : null;
      String subscriberChannel = (msgCnt > 1)
                                 ? smc.getSubMsgAsStringFrom(1,0)
                                 : null;
      OrderedMap parameters = (msgCnt > 2)
                              ? smc.getMsgAsOrderedMap(2, true)
                              : null;
      // An optional "channel" parameter becomes the last command-line argument. When it is absent,
      // makeCmdLineArray uses "MYCHANNEL".
      String channelToUse = (parameters == null)
                           ? null
                           : parameters.getValueAsString("channel");

      // Messages on a watched channel with any other command are ignored and are not forwarded.
      if((cmd != null) && cmd.equalsIgnoreCase("createsubscriber"))
      {
        // A subscriber channel is required. It is the response channel and also the key for
        // duplicate checks.
        if((subscriberChannel == null) || (subscriberChannel.length() == 0))
        {
          Emit.err("SmLauncher CreateSubscriber: Got no subscriber channel name. Ignored (parameters="+parameters+")");
          return;
        }

        String[] cmdLineArgs = makeCmdLineArray(subscriberChannel, parameters, channelToUse);

        // Launch failures are logged together with the argument line that was tried, and are not
        // rethrown.
        try{launchinSameProcess(launchNdx, cmdLineArgs, subscriberChannel);}
        catch(Exception e)
        {
          Emit.out("SmLauncher: Unable to launch application of type "+toChannel+" using ["+
                           getAsSpaceDelimitedString(cmdLineArgs)+"] because: "+e.getMessage());
        }
      }
    }
    else if(_brownSocket.isConnected())
    {
      _brownSocket.systemMessageBroadcast(sm);
    }
  }

  //***************************************
  //***** launchinSameProcess

  /**
   * Same process launch for Whiteboard and Database.
   *
   * @param launchNdx
   * @param cmdLineArgs
   */
  private void launchinSameProcess(Integer launchNdx, String[] cmdLineArgs,
                                   String subscriberChannel) throws DbLaunchException
  {
    try
    {
      // WhiteboardApp instances are not tracked, so several can run on the same subscriber
      // channel.
      if(launchNdx.equals(WHITEBOARD))
      {
        new WhiteboardApp(false, null, cmdLineArgs, false);
        // don't think we have to hold on to references
      }
      else if(launchNdx.equals(DATABASE))
      {
        // don't start two instances for same subscribechannel
        if(_dbaseSubscriberChannels.containsKey(subscriberChannel))
        {
          Emit.out("Request to create Database app ignored because: duplicate subscriber channel");
        }
        else
        {
          DatabaseApp dbApp = new DatabaseApp(null, cmdLineArgs, false);
          dbApp.addRiriAppExitListener(this);
          _dbaseSubscriberChannels.put(subscriberChannel, dbApp);
        }
      }
      else
      {
        throw new DbLaunchException("Unknown application type");
      }
    }
    catch (DbLaunchException e) { throw e; }
    catch(Exception e)
    {
      throw new DbLaunchException(e.toString());
    }
  }

  //***************************************
  //***** Other Utilities

  /** Determines if sqlite driver is loaded */
  static public synchronized boolean sqliteConnected()
  {
    try
    {
      // Loads the SQLite JDBC driver class, then reports whether it runs in native mode. A missing
      // class or any other exception gives false.
      Class.forName("org.sqlite.JDBC");
      return SQLiteJDBCLoader.isNativeMode();
    }
    catch (Exception e){ return false;}
  }

  /**
   * Called when a DbaseSubscriber exits
   */
  public void ririAppExited(RiriApp exitingApp)
  {
    if(exitingApp == null)
    {
      return;
    }

    // Keys are copied into a list first so entries can be removed while scanning.
    Enumeration<String> keysEnum = _dbaseSubscriberChannels.keys();
    ArrayList<String> keysList = new ArrayList<String>();

    while(keysEnum.hasMoreElements())
    {
      keysList.add(keysEnum.nextElement());
    }

    for(String channel : keysList)
    {
      DatabaseApp app = _dbaseSubscriberChannels.get(channel);

      // Matching is by identity. Every channel mapped to the exiting app is removed.
      if(app == exitingApp)
      {
        _dbaseSubscriberChannels.remove(channel);
        Emit.out("DbManager notes that DatabaseApp (subscriber channel="+channel+") exited.");
      }
    }
  }

  /**
   * Creates a cmd line string array that can be passed to a Java app's
   * .main method for display convenience
   *
   * @param subscriberChannel
   * @param parameters
   * @param channelToUse
   * @return individual string args; to be send to thisapp.main
   */
  public static String[] makeCmdLineArray(String subscriberChannel, OrderedMap parameters, String channelToUse)
  {
      // Always five arguments, e.g. subscriberChannel "resp" with no parameters and no
      // channelToUse gives ["-sm", "resp", "subscribe", "", "MYCHANNEL"].
      String[] cmdLineArgs = new String[5];
      cmdLineArgs[0] = "-sm";
      cmdLineArgs[1] = subscriberChannel;
      cmdLineArgs[2] = "subscribe";

      StringBuffer sbParams = new StringBuffer();
      int mapLen = (parameters == null) ? 0 : parameters.size();
      // Parameter entries are joined with commas in map order, each taken from getKeyValueAt. A
      // null or empty map leaves argument 3 as an empty string.
      for(int i=0; i<mapLen; i++)
      {
        if(i != 0) sbParams.append(',');
        sbParams.append(parameters.getKeyValueAt(i));
      }

      cmdLineArgs[3] = sbParams.toString();
      cmdLineArgs[4] = (channelToUse == null) ? "MYCHANNEL" : channelToUse;

      return cmdLineArgs;
  }

  /**
   * Make a single string:"arg0 arg1 arg2"...
   *
   * @param sa
   * @return the args separated by spaces, quoted where they contain a space
   */
  public static String getAsSpaceDelimitedString(String[] sa)
  {
      StringBuffer sb = new StringBuffer();
      int argsLen = (sa == null) ? 0 : sa.length;

      for(int i=0; i<argsLen; i++)
      {
          String s = sa[i];

          // Arguments that contain a space are wrapped in double quotes, so ["a", "b c"] becomes:
          // a "b c". A null array gives "".
          if(s.indexOf(' ') >= 0)
          {
              sb.append('"').append(s).append('"');
          }
          else
          {
              sb.append(sa[i]);
          }

          // The separator is added after every argument except the last, so there is no trailing
          // space.
          if(i!=(argsLen-1)) sb.append(' ');
      }
      return sb.toString();
  }

  //*******************************************************

  /** These are for guru manager listener stuff */
  public void guruMgrClosed(GuruMgr guru)
  {
    // Both a close and a reconnect of the Guru manager lead to a full re-registration.
    doReconnect();
  }

  public void guruMgrReconnected(GuruMgr guru)
  {
    doReconnect();
  }

  //*******************************************************
  //****** Local Guru Access

  private void doReconnect()
  {
    // The old reference is always cleared. Registration is tried first, with the shared instance
    // as a fallback, and nothing else runs if both give null.
    _guru = null;
    if(_guru == null)
    {
        _guru = GuruAccess.hookupAndRegister(this, "Db Manager", false);
    }

    if(_guru == null)
    {
      _guru = GuruAccess.instance();
    }
    if(_guru == null)
    {
       return;
    }

    // Derived from the part number and version number, and used only for the log line below.
    String launchCID = GuruHelper.getLaunchCidFor(_guru, DbManager._appPartNo, DbManager._appVersionNo);

    // for error reporting
    try{_guru.getPipeClient().setOriginalSessionId(_guru.attributeQuery("SMCLIENT").getVal());}
    catch(GuruException ge) {}

    Emit.out("Db Manager Launch CID: "+launchCID);

    try
    {
      // Turns on system-message delivery so that receiveGuruSystemMessage is called. A failure is
      // logged but does not stop the listener registration below.
      _guru.enableSM(true);

      Emit.out("Db Manager listening on sm channels: "
               + StringManip.convertToString(_channelMap.keySet().iterator()));
    }
    catch(Exception e)
    {
      Emit.err("Error enabling SM: "+e);
      e.printStackTrace();
    }

    // force command connection never to timeout
    GuruAccess.setInactivityTimeout(_guru, 0);
    // Registering here is what routes guruMgrClosed and guruMgrReconnected back into this method.
    _guru.addGuruMgrListener(this);
  }

  //*******************************************************
  //****** Overridden AWT Handlers

  /** Handles closing of this window. */
  protected void processWindowEvent(WindowEvent e)
  {
    // Closing goes through the confirmation dialog instead of the default frame handling. All
    // other window events reach the superclass.
    if (e.getID() == WindowEvent.WINDOW_CLOSING) handleClosing();
    else super.processWindowEvent(e);
  }

  //--------------------------------------------------
  //---- Main --------------------------------------------
  //--------------------------------------------------
  /**  Starts up the application in stand-alone mode. */
  public static void main(String[] args)
  {
    boolean enableGui = true;
    try
    {
      int len = (args == null) ? 0 : args.length;
      String cmd;
      for(int i=0; i<len; i++)
      {
        cmd = (args[i] == null) ? "" : args[i].toLowerCase();

        // Any argument ending in "nogui", in any case (e.g. "-NoGui"), starts with the GUI
        // disabled.
        if(cmd.endsWith("nogui"))
        {
          enableGui = false;
        }
      }
    }
    catch (Exception e) {Emit.out("Error reading command line parameters: "+e.getMessage());}

    // No parent is passed, so the frame runs in standalone mode.
    new DbManager(null, enableGui);
  }
}
