/*
 * Shows a window whose central RtPanel is built from system messages that arrive on this
 * instance's own receive channel. A collapsible debug panel and the shared Emit log area are there
 * for inspection. Startup connects to a GuruMgr on the Swing thread. It then either sends a
 * command-line message that names this window's channel as the reply address, or feeds a
 * configuration string straight into receiveGuruSystemMessage as if it had arrived. Each incoming
 * message goes to a throttled per-channel update listener, to the top panel when its channel
 * matches the receive channel, and to the oldest queued SmReceiver for that channel.
 */
package ri.core.rtpanel;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

import ri.core.container.ByteBuffer;
import ri.core.container.MultiHashMap;
import ri.core.display.SmallButton;
import ri.core.guru.GuruAccess;
import ri.core.guru.GuruException;
import ri.core.guru.GuruHelper;
import ri.core.guru.GuruMgr;
import ri.core.guru.GuruMgrListener;
import ri.core.guru.sm.GuruSystemMessage;
import ri.core.guru.sm.SmContent;
import ri.core.guru.sm.SmReceiver;
import ri.core.panel.AboutBox;
import ri.core.panel.ActionList;
import ri.core.panel.ActionListListener;
import ri.core.panel.Emit;
import ri.core.panel.PComboBox2;
import ri.core.panel.PanelUtil;
import ri.core.riri.Ripload;
import ri.core.riri.RiriApp;
import ri.core.util.ClipboardUtil;
import ri.core.util.Csv;
import ri.core.util.RiNumC;

import pelvono.sm.SystemMessage;

/**
 * Self configuring Pelvono application: its content is built from received SM messages.
 * Its own UI is only for debugging.
 */
public class WhiteboardApp extends JFrame implements RiriApp, GuruMgrListener, WbTopPanelInterface {
	private static final String _appVersionNo = "29";
	private static final boolean DELAYED_VISIBILITY = false;
	private JTextField  _tfld_SmReceiveChannel = new JTextField(20);
	private String _smReceiveChannel = null;
	/**
	 * Maps a channel to its throttled update listener. It is created on the first setUpdateChannel
	 * call; while it is null, receiveGuruSystemMessage skips the throttle check entirely.
	 */
	private HashMap<String,ActionListener> _smUpdateChannels = null;
	/**
	 * Holds the time in ms of the last dispatch for each update channel. A value of 0 means never
	 * dispatched, so the next message on that channel fires at once.
	 */
	private HashMap<String,Long> _updateChannelTimes = new HashMap<String,Long>();
	/**
	 * When true, doExit ends the whole process with System.exit instead of only disposing this
	 * window.
	 */
	private boolean _isStandalone = true;;

	private RtPanel _topPanel = new RtPanel(this); 

	// Guru connection
	private PComboBox2 _cboxConnectTo = new PComboBox2(this.getClass(), "rtptact", 5+5, "127.0.0.1:50010,192.168.1.143:50000,192.168.1.144:50000,192.168.1.141:50000,guru.example:50000");

	// SM debug stuff
	private JCheckBox _chkSmEchoMode = new JCheckBox("SM Echo mode", false);
	private static Random _random = new Random();
	private JTextField  _tfldCmdLineSm = new JTextField(35);
	private JPanel _debugPanel = null;
	private JPanel _savedDebugPanel = null;
	private Component _emitComponent = null;
	private boolean _smEchoMode = false;
	private boolean _showMenuOption_resizableEmitWindow = false;
	/**
	 * Counts instances across the process. Each constructor pre-increments it, so the first window
	 * gets index 1, which appears in log lines and the About box.
	 */
	private static int _instanceCntr = 0;
	private int _instanceNdx = -1;
	/**
	 * Queues one-shot receivers per channel; receiveGuruSystemMessage removes each receiver as it
	 * delivers to it.
	 */
	private MultiHashMap<String,SmReceiver> _smReceivers = null;
	/**
	 * Set by the first message on the receive channel, which shows the window, or by
	 * ririExitApplication, which prevents any later reshow.
	 */
	private boolean _gotWoken = false;
	private WhiteboardApp _me = this;

	public WhiteboardApp( boolean isStandalone, final String smDstFieldCsv, String[] args, boolean smEchoMode ) {
		super("Whiteboard App");
		_isStandalone = isStandalone;
		_smEchoMode = smEchoMode;

		_instanceNdx = ++_instanceCntr;
		// The receive channel is 'rtapp' followed by the string form of a new RiNumC, so each
		// instance listens on its own channel.
		_smReceiveChannel = new StringBuilder("rtapp").append( new RiNumC() ).toString();
		_tfld_SmReceiveChannel.setText( _smReceiveChannel );

		// Command line args...
		final String cmdLine = DbManager.getAsSpaceDelimitedString( args );
		// executeCommandlineArgs reads the command back from this text field rather than from
		// args, and the Issue button reuses that same path.
		_tfldCmdLineSm.setText( cmdLine);


		// Enabling window events is what routes window closing through the processWindowEvent
		// override below.
		enableEvents(AWTEvent.COMPONENT_EVENT_MASK  | AWTEvent.WINDOW_EVENT_MASK);	// for: component events, window closing

		guiInit();
		Toolkit.getDefaultToolkit().getScreenSize();
		int xloc = _random.nextInt(200) + 20;
		int yloc = _random.nextInt(200) + 20;
		setLocation( xloc, yloc );
		setSize(300,200);
		try { setIconImage( new ImageIcon(this.getClass().getResource("icon_ball-32.png")).getImage() ); } catch (Exception e ) {}

		
		// Connecting and sending are deferred to the Swing thread so they run after construction
		// has finished. The window is shown here only when the command line was sent; otherwise
		// insertDebugPanel builds the debug panel and shows the window itself.
		SwingUtilities.invokeLater( new Runnable() {
			public void run() {
				_cboxConnectTo.setText("127.0.0.1:50010");
				doReconnect( true );

				// A null smDstFieldCsv falls back to a fixed default inside
				// executeCommandlineArgs.
				boolean isOk = executeCommandlineArgs( smDstFieldCsv );
				if( isOk ) {
					removeDebugPanel();
					setVisible( true );
				} else {
					insertDebugPanel();
				}
				Emit.out( new StringBuilder("Whiteboard[").append( _instanceNdx ).append("]. Version ").append( _appVersionNo ).append(", channel ").append( _smReceiveChannel ).toString());
			}
		} );
	}

	static ArrayList<WhiteboardApp> _tempList = new ArrayList<WhiteboardApp>();
	
	// Construct from Pelvono
	public WhiteboardApp( Object parent, final String smDstFieldCsv, String[] args, boolean smEchoMode ) {
		// A null parent counts as standalone, so closing this window then ends the process.
		this( (parent==null), smDstFieldCsv, args, smEchoMode );
	}

	// Construct from a configuration string
	public WhiteboardApp( boolean isStandalone, boolean smEchoMode, final String configuration ) {
		super("Whiteboard App");
		_isStandalone = isStandalone;
		_smEchoMode = smEchoMode;

		_instanceNdx = ++_instanceCntr;
		_smReceiveChannel = new StringBuilder("rtapp").append( new RiNumC() ).toString();
		_tfld_SmReceiveChannel.setText( _smReceiveChannel );
		_tfldCmdLineSm.setText("");


		enableEvents(AWTEvent.WINDOW_EVENT_MASK);	// for: window closing

		guiInit();
		Toolkit.getDefaultToolkit().getScreenSize();
		int xloc = _random.nextInt(200) + 20;
		int yloc = _random.nextInt(200) + 20;
		setLocation( xloc, yloc );
		setSize(300,200);
		try { setIconImage( new ImageIcon(this.getClass().getResource("icon_ball-32.png")).getImage() ); } catch (Exception e ) {}
		
		SwingUtilities.invokeLater( new Runnable() {
			public void run() {
				_cboxConnectTo.setText("127.0.0.1:50010");
				doReconnect( true );

				// executeConfigString always returns true, so here removeDebugPanel runs (a no-op,
				// since no debug panel exists yet) and the window is shown.
				boolean isOk = executeConfigString( configuration );
				if( isOk ) {
					removeDebugPanel();
				} else {
					insertDebugPanel();
				}
				setVisible( true );
				Emit.out( new StringBuilder("Whiteboard[").append( _instanceNdx ).append("]. Version ").append( _appVersionNo ).append(", channel ").append( _smReceiveChannel ).toString());
			}
		} );

	}

	/**
	 * Puts the top panel in the centre. When Emit hands out its shared text area, it is docked at
	 * the bottom with a right-click menu; a null checkout leaves the window without a log area and
	 * without the resizable-window menu entry.
	 */
	private void guiInit() {
		// The constructor sets another icon after guiInit returns, so this one stays only if
		// loading that later resource fails.
		try { setIconImage( new ImageIcon(this.getClass().getResource("CassiniBall.png")).getImage() ); } catch (Exception e ) {}
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add( _topPanel, BorderLayout.CENTER );

		// EMIT component
		_emitComponent = Emit.checkoutTextArea(false);
		if( _emitComponent != null ) {
			_showMenuOption_resizableEmitWindow = true;
			getContentPane().add( _emitComponent, BorderLayout.SOUTH);
			Emit.setTextAreaRows(5);
			Emit.setBackgroundColor(new Color(255,255,200));

			// Mouse listener: for context menu
			Emit.addMouseListener( new MouseAdapter(){
				public void mouseClicked( MouseEvent e ) {
					if( e.getButton() == MouseEvent.BUTTON3 ) {
						doMouseRightClicked( e );
					}
				}
			});
		}

	}

	//----------------------------------------------------------------------------
	// EMIT component
	//----------------------------------------------------------------------------
	// Context menu
	private String [] _actions = {"Clear", "Copy", "Paste", "Debug Panel", "About", "", "", ""};
	/**
	 * Builds a context menu over the Emit text area. Slots 0-4 are fixed, while getActions
	 * rewrites slots 5-7 on every call so the labels follow the current echo mode and whether the
	 * split-pane option is still offered. Index 5 has no case, and the slot 7 label becomes empty
	 * once doResizeableEmitPanel has run.
	 */
	private void doMouseRightClicked(final MouseEvent e) {
		ActionListListener actn = new ActionListListener(){
			public Object[] getActions() {
				_actions[5] = "";
				_actions[6] = _smEchoMode ? "Turn OFF SM echo mode" : "Turn ON SM echo mode"; 
				_actions[7] = _showMenuOption_resizableEmitWindow ? "Resizable 'Emit' window" : "";
				return _actions;
			}
			public void doAction(int index, MouseEvent ev) {
				try {
					switch( index ) {
					case 0: Emit.clear(); break;
	
					case 1:
						{	String s = Emit.getTextArea().getSelectedText();
							// With no selection, the whole log text is copied.
							if( s == null || s.length() == 0 ) {
								s = Emit.getTextArea().getText();
							}
							ClipboardUtil.putToClipboard( s );
						}
						break;
	
					case 2:
						{	String s = ClipboardUtil.getClipboardAsString( null );
							if( s == null )
								break;
							int pos = Emit.getTextArea().getCaretPosition();
							// A caret at position 0 appends the text to the end instead of
							// inserting it at the start.
							if( pos > 0 ) {
								Emit.getTextArea().insert(s, pos);
							} else {
								Emit.getTextArea().append(s);
							}
						}
						break;
	
					case 3: {
						if( _debugPanel == null ) {
							insertDebugPanel();
						} else {
							removeDebugPanel();
						}
					}
					break;
	
					case 4: doHelpAbout(); 		break;
	
					case 6:
						_smEchoMode = !_smEchoMode;
						_chkSmEchoMode.setSelected( _smEchoMode );
						break;
	
					case 7: doResizeableEmitPanel(); break;
					}
				} catch( Exception ex ) {
					// Failures in any action are printed to standard output, so the menu handler
					// itself never throws.
					System.out.println( new StringBuilder("Issue in WhiteboardApp context menu (action ").append( index ).append("): ").append( ex ).toString());
					ex.printStackTrace();
				}
			}
		};
		new ActionList( Emit.getTextArea(), e, actn).setVisible( true );
	}

	// Execute the given string as a 'configuration' that defines the top panel.
	private boolean executeConfigString( String configuration ) {
		// Serialises an empty message addressed to this window's own receive channel, appends the
		// configuration bytes after that header, and parses the whole as one message. The result
		// is processed locally through receiveGuruSystemMessage, not sent via GuruMgr, so it
		// reaches the top panel like received content. getBytes uses the platform default charset.
		GuruSystemMessage sm = new GuruSystemMessage( null, null, _smReceiveChannel, null );
		ByteBuffer bb = new ByteBuffer();
		bb.append( sm.getAsRiriBytes() );
		bb.append( configuration.getBytes() );
		sm = new GuruSystemMessage( bb.toBytes() );
		receiveGuruSystemMessage( sm );
		// Always reports success, so a configuration start never shows the debug panel.
		return true;
	}

	// usage: -sm <toChannel> <msg> [<subMsg> ...] <replyChannel|MYCHANNEL>
	private boolean executeCommandlineArgs( String smDstFieldCsv ) {
		// The text field is split on spaces. At least three tokens (command, target channel,
		// message) are required, or false is returned.
		String[] cmdLineArgs = Csv.toArray( _tfldCmdLineSm.getText(), ' ');
		int argCnt = cmdLineArgs == null ? 0 : cmdLineArgs.length;
		if( argCnt < 3 )
			return false;

		int argNdx = 0;
		// Only '-sm' is recognised, in any letter case; anything else returns false, so the
		// callers show the debug panel.
		String cmd = cmdLineArgs[argNdx++].toLowerCase();
		if( cmd.equals("-sm") ) {
			String toChannel = cmdLineArgs[argNdx++];
			SmContent smc = new SmContent( cmdLineArgs[argNdx++], true );

			// Content
			while( argNdx < argCnt - 1 ) {
				smc.newMsg();
				String msg = cmdLineArgs[argNdx++];
				smc.addSubMsg( msg, true );
			}

			// Return address
			if( argCnt > 0 ) {
				smc.newMsg();
				String msg = cmdLineArgs[argCnt-1];
				if( msg != null && !msg.equalsIgnoreCase("MYCHANNEL") ) {
					_tfld_SmReceiveChannel.setText( msg );
					doUpdateSmReceiveChannel();
				}
				// The current receive channel is what gets sent as the reply address, whichever
				// branch ran above.
				msg = _smReceiveChannel;
				smc.addSubMsg( msg, true );
			}

			// Send it
			try {
				if( smDstFieldCsv == null ) {
					smDstFieldCsv = "00000000";
				}
				// Success means only that the bytes were handed to sendSm, which drops them when
				// no GuruMgr is reachable.
				sendSm( new GuruSystemMessage( smDstFieldCsv, null, toChannel, smc).getAsRiriBytes() );
				return true;
			}
			catch( Exception e ) {
				Emit.out( new StringBuilder("Error sending initial SM: ").append(e).toString());
				e.printStackTrace();
				return false;
			}
		} else {
			return false;
		}
	}
	
	public void smEchoMode( boolean b ) {
		_smEchoMode = b;
	}
	
	public boolean smEchoMode() {
		return _smEchoMode;
	}

	/**
	 * Swaps the BorderLayout placement of the top panel and log area for a vertical split pane.
	 * Both must be removed from the content pane first, because a component has only one parent.
	 * validate runs before setDividerLocation(0.5) because a proportional location needs the
	 * pane's realised size. Clearing the flag stops the menu from offering this one-way change
	 * again.
	 */
	private void doResizeableEmitPanel() {
		if( _emitComponent == null ) {
			return;
		}
		_showMenuOption_resizableEmitWindow = false;
		getContentPane().remove( _emitComponent );
		getContentPane().remove( _topPanel );

		// Split pane
		JSplitPane splitPane = new JSplitPane( JSplitPane.VERTICAL_SPLIT, _topPanel, _emitComponent );
		splitPane.setContinuousLayout( true );
		getContentPane().add( splitPane, BorderLayout.CENTER);
		validate();
		splitPane.setDividerLocation( 0.5 );
	}
	
	
	
	//----------------------------------------------------------------------------
	private void insertDebugPanel() {
		// Returns at once if the debug panel is already shown.
		if( _debugPanel != null ) {
			return;
		}
		// A panel hidden by removeDebugPanel is reattached rather than rebuilt. This early return
		// keeps the listeners added below on shared fields, such as the channel field and echo
		// checkbox, from being registered twice.
		if( _savedDebugPanel != null ) {
			_debugPanel = _savedDebugPanel;
			PanelUtil.showComponentsOf( _debugPanel, true );
			getContentPane().add( _debugPanel, BorderLayout.NORTH );
			_debugPanel.invalidate();
			pack();
			return;
		}
		_debugPanel = new JPanel( new BorderLayout() );
		_debugPanel.setBorder( new EtchedBorder() );

		// Set up general components
		_chkSmEchoMode.setToolTipText("For Debug: If selected then all sent and received SM messages are echoed to the Emit window.");

		// Sub-panels
		JPanel pnlN1 = new JPanel();
		JPanel pnlN2 = new JPanel();
		JPanel pnlN3 = new JPanel();

		JButton butnUpdateSmChannel = new SmallButton("Update", true);
		pnlN1.add( new JLabel("Monitor SM Channel:"));
		pnlN1.add( _tfld_SmReceiveChannel );
		pnlN1.add( butnUpdateSmChannel );
		pnlN1.add( _chkSmEchoMode );

		JButton butnReconnect = new SmallButton("Connect", true);
		pnlN2.add( new JLabel("Connect to Guru at (ip:port):"));
		pnlN2.add( _cboxConnectTo );
		pnlN2.add( butnReconnect );

		JButton butnIssue = new JButton("Issue");
		JButton butnTranscript = new JButton("Transcript");
		pnlN3.add( new JLabel("Command Line:"));
		pnlN3.add( _tfldCmdLineSm );
		pnlN3.add( butnIssue );
		pnlN3.add( butnTranscript );

		// Tooltips
		_tfld_SmReceiveChannel.setToolTipText("The SM channel monitored by this Pelvono application");
		butnUpdateSmChannel.setToolTipText("Monitor the specified SM channel.");
		_chkSmEchoMode.setToolTipText("Turn on console emit of SM messages");
		_cboxConnectTo.setToolTipText("Guru connection (ip:port). Note: 'port' is optional. Examples: guru.example, 192.168.1.143");
		butnReconnect.setToolTipText("Connects/Reconnects to the specified Guru.");
		_tfldCmdLineSm.setToolTipText("The command line used to execute this application. Usage: -sm <space separated sm message> ");
		butnIssue.setToolTipText("Send out an SM represented by the given command line (at left)");
		butnTranscript.setToolTipText("Prefill the command line with a 'transcript' request");

		// Add to panel
		_debugPanel.add( pnlN1, BorderLayout.NORTH );
		_debugPanel.add( pnlN2, BorderLayout.CENTER );
		_debugPanel.add( pnlN3, BorderLayout.SOUTH );
		// The panel goes above the top panel. pack resizes the frame to fit it, and the window is
		// shown even if startup had kept it hidden.
		getContentPane().add( _debugPanel, BorderLayout.NORTH );
		_debugPanel.invalidate();
		getContentPane().invalidate();
		pack();
		this.setVisible( true );

		// Listeners
		butnUpdateSmChannel.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				doUpdateSmReceiveChannel();
			}
		});

		_tfld_SmReceiveChannel.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				doUpdateSmReceiveChannel();
			}
		});

		_chkSmEchoMode.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				smEchoMode( _chkSmEchoMode.isSelected() );
			}
		});
		
		butnReconnect.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				doReconnect( true );
			}
		});

		butnIssue.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				// Deferred to the Swing event queue. On success the debug panel is removed; on
				// failure insertDebugPanel returns at once, because the panel already exists.
				javax.swing.SwingUtilities.invokeLater( new Runnable() {
					public void run() {
						boolean isOk = executeCommandlineArgs( null );
						if( isOk ) {
							removeDebugPanel();
						} else {
							insertDebugPanel();
						}
					}
				} );
			}
		});

		butnTranscript.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				// This sample becomes a 'subscribe' message to channel 'transcript', with this
				// window's channel as the reply address.
				_tfldCmdLineSm.setText (
					"-sm transcript subscribe view=transcript MYCHANNEL" );
			}
		});
	}

	/**
	 * Takes the field text as it is, without trimming or checking for empty. From then on only
	 * messages on exactly that channel reach the top panel.
	 */
	private void doUpdateSmReceiveChannel() {
		_smReceiveChannel = _tfld_SmReceiveChannel.getText();
		Emit.out( new StringBuilder("SM Receive channel changed to: '").append( _smReceiveChannel ).append("'").toString());
	}

	/**
	 * Hides and detaches the panel but keeps it in _savedDebugPanel for insertDebugPanel to reuse;
	 * pack then shrinks the frame back.
	 */
	private void removeDebugPanel() {
		if( _debugPanel == null ) {
			return;
		}
		PanelUtil.showComponentsOf( _debugPanel, false );
		getContentPane().remove( _debugPanel );
		_savedDebugPanel = _debugPanel;
		_debugPanel = null;
		getContentPane().invalidate();
		pack();
	}

	/**
	 * Looks up a GuruMgr for the combo box text and returns silently if the lookup fails or yields
	 * null. Otherwise it registers this window as listener and app under the frame title and
	 * enables SM. verbose controls the error dialog and the success log line; the failure log line
	 * is always written.
	 */
	private void doReconnect( boolean verbose ) {
		final String conn = _cboxConnectTo.getText();
		GuruMgr guru = null;
		try {
			guru = GuruAccess.instance( conn );
		}
		catch( Exception e ) {
		}
		
		if( guru == null ) {
			return;
		}

		guru.addGuruMgrListener( this );
		
		guru.setSuperUserMode( true );
		
		RiriApp riApplication = this;
		String buttonText = getTitle();
		guru.registerRiriApp( riApplication, buttonText );

		GuruAccess.setInactivityTimeout( guru, 0 );

		try {
			guru.enableSM( true );
		}
		catch( Exception e ){
			String errMsg =  new StringBuilder("Whiteboard[").append( _instanceNdx ).append("] Enabling of SM failed because ").append( e ).toString();
			
			if( verbose ) JOptionPane.showMessageDialog(null, errMsg, "SM Enable Error", JOptionPane.ERROR_MESSAGE );
			Emit.out( new StringBuilder("Whiteboard[").append( _instanceNdx ).append("] error enabling SM: ").append( errMsg ).toString());
			return;
		}

		if( verbose ) Emit.out( new StringBuilder("Whiteboard[").append( _instanceNdx ).append("] Connected to guru, SM is enabled (").append( conn ).append(")").toString());
	}

	//----------------------------------------------------------------------------
	// Help - About
	//----------------------------------------------------------------------------
	private void doHelpAbout() {
		// Shows this instance's index and version in an About box.
		new AboutBox( this,
			new String[] {
			new StringBuilder("Whiteboard App[").append( _instanceNdx ).append("] - Self configuring Pelvono application.").toString(),
			"Functionality and appearance is based on received Pelvono messages.",
			"Version: " + _appVersionNo,
			new StringBuilder("Copyright Acme Labs (c) ").append( AboutBox.getYearStringFor( 2011 ) ).toString() },
			null);
	}


	//--------------------------------------------------------------------------------------------------------
	// WbTopPanelInterface
	//--------------------------------------------------------------------------------------------------------
	public String getSmReceiveChannel() {
		return _smReceiveChannel;
	}

	/**
	 * A null channel is ignored. A null listener unregisters the channel and its timestamp. A
	 * non-null listener replaces any earlier one and resets the timestamp to 0, so the next
	 * message on that channel is dispatched without throttling.
	 */
	public void setUpdateChannel( String smChannel, ActionListener actionListener ) {
		if( smChannel == null ) {
			return;
		}
		if( _smUpdateChannels == null ) {
			_smUpdateChannels = new HashMap<String,ActionListener>();
		}
		if( actionListener == null ) {
			_smUpdateChannels.remove( smChannel );
			_updateChannelTimes.remove(smChannel);
		} else {
			_smUpdateChannels.put( smChannel, actionListener );
			_updateChannelTimes.put(smChannel, new Long(0) );
		}
	}

	//--------------------------------------------------------------------------------------------------------
	// RiriApp
	//--------------------------------------------------------------------------------------------------------
	public void ririExitApplication() {
		// Marks the window as woken so a later message cannot reshow it, then unregisters from the
		// current GuruMgr, ignoring any failure.
		_gotWoken = true;
		try {
			GuruAccess.instance().unregisterRiriApp( this );
		}
		catch( Exception e ) {
		}
	}

	public void ririUserChanged( String clockId ) {
	}

	public void ririZorderTop() {
		GuruHelper.doZorderTopFor( this );
	}

	//--------------------------------------------------------------------------------------------------------
	class RunFromSwingThread {
		private ActionListener _actionListener;
		private ActionEvent  _actionEvent;
		/**
		 * The class exists only for this constructor, which schedules
		 * listener.actionPerformed(event) on the Swing event thread; the object just holds the
		 * pair until that runs.
		 */
		public RunFromSwingThread( ActionListener action, ActionEvent event ) {
			_actionListener = action;
			_actionEvent =event;
			SwingUtilities.invokeLater( new Runnable() { 
				public void run() {
					_actionListener.actionPerformed( _actionEvent );
				}
			} );
		}
	}

	/**
	 * Minimum gap in ms between two update-listener calls for one channel.
	 */
	private static final long MIN_UPDATE_RATE = 100;	//ms, used if _smUpdateChannels != null
	/**
	 * Each message reaches three independent consumers: the throttled update listener for its
	 * channel, the top panel when the channel equals this window's receive channel, and the oldest
	 * queued SmReceiver for that channel.
	 */
	public void receiveGuruSystemMessage( GuruSystemMessage sm ) {
		if( sm == null ) {
			return;
		}
		String channel = sm.getChannelAsString();
		if (channel == null) {
			return;
		}

		// Check the update channels...
		if( _smUpdateChannels != null ) {
			Long tt = _updateChannelTimes.get( channel );
			long tLastUpdate = tt == null ? 0 : tt.longValue();
			long tNow = System.currentTimeMillis();
			// With a dispatch stored at time T, a message at T+50 is skipped and one at T+150
			// fires. Skipped messages are dropped for the listener, not delayed.
			if( tLastUpdate==0 || (tNow - tLastUpdate) > MIN_UPDATE_RATE ) {
				ActionListener listener = _smUpdateChannels.get( channel );
				if( listener != null ) {
					new RunFromSwingThread( listener, new ActionEvent( sm, 0, "" ) );
				}
				// The time is stored even when the channel has no listener, so while update
				// channels are in use the time map gains an entry for every channel seen.
				_updateChannelTimes.put( channel, new Long( System.currentTimeMillis() ) );
			}
		}

		// First process SM information as received from some source.
		if( channel.equals( _smReceiveChannel )) {
			// The first message on the receive channel shows the window, but only if isDisplayable
			// reports true, which is false after dispose.
			if( !_gotWoken ) {
				_gotWoken = true;
				if( isDisplayable() ) {
					validate();
					this.setVisible( true );
				}
			}

			if( _smEchoMode ) {
				doSmEcho( new Ripload( sm.getAsRiriBytes() ).toString() );
			}

			// Process into panel...
			_topPanel.receiveGuruSystemMessage( sm );
		}

		// Second, pass on to the registered listener, if any.
		System.out.println( new StringBuilder().append( System.nanoTime()/1000 ).append("wb").append( channel ).toString() );

		if( _smReceivers != null ) {
			try {
				// Each delivery takes the first receiver off the list. A receiver registered once
				// therefore handles exactly one message on its channel, in registration order.
				List<SmReceiver> list = _smReceivers.get( channel );
				if( list != null && list.size() > 0 ) { 
					SmReceiver smr = list.get(0);
					list.remove(0);
					smr.receiveGuruSystemMessage( sm );
				}
			}
			catch( Exception e ) {
				Emit.out( new StringBuilder("Error in receive GuruSystemMessage for registered listers of channel '").append( channel ).append("': ").append( e ).toString() );
				e.printStackTrace();
			}
		}
	}

	/**
	 * Adds a one-shot receiver under the channel, creating the map on first use.
	 */
	public void registerSmReceiver( String smChannel, SmReceiver smReceiver ) {
		if( _smReceivers == null ) {
			_smReceivers = new MultiHashMap<String,SmReceiver>();
		}
		_smReceivers.put( smChannel, smReceiver );
	}

	//-------------------------------------------------------------------------------------
	private void doSmEcho( String smPayload ) {
		// Removes NUL characters before logging. Walking from the end means a deletion never
		// shifts a character that has not been checked yet.
		StringBuffer sb = new StringBuffer( smPayload );
		for( int i=sb.length()-1; i>=0; --i ){
			if( sb.charAt( i ) == 0 ) {
				sb.deleteCharAt(i);
			}
		}
		Emit.out( new StringBuilder("SM IN[").append( _instanceNdx ).append("]< ").append( sb.toString() ).toString());
	}

	/**
	 * Uses the current GuruMgr, or failing that a local hookup. With neither, the bytes are
	 * dropped and the only trace is a log line in echo mode. Echo output decodes the bytes with
	 * the platform charset.
	 */
	public void sendSm( byte[] smBytes ) throws GuruException {
		GuruMgr guru = GuruAccess.instance();
		if( guru == null ) {
			// Try the hairier route
			guru = GuruAccess.localHookup( false );
		}
		if( guru != null ) {

			if( _smEchoMode ) {
				Emit.out( new StringBuilder("SM OUT[").append( _instanceNdx ).append("]> ").append( new String( smBytes ) ).toString());
			}

			guru.systemMessageBroadcast( smBytes );
		} else {
			if( _smEchoMode ) {
				Emit.out( new StringBuilder("Error no Guru. Cannot send SM [").append( new String( smBytes ) ).append("]").toString());
			}
		}
	}


	//--------------------------------------------------------------------------------------------------------
	// GuruMgrListener
	//--------------------------------------------------------------------------------------------------------
	public void guruMgrClosed( GuruMgr guru ) {
		Emit.out("Guru is gone.");
	}

	/**
	 * Re-registers and re-enables SM quietly, with no dialog on failure.
	 */
	public void guruMgrReconnected( GuruMgr guru ) {
		doReconnect( false ); 
	}

	//--------------------------------------------------------------------------------------------------------
	// Event handling
	//--------------------------------------------------------------------------------------------------------
	public void doExit( WindowEvent e, boolean promptUser ){
		// Standalone, an optional Yes/No prompt runs first; 0 is the Yes choice and also the value
		// used when there is no prompt. A No keeps the window open, because the closing event is
		// never passed on. Embedded, the same cleanup runs without a prompt, then the window is
		// hidden, handed the event and disposed.
		if( _isStandalone ) {
			int result = 0;	// immediate exit
			if( promptUser ) {
				result = JOptionPane.showConfirmDialog(this, "Exit main application?", "Confirm", JOptionPane.YES_NO_OPTION );
			}
			
			if( result == 0 ) {	// immediate exit
				if( _emitComponent != null ) {
					// Returns the checked-out Emit text area before the application exits.
					Emit.checkinTextArea( getContentPane() );
					_emitComponent = null;
				}
				_topPanel.closeDownAllWidgets();
				_topPanel.smUnsubscribe();
				if( _smReceivers != null ) {
					_smReceivers.clear();
				}
				_smReceivers = null;

				if( _smUpdateChannels != null ) {
					_smUpdateChannels.clear();
				}
				_smUpdateChannels = null;
				_updateChannelTimes.clear();

				ririExitApplication();
				System.exit( 0 );
			}
		} else {
			// Internal application
			ririExitApplication();

			if( _emitComponent != null ) {
				Emit.checkinTextArea( getContentPane() );
				_emitComponent = null;
			}
			_topPanel.closeDownAllWidgets();
			_topPanel.smUnsubscribe();
			if( _smReceivers != null ) {
				_smReceivers.clear();
			}
			_smReceivers = null;

			if( _smUpdateChannels != null ) {
				_smUpdateChannels.clear();
			}
			_smUpdateChannels = null;
			_updateChannelTimes.clear();
			// With the channel null, channel.equals(_smReceiveChannel) is false for every later
			// message, so the closed panel receives nothing.
			_smReceiveChannel = null;
			
			this.setVisible( false );
			if( e != null ) {
				// Passing the event on lets JFrame apply its default close handling before
				// dispose.
				super.processWindowEvent(e);
			}
			dispose();
		}
	}

	protected void processWindowEvent( WindowEvent e ){
		// Closing goes to doExit with a prompt; all other window events take the normal JFrame
		// path.
		if( e.getID() == WindowEvent.WINDOW_CLOSING ){
			doExit( e, true );
		} else {
			super.processWindowEvent( e );
		}
	}

	//================================================================================================
	// START PelvoNo Application stuff
	//================================================================================================
	// PelvoNo specific interface methods
	public boolean isPelvono() {
		// These interface methods report no support: false, null or nothing.
		return false; //For PelvoNo
	}
	public boolean sendSm(pelvono.sm.SystemMessage arg) {		// return code for success
		return false; //For PelvoNo
	}
	public pelvono.sm.SystemMessage sendSyncSm( pelvono.sm.SystemMessage arg ) {		// return null on timeout (or exception or failure)
		return null; //For PelvoNo
	}
	public void addSubscription( String arg ) {
		return;
	}

	//================================================================================================
	// STARTUP
	//================================================================================================
	public static void main( String[] args ) {
		// Standalone start with no destination field and echo mode off.
		new WhiteboardApp( true, null, args, false /*smEchoMode*/);
	}

}
