/*
 * A Swing window that opens an SQLite database and starts a WhiteboardApp from an application
 * script stored in it. The database comes either from a local path or from a Guru object that is
 * retrieved and saved to disk. Each load opens a new connection, fills the available-apps dialog,
 * picks its default entry, then reads the limit set name and that entry's script into the script
 * dialog, and closes the connection in a finally block. The script dialog is shared state:
 * doStartApp reads back whatever text it holds, so user edits there are what gets launched. Static
 * helpers find tables, the version and script rows, and generateScript builds a script when the
 * entry is named "default".
 */
package ri.core.rtpanel.viewer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import ri.core.container.KeyValMap;
import ri.core.dbase.DbaseUtil;
import ri.core.guru.GuruAccess;
import ri.core.guru.GuruException;
import ri.core.guru.GuruFile;
import ri.core.guru.GuruHelper;
import ri.core.guru.GuruMgr;
import ri.core.guru.Query;
import ri.core.guru.chooser.SimpleChooser;
import ri.core.guru.sm.GuruSystemMessage;
import ri.core.panel.EmitDocListener;
import ri.core.panel.EmitTextArea;
import ri.core.panel.PComboBox2;
import ri.core.panel.RiMessageDialog;
import ri.core.riri.RiriApp;
import ri.core.riri.RiriSep;
import ri.core.rtpanel.WhiteboardApp;

public class AppFromDbase extends JFrame implements RiriApp
{
/**
 * Reusing one chooser instance lets it keep its current directory between selections.
 */
private JFileChooser _fileChooser = new JFileChooser();
/**
 * Its text is the database path that doLoadFile opens and that doStartApp passes on as dbpath.
 */
private PComboBox2 _tfldFilepath = new PComboBox2(getClass(), "fpath", 5, "");
/**
 * Holds the Guru query text that getGuruFile retrieves.
 */
private JTextField _tfldGurupath = new JTextField();

/**
 * Holds the script as visual text; doStartApp converts this text back and launches it.
 */
private RiriEditDialog _scriptDialog = null;

private AvailableAppsDialog _availAppsDialog = null;

private AppEntry _appEntry = null;

/**
 * Set to true by the Guru load paths and to false by the file paths; doSelectApp uses it to decide
 * where to reopen the database from.
 */
private boolean _usingGuru = false;

/**
 * When non-null, fetchScriptEntry shows this script in place of anything stored in the database.
 */
private String _rLindaScriptOverride = null;

private EmitTextArea emit = new EmitTextArea();

/**
 * Read from the TEST_SPECIFICATION_NAME row; a non-empty value makes generateScript add limit
 * columns.
 */
private String _limitSetName = null;

private static Random _random = new Random();


/**
 * The dialogs are created before doLoadFile runs because loading fills the apps dialog and the
 * script dialog.
 */
public AppFromDbase(boolean isStandalone)
{
super("Whiteboard App from Database");
if (isStandalone)
	{
	this.setDefaultCloseOperation(EXIT_ON_CLOSE);
	}
GuruAccess.hookupAndRegister(this, "DB App", false);
guiInit();
// nextInt(40) and nextInt(80) give x from 10 to 49 and y from 20 to 99, so several windows open
// slightly offset from each other.
setLocation(10+_random.nextInt(40), 20+_random.nextInt(80));
setSize(650,300);
validate();
setVisible(true);

_scriptDialog = new RiriEditDialog(this, "Script entry", null);
_availAppsDialog = new AvailableAppsDialog(this);

// Quiet mode means a missing database at startup prints nothing, where a missing database on a
// later Load prints "Database Not Found".
doLoadFile(true);
}


/**
 * Creates no layout, Guru registration or visible window, but the dialogs still have to exist
 * before setDbaseFilename loads into them.
 */
public AppFromDbase(String dBfileName)
{
_scriptDialog = new RiriEditDialog(this, "Script entry", null);
_availAppsDialog = new AvailableAppsDialog(this);
setDbaseFilename(dBfileName);
}

private void guiInit()
{
JButton butnSelectApp = new JButton("Select App");
JButton butnShowScript = new JButton("Show Script");
JButton butnStartApp = new JButton("Start App");
JButton butnIssueTpChanged = new JButton("Testplan");
JButton butnIssueTdChanged = new JButton("Data Changed");
JButton butnLoadFile = new JButton("Load");
JButton butnSelectFile = new JButton("Select");
JButton butnLoadGuruFile = new JButton("Load");
JButton butnSelectGuruFile = new JButton("Select");

JPanel pnlN = new JPanel(new BorderLayout());
JPanel pnlNL = new JPanel(new GridLayout(0, 1));
JPanel pnlNC = new JPanel(new GridLayout(0, 1));
// Two columns place each Load and Select pair on the same row as its File or Guru label.
JPanel pnlNR = new JPanel(new GridLayout(0, 2));
pnlN.add(pnlNL, "West");
pnlN.add(pnlNC, "Center");
pnlN.add(pnlNR, "East");
	pnlNL.add(new JLabel("File:"));
	pnlNL.add(new JLabel("Guru:"));
	pnlNC.add(_tfldFilepath);
	pnlNC.add(_tfldGurupath);
	pnlNR.add(butnLoadFile);
	pnlNR.add(butnSelectFile);
	pnlNR.add(butnLoadGuruFile);
	pnlNR.add(butnSelectGuruFile);
JPanel pnlS = new JPanel();
	JPanel pnl = new JPanel();
	pnl.add(butnSelectApp);
	pnl.add(butnShowScript);
	pnl.add(butnStartApp);
	pnlS.add(pnl);
	pnl = new JPanel();
	pnl.setBorder(new TitledBorder("Issue SM:"));
	pnl.add(butnIssueTpChanged);
	pnl.add(butnIssueTdChanged);
	pnlS.add(pnl);

butnSelectApp.setToolTipText("Allows selection of an application defined in the database");
butnShowScript.setToolTipText("Show the Application script entry");
butnStartApp.setToolTipText("Run the currently selected application found in this database");
butnIssueTpChanged.setToolTipText("Issues an SM indicating the Testplan was changed");
butnIssueTdChanged.setToolTipText("Issues an SM indicating the test data was updated");
butnLoadFile.setToolTipText("Load File");
butnSelectFile.setToolTipText("Select File and Load");
butnLoadGuruFile.setToolTipText("Load File from Guru");
butnSelectGuruFile.setToolTipText("Select File from Guru and Load");

JScrollPane spaneEmit = new JScrollPane(emit);
emit.getDocument().addDocumentListener(new EmitDocListener(spaneEmit));

getContentPane().setLayout(new BorderLayout());
getContentPane().add(pnlN, "North");
getContentPane().add(spaneEmit, "Center");
getContentPane().add(pnlS, "South");


//--------------------------------------------
//-- Add the button actions
//--------------------------------------------
butnSelectApp.addActionListener(new ActionListener(){
	public void actionPerformed(ActionEvent e)
		{
		doSelectApp();
		}
	});
butnShowScript.addActionListener(new ActionListener(){
	public void actionPerformed(ActionEvent e)
		{
		doShowScript();
		}
	});
butnStartApp.addActionListener(new ActionListener(){
	public void actionPerformed(ActionEvent e)
		{
		doStartApp();
		}
	});
butnIssueTpChanged.addActionListener(new ActionListener(){
	public void actionPerformed(ActionEvent e)
		{
		//-- Testplan changed message
		String s = "SM+SMDST=00000000+SMSRC=^testplanChanged^testplan+identifier=C8ZTTZXACHKZA202";
		// The ASCII message is converted to Riri separators before being turned into bytes for the
		// system message.
		GuruSystemMessage sm = new GuruSystemMessage(RiriSep.convertAsciiToRiri(s).getBytes());
		sendSm(sm);
		}
	});
butnIssueTdChanged.addActionListener(new ActionListener(){
	public void actionPerformed(ActionEvent e)
		{
		//-- Testdata changed message
		String s = "SM+SMDST=00000000+SMSRC=^testdataChanged^testplan+identifier=C8ZTTZXACHKZA204+testEvent=56+deviceName=10+type=deviceDone";
		GuruSystemMessage sm = new GuruSystemMessage(RiriSep.convertAsciiToRiri(s).getBytes());
		sendSm(sm);
		}
	});
butnLoadFile.addActionListener(new ActionListener(){
	public void actionPerformed(ActionEvent e)
		{
		doLoadFile(false);
		}
	});
// Pressing Enter in the path box loads the database, just as the Load button does.
_tfldFilepath.addActionListener(new ActionListener(){
	public void actionPerformed(ActionEvent e)
		{
		doLoadFile(false);
		}
	});
butnSelectFile.addActionListener(new ActionListener(){
	public void actionPerformed(ActionEvent e)
		{
		doSelectFile();
		}
	});
butnLoadGuruFile.addActionListener(new ActionListener(){
	public void actionPerformed(ActionEvent e)
		{
		doLoadGuruFile();
		}
	});
_tfldGurupath.addActionListener(new ActionListener(){
	public void actionPerformed(ActionEvent e)
		{
		doLoadGuruFile();
		}
	});
butnSelectGuruFile.addActionListener(new ActionListener(){
	public void actionPerformed(ActionEvent e)
		{
		doSelectGuruFile();
		}
	});
}//end 'guiInit()'


public void setRlindaScriptOverride(String script)
{
_rLindaScriptOverride = script;
}


/**
 * Reports a missing Guru or a broadcast failure to the log area rather than throwing, so button
 * handlers need no error handling.
 */
private void sendSm(GuruSystemMessage sm)
{
GuruMgr guru = GuruAccess.instance();
if (guru == null)
	emit.out("No Guru found (no message sent)");
else
	{
	try { guru.systemMessageBroadcast(sm); }catch(Exception ex){emit.out("Error sending SM: "+ex);}
	}
}


/**
 * Returns null in two cases: the file does not exist (no message), or the connection fails
 * (message logged). Callers treat null as "database not found".
 */
private Connection openSqlConnection(File file)
{
try {
	String path = file.getAbsolutePath();
	if (!file.exists())
		return null;
	return DbaseUtil.doConnectToSqlite(path, false);
	}
catch (Exception e)
	{
	emit.out("Unable to connect to database because: "+e);
	return null;
	}
}

private void doSelectFile()
{
_usingGuru = false;
int result = _fileChooser.showOpenDialog(this);
// Only cancel returns here; any other non-approve result falls through to the null file check
// below.
if (result == JFileChooser.CANCEL_OPTION)
	return;
File f = _fileChooser.getSelectedFile();
if (f == null)
	return;
String path = f.getAbsolutePath();
_tfldFilepath.setText(path);
doLoadFile(false);
}//end 'doSelectFile()'


/**
 * With quietErrors true, a missing file is not reported; exceptions during loading end the method
 * without a message.
 */
private void doLoadFile(boolean quietErrors)
{
_usingGuru = false;
// The script dialog is cleared first so that a failed load does not leave the previous database's
// script ready to start.
_scriptDialog.setTitle("Script Entry");
_scriptDialog.setText("");
_usingGuru = false;
Connection sqlConnection = openSqlConnection(new File(_tfldFilepath.getText()));
try {
if (sqlConnection != null)
	{
	emit.out("Database Found");
	Statement tmpSm = sqlConnection.createStatement();
	// These statements write indexes to the database file and then run analyze so SQLite has fresh
	// statistics. They require a cylazo1 table; otherwise they throw and the catch below ends the
	// load before the apps list is filled.
	tmpSm.executeUpdate("create index if not exists val on cylazo1 (entityID DESC, name DESC);");
	tmpSm.executeUpdate("create index if not exists entity on cylazo1 (name DESC, value DESC);");
	tmpSm.execute("analyze");
	tmpSm.close();
	_availAppsDialog.populateListFrom(sqlConnection);
	// The dialog picks its own default index, and that entry becomes current as if the user had
	// chosen it.
	int ndx = _availAppsDialog.determineDefaultEntry();
	setCurrentAppEntry(sqlConnection, _availAppsDialog.getEntry(ndx));
	}
else if (!quietErrors)
	emit.out("Database Not Found");
	
	}
catch (Exception e) { return; }
finally { closeup(sqlConnection); }
}//end 'doLoadFile(boolean)'


private void doSelectGuruFile()
{
_usingGuru = true;

// The constraints limit the chooser to RiDatalog objects in cylazo format; displayKeys lists the
// attribute columns it shows.
String constraints = "ri.sys.ObjClass=RiDatalog,ri.sys.ObjFormat=cylazo";
String displayKeys = "ri.sys.CreationDate,ri.dlog.StartTime,ri.sys.Title,ri.dlog.Device,ri.dlog.Lot,ri.dlog.Sublot,ri.dlog.Tester,ri.dlog.TestPlan,ri.dlog.Exec";
String msg = "Choose a database";

GuruMgr guru = GuruAccess.instance();
// If no Guru instance exists, one local hookup is tried before the instance is read again.
if (guru == null)
	GuruAccess.localHookup(false);
guru = GuruAccess.instance();
if (guru == null)
	{
	emit.out("No Guru Connection");
	new RiMessageDialog(this, "Guru Connection", "No Guru Connection", 2, false);
	return;
	}

// getSelected is read right after setVisible, so this depends on the chooser blocking until it is
// closed; a null selection means nothing was chosen.
SimpleChooser c = new SimpleChooser(this, msg, null, constraints, displayKeys, true);
c.setVisible(true);
String s = c.getSelected();
if (s == null)
	return;
_tfldGurupath.setText(s);
doLoadGuruFile();
}//end 'doSelectGuruFile()'


private void doLoadGuruFile()
{
_usingGuru = true;

GuruMgr guru = GuruAccess.instance();
if (guru == null)
	GuruAccess.localHookup(false);
guru = GuruAccess.instance();
if (guru == null)
	{
	emit.out("No Guru Connection");
	new RiMessageDialog(this, "Guru Connection", "No Guru Connection", 2, false);
	return;
	}

_scriptDialog.setTitle("Script Entry");
_scriptDialog.setText("");
Connection sqlConnection = null;
try {
	// If getGuruFile returns null, openSqlConnection hits a NullPointerException inside its own
	// try, logs the connect failure and returns null, and "Database not found." follows.
	File f = getGuruFile(_tfldGurupath.getText());
	sqlConnection = openSqlConnection(f);
	if (sqlConnection != null)
		{
		emit.out("Database Opened");
		_availAppsDialog.populateListFrom(sqlConnection);
		int ndx = _availAppsDialog.determineDefaultEntry();
		setCurrentAppEntry(sqlConnection, _availAppsDialog.getEntry(ndx));
		}
	else
		{
		emit.out("Database not found.");
		}
	}
catch (Exception e)
	{
	emit.out("Unable to fetch Guru database because "+e);
	e.printStackTrace();
	return;
	}
finally { closeup(sqlConnection); }
}//end 'doLoadGuruFile()'


/**
 * Retrieves the object matching the query, requires non-zero content and attribute keys, and
 * writes it to the working directory as td_cid plus the ri.sys.Cid value plus .sqlite. For
 * example, Cid 123 gives td_cid123.sqlite.
 */
private File getGuruFile(String query)
throws GuruException
{
GuruMgr guru = GuruAccess.instance();
if (guru == null)
	{
	emit.out("No Guru");
	return null;
	}
GuruFile rcvdFile = new GuruFile(guru.guruRetrieve(new Query(query)));
byte[] bytes = rcvdFile.getBytes();
if (rcvdFile.fileLen() <= 0)
	{
	emit.out("No content");
	return null;
	}
if (!rcvdFile.hasKeys())
	{
	emit.out("No Guru keys");
	return null;
	}
KeyValMap attribs = rcvdFile.getKeys();
String name = null;
if (name == null)
	name = attribs.getValFor("ri.sys.Cid");
name = "td_cid"+name+".sqlite";
// Setting the file path field makes doStartApp's dbpath point at this saved copy.
_tfldFilepath.setText(name);
File f = new File(name);
GuruMgr.objSaveToFileSystem(f, attribs, bytes);
return f;
}//end 'getGuruFile(String)'


public void setDbaseFilename(String filename)
{
_tfldFilepath.setText(filename);
doLoadFile(false);
}


/**
 * Column 3 of DatabaseMetaData.getTables is TABLE_NAME. Errors are swallowed, so the result may be
 * partial or empty but is never null.
 */
public static ArrayList<String> getDbTableNames(Connection sqlConnection)
{
ArrayList<String> tableNames = new ArrayList<String>();
try {
	DatabaseMetaData md = sqlConnection.getMetaData();
	ResultSet rs = md.getTables(null, null, null, new String[] { "TABLE" });
	while (rs.next())
		tableNames.add(rs.getString(3));
	rs.close();
	}
catch (Exception e) {}
return tableNames;
}


/**
 * No tables gives null and one table is returned without asking. Otherwise a dialog preselects
 * cylazo1, then main, then the first name; for example [a, main, cylazo1] preselects cylazo1.
 * Cancel returns null. Matching here is case-sensitive.
 */
public static String chooseDbTable(Component parent, Connection sqlConnection)
{
if (sqlConnection == null)
	return null;
ArrayList<String> names = getDbTableNames(sqlConnection);
int namesCnt = (names == null) ? 0 : names.size();
switch (namesCnt)
	{
	case 0:  return null;
		
	case 1:  return names.get(0);
		
	default:
		String defaultName = null;
		for (String nm : names)
			{
			if (nm.equals("cylazo1"))
				defaultName = nm;
			}
		if (defaultName == null)
			{
			for (String nm : names)
				{
				if (nm.equals("main"))
					defaultName = nm;
				}
			}
		if (defaultName == null)
			defaultName = names.get(0);
		Object response = JOptionPane.showInputDialog(parent, "Select table:", "Database Table Select", JOptionPane.QUESTION_MESSAGE, null, names.toArray(), defaultName);
		return (response == null) ? null : response.toString();
	}
}


/**
 * Matching is case-insensitive and the last match wins, so [main, CYLAZO1] gives CYLAZO1; with no
 * match, [x, y] gives x. No tables gives null.
 */
public static String getDefaultTableNameFor(Connection sqlConnection)
throws SQLException
{
if (sqlConnection == null)
	return null;
try {
	ArrayList<String> names = getDbTableNames(sqlConnection);
	int namesCnt = (names == null) ? 0 : names.size();
	switch (namesCnt)
		{
		case 0:  return null;
			
		case 1:  return names.get(0);
			
		default:
			String tableName = names.get(0);
			for (String name : names)
				{
				if ((name.equalsIgnoreCase("main")) || (name.equalsIgnoreCase("cylazo1")))
					tableName = name;
				}
			 return tableName;
		}
	}
catch (Exception e) { return null; }
}//end 'getDefaultTableNameFor(Connection)'


/**
 * Returns "P004" when the default table has no CYLAZO_VERSION row or its value is null.
 */
public static String getCylazoVersionFrom(Connection sqlConnection)
throws SQLException
{
String mainTable = getDefaultTableNameFor(sqlConnection);
ResultSet resultSet = null;
String ver = null;
try {
	resultSet = sqlConnection.createStatement().executeQuery("select value from "+mainTable+" where name='CYLAZO_VERSION';");
	if (resultSet.next())
		ver = resultSet.getString(1);
	}
finally
	{
	try { resultSet.close(); }catch(Exception e){}
	}
if (ver == null)
	ver = "P004";
return ver;
}//end 'getCylazoVersionFrom(...)'



/**
 * An entry named "default" gets a generated script and nothing stored is read. Otherwise the first
 * script row is returned, filtered by entity id when the entry has one; single quotes in the id
 * are doubled, so a'b becomes 'a''b'. Returns null if no row matches.
 */
public static String fetchScriptEntryFor(Connection sqlConnection, AppEntry appEntry, String limitSet)
throws SQLException
{
if ((appEntry != null) && (appEntry.name().equalsIgnoreCase("default")))
	return generateScript("", getCylazoVersionFrom(sqlConnection), limitSet);

if (sqlConnection == null)
	return null;
Statement sqlStatement = null;
ResultSet resultSet = null;
String appConfigString = null;
try {
	sqlStatement = sqlConnection.createStatement();
	String tableName = getDefaultTableNameFor(sqlConnection);
	// P004 versions store the row name in lowercase as 'script'; other versions use 'SCRIPT'. The
	// test is contains, so any version string holding P004 counts.
	boolean isVer_P4 = getCylazoVersionFrom(sqlConnection).contains("P004");
	String eid = (appEntry == null) ? null : appEntry.id();
	String sql = null;
	if (eid == null)
		sql =  isVer_P4 ? "SELECT value FROM "+tableName+" where name='script'"
				        : "SELECT value FROM "+tableName+" where name='SCRIPT'";
	else
		sql =  isVer_P4
			  ? "SELECT value FROM "+tableName+" where name='script' and entityId='"+eid.replace("'", "''")+"'"
			  : "SELECT value FROM "+tableName+" where name='SCRIPT' and entityId='"+eid.replace("'", "''")+"'";
	
	resultSet = sqlStatement.executeQuery(sql);
	if (resultSet.next())
		appConfigString = resultSet.getString(1);
	}
finally
	{
	try { sqlStatement.close(); }catch(Exception e){}
	try { resultSet.close(); }catch(Exception e){}
	}
return appConfigString;
}//end 'fetchScriptEntryFor(Connection, AppEntry, String)'


/**
 * Stored text is converted from ASCII to Riri and then to visual ASCII for editing; doStartApp
 * reverses the last step. The override is used even when there is no connection.
 */
private void fetchScriptEntry(Connection sqlConnection, AppEntry appEntry)
{
String appConfigString = null;
if (_rLindaScriptOverride != null)
	{
	appConfigString = _rLindaScriptOverride;
	}
else
	{
	if (sqlConnection == null)
		{
		emit.out("Need to select a database");
		return;
		}
	try { appConfigString = fetchScriptEntryFor(sqlConnection, appEntry, _limitSetName); }
	catch (Exception e)
		{
		emit.out("Error fetching the 'SCRIPT' entry from database: "+e);
		}
	}//end IF(no script-override)
if (appConfigString == null)
	{
	emit.out("No Script configuration found in database");
	}
else
	{
	appConfigString = RiriSep.convertAsciiToRiri(appConfigString);
	String visualString = RiriSep.getVisualAsciiFromRiri(appConfigString);
	_scriptDialog.setText(visualString);
	_scriptDialog.setTitle("Script Entry: "+appEntry.toString());
	}
}//end 'fetchScriptEntry(Connection, AppEntry)'


/**
 * Loads close their connections, so a new one is opened here. On the Guru path this retrieves and
 * saves the file again.
 */
private void doSelectApp()
{
_availAppsDialog.setVisible(true);
AppEntry a = _availAppsDialog.getSelected();
if (a != null)
	{
	Connection sqlConnection = null;
	try {
		if (_usingGuru)
			sqlConnection = openSqlConnection(getGuruFile(_tfldGurupath.getText()));
		else
			sqlConnection = openSqlConnection(new File(_tfldFilepath.getText()));
		setCurrentAppEntry(sqlConnection, a);
		}
	catch (Exception e) { emit.out("Error selecting app: "+e); }
	finally { closeup(sqlConnection); }
	}
}//end 'doSelectApp()'


private void doShowScript()
{
_scriptDialog.setVisible(true);
}


/**
 * With no table given, uses the default table, or cylazo1 if none is found. SQL errors are printed
 * to standard output and give null.
 */
public static String getLimitsetName(Connection sqlConnection, String dbTable)
{
if (sqlConnection == null)
	return null;
if (dbTable == null)
	{
	try { dbTable = getDefaultTableNameFor(sqlConnection); } catch(Exception e) {}
	if (dbTable == null)
		dbTable = "cylazo1";
	}
String limitsetName = null;
ResultSet resultSet = null;
Statement statement = null;
try {
	statement = sqlConnection.createStatement();
	resultSet = statement.executeQuery("select value from "+dbTable+" where name='TEST_SPECIFICATION_NAME';");
	if (resultSet.next())
		limitsetName = resultSet.getString(1);
	}
catch (SQLException e) { System.out.println("Unable to fetch the limits set name because "+e); }
finally
	{
	try { resultSet.close(); }catch(Exception e){}
	try { statement.close(); }catch(Exception e){}
	}
return limitsetName;
}//end 'getLimitsetName(Connection)'


private void setCurrentAppEntry(Connection sqlConnection, AppEntry appEntry)
{
_appEntry = appEntry;
if (_appEntry == null)
	emit.out("No Application currently selected");
else
	emit.out("Selected: "+appEntry.name()+" ("+appEntry.description()+")");
// The limit set name must be read before the script because fetchScriptEntry passes it to
// generateScript for the "default" entry.
_limitSetName = getLimitsetName(sqlConnection, null);
fetchScriptEntry(sqlConnection, appEntry);
}


/**
 * Null connections are ignored and close errors are discarded, so this can be called from any
 * finally block.
 */
private static void closeup(Connection sqlConnection)
{
if (sqlConnection == null)
	return;
try { sqlConnection.close(); }catch(Exception e){}
}


/**
 * Appends ",dbpath=" and the file path field to the script, so script X with path /d/a.sqlite
 * becomes X,dbpath=/d/a.sqlite. After a Guru load this path is the saved td_cid copy, because
 * getGuruFile set the field.
 */
public void doStartApp()
{
String visualString = _scriptDialog.getText();
String appConfigString = RiriSep.getRiriFromVisualAscii(visualString);
//-- Add path to the database:
if ((appConfigString == null) || (appConfigString.trim().length() <= 0))
	emit.out("No 'script' entry found");
else
	{
	appConfigString += ",dbpath="+_tfldFilepath.getText();
	// Constructing the WhiteboardApp is what starts it, so the reference is not kept.
	@SuppressWarnings("unused")
	WhiteboardApp wbApp = new WhiteboardApp(false, false, appConfigString);
	}
}//end 'doStartApp()'


//-------------------------------------------------------------
//-- ririExitApplication()
//-- RiriApp interface
//-------------------------------------------------------------
public void ririExitApplication()
{
// Unregister failures, including a missing Guru instance, are ignored so the exit always happens.
try { GuruAccess.instance().unregisterRiriApp(this); }catch(Exception e){}
System.exit(0);
}


//-------------------------------------------------------------
//-- ririUserChanged()
//-- RiriApp interface
//-------------------------------------------------------------
public void ririUserChanged(String cid)
{}


public void ririZorderTop()
{
GuruHelper.doZorderTopFor(this);
}

@Override
public void receiveGuruSystemMessage(GuruSystemMessage sm)
{
}


/**
 * Builds a top pane, a DatatableRlinda pane, and x2Left, x1Top and y DataBaseView panes, all
 * reading cylazo1, followed by menus and a createView command. name becomes the top pane's label.
 * A null or empty limits value selects the three-column layout without limits.
 */
private static String generateScript(String name, String version, String limits)
{
boolean setLimits = (limits == null || limits.isEmpty()) ? false : true;
StringBuilder sb = new StringBuilder();
sb.append("^+toppane"
+"+identifier=top"
+"+type=viewModel"
+"+windowSize=100@100"
+"+label="+name
//--- viewModel panel
+"^+subpane"
+"+class=DatatableRlinda"
+"+owner=top"
+"+frameRatio=0@100;100@0"
+"+identifier=10"
//---maintable=<string>                     The test data table which will be used for test, results and associated device tracking lookup.
+"+maintable=cylazo1"
+"+numColumns=10"
//---visRows=<string>                       Sets the tuple reference for the data row.
+"+visRows=RESULT_ORDER"
//---visCols=<string>                       Sets the tuple reference for the data column.
+"+visCols=PART_RESULT_EVENT_ORDER"
//---app.config                             10_x2Left Owner and Type =x2Left Button functionality
+"^+subpane"
+"+class=DataBaseView"
+"+owner=10"
+"+type=x2Left"
+"+identifier=10_x2Left"
+"+frameRatio=0@100;10@0"
+"+format=%.3f"
+"+function=~f1~sort~ASC~visRows"
+"+tuple=~source~cylazo1.entityId~cylazo1.indexId~cylazo1.name~cylazo1.value"
+"+rule=~left~source~?testId~0~RESULT_ORDER~#visRows"
+"+rule=~left~source~?testId~0~ENTITY_TYPE~RESULT_INFO"
+"+rule=~left~source~?testId~0~RESULT_NUMBER~?col1"
+"+rule=~left~source~?testId~0~RESULT_NAME~?col2"
+"+rule=~left~source~?testId~0~RESULT_UNITS_LABEL~?col3"
+"+setRendering=~33~colors=`1`7``"
+"+setVarColor=~color~33"
);
if (setLimits)
	{
	sb.append("+columnTitles=~Test Num~name~units~Limit min~Limit max"
	+"+find=~left~?col1~?col2~?col3~?col4 * ?scale~?col5 * ?scale~#visRows"
	+"+rule=~left~source~?limitId~0~ENTITY_TYPE~RESULT_LIMIT_SET"
	+"+rule=~left~source~?limitId~?testId~LL~?col4"
	+"+rule=~left~source~?limitId~?testId~UL~?col5"
	+"+function=~left~nullable~limitId~col3~scale~col2"
	+"+rule=~left~source~?testId~0~RESULT_SCALE~?scale"
	+"+rule=~left~source~?limitId~0~LIMIT_SET_NAME~");
	// The limit set name is appended straight after the trailing ~ of the LIMIT_SET_NAME rule, so
	// it becomes that rule's last field.
	sb.append(limits);
	}
else
	{
	sb.append("+columnTitles=~Test Num~name~units"
	+"+find=~left~?col1~?col2~?col3~#visRows"
	+"+function=~left~nullable~col3");
	}
sb.append("^+subpane"
+"+class=DataBaseView"
+"+owner=10"
+"+type=x1Top"
+"+identifier=10_x1Top"
+"+frameRatio=0@100;100@90"
+"+function=~f1~sort~ASC~visCols"
+"+columnTitles=~device~result~site"
+"+find=~top~?col1~?col2~col5~?color~#visCols"
+"+setRendering=~33~colors=`7`15``"
+"+setRendering=~32~colors=`1`7``"
+"+setRendering=~34~colors=`7`27``"
+"+setVarColor=~color~32~FAIL~34"
+"+tuple=~source~cylazo1.entityId~cylazo1.name~cylazo1.value"
+"+rule=~top~source~?eventId~_~PART_RESULT_EVENT"
+"+rule=~top~source~?eventId~PART_RESULT_EVENT_ORDER~#visCols"
+"+rule=~top~source~?eventId~PART_ID~?col1"
+"+rule=~top~source~?eventId~PF~?col2"
+"+rule=~top~source~?eventId~SITE_INFO_EID~?siteId"
+"+rule=~top~source~?siteId~PHYSICAL_SITE_NUMBER~?col5"
+"+rule=~top~source~?eventId~PF~?color"
);

sb.append("^+subpane"
+"+class=DataBaseView"
+"+owner=10"
+"+type=y"
+"+columnTitles=data"
+"+find=~mid~?data * ?scale~?color~?eventId~?testId~#visRows~#visCols"
+"+identifier=10_y"
+"+frameRatio=10@90;100@0"
+"+display=data"
+"+setRendering=~33~colors=`1`7``"
+"+setRendering=~34~colors=`27`7``"
+"+alignX1=eventId"
+"+alignX2=testId"
+"+scrollenable=on"
+"+format=%.3f"
+"+tuple=~source~cylazo1.entityId~cylazo1.indexId~cylazo1.name~cylazo1.value~cylazo1.value2"
+"+rule=~data~source~?eventId~?testId~R~?data~?color"
+"+rule=~data~source~?eventId~_~PART_RESULT_EVENT_ORDER~#visCols~_"
+"+rule=~data~source~?testId~_~RESULT_ORDER~#visRows~_"
+"+rule=~data~source~?testId~_~RESULT_SCALE~?scale~_"
+"+function=~foo~nullable~scale~data"
);
// The colour mapping for the data pane differs by mode: with limits, FV and F map to 34; without
// limits, F maps to 33.
if (setLimits)
	sb.append("+setVarColor=~color~33~FV~34~F~34~P~33~T~33~X~33");
else
	sb.append("+setVarColor=~color~33~F~33~P~33~T~33~X~33");
// Adds the pane and file menus and ends with createView as the script's final command.
sb.append("^+menu+owner=10_y+selector=menuXY+identifier=xyMenu+value=~%1031 Auto Width~%1032 Columns~%1033 JDebug"
+"^+menu+owner=10_x2Left+selector=menuX2+identifier=x2Menu+value=~%1031 Auto Width"
+"^+menu+owner=top+title=fileMenu+selector=menuFile+identifier=fontMenu+menuItem=~%1035 Font~10_y+menuItem=~%1014 SaveFile~10_y+menuItem=~%1010 SaveCsv~10_y+menuItem=~%1011 SaveSTDF~10_y"
+"^+command=createView");
return sb.toString();
}//end 'generateScript(String, String, String)'


/**
* Test main()
*/
public static void main(String[] args)
{
// Runs a standalone window that exits the JVM when it is closed.
new AppFromDbase(true);
}


}//end CLASS AppFromDbase
