package ri.core.dbase;

import java.io.File;
import java.io.FileFilter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

import ri.core.container.OrderedMap;
import ri.core.guru.GuruAccess;
import ri.core.guru.GuruException;
import ri.core.guru.GuruMgr;
import ri.core.guru.GuruMgrListener;
import ri.core.guru.sm.GuruSystemMessage;
import ri.core.guru.sm.SmContent;
import ri.core.panel.Emit;
import ri.core.riri.Ripload;
import ri.core.riri.RiriApp;
import ri.core.riri.RiriAppExitListener;
import ri.core.rtpanel.DbManager;
import ri.core.util.Csv;
import ri.core.util.RiNumC;

/**
* Executes SqlLite queries on the files specified in a System Message (Sm).
* The command line is: -sm [channel] [content] [key=value csv msg ...] [reply channel]
* The last arg is the channel on which this app listens for incoming Sm's (MYCHANNEL keeps the generated one).
*/
public class DatabaseApp implements RiriApp, GuruMgrListener
{
    /**
     * -1 means no purge has run yet, so the first call always purges.
     */
    private long _timeOfLastFilePurge = -1;
    // Current application version.
    private final static String _appVersionNo = "1";
    private String pathChk = null;
    private String _smReceiveChannel = null; // Channel we listen to for incoming Sm's.
    private String _cmdlineSM = null; // Sm passed on command line, to (re)start a subscription.
    private boolean _smEchoMode = false;
    private String dBaseNameChk = null;
    private String dbPath = null;
    private static int _instanceCntr = 0;
    private int _instanceNdx = -1;

    // Functionality related to database queries/actions.
    private SmDbHandler _smDbHandler = new SmDbHandler();

    // We keep the last SQLLite connection open on the last file used, as it saves a lot of open/close overhead.
    // Occasionally, we get queries from a different td file (random polls), so we maintain a list of open connections.
    private HashMap<String, Connection> _connections = new HashMap<String, Connection>();

    // Interested party notification.
    private ArrayList<RiriAppExitListener> _exitListeners = new ArrayList<RiriAppExitListener>();
    // System message action thread.
    private Thread _smActionThread = null;
    private LinkedList<GuruSystemMessage> _smQueue = new LinkedList<GuruSystemMessage>();
    
    // ==================================================== CONSTRUCTOR ====================================================
    /**
    * Constructor. <br>
    * @param smDstFieldCsv Destination field for the system message to be sent.
    * @param args Command line args in full text form: command [args]. For example: -sm [sm string]
    * @param smEchoMode true prints debug-info SM's. Meaning, system message sent and received.
    */
    public DatabaseApp(String smDstFieldCsv, String[] args, boolean smEchoMode)
    {
    _smEchoMode = smEchoMode;
    // Pre-increment numbers instances from 1; the index only labels log output.
    _instanceNdx = ++_instanceCntr;
    // Build the receive channel and cmd line Sm.
    _smReceiveChannel = "db_"+(new RiNumC());
    String cmdLine = DbManager.getAsSpaceDelimitedString(args);
    _cmdlineSM = cmdLine;
    // Hook up to local Guru and enable SM.
    doReconnect(true);
    // Send the command-line Sm.
    boolean isOk = executeCommandlineArgs(smDstFieldCsv);

    Emit.out("SmDatabase["+_instanceNdx+"]. Version "+_appVersionNo+", channel "+_smReceiveChannel);
    if (!isOk)
    Emit.out("Error. Initialization Failed (issuing SM: "+_cmdlineSM+").");
    }
    
    // ==================================================== METHODS ========================================================
    private boolean executeCommandlineArgs(String smDstFieldCsv)
    {
    // Args are rejoined and split on spaces, so no single arg may contain a space.
    String [] cmdLineArgs = Csv.toArray(_cmdlineSM, ' ');
    int argCnt = (cmdLineArgs == null) ? 0 : cmdLineArgs.length;
    int argNdx = 0;
    if (argCnt < 1)
    return false;
    // The command and passed parameter.
    String cmd = cmdLineArgs[argNdx++].toLowerCase();
    if (cmd.equals("-sm")) // Sm request
    {
    // The channel to send to, then the content.
    String toChannel = cmdLineArgs[argNdx++];
    SmContent smc = new SmContent(cmdLineArgs[argNdx++], true);
    
    // Add each message, picking up the source path and database name from its key=value csv.
    while (argNdx < argCnt-1)
    {
    smc.newMsg();
    String msg = cmdLineArgs[argNdx++];

    String[] tmp = Csv.toArray(msg, ',');
    for (int j=0;j<tmp.length;j++)
    {
    // The last srcpath and database value seen in any message wins; these values are used later
    // when naming the database file.
    String[] keyVal = tmp[j].split("=");
    if (keyVal[0].equalsIgnoreCase("srcpath"))
    pathChk = keyVal[1];
    if (keyVal[0].equalsIgnoreCase("database"))
    dBaseNameChk = keyVal[1];
    }
    Emit.out("path: "+pathChk);
    Emit.out("dBaseName: "+dBaseNameChk);
    smc.addSubMsg(msg,true);
    }
    
    // Last arg is the requesters channel.
    if (argCnt > 0)
    {
    smc.newMsg();
    String msg = cmdLineArgs[argCnt-1];
    // Any value other than MYCHANNEL replaces the receive channel, and from then on only Sm's on
    // that channel are queued.
    if (msg != null && !msg.equalsIgnoreCase("MYCHANNEL"))
    _smReceiveChannel = msg;
    msg = _smReceiveChannel;
    smc.addSubMsg(msg,true);
    }
    
    // Send out the Sm.
    try
    {
    if (smDstFieldCsv == null)
    smDstFieldCsv = "00000000";
    sendSm(new GuruSystemMessage(smDstFieldCsv, null, toChannel, smc));
    return true;
    }
    catch (Exception e)
    {
    Emit.out("Error sending initial SM: "+e);
    e.printStackTrace();
    }
    return false;
    }

    // Commands other than "-sm" are not handled.
    return false;
    }

    /** Reconnect to the local guru and register/subscribe with it. */
    private void doReconnect(boolean verbose)
    {
    // Hook up to our private guru.
    GuruMgr guru = null;
    
    // A failed lookup is treated the same as a missing guru.
    try { guru = GuruAccess.instance("local"); } 
    catch (Exception e) {}
    
    if (guru == null)
    {
    if (verbose) Emit.out("SmDatabase["+_instanceNdx+"] unable to connect to local guru");
    return;
    }
    guru.addGuruMgrListener(this);
    guru.setSuperUserMode(true); // Privileged mode.
    // Register with guru and subscribe to system messages on a unique channel just for this app.
    // We turn inactivity timeouts off, as we have a shutdown sm, which we listen for, that ends notification.
    RiriApp riApplication = this;
    String buttonText = "Database on SM channel "+_smReceiveChannel;
    guru.registerRiriApp(riApplication, buttonText);
    GuruAccess.setInactivityTimeout(guru, 0);
    try { guru.enableSM(true); } // Allow system messages on our channel.
    catch (Exception e)
    {
    String errMsg = "SmDatabase["+_instanceNdx+"] Enabling of SM failed because "+e;
    if (verbose) Emit.out(errMsg);
    Emit.out("SmDatabase["+_instanceNdx+"] error enabling SM: "+errMsg);
    return;
    }
    if (verbose)
    Emit.out("SmDatabase["+_instanceNdx+"] Connected to local guru, SM is enabled.");
    }

    //===========================  RiriApp implementation  ===========================
    public void addRiriAppExitListener(RiriAppExitListener l)
    { _exitListeners.add(l); }

    @Override
    public void ririExitApplication()
    {
    // Listeners are notified before the app unregisters from the guru.
    for (RiriAppExitListener listener : _exitListeners)
    listener.ririAppExited(this);
    try { GuruAccess.instance().unregisterRiriApp(this); }
    catch (Exception e) {}
    }

    /** Registered guru uer changed becuase of a dynamic reconnect by the guru. */
    @Override
    public void ririUserChanged(String cid) {}

    /** Bring the UI to the top of Z order. */
    @Override
    public void ririZorderTop() {}

    //===========================  Guru System Message implementation  ===========================
    /**
    * Guru SmListener interface.
    * Receives all system messages and adds them to a queue to be processed as Database queries.
    */
    @Override
    public void receiveGuruSystemMessage(GuruSystemMessage sm)
    {
    if (sm == null) return;
    String channel = sm.getChannelAsString();
    if (channel == null) return;
    // Sm's on other channels are ignored.
    if (!channel.equals(_smReceiveChannel)) return; // Given at startup via command-line.
    
    // Echo the incoming Sm, without its null characters.
    if (_smEchoMode)
    {
    StringBuffer sb = new StringBuffer(new Ripload(sm.getAsRiriBytes()).toString());
    // Deleting from the end keeps the remaining indices valid.
    for (int i=sb.length()-1; i>=0; i--) { if (sb.charAt(i) == 0) { sb.deleteCharAt(i); } }
    Emit.out("DB SM IN["+_instanceNdx +"]< " +sb.toString());
    }
    
    System.out.println(System.nanoTime()/1000+"dbin"+_smQueue.size());
    
    // Queue the Sm for handling in our action thread.
    synchronized (_smQueue)
    {
    _smQueue.addLast(sm);
    if(_smQueue.size()>100)System.out.println("DatabaseApp smQueue is piling up. size="+_smQueue.size());
    // Wakes the action thread if it is waiting on the queue.
    _smQueue.notify();
    }
    
    // Init the system message queue handler, on demand.
    if (_smActionThread == null)
    {
    _smActionThread = new Thread() { @Override public void run()
    {
    // The outer loop restarts processing after an exception; the failing Sm has already been
    // removed, so it is not retried.
    while(true) // Keep the thread running after an unexpected exception.
    {
    try
    {
    while (true)
    {
    GuruSystemMessage smm = null;
    synchronized (_smQueue) // Get the next queued Sm, if any.
    {
    if (_smQueue.size() > 0)
    smm = _smQueue.removeFirst();
    }
    
    if (smm == null) // No incoming messages. Wait for one...
    {
    synchronized (_smQueue) {
    // The check and the wait use separate locks, so a notify can fall between them; the one-second
    // timeout limits that delay.
    try{_smQueue.wait(1000);}
    catch (InterruptedException e){}
    }
    }
    else
    {
    // Each action holds the shared database lock, and the finally releases it even when the action
    // throws.
    CoordinateDbaseUse.lock();
    System.out.println(System.nanoTime()/1000+"startDBA");
    try{doDatabaseAction(smm);}
    finally {CoordinateDbaseUse.unlock();}
    System.out.println(System.nanoTime()/1000+"doneDBA");
    }
    }
    }
    catch(Exception e)
    {
    System.out.println("DatabaseApp action thread unexpected: "+e);
    }
    }
    }
    };
    // Daemon, so this thread does not keep the JVM alive.
    _smActionThread.setDaemon(true);
    _smActionThread.start();
    }
    }
    
    /** Delete all .sqlite and .cylazo files in the given directory that are older than N days. */
    public void deleteDbFilesOlderThanNdays(int daysBack, String dirWay)
    {
    long timeNow = System.currentTimeMillis();
    long timeSinceLastPurge = timeNow - _timeOfLastFilePurge;
    
    // Purge database files about once an hour or longer.
    long timeBetweenPurges = 60*60*1000; // mSecs
   
    // Purges run at most once an hour per instance.
    if ((_timeOfLastFilePurge != -1) && (timeSinceLastPurge < timeBetweenPurges))
    return;
    
    // The time is recorded before the directory check, so a missing directory is also retried only
    // after an hour.
    _timeOfLastFilePurge = timeNow;
  
    // Create a directory object from the given directory place-holder.
    File directory = new File(dirWay); if (!directory.exists())
    {
    Emit.out("Error: unable to purge database files from "+dirWay+" because: directory does not exist");
    return;
    }
    // Create a filtered list of files and directories contained in the given directory.
    // Filter file names with only relevant extensions.
    // Non-recursively list files.
    File[] listFiles = directory.listFiles(new FileFilter()
            {
    @Override
    public boolean accept(File file)
    {
    // The suffix match is case-sensitive.
    if (file.getName().endsWith(".sqlite") || file.getName().endsWith(".cylazo"))
    return true;
    return false;
    }
            });
  
    // Processing loop.
    int deleteCnt = 0;
    // The long literals keep the arithmetic in long: 30 days is 2,592,000,000 ms, which is more
    // than the int maximum.
    long purgeTime = (daysBack * 24L * 60L * 60L * 1000L); // X days, in milliseconds
    
    for ( File listFile : listFiles )
    {
    // Delete older files.
    long diff = timeNow - listFile.lastModified();
    if (diff > purgeTime)
    {
    if (listFile.delete())
    {
    deleteCnt++;
    Emit.out("Note: Deleted database file: "+listFile.getAbsolutePath() +
    " because: older than "+daysBack+" days");
    }
    else
    Emit.out("Warning: Unable to delete old database file: "+listFile.getAbsolutePath()+
    " (dated "+(new Date(listFile.lastModified()))+")");
    }
    }
    
    // The summary is printed only when more than two files were deleted.
    if (deleteCnt > 2)
    Emit.out("    Deleted "+deleteCnt+" database files older than "+daysBack+" days from "+dirWay);
    }

    /** Query the Sm database according to content in the system message. */
    public void doDatabaseAction(GuruSystemMessage sm)
    {
    // Default file: td_<channel>.sqlite, relative to the working directory.
    String dbName = "td_" +_smReceiveChannel +".sqlite";
    System.out.println(System.nanoTime()/1000+"dbinActionDo");
    
    // dbPath changes only when the database key matches the receive channel; it drops the last 15
    // chars of srcpath, so a 20-char srcpath leaves 5. It keeps its value for later Sm's.
    if (dBaseNameChk != null && pathChk != null && pathChk.length() >= 15 && _smReceiveChannel.compareTo(dBaseNameChk) == 0)
    {
    dbPath = pathChk.substring(0,pathChk.length()-15);
    }
    
    // dbPath is joined directly to the channel name, so it must end with its own separator; a
    // srcpath of "results" keeps the default name.
    if (pathChk != null && dbPath != null && pathChk.equals("results") == false)
    dbName = dbPath +_smReceiveChannel + ".sqlite";

    Connection sqlConnection = null;
    
    try {
    if (dbName != null)
    {
    // Connections are cached per file name and stay open until closeup.
    sqlConnection = _connections.get(dbName);
    if (sqlConnection == null)
    {
    // Purge old database files, then establish a new connection for this dbase.
    // Note: We do NOT close connections on other db files. Not until the app exits.
    if (dbPath != null)
    deleteDbFilesOlderThanNdays(30, dbPath);
    sqlConnection = openOn(dbName);
    _connections.put(dbName, sqlConnection);

    // Get more action, less reliability...
    try { SmDbHandler.doExecuteUpdate(sqlConnection, "PRAGMA synchronous = OFF;"); SmDbHandler.doExecuteUpdate(sqlConnection, "PRAGMA journal_mode = OFF;"); } catch (Exception e3) {}
    }
    }
    } catch (Exception e) { Emit.out("DatabaseApp Error: Unable to fetch dbase file because: " +e); }
    
    // Connection to the database that's handy..
    if (sqlConnection == null)
    return;
    
    // With auto-commit off, changes are written by the commit after each message.
    try { sqlConnection.setAutoCommit(false); } 
    catch (Exception e2) {} 
   
    // The message content, encoded as key-value pairs.
    SmContent smc = sm.getMessageContent();
    int msgCnt = (smc == null ? 0 : smc.getMsgCnt());
    for (int ndxMsg=0; ndxMsg<msgCnt; ndxMsg++)
    {
    // Get the specific msg at the msg index, as key=value pairs and their count.
    OrderedMap map = smc.getMsgAsOrderedMap(ndxMsg, true);
    int subMsgCnt = (map == null ? 0 : map.size());
    if (subMsgCnt == 0)
    continue;
    // Get the tagname at the index 0 of the key=value map for this msg.
    String cmd = map.getKeyAtAsString(0);
    String val = map.getValueAtAsString(0);
    if (cmd == null)
    cmd = val;
    if (cmd == null)
    continue;
      
    try
    {
     if (cmd.equalsIgnoreCase("unsubscribe"))
     {
     // Pending changes are committed before the vacuum and the close.
     sqlConnection.commit();
          
     vacuumIt(sqlConnection);
          
     // Closeup *everything*, except the tags list. Exit application. Client will restart us if (s)he needs it again.
     closeup(dbName);
     // Returning here skips any remaining messages in this Sm; the finally still runs, and its
     // isClosed check stops a commit on the closed connection.
     ririExitApplication();
     return;
     }
     else if (cmd.equalsIgnoreCase("reconnect"))
     {
     // openOn also removes the cached entry, and the new connection replaces it.
     if (sqlConnection != null)
     sqlConnection.close();
              
     try {
     if (dbName != null)
     {
     sqlConnection = openOn(dbName);
     _connections.put(dbName, sqlConnection);
     }
     } catch (Exception e) { Emit.out("DatabaseApp Error: Unable to fetch dbase file because: " +e); }
              
     if (sqlConnection == null)
     return;

     // Get more action and less reliability...
     try { SmDbHandler.doExecuteUpdate(sqlConnection, "PRAGMA synchronous = OFF;"); } catch (Exception e3) {}
     try { SmDbHandler.doExecuteUpdate(sqlConnection, "PRAGMA journal_mode = OFF;"); } catch (Exception e3) {}
     try { sqlConnection.setAutoCommit(false); } catch (Exception e2) {} 
     }
     else
     _smDbHandler.parseSmMsgDB( dbName , sqlConnection, map, sm, _smEchoMode );
    }
    catch (Exception e)
    { Emit.out("SmDatabase: Exception ["+e+"] msg ["+map+"]"); e.printStackTrace(); }
    catch (Error    e)
    { Emit.out("SmDatabase: Error ["+e+"] msg ["+map+"]"); e.printStackTrace();
    Emit.out("Error from SmDbHandler:" +e);}
    finally
    {
    // Commit after each msg, if the connection is still open.
     try {if (!sqlConnection.isClosed()) { sqlConnection.commit(); } } catch (Exception e2) {e2.printStackTrace();} 
    }
    }
    }
    
    /** Vacuum the database, with disregard to errors. */
    public static void vacuumIt(Connection sqlConnection)
    {
    if (sqlConnection == null)
    return;
    Statement statement = null;
    try
    {
    statement = sqlConnection.createStatement();
    statement.executeUpdate("VACUUM");
    }
    catch ( Exception e)
    {
    System.out.println("Error vacuuming the database: "+e);
    }
    finally { try { statement.close(); } catch (Exception e2) {} }
    }

    /** Send a system message. */
    public void sendSm(GuruSystemMessage sm) throws GuruException
    {
    GuruMgr guru = GuruAccess.instance();
    if (guru == null)
    GuruAccess.localHookup(true);
    if (guru != null)
    {
    if (_smEchoMode)
    Emit.out("DB SM OUT[" +_instanceNdx +"]> " +new Ripload(sm.getAsRiriBytes()).toString());
    guru.systemMessageBroadcast(sm);
    }
    else if (_smEchoMode)
    Emit.out("Error no Guru. DB Cannot send SM [" +new Ripload(sm.getAsRiriBytes()).toString() +"]");
    }

    // ===================================== GURU LISTENER ===============================================
    
    /** Notification from a Guru instance that the network connection to the guru was closed. */
    @Override
    public void guruMgrClosed(GuruMgr guru)
    {
    Emit.out("Guru is gone.");
    }

    /**
    * Notification from a Guru instance that the network connection to the guru was closed and 
    * then subsequently reconnected to by us, perhaps on another Guru instance.
    */
    @Override
    public void guruMgrReconnected(GuruMgr guru)
    {
    doReconnect(false);
    }

    // ======================= PRIVATE METHODS ===========================
    /**
    * Open a new sqlite connection on the given database file, closing any connection already kept for it.
    * @param dbName File name of the database to get the connection for.
    */
    private Connection openOn(String dbName) throws SQLException, ClassNotFoundException
    {
    File dbFile = new File(dbName);
    // Any cached connection for this file is closed and removed; the caller must put the new one.
    closeup(dbName);
    Connection sqlConnection = null;
    try { sqlConnection = DbaseUtil.doConnectTo("sqlite", null, false, dbFile.getAbsolutePath(), null, null, false); } 
    catch (SQLException e) {closeup(dbName); throw e;} 
    catch (ClassNotFoundException e) {closeup(dbName); throw e;}
    if (sqlConnection == null)
    throw new SQLException("SmDatabase Error: Unable to establish a database connection");
    return sqlConnection;
    }

    public void closeup(String dbName)
    {
    // Unknown or null names do nothing.
    if (dbName == null) return;
    Connection sqlConnection = _connections.get(dbName);
    if (sqlConnection == null) return;
    try { sqlConnection.close(); } catch (Exception e) {}
    _connections.remove(dbName);
    }
}
