package ri.core.guruagent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import ri.core.cff.CffReader;
import ri.core.cff.RiInfo;
import ri.core.container.KeyValMap;
import ri.core.container.KeyValPair;
import ri.core.guru.GuruAccessDirect;
import ri.core.guru.GuruException;
import ri.core.guru.GuruHelper;
import ri.core.guru.GuruMgr;
import ri.core.guru.KvqList;
import ri.core.guru.Query;
import ri.core.guru.QuerySingle;
import ri.core.guru.chooser.SimpleChooser;
import ri.core.guru.sm.GuruSystemMessage;
import ri.core.panel.Emit;
import ri.core.riri.RiriApp;
import ri.core.riri.RiriApp2;
import ri.core.riri.RiriSep;

public class GuruAgent_NEW extends Thread implements RiriApp, RiriApp2 {


// CODE_VERSIONING:
public static final String SW_VERSION_NUMBER = "100";


public static final String MY_PARTNUMBER = "GFKF0X2A";
public static final boolean DEBUG_MODE = false;
public static final String GURU_AGENT_BASE_PACKAGE = "ri.core.guruagent";


/**
 * This is set only in main(). promptUserAndRun() depends on it having been assigned before it
 * runs.
 */
private static GuruAgent_NEW _guruAgent = null;
private GuruMgr _myGuru = null;



private volatile boolean _keepGoing = true;
private volatile boolean _ririCommsEnabled = true;

/**
 * This also decides whether AS-requested CIDs are run one after another.
 */
private boolean _runSequentially = true;


public static GuruAgentFunction[] agentFunctions = {
						new FunctionAdiDeploy(),
						new FunctionCopy(),
						new FunctionGuruToGzp(),
						new FunctionGzpToDest(),
						new FunctionRiAdminToCsv(),
						new FunctionRiPatchCopy(),
						new FunctionStdfCopy(),
				         };






//======================================================================================
//
//	PUBLIC INTERFACE
//
//======================================================================================


/*** Creates a Guru Agent instance
@param standalone If standalone the program must remain explicitly running until the user exits - or root thread exits. Set
to true if running as a stand-alone (don't allow program to exit automatically when work is done).
@param runSequentially if true then guru agent functions are run sequentially, one after the other.  If false then each
agent function runs in its own thread leaving it to the discretion of the O/S whether they run in parallel or sequentially.  */

public GuruAgent_NEW(boolean standalone, boolean runSequentially) {
	_runSequentially = runSequentially;
	// A daemon thread lets the JVM exit once the non-daemon threads finish. setDaemon must run
	// before start(), which is why it is set here.
	if (!standalone) this.setDaemon(true);

}

/*** Executes work as specified by the input parameters. Any specified actions are done sequentially according to what the 'runSequentially'
constructor parameter indicates.
@param runCid null or the cid of a RiAutoStart file to run
@param runFile null or a File object referencing a RiAutoStart file to run
@param runPendingTasks if true then pending tasks are executed  */

public void execute(String runCid, File runFile, boolean runPendingTasks) {

 if (runCid != null)
 {
  AgentThread agentThread = null;
  try { agentThread = runThisCid(runCid);  }
  catch (GuruException ge) { Emit.out(ge.getMessage()); log(1, ge.getMessage()); }
  if ((_runSequentially) && (agentThread != null))
  {
   // The interrupt is ignored and execution moves on to the next step. No join happens if the
   // launch failed.
   try { agentThread.join(); } catch (InterruptedException ie) { }
  }
 } // end runCid to execute

 if (runFile != null)
 {
  AgentThread agentThread = null;
  try { agentThread = runThisFile(runFile);  }
  catch (GuruException ge) { Emit.out(ge.getMessage()); log(1, ge.getMessage()); }
  if ((_runSequentially) && (agentThread != null))
  {
   try { agentThread.join(); } catch (InterruptedException ie) { }
  }
 } // end runFile to execute


 if (runPendingTasks)
 {
  try { runAllPendingTasks(_runSequentially); }
  catch (GuruException ge) { Emit.out(ge.getMessage()); log(1, ge.getMessage()); }
 }


} // end execute()










/*** Used to signal to GuruAgent that it is time to close down.   */

public void closeDown() {
	_keepGoing = false;
	// Both flags are volatile because they are written here and read from other threads.
	_ririCommsEnabled = false;	// no new work - let what is currently on the agent list finish off
}








/*** Runs until program is to be closed - if monitor mode is turned on.   */

public void run() {
	// Setting the flag here overrides any closeDown() that ran before start(). The loop then
	// checks the flag about once a second.
	_keepGoing = true;

	while(_keepGoing)
	{
	  try { Thread.sleep( 1000 );}
	  catch (Exception e) { }
	}
}


//======================================================================================
//
//	PRIVATE METHODS
//
//======================================================================================





/*** Runs pending tasks until there are no more, throwing an exception if something goes wrong.  This method runs the
method runOnePendingTask() which throws an exception if anything goes wrong before the agent function is started.  If nothing is wrong then
runAllPendingTasks() simply continues until it is told there are no longer any pending tasks.  If something goes wrong
before the agent function is launched then a GuruException is thrown to report the error.
@param sequentially If true then each launched task is run sequentially (one after another), otherwise they are not waited for.
@throws GuruException if something goes wrong in executing a task
@returns a count of the number of tasks actually run   */


private int runAllPendingTasks(boolean sequentially) throws GuruException {
 AgentThread agentThread = null;
 int taskCntr = 0;
 // Launched tasks are counted as they start. When not sequential, nothing waits for them, and the
 // loop continues until no launch CID is returned.
 while(true)
 {
  agentThread = runOnePendingTask();
  if (agentThread == null) return (taskCntr);
  taskCntr ++;
  if (sequentially) { try { agentThread.join(); } catch (InterruptedException ie) {  }  }
 }

} // end runAllPendingTasks()








/*** Launches a single pending task.  This method assumes that there is a configuration file (obtained using
function doInitialHandshake() ) instructing each pending tasks what to do (and it runs whatever it is told to do
regardless of whether it can or even should handle what it is told to do!  If there is something wrong with with how
the initiating configuration file is structured then you will probably 'see' that instructed agent function fail.)
@return Null if no pending task has been found, an agent thread for the executing agent function.
@throws GuruException if something goes wrong    */


private AgentThread runOnePendingTask() throws GuruException {
 AgentThread agentThread = null;
 CffReader dinConfigFile = null;

 String launchCid = null;	// the launch cid of the agent-to-launch, as returned by doInitialHandshake()

 String title = "";

 // make sure we have access to the guru
 GuruMgr guru = getMyGuru();
 if (guru == null) throw new GuruException("No Guru available");
 guru.setGuruScope("SCOPE=ALL");

 try
 {
  launchCid = doInitialHandshake( guru );
  // An empty or missing launch CID means there is no pending task.
  if ((launchCid == null) || (launchCid.length() <= 0)) return (null);

  Query cidQuery = new QuerySingle(launchCid);

  byte[] fileBytes = null;
  // Any failure while fetching is treated as "no more pending work". Returning null here is what
  // ends the loop in runAllPendingTasks(), so a bad launch CID stops pending processing rather
  // than raising an error.
  try { fileBytes = fetchBytesIfIsRiAutoStart( guru, cidQuery ); } catch (GuruException ge) { Emit.out("Guru Agent: no (more) pending launch CIDs detected"); return (null); }
  if (fileBytes == null) return (null);
  dinConfigFile = new CffReader( new ByteArrayInputStream(fileBytes));
  title = determineTheTitle(guru, cidQuery);
 }
 finally
 {
  // The scope is widened to SCOPE=ALL only for the fetch. It is always put back to SCOPE=LOCAL,
  // the default set in setGuru(), even on an early return or an exception, so other users of the
  // shared guru are not left in the wider scope.
  guru.setGuruScope("SCOPE=LOCAL");
 }

 if (dinConfigFile == null) return (null);

 try
 {
  GuruAgentFunction agentFunction = GuruAgent_NEW.createInitializeFromCff( dinConfigFile );
  agentFunction.setGuru(guru);
  agentFunction.setLaunchCid(launchCid);
  agentFunction.setAgentTitle(title);
  agentThread = new AgentThread(agentFunction);
  agentThread.start();
  return (agentThread);
 }
 finally
 {
  // Closing right after start() is fine because createInitializeFromCff() has already streamed the
  // whole CFF into the agent function. The running thread never reads from this reader.
  try { dinConfigFile.close(); } catch (Exception e) { }
 }
} //end runOnePendingTask()








/*** Runs a particular CID.  This method assumes that the file is formatted the way that GuruAgent expects and so,
if something is wrong with the form of the CFF file then the agent may not properly exit/close and, of course,
it won't be performing the functions indicated by the CFF.
@param cid the CID of the RiAutoStart file to run
@throws GuruException if the cid is empty or something goes wrong before the agent function is launched
@returns an AgentThread pointing to the running agent.*/


private AgentThread runThisCid(String cid) throws GuruException
{
 AgentThread agentThread = null;
 CffReader dinConfigFile = null;

 String launchCid = null;

 String title = "";

 // Blank CIDs are rejected as well as null ones.
 if ((cid == null) || (cid.trim().length() == 0)) throw new GuruException("Unable to execute <null> cid");

 System.out.println("Running CID: " + cid);

 // make sure we have access to the guru
 GuruMgr guru = getMyGuru();
 if (guru == null) throw new GuruException("Unable to run cid: no Guru available");
 guru.setGuruScope("SCOPE=ALL");

 try
 {
  Query query = new QuerySingle(cid);
  byte[] fileBytes = null;
  try { fileBytes = fetchBytesIfIsRiAutoStart( guru, query ); }
  catch (GuruException ge) { throw new GuruException("Unable to run cid=" + cid + " because: " + ge.getMessage()); }
  if (fileBytes == null) throw new GuruException("Unable to run cid=" + cid + " because: no content");
  title = determineTheTitle(guru, query);
  dinConfigFile = new CffReader( new ByteArrayInputStream(fileBytes));
 }
 finally
 {
  guru.setGuruScope("SCOPE=LOCAL");
 }


 try
 {
  GuruAgentFunction agentFunction = GuruAgent_NEW.createInitializeFromCff( dinConfigFile );

  // Only the title is set here, unlike the pending-task path, which also sets the guru and launch
  // CID.
  agentFunction.setAgentTitle(title);

  agentThread = new AgentThread(agentFunction);
  agentThread.start();
  return (agentThread);
 }
 finally
 {
  try { dinConfigFile.close(); } catch (Exception e) { }
 }

} // end runThisCid()








/*** Runs a file that is meant to be treated as a RiAutoStart file.  This method assumes that the file is formatted the way
that GuruAgent expects and so, if something is wrong with the form of the CFF file then the agent may not properly
exit / close and, of course, it won't be performing the functions indicated by the CFF.
@param file The file to be treated as a RiAutoStart file
@throws GuruException if the file is missing, empty or could not be retrieved, or something goes wrong before the agent function is launched
@returns an AgentThread pointing to the running agent.*/


private AgentThread runThisFile(File file) throws GuruException
{
 AgentThread agentThread = null;
 CffReader dinConfigFile = null;

 if ((file == null) || (file.getName().length() == 0)) throw new GuruException("Unable to execute <null> cid");
 System.out.println("Running file: " + file);

 byte[] fileBytes = null;
 try { fileBytes = GuruMgr.objRetrieveFromFileSystem(file); }
 catch (Exception e) { throw new GuruException("Unable to run file '" + file + "' because " + e.getMessage()); }
 if (fileBytes == null) throw new GuruException("Unable to run file '" + file + "' because: no content");

 dinConfigFile = new CffReader( new ByteArrayInputStream(fileBytes));

 try
 {
  GuruAgentFunction agentFunction = GuruAgent_NEW.createInitializeFromCff( dinConfigFile );
  String title = file.toString();
  agentFunction.setAgentTitle(title);
  agentThread = new AgentThread(agentFunction);
  agentThread.start();
  return (agentThread);
 }
 finally
 {
  try { dinConfigFile.close(); } catch (Exception e) { }
 }

} // end runThisFile()








/*** Called when the user wants to manually choose and run a RiAutoStart file directly from the Guru. */

private static void promptUserAndRun() {

 GuruMgr guru = _guruAgent.getMyGuru();

 if (guru == null)
 {
  JOptionPane.showMessageDialog(null, "No connection to Guru. Unable to fetch entries", "Guru Connection", JOptionPane.ERROR_MESSAGE);
  return;
 }

 String constraints = "ri.sys.ObjClass=RiAutoStart\u001eRiAutoStart_OFF,ri.sys.ObjFormat=cff";
 String displayKeys = "ri.sys.Title,ri.sys.ObjClass,ri.sys.CreationDate";
 boolean globalGuruScope = true;

 ArrayList<String> systemIds = new ArrayList<String>();
 KeyValMap connectInfo = (guru == null) ? null : guru.getPipeConnectionInfo();
 String systemId = (connectInfo == null) ? null : connectInfo.getValFor("SYSTEMID");
 // systemId is null when there is no pipe connection info, and it is added to the list anyway.
 systemIds.add(systemId);

 String selection;
 CffReader din = null;

 SimpleChooser chooser = new SimpleChooser(guru, null, "Choose an RiAutoStart File", null, constraints, displayKeys, globalGuruScope);

 try
 {
  chooser.setSystemIds(systemIds);
  chooser.pack();
  chooser.setVisible(true);
  selection = chooser.getSelected();

  if ((selection == null) || (selection.trim().length() == 0) )
  {
   JOptionPane.showMessageDialog(null, "Manual RiAutoStart run cancelled", "Cancel", JOptionPane.INFORMATION_MESSAGE);
   return;
  }
  if (guru == null) return;

  // Super-user mode and SCOPE=ALL apply to the chooser's selection. The finally block undoes the
  // scope with restoreGuruScope() rather than forcing SCOPE=LOCAL.
  guru.setSuperUserMode(true);
  guru.setGuruScope("SCOPE=ALL");

  Query query = new Query(selection);
  din = CffReader.createReader(guru, query);

  if (din != null)
  {
   GuruAgentFunction agentFunction = GuruAgent_NEW.createInitializeFromCff( din );

   String title = determineTheTitle(guru, query);
   agentFunction.setAgentTitle(title);

   AgentThread agentThread = new AgentThread(agentFunction);
   // This thread is started without being joined, whatever the sequential setting.
   agentThread.start();
  }
  else
  {
   JOptionPane.showMessageDialog(null, "No content selected", "No Content", JOptionPane.INFORMATION_MESSAGE);
  }
 }
 catch (Exception e)
 {
  String msg = e.toString();
  Emit.out( msg );
  JOptionPane.showMessageDialog(null, msg, "RiAutoStart Run Error", JOptionPane.ERROR_MESSAGE);
  e.printStackTrace();
 }
 finally
 {
  if (guru != null) guru.restoreGuruScope();
  try { if (din != null) din.close(); } catch (Exception e) { }
  if (chooser != null) chooser.dispose();
 }
} // end promptUserAndRun()









/*** Establishes a connection to the guru.
@param optionalIp optional IP address.  If none is specified (null) then the local Guru is used.  */

public void setGuru( String optionalIp ) {
	try {
		String appName;

		if (optionalIp == null)
		{
		 _myGuru = GuruAccessDirect.localHookup(false);
		 appName = "GuruAgent";
		}
		else
		{
		 _myGuru = GuruAccessDirect.connect(optionalIp);
		 appName = "Remote GuruAgent";
		}
		if (_myGuru != null)
		{
		_myGuru.registerRiriApp(this,appName);
		GuruAccessDirect.setInactivityTimeout(_myGuru, 0);	// turn off guru's direct connect inactivity checking
		_myGuru.setSuperUserMode(true);
		_myGuru.setGuruScope("SCOPE=LOCAL");
		}

	}
	catch (Exception e1) {
		Emit.out("Error. Unable to set Guru to " + optionalIp);
	}
} // end setGuru()









/*** Returns my GURU.  If there is no guru then one is established.  It is synchronized because multiple different
agent functions might request a guru at the same time and multiple guru sessions should not get established.    */

public synchronized GuruMgr getMyGuru() {
	// If connecting failed, null is returned and the next call tries to connect again. main()
	// calls setGuru() directly only before any agent thread has started.
	if (_myGuru == null) setGuru(null);  // use local guru by default

	return (_myGuru);
} // end getMyGuru()











//======================================================================================
//
//	Private Methods
//
//======================================================================================



















/*** Looks for the next pending guru agent by way of the basic handshake: the version of this agent's part number
is looked up and the launch cid registered for that part number and version is returned.
@param guru The active Guru
@returns null in all fail-type cases (including if CID is null or empty) or the CID   */


private String doInitialHandshake( GuruMgr guru ) {
 String launchCid = null;

 // This is the handshake. First the version registered for this part number is looked up, then the
 // launch CID registered for that part number and version.
 String vNo = GuruHelper.getVersionFor( guru, "ri.sys.Name=" + MY_PARTNUMBER );
 launchCid	= GuruHelper.getLaunchCidFor( guru, MY_PARTNUMBER, vNo);

 if ((launchCid == null) || (launchCid.length() == 0)) return (null);

 return (launchCid);
}







/*** Given a Guru query, this method determines the corresponding title.
@param guru The active Guru
@param query The query which corresponds to the object whose title is to be determined
@return the title, or an empty string if it could not be determined   */


private static String determineTheTitle( GuruMgr guru, Query query ) {
	String title = null;

	try {
			ArrayList<String> fetchKeys = new ArrayList<String>();
			fetchKeys.add("ri.sys.Title");
			fetchKeys.add("ri.sys.Name");
			fetchKeys.add("ri.sys.RevisionOf");
			KvqList kvqList = guru.keyValuesQuery(query, fetchKeys);

			KeyValMap map = kvqList.getMap(0);
			title = map.getValFor("ri.sys.Title");
			if ((title == null) || (title.trim().length() == 0)) title = map.getValFor("ri.sys.Name");
			if ((title == null) || (title.trim().length() == 0)) title = "";
			String rid = map.getValFor("ri.sys.RevisionOf");
			// The revision is appended with no separator. For example, an empty title, name "X"
			// and RevisionOf "R1" give "X(RID=R1)". An empty title and name with a RevisionOf give
			// just "(RID=R1)".
			if (rid != null) title += "(RID=" + rid + ")";

		} catch(Exception e) { ; }
	if (title == null) title = "";
	return (title);

} // end determineTheTitle()








/*** Returns the bytes for the object specified by the query but only if it is a valid RiAutoStart file (cff format
or RiAutoStart object class).
@param guru The pipe or direct guru object instance which has the CID content
@param query The query which corresponds to the object to be retrieved
@return The appropriate bytes for the CID.
@throws GuruException if there is no guru, the object is not a RiAutoStart file, or something goes wrong   */


private byte[] fetchBytesIfIsRiAutoStart( GuruMgr guru, Query query ) throws GuruException {
 if (guru == null) throw new GuruException("No guru connection");
 try
 {
  KvqList list = guru.keyValuesQuery(query, Arrays.asList( new String[]{"ri.sys.ObjClass", "ri.sys.ObjFormat",} ) );
  if ((list == null) || (list.size() == 0) ) throw new GuruException("Content unavailable for [" + query + "]");

  KeyValMap entry = list.getMap(0);
  if ((entry == null) || (entry.size() == 0)) throw new GuruException("No ObjClass or ObjFormat information in file [" + query + "]");
  String fmt = entry.getValFor( "ri.sys.ObjFormat" );
  String type = entry.getValFor( "ri.sys.ObjClass" );
  boolean isOk = false;

  // Either condition alone is enough, and both compare case-insensitively. Format "cff" with any
  // class passes, as does class "RiAutoStart" with any format.
  if ((fmt != null) && (fmt.equalsIgnoreCase("cff")))
  {
   isOk = true;
  }
  else if ((type != null) && (type.equalsIgnoreCase("RiAutoStart")))
  {
   isOk = true;
  }
  if (!isOk) throw new GuruException("Fetched CID but got a file of type: " + type + ", " + fmt);

  return ( guru.objRetrieve(query) );
 }
 catch (GuruException ge) { throw ge; }
 catch (Exception e) { throw new GuruException("Error fetching RiAutoStart bytes: " + e); }
} // end fetchBytesIfIsRiAutoStart









/*** Initializes this object, including instantiating and 'binding' the underlying guru agent (subclass). The
configuration file tells the GuruAgent what to do.
@param din The CffReader which has been stream-opened; it is read forward to the INFO section and the rest is streamed into the agent function
@throws GuruException if something goes wrong    */

public static GuruAgentFunction createInitializeFromCff(CffReader din) throws GuruException
{
 GuruAgentFunction agentFunction = null;

 try
 {
  RiInfo info = extractInfoSectionFrom(din);

  if (info == null) throw new GuruException("Error initializing agent function: No input configuration data found.");

  agentFunction = createAgentFunction(info);
  agentFunction.setRiInfo(info);
  // The order is required. extractInfoSectionFrom() leaves the reader just past the INFO section,
  // and cffStreamIn() reads the rest of the same stream. The function must exist and hold its
  // RiInfo before that happens.
  agentFunction.cffStreamIn(din);
  return (agentFunction);
  }
 catch (GuruException ge) { throw ge; }
 catch (Exception e)
 {
  // The stack trace is copied into the message text because the original exception is not chained
  // onto the GuruException.
  Writer stackTraceWriter = new StringWriter();
  PrintWriter pw = new PrintWriter(stackTraceWriter);
  e.printStackTrace(pw);

  throw new GuruException("Error initializing agent function: " + e + "\nStackTrace: " + stackTraceWriter.toString());
 }

} // end 'createInitialized..()'






/*** Instantiates the agent subclass function named in the info section.  If the class name is not fully qualified
(e.g., does not have a "." in it) then the base package name GURU_AGENT_BASE_PACKAGE is prepended to the class name
and the result used as the fully qualified class name
@param info The RiInfo object fully initialized with the info from the incoming agent function direction file
@throws GuruException if something goes wrong during the instantiation        */

public static GuruAgentFunction createAgentFunction(RiInfo info) throws GuruException {
 GuruAgentFunction agentFunction = null;
 String functionName = null;

 try {
	functionName = info.getAsString("FUNCTIONCLASSNAME");
	// A bare name gets the base package prepended: "FunctionCopy" becomes
	// "ri.core.guruagent.FunctionCopy". Any name containing a dot, such as "a.b.Func", is used as
	// given.
	if (functionName.indexOf('.') < 0) functionName = GURU_AGENT_BASE_PACKAGE + "." + functionName;
	// Passing false to forName defers static initialisation until newInstance(). asSubclass()
	// throws ClassCastException for a class outside GuruAgentFunction before any instance is made.
	Class<? extends GuruAgentFunction> funcClass = Class.forName( functionName, false, GuruAgent_NEW.class.getClassLoader() ).asSubclass( GuruAgentFunction.class );
	agentFunction = (GuruAgentFunction) funcClass.getConstructor().newInstance();
	Logger.instance().out(2, "GuruAgent created function: [" + agentFunction.getClass().getName() + ']');
	return (agentFunction);
 }
 catch (NoSuchMethodException nme) { throw new GuruException("Unable to create guru agent function '" + functionName + "' because: wrong class type. Must be of type '" + (GURU_AGENT_BASE_PACKAGE + "." + GuruAgentFunction.class.getSimpleName()) + "'"); }
 catch (ClassCastException cce) { throw new GuruException("Unable to create guru agent function '" + functionName + "' because: wrong class type. Must be of type '" + (GURU_AGENT_BASE_PACKAGE + "." + GuruAgentFunction.class.getSimpleName()) + "'"); }
 catch (Exception e) { throw new GuruException("Unable to create guru agent function: '" + functionName + "' because " + e); }

} // end createAgentFunction








/*** Reads forward through the CFF items until the INFO section is found and returns it.  This section is a basic part -
indeed the most basic part - of the input file.
@param din the open stream
@return null or the Info object
@throws IOException If the Cff is corrupted        */


public static RiInfo extractInfoSectionFrom( CffReader din ) throws IOException {
 if (din == null) return (null);

 String itemName = null;
 while(true)
 {
  // This returns null when the reader reports it is not ready or the items run out before an INFO
  // item appears. Items before INFO are skipped. The name match ignores case.
  if (!din.ready() ) return(null);
  itemName = din.getNextItem();
  if (itemName == null) return (null);

  if (itemName.equalsIgnoreCase("INFO"))
  {
   return(new RiInfo(din));
  }
 }
} // end extractInfoSection()









//======================================================================================
//
//	GuruMgr Callbacks
//
//======================================================================================





public void agentFunctionExited(GuruAgentFunction agentFunction) {

}



//======================================================================================
//
//	RIRI Callbacks
//
//======================================================================================


//*** callback:
public void ririExitApplication() {
	try {
		getMyGuru().unregisterRiriApp(this);
	} catch(Exception e) { ;}
}







//*** callback:
public void ririUserChanged(String cid) {
 Emit.out("GuruAgent: user changed: " + cid);
}






//*** callback:
public void ririZorderTop() {
}







//*** callback: only reports the received system message

public void receiveGuruSystemMessage(GuruSystemMessage sm) {
 Emit.out( "GuruAgent recvd SM: " + sm );
}











//*** callback: handles the "AS" and "AQ" commands


public void ririMessage(String cmd, String[] values) {
	// After closeDown(), every riri message is dropped, AQ included. Agent threads already running
	// are not stopped.
	if (!_ririCommsEnabled) return;
	Emit.out("GuruAgent: received ririMessage: cmd=[" + cmd + "] val=[" + RiriSep.convertRiriToAscii(values, ',') + "]");

	if (cmd != null)
	{
		if (cmd.equalsIgnoreCase("AS")) handleMsg_AS(values);
		else if (cmd.equalsIgnoreCase("AQ")) handleMsg_AQ(values);

	}
} // end ririMessage






/*** callback: handle an incoming "AS" request telling the agent which RiAutoStart files it is to launch      */


private void handleMsg_AS(String[] parameters) {
 Emit.out("GuruAgent(" + new Date() + "): got riri AS: " + RiriSep.convertRiriToAscii(parameters, ','));

 ArrayList<String> launchCids = new ArrayList<String>();
 String keyname = "launchcid=";		// matched case-insensitively

 int ndx;
 int pNdx;
 int paramCnt = (parameters == null) ? 0 : parameters.length;

 // parse incoming riri msg -- at this point do not actually launch anything -

 for (pNdx = 0; pNdx < paramCnt; pNdx++)
 {
  String aParam = parameters[pNdx];
  // The key is found anywhere in the parameter, ignoring case, and the CID is everything after it,
  // untrimmed. Both "LaunchCid=ABC" and "x launchcid=ABC" yield "ABC".
  ndx = aParam.toLowerCase().indexOf(keyname);
  if (ndx >= 0)
  {
   String cid = aParam.substring(ndx + keyname.length());
   launchCids.add(cid);
   Emit.out("  >>GuruAgent: need to launch cid=" + cid);
  }
 }


 for (String cid: launchCids)
 {
  AgentThread agentThread = null;
  // A failing CID is logged and the remaining CIDs still run. With _runSequentially set, this
  // callback blocks until each agent thread ends.
  try { agentThread = runThisCid(cid);  }
  catch (GuruException ge) { Emit.out(ge.getMessage()); log(2, ge.getMessage()); }
  if ((_runSequentially) && (agentThread != null))
  {
   try { agentThread.join(); } catch (InterruptedException ie) { }
  }
 }

} // end handleMsg_AS






private void handleMsg_AQ( String[] values ) {
 Emit.out("GuruAgent: got riri AQ: " + RiriSep.convertRiriToAscii(values, ','));

 GuruMgr guru = getMyGuru();

 String vNo = GuruHelper.getVersionFor( guru, "ri.sys.Name=" + MY_PARTNUMBER );

 // A null version leaves appVer unset. Only appPn is then sent.
 setAppPnAndVer( guru, MY_PARTNUMBER, vNo );

} // end 'handleMsg_AQ'





private static void setAppPnAndVer( GuruMgr guru, String appPartNumber, String appVersion ) {
 if (guru == null) return;
 try
 {
  if (appPartNumber != null)
  {
   guru.attributeSet( new KeyValPair("appPn", appPartNumber));
  }
  if (appVersion != null)
  {
   guru.attributeSet( new KeyValPair("appVer", appVersion));
  }
  Emit.out("AQ setAppPnAndVer sent appPn=" + appPartNumber + ", appVer=" + appVersion);
 }
 catch (Exception e) { System.out.println("Exception in setAppPnAndVer(): " + e); }
} // end setAppPnAndVer














private static void log(int level, String s) {
	Logger.instance().out(level, s);
}



















private static void showUsage() {
 System.out.println("");
 System.out.println("GuruAgent usage:");
 System.out.println("java -cp GuruAgent.jar ri.core.guruagent.GuruAgent <command line parameters>");
 System.out.println("Command line parameters:");
 System.out.println("  -prompt: prompts user for file to execute");
 System.out.println("  -runFile <filename>: file to run (note: optional, can be repeated multiple times)");
 System.out.println("  -runCid <cid>: Guru CID to run (note: optional, can be repeated multiple times)");
 System.out.println("  -monitor: starts the continuous monitor (note: program keeps running)");
 System.out.println("  -runPending: checks for and runs pending guru tasks (note: this is default if no runFile or runCid)");
 System.out.println("  -noPending: Do not run the check for pending tasks (even for the default case of no runFiles or runCids)");
 System.out.println("  -guru <ip adress>: indicates which Guru to use for RiAutoStart files and logging (instead of local Guru)");
 System.out.println("  -help: shows this explanation");
 System.out.println("");
 System.out.println("Note: if no 'runFiles' or 'runCids' specified then 'runPending' is on by default.");
 System.out.println("");
 System.out.println("Example command line parameters:");
 System.out.println("  -runFile myFile.cff -runFile another.cff -runCid FEM4FSXAFRNKDW00");
 System.out.println("");
 System.exit(0);
}






public static void main(String[] args) {

 ArrayList<String> cids = new ArrayList<String>();		// each element is a CID to run
 ArrayList<File> files = new ArrayList<File>();			// each element is a File to run
 boolean runPending = false;
 boolean noPending = false;
 boolean startMonitor = false;

 boolean promptUser = false;

 String guruAddr = null;

 for (int i = 0; i < args.length; i ++)
 {
  if (args[i] == null) continue;
  // This is a prefix match, so any argument starting with "-prompt" turns prompting on.
  if (args[i].toLowerCase().startsWith("-prompt"))
  {
   promptUser = true;
  }
  else if (args[i].equalsIgnoreCase("-runCid"))
  {
   // A trailing -runCid, -runFile or -guru with no value after it is ignored.
   if (++i < args.length) cids.add(args[i]);
  }
  else if (args[i].equalsIgnoreCase("-runFile"))
  {
   if (++i < args.length) files.add(new File(args[i]));
  }
  else if ( (args[i].equalsIgnoreCase("-runPending")) || (args[i].equalsIgnoreCase("-pending")) )
  {
   runPending = true;
  }
  else if (args[i].equalsIgnoreCase("-noPending"))
  {
   noPending = true;
  }
  else if (args[i].equalsIgnoreCase("-monitor"))
  {
   startMonitor = true;
  }
  else if (args[i].equalsIgnoreCase("-guru"))
  {
   if (++i < args.length) guruAddr = args[i];
  } else if (args[i].toLowerCase().contains("help")) {
   showUsage();	// exits program
  }
 }


 // if no files or cids specified do pending tasks:
 if (files.size() == 0 && cids.size() == 0) runPending = true;

 // if pending tasks turned off on the command line then turn them off, even if set explicitly or implicitly above:
 if (noPending) runPending = false;


 System.out.println("GuruAgent command line settings:");
 if (cids.size() > 0)
 {
  System.out.println("    Run: " + ((cids.size() == 0) ? "" : cids));
 }
 if (files.size() > 0)
 {
  System.out.println("    Run: " + ((files.size() == 0) ? "" : files));
 }
 if (runPending)
 {
  System.out.println("    Run pending tasks");
 }
 if (startMonitor)
 {
  System.out.println("    Monitor");
 }
 if (promptUser)
 {
  System.out.println("    Prompt user for launch CID");
 }

 if (guruAddr == null) System.out.println("    Use local Guru");
 else System.out.println("    Use Guru " + guruAddr);

 System.out.println("");

 // A standalone instance is not a daemon, and the true second argument makes every execute() call
 // join its agent threads one after another.
 _guruAgent = new GuruAgent_NEW(true, true);
 if (guruAddr != null)
 {
  _guruAgent.setGuru(guruAddr);
  // A null _myGuru here means the remote connection failed. For the local guru, the connection is
  // made lazily by getMyGuru().
  if (_guruAgent._myGuru == null)
  {
   System.out.println("GuruAgent: unable to connect to Guru " + guruAddr + ". Exiting.");
   return;
  }
 }




 if (promptUser)
 {
  final String cid = null;
  Runnable runnable = new Runnable() {
   public void run() {
    GuruAgent_NEW.promptUserAndRun();
   } };
  // The prompt runs on the Swing event thread, so it runs concurrently with the command-line CIDs
  // and files handled below on the main thread.
  SwingUtilities.invokeLater(runnable);
 }

 // Work runs in a fixed order whatever the argument order: all CIDs, then all files, then pending
 // tasks.
 for (String cid: cids)
 {
  _guruAgent.execute(cid, null, false);
 }

 for (File file: files)
 {
  _guruAgent.execute(null, file, false);
 }

 if (runPending) _guruAgent.execute(null, null, true);

 // The monitor keeps the non-daemon agent thread, and with it the JVM, alive until closeDown() is
 // called.
 if (startMonitor) _guruAgent.start();

} // end main











} // end class
