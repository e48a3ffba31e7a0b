package ri.core.guruagent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import ri.core.cff.CffReader;
import ri.core.cff.RiInfo;
import ri.core.container.KeyValMap;
import ri.core.container.OrderedMap;
import ri.core.guru.GuruAccess;
import ri.core.guru.GuruException;
import ri.core.guru.GuruHelper;
import ri.core.guru.GuruMgr;
import ri.core.guru.KvqList;
import ri.core.guru.Query;
import ri.core.guru.chooser.SimpleChooser;
import ri.core.guru.sm.GuruSystemMessage;
import ri.core.panel.Emit;
import ri.core.riri.RiriApp;
import ri.core.riri.RiriApp2;

/**
 * Guru Agent
 *
 */
public class GuruAgent implements RiriApp, RiriApp2 {

    // =========================================================================
    // Constants:
    // =========================================================================
    public static final String SW_VERSION_NUMBER = "100";
    /**
     * The same value appears literally as SourceApp in _RiErrorLogKeys, so change both together.
     */
    public static final String MY_PARTNUMBER = "GFKF0X2A";

    // flag allows optional disabling of program exit for debugging purposes
    // when set to false, we do not issue System.exit calls so the app leaves
    // a Java process running after the app quits
    private static boolean _canSystemExit = true;

    // ------------------------------------
    // Debug flags
    // ------------------------------------
    public static final boolean DEBUG_MODE = false; //note: in deploy state use "false"

    public static final String GURU_AGENT_BASE_PACKAGE=
              "ri.core.guruagent"; // normally 'ri.core.guruagent' (can be changed for debug tests)

    // set from the 'PermanentOn' command line argument
    private static boolean _permanentOnMode = false;

    /**
     * ri.sys.Title must stay the last key, because setupForEventLogging appends the title directly
     * after it.
     */
    private static final String _RiErrorLogKeys =
        "ri.sys.Name=CopyAgentLog,ri.sys.ObjClass=RiErrorLog,ri.sys.SourceApp=GFKF0X2A,ri.sys.ObjFormat=text,ri.sys.Title=";

    // =========================================================================
    // Fields
    // =========================================================================
    private String _launchCid           = null;
    /**
     * This stays "-" until a config object or file supplies a title.
     */
    private String _title               = "-";

    private GuruAgentFunction   _agentFunction  = null;

    private static Random       _random     = new Random();

    private RiInfo              _info           = null;

    // a list of all the functions implemented that this app can run
    public static GuruAgentFunction[] agentFunctions = {
                    new FunctionAdiDeploy()
                ,   new FunctionCopy()
                ,   new FunctionGuruToGzp()
                ,   new FunctionGzpToDest()
                ,   new FunctionRiAdminToCsv()
                ,   new FunctionRiPatchCopy()
                ,   new FunctionStdfCopy()
    };

    // =========================================================================
    // Constructor
    // =========================================================================
    public GuruAgent( String[] args ) {
        // Set Guru scope to local by default.

        // Important: setup to have 'hookup' do local retrieval
        GuruMgr.setDefaultGuruScope("SCOPE=LOCAL");

        // The whole run happens inside the constructor: parsing, loading the config, and executing
        // the function.
        this.init(args);
    }

    /**
     *  init - parse the command line, load the config file and run
     *                  the agent function it names
     *
     * @param args Main command line args
    **/
    private CffReader       _dinConfigFile = null;
    private void init(String[] args) {

        // parse command line args
        String  cmdLineMatchOn      = null;// when set, user explicity passes a guru query
        String  runCid              = null; // when set: run this cid (from a guru)

        // -------------------------------------------
        // init: can system exit
        // can system exit typically is true, but can be overriden for debugging
        // purposes by using 'NoExit' on the command line call
        // -------

        _canSystemExit = true;

        final int maxArg = (args == null) ? 0 : args.length;
        for (int i = 0; i < maxArg; i++) {
            String arg = args[i];
            if (arg == null) continue;
            // Arguments are matched as case-insensitive substrings and tested in this order. An
            // argument containing more than one keyword is handled only by the first test that
            // matches it, and any argument containing "noexit" turns exits off.
            String argLowerCase = arg.toLowerCase();

            // determine if running in 'permanentOn' mode
            if (argLowerCase.indexOf("permanenton") >= 0) {
                _permanentOnMode = true;
                System.out.println("Permanent on mode: Enabled");
                continue;
            }

            if (argLowerCase.indexOf("runcid=") >= 0) {
                // The value is everything after the first '=', trimmed. For example, "RunCid= 12AB
                // " gives "12AB".
                int      indexOfEq = arg.indexOf('=');
                runCid = arg.substring(indexOfEq + 1).trim();
                System.out.println("Running CID: " + runCid);
                continue;
            }
            if (argLowerCase.indexOf("noexit") >= 0) {
                _canSystemExit = false;
                continue;
            }
            // Only the first unrecognised argument is kept as the match string; any later ones are
            // ignored.
            if (cmdLineMatchOn == null) {
                cmdLineMatchOn = arg;
                String msg = "Running: " + cmdLineMatchOn;
                System.out.println(msg);
                log(1, msg);
            }
        }

        // done with init, lets continue ...

        if (_dinConfigFile != null)
            try {
                // A reader left by an earlier call is closed and dropped, so the null checks below
                // start from nothing.
                _dinConfigFile.close();
            } catch (Exception e) {}
        _dinConfigFile = null;

        boolean isLaunchedFromRiAutoStart = true;

        try {
            // possible options:
            // - launch config file given on command line (file system)
            // - launch config object file given on command line (guru)
            // - launch directly from guru launch Cid
            if (runCid != null) {
                // If doExit returns because NoExit is set, a null guru carries on.
                // fetchBytesIfIsRiAutoStart then returns null for it and setupTheTitle yields "",
                // so the handshake below is tried next.
                GuruMgr guru = GuruAccess.instance();
                if (guru == null)
                    guru = GuruAccess.localHookup(false);
                if (guru == null)
                    doExit("GuruAgent: no guru available.", 2);
                Query query = new Query("ri.sys.Cid="+runCid);
                byte[] temp = fetchBytesIfIsRiAutoStart(guru, query, true);
                _title = setupTheTitle(guru, query);
                if (temp != null)
                    _dinConfigFile = new CffReader(new ByteArrayInputStream(temp));
            }
            // This is reached both when no RunCid was given and when the RunCid object could not
            // be fetched or had the wrong type.
            if (_dinConfigFile == null) //maybe we can now process further
                // its not a config file, so lets continue on the presumption its a guru object
                _dinConfigFile = doInitialHandshake(cmdLineMatchOn, false);
            if (_dinConfigFile == null) { // so we unable to get & validate config file from launch config Cid
                if (GuruAgentSettings.isAllowManualExecution()) { // allow, user to select from guru install directly
                    log(1, "Running in Manual Execution Mode");
                    isLaunchedFromRiAutoStart = false;
                    // The chooser is a Swing dialog, so it is built on the event thread, and this
                    // call blocks until it returns. An exception thrown inside run is wrapped and
                    // reaches the outer catch, not this one.
                    try { javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                    _dinConfigFile = promptUserForConfigFile();
                            }//
                    } );
                    } catch (InterruptedException e) {
                    } // catch
                    //
                    if (_dinConfigFile == null) {
                        String msg = ("Error Initializing Guru Agent: No configuration file specified.\n" +
                        "  Option 1: File system\n" +
                        "    example: GuruAgent ConfigFile.cff\n" +
                        "  Option 2: Specify a file on local guru\n" +
                        "    GuruAgent SomeKey=SomeValue,SomeOtherKey=SomeOtherVal\n" +
                        "    example: GuruAgent ri.sys.Title=MyConfig");
                        doExit(msg, 1);
                    }// if
                } else {
                    String msg = ("Error Initializing Guru Agent: Unable to create agent function.\n" +
                    "  Option 1: File system\n" +
                    "    GuruAgent SomeGuruAgentConfig.cff\n" +
                    "  Option 2: Specify a file on local guru\n" +
                    "    GuruAgent SomeKey=SomeValue,SomeOtherKey=SomeOtherVal\n" +
                    "    example: GuruAgent ri.sys.Title=MyConfig");
                    doExit(msg, 1);
                }// if-else
            }// if

            // Step 2 - obtain the valid ri info section from the config file
            _info = extractInfoSectionFrom(_dinConfigFile);
            if (_info == null) { // no INFO section, so just quit
                String msg = "Error Initializing Guru Agent: No input configuration data found.";
                doExit(msg, 1);
            }// if

            // Step 3 - create the agent function instance from the cff parameters
            _agentFunction = createAgentFunction(_info);
            if (_agentFunction == null) {
                doExit("Error Initializing Guru Agent: No Agent Function Found", 1);
            } else {
                // These are all set before cffStreamIn, so the function holds its parent, guru,
                // launch CID and info while reading the config.
                _agentFunction.setParent(this);
                _agentFunction.setGuru(GuruAccess.instance());
                _agentFunction.setLaunchCid(_launchCid);
                _agentFunction.setRiInfo(_info);

                // let the agent function read the rest of the config file
                _agentFunction.cffStreamIn(_dinConfigFile);
            }// if-else
        } catch (Exception e) {
            // The stack trace is captured as text so that doExit can both log it and print it.
            Writer result = new StringWriter();
            PrintWriter printWriter = new PrintWriter(result);
            try {
                e.printStackTrace(printWriter);
                String msg = "Error Initializing Guru Agent (#2): " + e + "\nStackTrace: " + result.toString();
                doExit(msg, 1);
            } catch (Exception ex) {
                doExit("Unable to show stacktrace (#2) because " + ex, 1);
            }// catch
        } finally {
            // The reader is closed here, before doExecute runs, so the agent function must take
            // everything it needs from it inside cffStreamIn. If no reader was ever created, the
            // close throws and the exception is ignored.
            try {_dinConfigFile.close();} catch (Exception e) {}
        } // finally

        // The agent function runs on the thread that called the constructor. It is skipped only
        // when creation failed and doExit returned under NoExit.
        if (_agentFunction != null)
            _agentFunction.doExecute(true);

        return; // ---->
    }

    /**
     * Setup event logging
     *
     * @param riInfo the ri information
     *
     */
    public static void setupForEventLogging(RiInfo riInfo, String title) {
        Logger logger = Logger.instance();
        // LOG (if present) is a Map
        OrderedMap logSection = riInfo.get("LOG");
        // logging bits - setup the logging function of app:
        int logLevel = 1; // default if LOG/LEVEL is missing or invalid
        try {
            // A missing LOG section or a missing or non-numeric LEVEL throws here, and the level
            // stays at 1.
            logLevel = Integer.parseInt(logSection.get("LEVEL").toString());
        } catch (Exception e) {}
        logger.setLogLevel(logLevel);
        // The title is appended as the value of the last key. For example, title "Nightly" ends
        // the string with "ri.sys.Title=Nightly".
        String gkeys = _RiErrorLogKeys + title;
        logger.setGuruKeysFrom(gkeys);
    }

    // =========================================================================
    // doInitHandshake() this is the main private workhorse of initing GuruAgent
    // =========================================================================

    /**
     * Do handshake between guru agent software & guru: get the init config file
     * assuming it exists (either on disk, or launch Cid is on available guru)
     *
     * @param cmdLineMatchOn string identifying what is our ini config file, if given
     * @param doExit flag for exit if error
     *
     * @return The handshake result
     *
     */
    private CffReader doInitialHandshake(String cmdLineMatchOn, boolean doExit) {
        GuruMgr      guru = null;
        // Super-user mode and SCOPE=ALL let the lookup find the config wherever it is held. The
        // finally block narrows the scope again.
        guru = GuruAccess.hookupAndRegister(this, "Agent", false);
        GuruAccess.setInactivityTimeout(0); //no timeout
        if (guru != null) {
            guru.setSuperUserMode(true);// so it can see everything
            guru.setGuruScope("SCOPE=ALL");// so we can get from anywhere, any item (thats RiAutoStart class)
        }
        CffReader din2;
        try {
            // Step 1- where is our config file:
            // a: no argument: get the launch CID & fetch the launch config file from the Guru
            // b: argument with '=': a guru query for the config object
            // c: any other argument: a config file on disk
            byte[] temp = null;
            if (cmdLineMatchOn == null) {
                String vNo = GuruHelper.getVersionFor(guru, "ri.sys.Name="+MY_PARTNUMBER);
                _launchCid = GuruHelper.getLaunchCidFor(guru, MY_PARTNUMBER, vNo);
                // With no launch CID, null is returned, and init then falls back to manual
                // selection or exits.
                if (_launchCid == null || _launchCid.length() == 0) {
                    return null;//---->
                    }
                Query query = new Query("ri.sys.Cid="+_launchCid);
                temp = fetchBytesIfIsRiAutoStart(guru, query, true);//note: if condition is ok, then we get file and dont exit
                _title = setupTheTitle(guru, query);
            } else if (cmdLineMatchOn.indexOf('=') > 0) {
                // if using a locator string, we simply use whatever object matches the query
                if (guru != null) {
                    Query query = new Query(cmdLineMatchOn);
                    // Unlike the launch-CID path, whatever object matches the query is used
                    // without any ObjClass or ObjFormat check.
                    temp = guru.objRetrieve(query);
                    _title = setupTheTitle(guru, query);
                }// if
            } else {// there was an argument; it didnt have an = in it, so we'll take it as a real file
                // A file from disk gets no type check, and its path becomes the title.
                temp = GuruMgr.objRetrieveFromFileSystem(new File(cmdLineMatchOn));
                _title = cmdLineMatchOn;
            }
            if (temp == null) {
                return null;
            }
            din2 = new CffReader(new ByteArrayInputStream(temp));
            return din2;//---->
        } catch (GuruException e) {
            Writer result = new StringWriter();
            PrintWriter printWriter = new PrintWriter(result);
            log(1, "Error initializing GuruAgent: " + e);
            try {
                e.printStackTrace(printWriter);
                log(1, "StackTrace: " + result.toString());
            } catch (Exception ex) {
                log(1, "Unable to print stacktrace (#1) because " + ex);
            }// catch
            if (doExit)
                doExit("GuruAgent exit (#6) because: " + e, 2);
            return null; //---->
        } finally {
            // The scope is reset on every return path to the same local scope the constructor sets
            // as default.
            if (guru != null)
                guru.setGuruScope("SCOPE=LOCAL");// return it back to normal when done
        }
    }

    /**
     * Builds a title string from initial config file
     *
     * @param guru the guru
     * @param query the query
     *
     * @return title, maybe empty
     *
     */
    private String setupTheTitle(GuruMgr guru, Query query) {
        String title = null;
        try {
            // okay, lets fetch the title for what we're running as early as possible
            // so we can display it when errors occur. NOTE: this is externally sourced so
            // make sure that it doesn't have errors, etc
            KvqList kvq = guru.keyValuesQuery(query, Arrays.asList("ri.sys.Title", "ri.sys.Name", "ri.sys.RevisionOf"));
            // we got a kvq, but only should get 1 item
            KeyValMap kvm = kvq.getMap(0);
            title = kvm.getValFor("ri.sys.Title");
            // if there is no title, we'd like to show at least something unique to the user
            if (title == null || title.trim().length() == 0)
                // default is to use name
                title = kvm.getValFor("ri.sys.Name");
            if (title == null || title.trim().length() == 0)
                title = "";
            {
                String rid = kvm.getValFor("ri.sys.RevisionOf");
                if (rid != null)
                    title += "(RID="+rid+")";
            }
        } catch (Exception e) {
        }
        if (title == null)
            title = "";
        return title;
    }

    /**
     * Fetches file and validates if type is what guru agent expects.
     *
     * @param guru     the guru
     * @param query    the guru query
     * @param doExit  true if exit selected
     *
     * @return the config file bytes, or null if not available or not an accepted type
     */
    private byte[] fetchBytesIfIsRiAutoStart(GuruMgr guru, Query query, boolean doExit){
        // A null guru gives null regardless of doExit.
        if (guru == null)
            return null;//---->
        try {
            // we must verify that the item is RiAutoStart (or cff) for us to exec
            KvqList kvq = guru.keyValuesQuery(query, Arrays.asList("ri.sys.ObjClass", "ri.sys.ObjFormat"));
            // When doExit returns under NoExit, control falls through. An exception that follows
            // is caught below and reported again as #4.
            if (kvq == null || kvq.size() == 0) { // ex none
                if (!doExit)
                    return null;//---->
                doExit("GuruAgent exited (#2) because: launch cid contents unavailable for [" + query + "]", 2);
            }// if
            KeyValMap kvm = kvq.getMap(0);
            if (kvm == null || kvm.size() == 0) {
                if (!doExit)
                    return null;//---->
                doExit("GuruAgent exited (#5) because: no ObjClass or ObjFormat information in the LaunchCid file: [" + query + "]", 2);
            }// if

            // whatever the task, we should have the 'ObjClass' right there
            String fmt = kvm.getValFor("ri.sys.ObjFormat");
            String type = kvm.getValFor("ri.sys.ObjClass");
            boolean isOk = false;
            // A cff format is accepted whatever the class, and the RiAutoStart class is accepted
            // whatever the format.
            if (fmt != null && fmt.equalsIgnoreCase("cff"))
                isOk = true;
            else if (type != null && type.equalsIgnoreCase("RiAutoStart"))
                isOk = true;

            if (isOk) {
                // accepted type; fetch the object
                return guru.objRetrieve(query);
            } else if (fmt != null && fmt.equalsIgnoreCase("zip")) {
                return null; //---->
                }
            if (doExit)
                doExit("GuruAgent exited (#3) because: fetched launch CID but got a file of type: " + fmt, 2);
        } catch (Exception e) { // ex fetch launch cid bytes
            if (doExit)
                doExit("GuruAgent exited (#4) because: error fetching launch cid bytes: " + e, 2);
        }
        return null;//---->
    }

    // =========================================================================
    // Logging functions
    // =========================================================================

    private static void log(int logLevel, String msg) {
        Logger logger = Logger.instance();
        logger.out(logLevel, msg);
    }// log

    // =========================================================================
    // User Interface functionality: Prompting user to choose config file
    // =========================================================================

    private CffReader promptUserForConfigFile() {
        String title = "Choose an Autostart File";
        String whereClause = "ri.sys.ObjClass=RiAutoStart" + "\u001E" + "RiAutoStart_OFF" + ",ri.sys.ObjFormat=cff";
        String computedKeys = "ri.sys.Title,ri.sys.ObjClass,ri.sys.CreationDate";
        boolean useGuruScope = true; // search the cloud

        CffReader din = null;
        GuruMgr guru = GuruAccess.instance();
        if (guru == null)
            guru = GuruAccess.localHookup(false); //'null' is ACCEPTABLE here
        // lets use the hookup mechanism of guru application to prompt user for starting
        // configuration file
        ArrayList<String> systemIds = new ArrayList<String>();
        // A missing connection or SYSTEMID still adds one null entry, so the list always has
        // exactly one element.
        KeyValMap kvm = guru == null ? null : guru.getPipeConnectionInfo();
        String ourSystemId = kvm == null ? null : kvm.getValFor("SYSTEMID");
        systemIds.add(ourSystemId);
        SimpleChooser chooser = new SimpleChooser(null, title, null, whereClause, computedKeys, useGuruScope);
        chooser.setSystemIds(systemIds);
        chooser.pack();
        chooser.setVisible(true);
        String selection = chooser.getSelected();
        // A cancelled choice returns null, and init then prints the usage text and exits.
        if (selection == null) // nothing chosen
                return null; //---->
                try {
            // use guru to fetch the selected object
            if (guru != null) {
                // Super-user mode and the wide scope are set only for this fetch. If createReader
                // throws, null is returned.
                guru.setSuperUserMode(true);
                guru.setGuruScope("SCOPE=ALL");// so we can get from anywhere, any item (thats RiAutoStart class)
                din = CffReader.createReader(guru, new Query(selection));
                guru.restoreGuruScope();
            }// if
        } catch (Exception e) {
            return null;
        }
        return din;
    }

    // =========================================================================
    // static functions
    // =========================================================================

    /**
     * Create agent function.
     *
     * @param info the ri information
     *
     * @return        GuruAgentFunction instance of our Guru Agent task we run
     */
    public static GuruAgentFunction createAgentFunction(RiInfo info) {
        String functionName = null;
        try {
            functionName = info.getAsString("FUNCTIONCLASSNAME");
            // a name without a dot is taken as a class in our base package
            if (functionName.indexOf('.') < 0)
                functionName = (GURU_AGENT_BASE_PACKAGE + "." + functionName);
            Class<?> class1 = Class.forName(functionName);
            // The class needs a public no-argument constructor. A missing class or constructor, or
            // a throwing constructor, is swallowed and ends in the log line below.
            Object temp = class1.getConstructor().newInstance();
            if (temp instanceof GuruAgentFunction) {
                // creation of GuruAgentFunction came out okay
                GuruAgentFunction f = (GuruAgentFunction)temp;
                Logger.instance().out(2, "GuruAgent created function: [" + f.getClass().getName() + ']');
                return f;//----->
            }// if
            Logger.instance().out(1, "Error. Unable to create guru agent function '" +
            functionName + "' because: wrong class type. Must be of type 'GuruAgentFunction'");
        } catch (Exception e) { // ok if no arg constructor found
        }
        // not a valid GuruAgentFunction trigger name
        Logger.instance().out(1, "Unable to create guru agent function: [" + functionName + "]");

        return null;
    }

    /**
     * extractInfoSectionFrom to use. The configFile
     * may contain one or more sections. We return the
     * one that follows the first INFO item.
     *
     * @param dinConfigFile     the config file we get this info from
     * @return                  the RiInfo object to use for this app
     * @throws IOException if error.
     */
    public static RiInfo extractInfoSectionFrom(CffReader dinConfigFile) throws IOException {
        if (dinConfigFile == null)
            return null;//---->

        String items;
        boolean haveInfo = false;
        // get items until we reach INFO or run out of items
        while (dinConfigFile.ready()) {
            items = dinConfigFile.getNextItem();
            if (items == null)
                break;//---->
            if (items.equalsIgnoreCase("INFO")) {
                haveInfo = true;
                break;//---->
            }// if
        }// while
        RiInfo riInfo = null;
        if (haveInfo) {
            riInfo = new RiInfo(dinConfigFile);
        }// if
        return riInfo;//---->
    }

    // =========================================================================
    // Exit functionality - invoked to close the application
    // =========================================================================

    public void doExit(String msg, int errorLevel) {
        // The app unregisters from the guru before logging, and the logger is closed before
        // exiting. Nothing may log after the close. Under NoExit this method returns, and callers
        // carry on past the failure point.
        ririExitApplication();//unregister from the guru
        if (msg != null && msg.length() > 0) {
            Logger.instance().out(1, msg);
            System.out.println(msg);
        }

        // note: after close we cant use logging
            Logger.instance().close(null);
        // if can not exit (typically in 'no exit debugging mode'), then don't
        if (_canSystemExit)
            System.exit(errorLevel);
    }

    /**
     * Normal completion of the agent function exits with code 0.
     */
    public void agentFunctionExited(GuruAgentFunction agentFunction) {
        this.doExit(null, 0);
    }

    // =========================================================================
    // RiriApps methods
    // =========================================================================

    @Override
    public void ririExitApplication() {
        try {
            // A null hookup throws here and is ignored, so exiting never fails on unregistering.
            GuruAccess.localHookup(false).unregisterRiriApp(this);
        } catch (Exception e) {}
    }//

    @Override
    public void ririUserChanged(String cid) {
        Emit.out("GuruAgent: user changed: " + cid);
    }//

    @Override
    public void ririZorderTop() {
        Emit.out("GuruAgent: Z order top");
    }//

    // =========================================================================
    // RiriApps2 method implementations
    // =========================================================================

    // Guru System Message Receiver
    @Override
    public void receiveGuruSystemMessage(GuruSystemMessage sm) {
        Emit.out("GuruAgent recvd SM: " + sm);
    }//

    // =========================================================================
    // RPC Message handler
    // =========================================================================

    /**
     * RPC Messages from other applications are ignored.
     */
    @Override
    public void ririMessage(String message, String[] args) {
    }

    // =========================================================================
    // static methods
    // =========================================================================

    /**
     * main
     * @param args command line arguments
     */
    public static void main(String[] args) {
        // The instance is not used after construction, because the constructor does all the work.
        GuruAgent ga = new GuruAgent(args);
    }

}// GuruAgent
