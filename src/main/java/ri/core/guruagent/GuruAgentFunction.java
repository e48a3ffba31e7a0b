/*
 * Runs a subclass-supplied task (doYourThing) through doExecute, either on a new thread or on the
 * caller's thread, and uses a BooleanLock so that a second request while one run is active is
 * refused with a dialog. Settings come from the RiInfo passed to setRiInfo and are copied into
 * fields by cffStreamIn, so both calls must come before doExecute. When the task ends with
 * auto-close on, or when the user presses Exit or closes the window, agentFunctionExited clears
 * the keep-going flag and writes the next run time to the guru under the launch CID. It then
 * closes the logger, notifies the parent agent and disposes the frame if one was shown. Optional
 * persisted state is fetched as a CFF reader and later saved or deleted through the same guru
 * attributes.
 */
package ri.core.guruagent;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import ri.core.cff.CffReader;
import ri.core.cff.CffStreamable;
import ri.core.cff.CffWriter;
import ri.core.cff.RiInfo;
import ri.core.container.KeyValMap;
import ri.core.container.KeyValPair;
import ri.core.container.OrderedMap;
import ri.core.guru.GuruException;
import ri.core.guru.GuruHelper;
import ri.core.guru.GuruMgr;
import ri.core.guru.Query;
import ri.core.guru.QuerySingle;
import ri.core.panel.Emit;
import ri.core.panel.RiMessageDialog;
import ri.core.util.BooleanLock;

//------------------------------
public abstract class GuruAgentFunction extends JFrame implements CffStreamable {


	/**
	 * Lower bound on how far ahead of the current guru time setNextRuntime may schedule, so a
	 * short interval minus a long run never schedules a run in the past.
	 */
	private final static int	MINIMUM_NEXTRUN_DELTA = 60; // sec

	/**
	 * The agent title is appended after the trailing "ri.sys.Title=" by setupForEventLogging.
	 */
	private static final String 	RiErrorLogKeys =
		"ri.sys.Name=CopyAgentLog,ri.sys.ObjClass=RiErrorLog,ri.sys.SourceApp=GFKF0X2A,ri.sys.ObjFormat=text,ri.sys.Title=";
	
	/**
	 * Shared by every instance and created lazily on the event thread by doVisibility.
	 */
	private static Random _random = null;
	//
	private	Point		_frmLocation		= new Point( 50, 50);
	/**
	 * Replaced from the SCREENSIZE section in cffStreamIn; doVisibility raises it to at least 200
	 * by 100 before use.
	 */
	private	Dimension	_frmSize			= new Dimension( 600, 400);
	private	JToggleButton	_butnWrap			= new JToggleButton( "Wrap");
	private	JCheckBox	_chkAutoClose		= new JCheckBox( "AutoClose");
//
	private GuruAgent		_parent				= null;
	private RiInfo			_info				= null;
	/**
	 * Read from VISIBLE (default false); while false, no window is built, shown or disposed.
	 */
	private boolean			_makeVisible			= false;
	//
	private volatile boolean	_autoClose  		= true;
	//
	private String			_title				= "<Unknown>";
	//
	private GuruMgr			_myGuru				= null;
	/**
	 * Object whose "local.ri.sys.NextRun" key is written on exit; if it is null, scheduling fails
	 * and the failure is only logged.
	 */
	private String			_launchCid		= null;
	/**
	 * Reset on each doExecute so agentFunctionExited can subtract the run's duration from the next
	 * interval.
	 */
	private long			_startTime		= -1L;
	/**
	 * Held true from doExecute until the end of the run thread's finally block.
	 */
	private volatile BooleanLock	_currentlyRunning = new BooleanLock( false);
	/**
	 * doExecute sets it true; the Stop button and agentFunctionExited set it false, and the task
	 * must poll keepGoing() for that to have effect.
	 */
	private volatile boolean	_keepGoing		= false; // if set to false by some other thread, will kill loop
	//
	//
	private String			_persistenceFilename = null;
	/**
	 * Filled by getPersistenceFile so savePersistence writes or deletes that same object; it stays
	 * null if no read was done.
	 */
	private KeyValMap			_persistenceGuruAttribs = null;
	
	/**
	 * Read from CONVERTSTDFTOSDLP in cffStreamIn, default false.
	 */
	private boolean			_convertStdfToSdlp = false;
	
	private EmailInfo			_emailInfo = new EmailInfo();
	//
	public GuruAgentFunction() {
		// Without this mask, processWindowEvent would not receive WINDOW_CLOSING when no window
		// listener is registered, and closing the frame would skip the exit handling.
		enableEvents( AWTEvent.WINDOW_EVENT_MASK);
		//
	}
	
	public String getFunctionTitle() {
		return( "Guru Agent: <no-name> Function");
	}
	
	public void setRiInfo( RiInfo info) {
		_info = info;
	}
	
	public RiInfo getRiInfo() { return( _info); }
	public OrderedMap getInfoEntry( String key) {
		// Fails with a NullPointerException if setRiInfo has not been called.
		return( _info.get( key));
		}
	
	public EmailInfo getEmailInfo() { return( _emailInfo); }
	public boolean isConvertStdfToSdlp() { return( _convertStdfToSdlp); }
	
	public void setParent( GuruAgent agent) { _parent	=	agent; }
	
	public void setGuru( GuruMgr guru) { _myGuru = guru; }
	public void setLaunchCid( String launchCid) { _launchCid = launchCid; }
	
	//
	
	public boolean keepGoing() { return( _keepGoing); }
	public void keepGoing( boolean running) { _keepGoing = running; }
	
	//
	// client-implemented method!
	protected abstract void doYourThing();
	
	
	
	/**
	 * Sequence: refuse if already running, take the lock (waiting up to 100 ms, ignoring
	 * interruption), record the start time, configure logging from the LOG section, queue the GUI
	 * build if visible, set keepGoing, then run the task. With separateThread false, the caller
	 * blocks until the task and its cleanup finish.
	 */
	public void doExecute( boolean separateThread) {
		if( _currentlyRunning.isTrue())	{
			new RiMessageDialog( this,
						"Command Ignored",
						"Already Executing",
						10,
						false
						);
			return;
			}
		//
		try {
			//
			_currentlyRunning.waitToSetTrue( 100L);
			}
		catch( InterruptedException e1) { /* ignored so don't do anything */ }
		//
		_startTime = System.currentTimeMillis(); // NOTE: should be handed to doYourThing!
		//
		setupForEventLogging( this.getRiInfo(), this.getAgentTitle());
		//
		Logger.instance().setEmailInfo( getEmailInfo());
		//
		if( isMakeVisible()) {
			// The frame is built on the event thread; doVisibility queues a second invokeLater, so
			// the frame is shown only after initialization has completed.
			SwingUtilities.invokeLater(
						new Runnable() {
							public void run() {
								doGuiInitialize();
								doVisibility();
								}
							}
							);
			} 
		//
		this.keepGoing( true);
		//
		Emit.out( "Agent Running...");
		// The finally block runs even if doYourThing throws, so the lock is always released and
		// auto-close still happens.
		Thread t = new Thread() {
			public void run() {
				try { doYourThing(); }
				finally {
					//
					Emit.out( "-Agent Done-");
					//
					if( _autoClose) {
						// With auto-close off, the frame stays open and no next run is scheduled
						// until Exit is pressed or the window is closed.
						agentFunctionExited();
						}
					//
					try {
						// Releasing here is what lets the Again button start a new run.
						_currentlyRunning.waitToSetFalse( 100L);
						}
					catch( InterruptedException e1) { /* ignored so don't do anything */ }
		    		//
		    		} // end finally
		    	} // end run()
			}; // end Thread()
		
		// start() returns at once; run() executes the same body on the current thread.
		if( separateThread)	t.start();
		else t.run();
		//
	}
	
	
	
	/**
	 * The level comes from the LEVEL entry of the LOG section. If the section or the entry is
	 * missing, or the value does not parse, the level is 1. The value is not trimmed, so " 3" also
	 * gives 1.
	 */
	private void setupForEventLogging( RiInfo info, String title) {
		Logger logger = Logger.instance();
		//
		OrderedMap	m			=	info.get( KEY_LOG);
		//
		int				logLevel	=	1;
		//
		try { logLevel = Integer.parseInt( m.get( KEY_LEVEL).toString()); }
		catch( Exception e) { /*ignored so fall back to default*/ }
		logger.setLogLevel( logLevel);
		//
		String keys = RiErrorLogKeys + title;
		// For example, the title "Nightly" yields a key string ending in "ri.sys.Title=Nightly".
		logger.setGuruKeysFrom( keys);
		}
	
	
	
	/**
	 * Static, so it can be called from setNextRuntime; it goes through the shared Logger instance.
	 */
	protected static void log( int level, String message) {
		Logger.instance().out( level, message);
		}
	
	
	
	/**
	 * Reached from the run thread's finally block, the Exit button and WINDOW_CLOSING.
	 */
	private void agentFunctionExited() {
		//May be called by a thread other than the thread that "owns"
		//this window or the thread controlling this application!
		keepGoing( false);
		//
		int runInterval = _info.getAsInt( "RUNINTERVAL");
		// Stays -1 if doExecute never ran, so setNextRuntime subtracts nothing.
		int offsetTime = -1;
		if( _startTime > 0L) {
			// Elapsed milliseconds become whole seconds; for example, 95,400 ms gives 95.
			offsetTime = (int)(System.currentTimeMillis() - _startTime) / 1000;
			}
		// A scheduling failure is logged at level 1, and the rest of the shutdown still runs.
		try {
			// RUNINTERVAL is in the same seconds as guru time; a value of 0 or less makes
			// setNextRuntime return without scheduling.
			setNextRuntime( _myGuru, _launchCid, runInterval, offsetTime);
			}
		catch( GuruException e) {
			log( 1, e.getMessage());
			}
		//
		Logger.instance().close( null);
		//
		if( _parent != null) _parent.agentFunctionExited( this); // inform
		//
		if( _makeVisible) {
			// The shared text area is handed back to Emit before dispose, so a later checkout can
			// reuse it.
			setVisible( false); // hide the JFrame
			//
			Emit.checkinTextArea( this.getContentPane());
			dispose();
			} 
		//
	}
	
	
	
	public boolean isMakeVisible() { return( _makeVisible); }

	
	
	/**
	 * Each show shifts the saved location by -10 to +39 on each axis, so the frame tends to drift
	 * down and right. The frame is then clamped to stay 5 px from the top-left edges, 10 px from
	 * the right and 50 px from the bottom. For example, on a 1280-wide screen a 600-wide frame at
	 * x=700 is moved to 670.
	 */
	private void doVisibility() {
		if( _makeVisible) {
			SwingUtilities.invokeLater(
				new Runnable() {
					public void run() {
						//
						java.awt.Dimension	scnSz = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
						//
						if( _random == null) _random = new Random();
						_frmLocation.x +=	( _random.nextInt( 50) - 10);
						_frmLocation.y +=	( _random.nextInt( 50) - 10);
						//
						if( _frmSize.width < 200)	_frmSize.width = 200;
						if( _frmSize.height < 100)	_frmSize.height = 100;
						//
						if( _frmLocation.x < 5) _frmLocation.x = 5;
						if( _frmLocation.x > (scnSz.width - _frmSize.width - 10))
							_frmLocation.x = scnSz.width - _frmSize.width - 10;
						//
						if( _frmLocation.y < 5) _frmLocation.y = 5;
						if( _frmLocation.y > (scnSz.height - _frmSize.height - 50))
							_frmLocation.y = scnSz.height - _frmSize.height - 50;
						//
						setLocation( _frmLocation);
						setSize( _frmSize);
						//
						validate();
						setVisible( true);
						}
					} );
			} 
	}

	
	
	/**
	 * Again calls doExecute(true), which is refused while a run is active. Stop only clears
	 * keepGoing, and Exit runs the full exit path, including scheduling.
	 */
	private void doGuiInitialize() {
		if( !_makeVisible) return;
		//
		setTitle( getFunctionTitle());
		//
		JPanel   pnlS       = new JPanel();
		//
		JButton  butnExecute      = new JButton( "Again");
		JButton  butnStop         = new JButton( "Stop");
		JButton  butnClear        = new JButton( "Clear");
		JButton  butnExit         = new JButton( "Exit");
		//
		pnlS.add( butnExecute);
		pnlS.add( butnStop);
		pnlS.add( butnClear);
		pnlS.add( butnExit);
		pnlS.add( _butnWrap);
		pnlS.add( _chkAutoClose);
		//
		butnExecute.setToolTipText( "Executes the agent action again, from the beginning.");
		butnStop.setToolTipText( "Stops the currently executing action.");
		butnClear.setToolTipText( "Clear the screen.");
		butnExit.setToolTipText( "Exit this program.");
		_butnWrap.setToolTipText( "Wrap displayed text to window");
		_chkAutoClose.setToolTipText( "Automatically close window/terminate application when agent completes its task.");
		//
		this.getContentPane().setLayout( new BorderLayout());
		//
		Component	emit = Emit.checkoutTextArea( true);
		// If Emit has no text area to hand out, the frame shows only the button row.
		if( emit != null) this.getContentPane().add( emit, BorderLayout.CENTER);
		this.getContentPane().add( pnlS, BorderLayout.SOUTH);
		//
		_chkAutoClose.setSelected( _autoClose);
		//
		butnExecute.addActionListener(
			new ActionListener() {
				public void actionPerformed( ActionEvent e) {
		  			doExecute( true);
		  			}
		  		} );
		butnStop.addActionListener(
			new ActionListener() {
				public void actionPerformed( ActionEvent e) {
		  			keepGoing( false);
		  			}
		  		} );
		//
		butnExit.addActionListener(
			new ActionListener() {
				public void actionPerformed( ActionEvent e) {
		  			agentFunctionExited();
		  			}
		  		} );
		//
		butnClear.addActionListener(
			new ActionListener() {
				public void actionPerformed( ActionEvent e) {
		  			Emit.clear();
		  			}
		  		} );
		//
		_butnWrap.addActionListener(
			new ActionListener() {
				public void actionPerformed( ActionEvent e) {
					// Word wrap and line wrap are switched together from the toggle's state.
					Emit.setWrapStyleWord( _butnWrap.isSelected());
					Emit.setLineWrap( _butnWrap.isSelected());
					}
				} );
		_chkAutoClose.addActionListener(
			new ActionListener() {
				public void actionPerformed( ActionEvent e) {
		  			// Changes whether the run thread's finally block calls agentFunctionExited
		  			// when the current or next run ends.
		  			_autoClose = _chkAutoClose.isSelected();
					}
				} );
		//
	 }


	/**
	 * These names are section or entry keys looked up in the RiInfo during cffStreamIn and
	 * setupForEventLogging.
	 */
	private static final String	KEY_PERSISTENCEFILENAME		=	"PERSISTENCEFILENAME";
	
	private static final String	KEY_VISIBLE			=	"VISIBLE";
	private static final String	KEY_AUTOCLOSE			=	"AUTOCLOSE";
	//	
	private	static final String	KEY_SCREENLOCATION	=	"SCREENLOCATION";
	private static final String	KEY_X					=	"X";
	private static final String	KEY_Y					=	"Y";
	//
	private	static final String	KEY_SCREENSIZE		=	"SCREENSIZE";
	private static final String	KEY_WIDTH				=	"WIDTH";
	private static final String	KEY_HEIGHT			=	"HEIGHT";
	//
	private static final String	KEY_LOG								=	"LOG";
	private static final String	KEY_LEVEL							=	"LEVEL";
	
	private static final String KEY_EMAIL = "EMAIL";
	//
	//
	private static final String	KEY_CONVERTSTDFTOSDLP = "CONVERTSTDFTOSDLP";
	
	//
	//
	//
	public Boolean cffStreamIn( CffReader din)
		  throws IOException
		{
		// A null reader returns TRUE without touching any field. Otherwise the reader itself is
		// not read: every value comes from _info, so setRiInfo must have been called first.
		if( din == null) return( Boolean.TRUE);
		//
		_title    								= _info.getTitle();
		
		// Values go through checkIfRepresentsTrue, so an unrecognized value such as "on" keeps the
		// default.
		_makeVisible               		= checkIfRepresentsTrue( _info.getAsString( KEY_VISIBLE), false);
		_autoClose                 		= checkIfRepresentsTrue( _info.getAsString( KEY_AUTOCLOSE), true);
		// A missing section or entry, or a non-numeric value, leaves the previous location
		// unchanged; values are trimmed before parsing.
		try {
			OrderedMap m =	_info.get( KEY_SCREENLOCATION);
			//
			int x	=	Integer.parseInt( m.get( KEY_X).toString().trim());
			int y	=	Integer.parseInt( m.get( KEY_Y).toString().trim());
			//
			_frmLocation = new Point( x,y);
			}
		catch( Exception e) {
			}	
		//
		try {
			OrderedMap m =	_info.get( KEY_SCREENSIZE);
			//
			int w	=	Integer.parseInt( m.get( KEY_WIDTH).toString().trim());
			int h	=	Integer.parseInt( m.get( KEY_HEIGHT).toString().trim());
			//
			_frmSize = new Dimension( w,h);
			}
		catch( Exception e) {
			}	
		//
		_persistenceFilename = null;
		// Only the first value of the section is used; an empty string disables persistence in the
		// same way as an absent section.
		OrderedMap m = _info.get( KEY_PERSISTENCEFILENAME);
		if( (m != null) && (m.size() > 0)) {
			_persistenceFilename = m.getValueAtAsString( 0);
			if( (_persistenceFilename != null) && (_persistenceFilename.length() == 0)) {
				_persistenceFilename = null;
				}
			}
		//
		_convertStdfToSdlp = GuruAgentFunction.checkIfRepresentsTrue( 
																						_info.getAsString( KEY_CONVERTSTDFTOSDLP), 
																						false
																						);
		//
		m = _info.get( KEY_EMAIL);
		// m is null when the EMAIL section is absent; it is passed on as it is.
		_emailInfo.updateFrom( m);
		//
		return( null); // this is what CffStreamIn needs to call in order for the class to be reused -> 'ready for another stream'
	}
	
	
	
	/**
	 * Nothing is written; settings only flow in.
	 */
	public void cffStreamOut( CffWriter dout) throws IOException { }
	
	
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append( "title=" + _title);
		sb.append( ",visible=" + _makeVisible);
		sb.append( ",INFO=[" + _info + "]");
		return( sb.toString() );
		}
	
	
	
	public String getAgentTitle() { return( _title); }
	protected String getAgentName() { return( getAgentTitle()); }
	
	
	public void setAgentTitle( String title) { this._title = title; }
	
	

	/**
	 * Example: guru time 1000, interval 3600, offset 120 gives 4480. With interval 100 and offset
	 * 90, the result is 1010, which is below 1000+60, so it becomes 1060. A non-positive interval
	 * returns before the CID and guru checks. Every other failure is rethrown as a GuruException
	 * that names the reason.
	 */
	public static void setNextRuntime( GuruMgr guru, String cid, int runInterval, int offsetTime_Sec)
		throws GuruException
	{
	if( runInterval <= 0) return;
	//
	String timeVal = null;
	String keyName = "local.ri.sys.NextRun";
	//
	if( cid == null) {
		throw new GuruException("GuruAgent not setting next runtime (" + keyName + ") because: no CID");
		}
	//
	if( guru == null) {
		throw new GuruException("GuruAgent not setting next runtime (" + keyName + ") because: no guru");
		}
	//
	try {
		KeyValPair kvp = ((guru == null)?(null):(guru.attributeQuery( "GuruTime")));
		timeVal = ((kvp == null)?(null):(kvp.getVal()));
		}
	catch( GuruException e) {
		throw new GuruException("WARNING. GuruAgent not setting next runtime (" + keyName + ") because: unable to reach Guru");
		}
	//
	if( timeVal == null) {
		throw new GuruException("WARNING. GuruAgent not setting next runtime (" + keyName + ") because: unable to establish current Guru Time");
		}
	//
	int current_gtime = parseInt( timeVal, 0);
	//
	if( current_gtime <= 0) {
		// parseInt turns a non-numeric time into 0, which is rejected here along with negative
		// values.
		throw new GuruException(
				"WARNING. GuruAgent not setting next runtime (" + keyName + ") because: illegal value (" + timeVal + ") received for current Guru Time");
		}
	//
	log( 2, "GuruAgent: current Guru time=" + current_gtime);
	//
	int next_gtime = current_gtime + runInterval;
	//
	if( offsetTime_Sec > 0) next_gtime -= offsetTime_Sec; // account for execution time
	//
	if( next_gtime < (current_gtime + MINIMUM_NEXTRUN_DELTA))
		next_gtime = current_gtime + MINIMUM_NEXTRUN_DELTA;
	//
	log( 2, "                   Guru Time set for next run (" + keyName + ") of GuruAgent: " + next_gtime);
	//
	String keyVal = Integer.toString( next_gtime);
	//
	try {
		// Writes the single key on the object selected by the CID.
		guru.keySet( new QuerySingle( cid), new KeyValMap( new KeyValPair( keyName, keyVal)));
		}
	catch( GuruException e) {
		throw new GuruException(
				"GuruAgent not setting next runtime (" + keyName + ") because " + e.getMessage());
		} // end catch
	//
	} // end setNextRuntime()
	
	
	
	
	/**
	 * The match is case-insensitive but not trimmed, so " yes" and "Y" both return defaultVal, and
	 * so does null.
	 */
	public static boolean checkIfRepresentsTrue( String value, boolean defaultVal) {
		if( value == null) return( defaultVal);
		else if( value.equalsIgnoreCase( "true")) return( true);
		else if( value.equalsIgnoreCase( "yes")) return( true);
		else if( value.equalsIgnoreCase( "1")) return( true);
		else if( value.equalsIgnoreCase( "false")) return( false);
		else if( value.equalsIgnoreCase( "no")) return( false);
		else if( value.equalsIgnoreCase( "0")) return( false);
		else return( defaultVal);
	}
	


	/**
	 * Any parse failure, including a null value, returns defaultVal.
	 */
	private static int parseInt( String value, int defaultVal) {
		try {
			return( Integer.parseInt( value));
			}
		catch( Exception e) {
			return( defaultVal);
			}
		}
	
	
	
	protected void doChecksum( CffReader din) {
		din.getChecksum();
	}
	
	
	
	/**
	 * Looks the object up by class, format, type and name. It records the object's attributes
	 * before fetching the content, so savePersistence targets the same object. Returns null when
	 * there is no name, no guru or no content, and after a guru error, which is printed to
	 * standard output.
	 */
	protected CffReader getPersistenceFile( GuruMgr guru) {
		if( _persistenceFilename == null) return( null);
		if( guru == null) return( null);
		//
		try {
			//
	        Query query = new Query(
	        									"ri.sys.ObjClass=RiPersistentState,ri.sys.ObjFormat=cff,ri.sys.Type=guruagent,ri.sys.Name="
	        									+ _persistenceFilename
	        			);

			
			_persistenceGuruAttribs = GuruHelper.getKeyValsFor_single( guru, query);

			byte[] contents		=	guru.objRetrieve( query);
			if (contents == null) return( null);
			CffReader din				=	new CffReader( new ByteArrayInputStream( contents));
			//
			return( din);
			}
		catch( GuruException e) {
			System.out.println( "Guru access error in getPersistenceFile: " + e);
			return( null);
			}
	}
	
	
	
	protected void savePersistence( GuruMgr guru, String state) {
		if( _persistenceFilename == null) return;
		if( guru == null) {
			log( 1, "Unable to save persistence: no Guru found.");
			return;
			}
		//
		if( _persistenceGuruAttribs == null) { // could not read the persistence file(?)
        // The fallback attributes use the persistence name as both name and title.
        _persistenceGuruAttribs = new KeyValMap(
        									"ri.sys.ObjClass=RiPersistentState,ri.sys.ObjFormat=cff,ri.sys.Type=guruagent,ri.sys.Name="
        									+ _persistenceFilename
        									+ ",ri.sys.Title=" + _persistenceFilename
        									,	true
        									);
			}
		//
		//
		if( state == null) { // we are deleting this state object from guru
			try {
				// A null state deletes the stored object instead of writing an empty one.
				guru.objDelete( new Query( _persistenceGuruAttribs, -1)); // delete the object (specify all keys)
				} // end try
			catch( Exception e) {
				log( 1,
					"Unable to remove GuruAgent persistent state ["
						+ _persistenceGuruAttribs.toStringAbbrev( true)
						+ "] from Guru because " + e
					);
				} // end catch
			} // end if
		else { // we are saving this state to guru
			try {
				// String.getBytes() uses the platform default charset, so the stored bytes depend
				// on the host.
				guru.objSave( _persistenceGuruAttribs, state.getBytes());
				} // end try
			catch( Exception e) {
				log( 1, "Unable to update GuruAgent persistent state ["
						+ _persistenceGuruAttribs.toStringAbbrev( true)
						+ "] because " + e
					);
				}
			} // end else
		}
	
	
	
	/**
	 * The superclass runs first so the frame's normal close handling still happens before the exit
	 * path.
	 */
	protected void processWindowEvent( WindowEvent e) {
		super.processWindowEvent( e);
		if( e.getID() == WindowEvent.WINDOW_CLOSING) {
			agentFunctionExited();
			}
		}
	
	
	
	
}
//------------------------------
