/*
 * A Swing window that converts STDF files into SQLite databases and offers tools that work on the
 * resulting files. main turns the command-line arguments into a key/value map. The constructor
 * takes the home directory and UTC offset from that map, builds the window and opens the info
 * database. The Convert button reserves the next entity id and sequence number from the info
 * database, asks for input files, turns the translation-type choice into an option map and hands
 * everything to a StdfUploadThread. Public getters expose the checkbox and output-directory state.
 * log() is the shared message sink: it queues text for the window and can stop a running
 * conversion.
 */
package ri.stdf;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.sqlite.SQLiteJDBCLoader;

import ri.core.panel.ActionList;
import ri.core.panel.ActionListListener;
import ri.core.panel.EmitDocListener;
import ri.core.panel.PComboBox2;
import ri.core.rlinda.RlindaQueryApp;
import ri.core.rtpanel.datatable.DatasaveDialog;
import ri.core.rtpanel.viewer.AppFromDbase;
import ri.core.util.ClipboardUtil;
import ri.cylazoView.CylazoTreeViewDialog;
import ri.util.AboutBox;
import ri.util.DbaseUtil;

import cylazo.CylaZoSpecValidator;
import cylazo.CylazoInfoDatabase;
import cylazo.validate.CylaZoSpec;

import pelvono.util.PelvonoLoggerInterface;

public class StdfUpload extends JFrame implements PelvonoLoggerInterface
{
	// use either sqlite database or hsql database
	public static final boolean USE_SQLITE = true;

	private static final String _appVersionNo = "1.0";

	// output file chooser
	private JFileChooser _chooserOutDir = new JFileChooser();
	
	// std input file chooser
	private JFileChooser _chooserInFiles = new JFileChooser();

	/**
	 * Set once the input chooser has been used or an output directory has been picked; the first
	 * output pick also points the input chooser at that directory.
	 */
	private boolean _inDirInitialized = false;
	private boolean _outDirInitialized = true;

	private JComboBox<String> _cboxTranslateType = new JComboBox<String>(new String[] { "1: Normal", "2: Obfuscate", "3: TestByName" });
	private JCheckBox _chkCreateNarrow = new JCheckBox("Create CylaZo Table", true);
	private JCheckBox _chkCreateWide = new JCheckBox("Create Wide Tables", false);
	private JCheckBox _chkIncludeSummary = new JCheckBox("Include Summaries", false);
	private JCheckBox _chkIndexNarrow = new JCheckBox("Index CylaZo Table", true);

	// edittext for the output file directory
	private PComboBox2 _tfldOutDir = new PComboBox2(this.getClass(), "fpath", 5, "");
	
	// handy number format
	private final static DecimalFormat fmt = new DecimalFormat("###,###,###,##0");

	/**
	 * Gives the anonymous listeners a reference to the frame, because inside them "this" is the
	 * listener object.
	 */
	private StdfUpload _me = this;

	private RlindaQueryApp _rlindaMsgTestApp = null;
	private AppFromDbase _rlindaMsgScriptApp = null;
	private HashMap<String,String> _stdfArgs;
	private DatasaveDialog _datasaveDialog = null;

	// entityID to be used for current file to be translated
	private int entityID = 1;

	// sequence number to be used for current file to be translated
	private long sequence = 0;

	private String _homeDirectory;

	private CylazoInfoDatabase _infoDb;

	// offset from UTC, may be overridden by the "utcOffset" startup arg
	public int _utcOffset = -480;
	public long _timeref = 0;
	public boolean _stopTrans = false;

	/**
	 * Holds the most recent conversion so Stop Conversion and log() can call stopConvert on it; it
	 * stays null until the first conversion starts.
	 */
	private StdfUploadThread _convertThread = null;

	private JTextArea _textArea;
	private static JScrollPane _scrollpane = null;

	@SuppressWarnings("serial")
	public StdfUpload(HashMap<String,String> args)
	{
		super("STDF Database Upload");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		// directory to be resolved to locate external resources
		// ...use a startup arg if present, or default to current directory
		if (!args.containsKey("home"))
		{
			_homeDirectory = System.getProperty("user.dir");
			args.put("home", _homeDirectory);
		}
		else
		{
			_homeDirectory = args.get("home");
		}
		
		// The value must parse as an int; a non-numeric value throws NumberFormatException out of
		// the constructor.
		if (args.containsKey("utcOffset"))
			_utcOffset = Integer.parseInt(args.get("utcOffset"));
		
		try
		{
			// A driver load failure is only printed and the window is still built; the native-mode
			// result is not used here.
			sqliteConnected();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// guiInit must run before the first log() call, because log appends to _textArea, which is
		// created there.
		guiInit();
		
		setLocation(120,120);
		pack();
		setVisible(true);

		log("home = " + _homeDirectory);
		// The info database is created after the window is visible, so its own log output can
		// appear in the text area.
		_infoDb = new CylazoInfoDatabase(args, this);
	}



	/**
	 * Class.forName loads and registers the SQLite JDBC driver, or throws ClassNotFoundException
	 * if it is not on the classpath. The return value reports whether the native SQLite library
	 * was loaded rather than the pure-Java fallback.
	 */
	public static synchronized boolean sqliteConnected() throws Exception
	{
		Class.forName("org.sqlite.JDBC");
		return SQLiteJDBCLoader.isNativeMode();
	}

	

	private void guiInit()
	{
		setupMenuBar();

		JButton butnSelectDir = new JButton("Select");
		JButton butnConvertFromStdf = new JButton("Convert STDF File(s) To Database");
		JButton butnStopConvert = new JButton("Stop Conversion");

		// Five rows stacked vertically: output directory, wide-table options, CylaZo-table
		// options, translation type, and the two action buttons.
		Box pnlN = new Box(BoxLayout.Y_AXIS);
		JPanel pnlN1 = new JPanel(new BorderLayout());
		JPanel pnlN2 = new JPanel();
		JPanel pnlN3 = new JPanel();
		JPanel pnlN4 = new JPanel();
		JPanel pnlN5 = new JPanel();
		
		pnlN.add(pnlN1);
		pnlN.add(pnlN2);
		pnlN.add(pnlN3);
		pnlN.add(pnlN4);
		pnlN.add(pnlN5);
		
		pnlN1.add(new JLabel("Output Directory:"), BorderLayout.WEST);
        pnlN1.add(_tfldOutDir, BorderLayout.CENTER);
        pnlN1.add(butnSelectDir, BorderLayout.EAST);
        pnlN2.add(_chkCreateWide);
        pnlN2.add(_chkIncludeSummary);
        pnlN3.add(_chkCreateNarrow);
        pnlN3.add(_chkIndexNarrow);
        pnlN4.add(new JLabel("Translation Type:"));
        pnlN4.add(_cboxTranslateType);
        pnlN5.add(butnConvertFromStdf);
        pnlN5.add(butnStopConvert);
        
		_chooserOutDir.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		_chooserInFiles.setMultiSelectionEnabled(true);
		// Starts the output field at the chooser's default directory until the user picks another.
		_tfldOutDir.setText(_chooserOutDir.getCurrentDirectory().getAbsolutePath());

		butnConvertFromStdf	.setToolTipText("Converts STDF disk file(s) to database format");
		butnStopConvert		.setToolTipText("Stops current conversion and closes DB");
		_chkCreateWide		.setToolTipText("If selected then wide tables are generated");
		_chkIncludeSummary	.setToolTipText("If selected then stdf summaries are included if present");
		_chkCreateNarrow	.setToolTipText("If selected then a CylaZo table is generated");
		_chkIndexNarrow		.setToolTipText("If selected then the CylaZo table is indexed, makes a larger file");
		_tfldOutDir			.setToolTipText("File directory to use for database output file(s)");
		butnSelectDir		.setToolTipText("Select the output directory");
		_cboxTranslateType	.setToolTipText("Determines how non-standard fields are handled.");

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(pnlN, BorderLayout.NORTH);
				
		_textArea = new JTextArea();
		_textArea.setLineWrap(false);
		_textArea.setWrapStyleWord(true);
		_textArea.setAutoscrolls(false);
		_textArea.addMouseListener(getDefaultMouseListener());
		_scrollpane = new JScrollPane(_textArea);
		_scrollpane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		// The scroll pane is passed to EmitDocListener so it can react to text changes in the log
		// area.
		_textArea.getDocument().addDocumentListener(new EmitDocListener(_scrollpane));
		getContentPane().add(_scrollpane, BorderLayout.CENTER);

		_textArea.setRows(8);

		butnConvertFromStdf.addActionListener(
			new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					doConvertFromStdf();
				}
			});

		butnStopConvert.addActionListener(
			new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					doStopConvert();
				}
			});

		butnSelectDir.addActionListener(
			new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					_chooserOutDir.rescanCurrentDirectory();
					int result = _chooserOutDir.showOpenDialog(_me);
					// Only an explicit cancel returns early; any other result uses the selected
					// file.
					if (result == JFileChooser.CANCEL_OPTION)
						return;	// user canceled the chooser without selecting a file
					_tfldOutDir.setText(_chooserOutDir.getSelectedFile().getAbsolutePath());
					_outDirInitialized = true;
					if (!_inDirInitialized)
					{
						File f = _chooserOutDir.getSelectedFile();
						if (f == null)
							f = _chooserOutDir.getCurrentDirectory();
						_chooserInFiles.setCurrentDirectory(f);
						_inDirInitialized = true;
					}
				}
		});
	}
	
	/**
	 * Builds the right-click handler for the log area. BUTTON3_MASK in mouseClicked opens an
	 * ActionList popup, and doAction receives the index of the chosen entry in the _actions array.
	 */
	public final MouseListener getDefaultMouseListener()
	{
		MouseListener ml = new MouseListener()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				int mod = e.getModifiers();
				if ( (mod & MouseEvent.BUTTON3_MASK) != 0)
				{
					ActionListListener actn = new ActionListListener()
					{
						String[] _actions = { "Clear", "Copy", "Paste", "Timestamps", "Line wrap" };
						
						@Override
						public Object[] getActions() 
						{
							return _actions;
						}
						
						@Override
						public void doAction(int index, MouseEvent e) 
						{
							switch (index)
							{
								case 0:		_textArea.setText( "" );		break;
								// Copies the selection, or the whole log when nothing is selected.
								case 1:		
									String s = _textArea.getSelectedText();
									if (s == null || s.length() == 0)
										s = _textArea.getText();
									ClipboardUtil.putToClipboard( s );
									break;
								case 2:
									// Inserts clipboard text at the caret, and only when the
									// clipboard holds a string.
									s = ClipboardUtil.getClipboardAsString(null);
									if (s != null)
										_textArea.insert( s, _textArea.getCaretPosition() );
									break;
								case 4:		
									// Toggles wrapping on each use; word-boundary wrapping is
									// reapplied so wrapped lines break between words.
									boolean doLineWrap = !_textArea.getLineWrap();
									_textArea.setLineWrap( doLineWrap );
									_textArea.setWrapStyleWord(true);
									log("Line wrap " + (doLineWrap ? "Enabled" : "Disabled"));
									break;
							}
						}
					};
					new ActionList( _textArea, e, actn ).setVisible(true);
				}
			}

			@Override
			public void mouseEntered(MouseEvent e) { }
		
			@Override
			public void mouseExited(MouseEvent e) { }
		
			@Override
			public void mousePressed(MouseEvent e) { }
		
			@Override
			public void mouseReleased(MouseEvent e) { }
		};
		return ml;
	}
	


	private void setupMenuBar()
	{
		JMenu menuFile = new JMenu("File");
		JMenu menuOption = new JMenu("Option");
		JMenu menuHelp = new JMenu("Help");

		JMenuItem menuFileExit = new JMenuItem("Exit");
		JMenuItem menuOptionDropLogInfo = new JMenuItem("Clear the 'Info Log' Database");
		JMenuItem menuOptionSaveToStdf4 = new JMenuItem("Save As STDF4 file");
		JMenuItem menuToolsTuples = new JMenuItem("Tuple Queries");
		JMenuItem menuToolsScripts = new JMenuItem("Script Tool");
		JMenuItem menuToolsValidate = new JMenuItem("Validate");
		JMenuItem menuToolsTree = new JMenuItem("Tree View");
		JMenuItem menuHelpAbout = new JMenuItem("About");

		menuOptionDropLogInfo.setToolTipText("Clears out the information (log) database");
		menuOptionSaveToStdf4.setToolTipText("Saves file represented in the CylaZo table, to an STDF4 file on disk");
		menuToolsValidate.setToolTipText("run validator on selected file");

		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		menuBar.add(menuFile);
		menuBar.add(menuOption);
		menuBar.add(menuHelp);
		menuFile.add(menuFileExit);
		menuOption.add(menuOptionDropLogInfo);
		menuOption.add(menuOptionSaveToStdf4);
		menuOption.add(menuToolsTuples);
		menuOption.add(menuToolsScripts);
		menuOption.add(menuToolsValidate);
		menuOption.add(menuToolsTree);
		menuHelp.add(menuHelpAbout);

		menuFileExit.addActionListener(
			new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					System.exit(0);
				}
			});

		menuOptionDropLogInfo.addActionListener(
			new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Passes _infoDb through directly, so using this before the constructor has
					// created _infoDb throws NullPointerException.
					_infoDb.initializeLogDatabase(true, true);
				}
			});

		menuOptionSaveToStdf4.addActionListener(
			new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					doSaveStdf4();
				}
			});

		menuToolsValidate.addActionListener(
				new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						doValidate();
					}
				});

		menuToolsTree.addActionListener(
				new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						// A new tree dialog is built on every click, unlike the two tool windows
						// below.
						new CylazoTreeViewDialog();
					}
				});

		menuToolsTuples.addActionListener(
				new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						// Created lazily on first use and reused afterwards, so its window state
						// survives being closed and reopened.
						if (_rlindaMsgTestApp == null)
							_rlindaMsgTestApp = new RlindaQueryApp(false);
						_rlindaMsgTestApp.setVisible(true);
					}
				});

		menuToolsScripts.addActionListener(
				new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						if (_rlindaMsgScriptApp == null)
							_rlindaMsgScriptApp = new AppFromDbase(false);
						_rlindaMsgScriptApp.setVisible(true);
					}
				});
		
		menuHelpAbout.addActionListener(
			new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					doHelpAbout();
				}
			});
	}

	

	/**
	 * Reads the checkbox when called, so a change made during a conversion is seen by the next
	 * caller.
	 */
	public boolean isIndexNarrow()
	{
		return _chkIndexNarrow.isSelected();
	}
	
	/**
	 * Always returns the path with a trailing separator so a file name can be appended directly.
	 * For example "C:\out" becomes "C:\out\" on Windows, while "/tmp/" is returned unchanged.
	 */
	public String getOutDir()
	{
		String outDir = _tfldOutDir.getText();
		if (!outDir.endsWith("/") && !outDir.endsWith("\\"))
			outDir += System.getProperty("file.separator");
		return outDir;
	}
	
	public String getTranslationType()
	{
		int ndx = _cboxTranslateType.getSelectedIndex();
		if (ndx < 0)
			return null;
		return _cboxTranslateType.getItemAt(ndx);
	}

	/**
	 * Removes every table whose name does not start with "pg_" from the given SQLite file, then
	 * runs VACUUM. The catalog filter passed to getTables is the file's bare name.
	 */
	void dropDataTablesFrom(File dbFile)
	{
		Connection sqlConnection = null;
		try
		{
			sqlConnection = DbaseUtil.doConnectToSqlite(dbFile.getAbsolutePath(), false);
			Statement sqlStatement = sqlConnection.createStatement();
			
            // get a list of tables
			DatabaseMetaData dbmd = sqlConnection.getMetaData();
			ResultSet rs = dbmd.getTables(dbFile.getName(), null, null, new String[]{"TABLE"});
            // Names are collected and the result set is closed before any DROP runs, so the schema
            // is not changed while the metadata rows are still being read.
            ArrayList<String> list = new ArrayList<String>();
            while (rs.next())
            	list.add(rs.getString(3));
            rs.close();

            // iterate through table list, dropping the tables if they are not pgsql special tables
            for (Iterator<String> iter = list.iterator(); iter.hasNext(); )
            {
            	String tablename = iter.next().toString();
            	if (tablename != null && !tablename.startsWith("pg_"))
            	{
            		sqlStatement.executeUpdate("drop table " + quoteIdentifier(tablename));
        			log("Dropped table " + tablename + " from " + dbFile.getName());
            	}
            }
            // try to reclaim space
            sqlStatement.executeUpdate("VACUUM");
        }
		catch (Exception e)
		{
			// The first failing statement ends the loop, so tables after it are kept; the error is
			// only logged.
			log("Error dropping tables from " + dbFile.getAbsolutePath() + ": " + e);
		}
        finally
        {
        	// Exceptions from close, including a null connection when the connect itself failed,
        	// are ignored.
        	try { sqlConnection.close(); } catch (Exception e) { }
        }
	}

	// wraps a table name in double quotes so it is used as a plain identifier in SQL
	private static String quoteIdentifier(String name)
	{
		// Doubles any embedded quote, so the name my"tab becomes "my""tab" and is read as one
		// identifier.
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	private void doStopConvert()
	{
		// Only signals the current conversion; the button has no other effect when no conversion
		// has been started.
		log("stopping");
		if (_convertThread != null)
			_convertThread.stopConvert();
    }

	private void doConvertFromStdf()
	{
		// get the last n_ value from info database and increment it as we will use it for this new file
		entityID = (int) _infoDb.nextEid();
		sequence = _infoDb.getSequence();
		
		entityID++;
		sequence++;

		_chooserInFiles.setDialogTitle("SELECT STDF FILE TO READ IN");
		_chooserInFiles.rescanCurrentDirectory();

		// get the File name and directory to use
		int response = _chooserInFiles.showOpenDialog(this);
		File[] files = _chooserInFiles.getSelectedFiles();
		// files is checked as well as the cancel result, so a null selection also counts as a
		// cancel.
		if ((response == JFileChooser.CANCEL_OPTION) || (files == null))
		{
			log("Canceled");
			return;
		}

		_inDirInitialized = true;
		// When no output directory has been chosen, it defaults to the parent folder of the
		// selected file.
		if (!_outDirInitialized)
		{
			File f = _chooserInFiles.getSelectedFile();
			if (f == null)
				f = _chooserInFiles.getCurrentDirectory();
			else
				f = f.getParentFile();
			_chooserOutDir.setCurrentDirectory(f);
			_tfldOutDir.setText(f.getAbsolutePath());
			_outDirInitialized = true;
		}
		
		HashMap<String,String> args = new HashMap<String,String>();
		if (getTranslationType().equalsIgnoreCase("3: TestByName"))
			args.put("testByName", "true");
		if (getTranslationType().equalsIgnoreCase("2: Obfuscate"))
			args.put("obfuscate", "true");
		// The frame is passed twice along with the files and options, and the conversion runs
		// through the thread object.
		_convertThread = new StdfUploadThread(this, files, this, args);
		_convertThread.start();
	}



	private void doSaveStdf4()
	{
		// Reuses the input chooser with a new title, so it opens wherever the last input selection
		// was made.
		_chooserInFiles.setDialogTitle("SELECT SQLITE FILE TO READ IN");
		_chooserInFiles.rescanCurrentDirectory();

		// get the File name and directory to use
		int response = _chooserInFiles.showOpenDialog(this);
		File dbFile = _chooserInFiles.getSelectedFile();
		if ((response == JFileChooser.CANCEL_OPTION) || (dbFile == null))
		{
			log("Canceled");
			return;
		}

		DatasaveDialog datasaveDialog = new DatasaveDialog(null, null, this);
		datasaveDialog.setSaveMode(false, true, false, true, false);
		datasaveDialog.setDatabase(dbFile);
		// The suggested output path is the database file's own path; the dialog handles the save
		// itself.
		datasaveDialog.setDefaultSavePath(dbFile.getAbsolutePath());
  		datasaveDialog.setVisible(true);
	}

	private void doValidate()
	{
		_chooserInFiles.setDialogTitle("SELECT CylaZo FILE TO READ IN");
		_chooserInFiles.rescanCurrentDirectory();

		// get the File name and directory to use
		int response = _chooserInFiles.showOpenDialog(this);
		File testFile = _chooserInFiles.getSelectedFile();
		if ((response == JFileChooser.CANCEL_OPTION) || (testFile == null))
		{
			log("Canceled");
			return;
		}

		CylaZoSpec testSpec = new CylaZoSpec();
		testSpec._logger = this;
		// The relative name is resolved against the process working directory, not _homeDirectory.
		File specFile = new File("CylaZo_P010.cylazo");
		if (!specFile.exists())
		{
			log("can't find spec file " + specFile.getAbsolutePath());
			return;
		}
		
		log("loading spec file " + specFile.getAbsolutePath());

		// The load error count is only logged; validation continues even when it is nonzero.
		int numErrors = testSpec.loadFile(specFile.getAbsolutePath());
		log("Total errors from loading spec file: " + numErrors);
		// An empty list is passed as the second spec set, so only testSpec is applied.
		ArrayList<CylaZoSpec> custSpecs = new ArrayList<CylaZoSpec>();
		CylaZoSpecValidator fileValidator = new CylaZoSpecValidator();
		fileValidator._logger = this;
		try
		{
			// A SQLException here is printed and validation still runs on whatever the validator
			// loaded.
			fileValidator.loadFile(testFile.getAbsolutePath());
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		log("Validating File " + testFile.getAbsolutePath());
		fileValidator.validateFile(testSpec, custSpecs);
		fileValidator.printErrors(100);
	}

	public boolean isCreateWideSelected()
	{
		return _chkCreateWide.isSelected();
	}

	public boolean isIncludeSummary()
	{
		return _chkIncludeSummary.isSelected();
	}

	public boolean isCreateNarrowSelected()
	{
		return _chkCreateNarrow.isSelected();
	}

	/**
	 * A null catalog lists tables across the whole connection. Any exception is swallowed and the
	 * names gathered so far are returned, which may be an empty list.
	 */
	public ArrayList<String> getDbTableNames(Connection sqlConnection)
	{
		ArrayList<String> tableNames = new ArrayList<String>();
		try
		{
			DatabaseMetaData md = sqlConnection.getMetaData();
			ResultSet rs = md.getTables(null, null, null, new String[]{"TABLE"});
			while (rs.next())
				tableNames.add(rs.getString(3));
			rs.close();
		}
		catch (Exception e)
		{
		}
		return tableNames;
	}

	// sum of the row counts of all tables in the database
	public int getDbRowCount(Connection sqlConnection, File dbFile)
	{
		int totalRecordCnt = 0;
		try
		{
			// Returns 0 rather than throwing when there is nothing to count.
			if (sqlConnection == null || sqlConnection.isClosed() || dbFile == null)
				return 0;

			DatabaseMetaData md = sqlConnection.getMetaData();
			ResultSet rs = md.getTables(dbFile.getName(), null, null, new String[]{"TABLE"});
			ArrayList<String> tableNames = new ArrayList<String>();
			while (rs.next())
				tableNames.add(rs.getString(3));
			rs.close();

			totalRecordCnt = 0;
			// Each table is counted with its own COUNT(*) and the results are added together. For
			// example, tables with 120 and 30 rows give 150.
			for (String tableName : tableNames)
			{
				int recordCount = 0;
				ResultSet results = sqlConnection.createStatement().executeQuery("SELECT COUNT(*) FROM " + quoteIdentifier(tableName));
				if (results.next())
					recordCount = results.getInt(1);
				totalRecordCnt += recordCount;
				results.close();
			}
			return totalRecordCnt;
		}
		catch (Exception e)
		{
			// Any failure returns 0, so a caller cannot tell an error from an empty database.
			log("Unable to get number of database rows from '" + dbFile.getAbsolutePath() + "' because: " + e.getMessage());
			return 0;
		}
	}

	private void doHelpAbout()
	{
		new AboutBox(this, new String[] { "STDF Upload Tool", "Version: " + _appVersionNo, "" }, null);
	}

	/**
	 * Delegates to the info database and returns its success flag unchanged.
	 */
	public boolean insertMetadata(HashMap<String,String> map)
	{
		return _infoDb.insertMetadata(map);
	}

	public void closeLogDbConnection()
	{
		_infoDb.closeLogDbConnection();
	}

	private HashMap<String, String> getRlindaSpecExamples()
	{
		HashMap<String, String> m = new HashMap<String, String>();
		return m;
	}

	private static HashMap<String,String> parseArgs(String[] args)
	{
		int i, len;
		String[] pair;
		HashMap<String,String> startupArgs = new HashMap<String,String>();
		len = args.length;
		pair = null;

		for (i = 0; i < len; i++)
		{
			// An argument without '=' becomes a flag set to "true". "key=value" is split on every
			// '='; only the first two pieces are kept, so "a=b=c" stores a as b. A repeated key
			// keeps the last value.
			int pos = args[i].indexOf('=');
			if (pos < 0)
			{
				startupArgs.put(args[i], "true");
			}
			else
			{
    			pair = args[i].split("=");
    			startupArgs.put(pair[0], pair[1]);
			}
		}
		return startupArgs;
	}


	public static void main(String[] args)
	{
		HashMap<String,String> startupArgs = parseArgs(args);
		// The frame builds itself in its constructor, so no reference is kept here.
		new StdfUpload(startupArgs);
	}

	/**
	 * Only log() reaches the text area; these four overrides discard what they receive.
	 */
	@Override
	public void logError(Exception e) {}
	@Override
	public void logError(String message) {}
	@Override
	public void logDebug(String message) {}
	@Override
	public void logVerbose(String message) {}

	@Override
	public void log(final String message)
	{
		final String msg = message + "\n";
		// The append is queued on the Swing event thread, so log can be called from the conversion
		// thread without touching the text area directly.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				_textArea.append(msg);
			}
		});
		// Every log call also checks _stopTrans, so setting it stops the current conversion at its
		// next logged message.
		if (_convertThread != null && _stopTrans)
			_convertThread.stopConvert();
	}
}
