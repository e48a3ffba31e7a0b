/*
 * The top-level window of the testplan editor. It hosts one PangoEditor, wires the File, Tools,
 * Edit and Help menu items to it, and keeps the current PangoTester, which the editor reads back
 * through tester(). It implements RiriApp, so it can be unregistered or raised to the top through
 * those callbacks. The menu handlers and doFileLoad(Query) get their GuruMgr from getMyGuru, which
 * reuses the shared instance, otherwise registers this app, and as a last resort tries a fixed
 * debug host, showing a dialog on each failure. Construction connects, builds the GUI, then sizes,
 * places and shows the frame, in that order.
 */
package ri.core.rtpanel.pangolin;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import ri.core.guru.GuruAccess;
import ri.core.guru.GuruException;
import ri.core.guru.GuruHelper;
import ri.core.guru.GuruMgr;
import ri.core.guru.Query;
import ri.core.guru.sm.GuruSystemMessage;
import ri.core.panel.AboutBox;
import ri.core.panel.DialogStackDump;
import ri.core.panel.Emit;
import ri.core.panel.RiMessageDialog;
import ri.core.riri.RiriApp;

@SuppressWarnings("serial")
public class PangoEditorApp extends JFrame implements RiriApp
{
    public  static boolean  DEBUG_SHOW_RAW_CONTENT = false;
    /**
     * The fallback host that getMyGuru tries when no local connection can be made.
     */
    private static final String DEBUG_GURU = "192.168.1.143";


    /**
     * Created before guiInit, because the menu handlers and the content pane both refer to it.
     */
    private PangoEditor _structdEditor = null;
    /**
     * When true, Exit and closing the window end the whole JVM; when false, doExit does nothing.
     */
    private boolean         _closeOnExit;

    private static final String _baseTitle = "Testplan Editor";

    /**
     * Set by Tools > Load Tester or by main; null until one is set.
     */
    private PangoTester _tester = null;

    /**
     * Shared by all instances, so each new window opens 20 pixels down and to the right of the
     * previous one.
     */
    private static       int _xLoc = 0;
    private static       int _yLoc = 0;




    //-----------------------------------------------------------------
    // PangoEditorApp()
    //-----------------------------------------------------------------

    public PangoEditorApp(boolean closeOnExit)
    {
        _closeOnExit = closeOnExit;
        _structdEditor = new PangoEditor(this);
        
        // Required so that processWindowEvent receives window events.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
            
        // Called only for its side effect of getting or registering a connection before the GUI is
        // built; the returned manager is not kept.
        getMyGuru();
        
        guiInit();

        // The size must be set before setAppLocation, which reads getSize to keep the frame on
        // screen.
        setSize(1000,700);
        
        setAppLocation();
        
        validate();
        
        setVisible(true);

        // An empty or blank name gives the plain title; a name "X" gives "Testplan Editor: [X]".
        String nm = _structdEditor.getPanelName();
        
        if ( (nm != null) && (nm.trim().length() != 0) )
        {
            setTitle(_baseTitle+": ["+nm+"]");
        }
        else
        {
            setTitle(_baseTitle);
        }
    }

    
    //-----------------------------------------------------------------
    // guiInit()
    //-----------------------------------------------------------------

    private void guiInit()
    {
        // The menus are built before the editor is added to the content pane.
        setupMenubar();
        
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(_structdEditor, BorderLayout.CENTER );
    }

        
    //-----------------------------------------------------------------
    // setupMenubar()
    //-----------------------------------------------------------------

    private void setupMenubar()
    {
        JMenuBar menuBar = new JMenuBar();

        JMenu menuFile  = new JMenu("File");
        JMenu menuTools = new JMenu("Tools");
        JMenu menuEdit =  new JMenu("Edit");
        JMenu menuHelp  = new JMenu("Help");

        
        JMenuItem menuFileLoad   = new JMenuItem("Load");
        JMenuItem menuFileSave   = new JMenuItem("Save");
        JMenuItem menuFileSaveAs = new JMenuItem("SaveAs");
        JMenuItem menuFileExit   = new JMenuItem("Exit");

        JMenuItem menuToolsLoadTester = new JMenuItem("Load Tester");
        JMenuItem menuToolsShowTester = new JMenuItem("Show Tester");

        JMenuItem menuEditKeys = new JMenuItem("Edit Keys");

        JMenuItem menuHelpAbout  = new JMenuItem("About");
        
        menuBar.add(menuFile);
        menuBar.add(menuTools);
        menuBar.add(menuEdit);
        menuBar.add(menuHelp);


        menuFile.add(menuFileLoad);
        menuFile.add(menuFileSave);
        menuFile.add(menuFileSaveAs);
        menuFile.add(menuFileExit);

        menuTools.add(menuToolsLoadTester);
        menuTools.add(menuToolsShowTester);

        menuEdit.add(menuEditKeys);

        menuHelp.add(menuHelpAbout);
        
        setJMenuBar(menuBar);
        
        // Load: picks a query through the editor's chooser, then loads it; a cancelled choice
        // (null) does nothing.
        menuFileLoad.addActionListener(new ActionListener()
        {
                public void actionPerformed(ActionEvent e)
                {
                    GuruMgr guru = getMyGuru();
                    String query = _structdEditor.chooseFile(guru);

                    // choose query for testplan to load:

                    if (query != null)
                    {
                        try
                        {
                            // Any exception from loading is logged and shown in a stack-dump
                            // dialog, not propagated.
                            _structdEditor.doFileLoad(guru, new Query(query));
                        }
                        catch(Exception ex)
                        {
                            Emit.out("Unable to load test plan because: "+ex);
                            new DialogStackDump(ex, "Error Loading Testplan", false);
                        }
                    }
                }});

        menuFileSave.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        _structdEditor.doSave();
                    }});
                
        menuFileSaveAs.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        _structdEditor.doSaveAs();
                    }});
                
        menuFileExit.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        doExit();
                    }});


        menuToolsLoadTester.addActionListener(new ActionListener()
                {
                        public void actionPerformed(ActionEvent e)
                        {
                            // Chooses a tester query, builds a PangoTester from it, stores it and
                            // then displays it.
                            GuruMgr guru = getMyGuru();

                            String queryString = PangoTester.chooseTester(guru, PangoEditorApp.this);

                            if (queryString == null)
                            {
                                return;
                            }

                            try
                            {
                                setTester(new PangoTester(guru, new Query(queryString)));
                                // showTester goes through the editor to the loaded plan, so with
                                // no plan loaded it only logs an error.
                                showTester();
                            }
                            catch(GuruException ex)
                            {
                                Emit.out("Error loading tester: "+ex);
                                new DialogStackDump(ex, "Error Loading Testplan", false);
                            }
                        }
                });

        menuToolsShowTester.addActionListener(new ActionListener()
                {
                        public void actionPerformed(ActionEvent e)
                        {
                            showTester();
                        }
                });

        
        menuEditKeys.addActionListener(new ActionListener()
                {
                        public void actionPerformed(ActionEvent e)
                        {
                            _structdEditor.doEditKeys();
                        }
                });

        
        menuHelpAbout.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        doAbout();
                    }});
    }


    //-----------------------------------------------------------------
    // setTester()
    //-----------------------------------------------------------------

    public void setTester(PangoTester tester)
    {
        // Replaces any previous tester; null is accepted and makes tester() return null.
        _tester = tester;
    }


    //-----------------------------------------------------------------
    // showTester()
    //-----------------------------------------------------------------

    public void showTester()
    {
        _structdEditor.showTester();
    }


    //-----------------------------------------------------------------
    // doFileLoad()
    //-----------------------------------------------------------------

    public void doFileLoad(File f) throws IOException
    {
        _structdEditor.doFileLoad(f);
    }


    //-----------------------------------------------------------------
    // doFileLoad()
    //-----------------------------------------------------------------

    public void doFileLoad(Query query) throws IOException
    {
        // Uses the manager from getMyGuru, which connects first if needed.
        _structdEditor.doFileLoad(getMyGuru(), query);
    }


    //-----------------------------------------------------------------
    // tester()
    //-----------------------------------------------------------------

    public PangoTester tester()
    {
        // Read by PangoEditor.tester().
        return _tester;
    }


    //-----------------------------------------------------------------
    // setAppLocation()
    //-----------------------------------------------------------------

    private void setAppLocation()
    {
        Dimension scnSz = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frmSz = getSize();

        // Each call moves the cascade position by 20. For example, on a 1920x1080 screen with a
        // 1000x700 frame, y wraps back to 20 once _yLoc + 710 exceeds 1080, which first happens at
        // _yLoc 380.
        _xLoc += 20;
        _yLoc += 20;

        // The two axes wrap independently, so x keeps growing after y has wrapped.
        if ( _xLoc + frmSz.width + 10 > scnSz.width)
        {
            _xLoc = 20;
        }
        
        if ( _yLoc + frmSz.height + 10 > scnSz.height)
        {
            _yLoc = 20;
        }

        setLocation(_xLoc,_yLoc);
    }
    

         
    //-----------------------------------------------------------------
    // doAbout()
    //-----------------------------------------------------------------

    public void doAbout()
    {
        String[] about = new String[] {"RI Structured Editor",
                                       "Version 0.5",
                                       "Copyright Acme Devices "+AboutBox.getYearStringFor(2003)};

        new AboutBox(this, about, null);
    }


    //-----------------------------------------------------------------
    // doExit()
    //-----------------------------------------------------------------

    public void doExit()
    {
        // Without _closeOnExit nothing happens here; the frame's default close operation, applied
        // in processWindowEvent's super call, still runs when the window is closed.
        if (_closeOnExit)
        {
            System.exit(0);
        }
    }


    //-----------------------------------------------------------------
    // ririUserChanged()
    //-----------------------------------------------------------------
    
    public void ririUserChanged(String cid)
    {
	;
    }
    

    //-----------------------------------------------------------------
    // receiveGuruSystemMessage()
    //-----------------------------------------------------------------

    public void receiveGuruSystemMessage(GuruSystemMessage sysMsg)
    {
        ;
    }

	
    //-----------------------------------------------------------------
    // ririExitApplication()
    //-----------------------------------------------------------------

    public void ririExitApplication()
    {
        // Any exception from unregistering is ignored.
        try
        {
            GuruAccess.instance().unregisterRiriApp(this);
        }
        catch (Exception e)
        {}
    }

	
    //-----------------------------------------------------------------
    // ririZorderTop()
    //-----------------------------------------------------------------

    public void ririZorderTop()
    {
	GuruHelper.doZorderTopFor(this);
    }
    
    
    //-----------------------------------------------------------------
    // processWindowEvent()
    //-----------------------------------------------------------------
    
    // Overridden so we can exit when window is closed

    protected void processWindowEvent(WindowEvent e)
    {
        // super runs first, so the default close handling happens before doExit may end the JVM.
        super.processWindowEvent(e);
        if (e.getID() == WindowEvent.WINDOW_CLOSING)
        {
            doExit();
        }
    }

    

    //-----------------------------------------------------------------
    // getMyGuru()
    //-----------------------------------------------------------------

    public GuruMgr getMyGuru()
    {
        // Reuses the shared connection when one exists.
        GuruMgr guru = GuruAccess.instance();

        if (guru == null)
        {
            // Second attempt: connect and register this app under the name "Structured Editor".
            guru =  GuruAccess.hookupAndRegister(this, "Structured Editor", false);

            if (guru == null)
            {
                String msg = "Unable to connect To local Guru";
                // Tells the user the local connection failed before the fallback host is tried.
                new RiMessageDialog(null, "Guru Connect", msg, 2, true);

                try
                {
                    // If this also throws, a second dialog is shown and guru stays null.
                    guru = GuruAccess.instance(DEBUG_GURU);
                }
                catch (Exception e)
                {
                    msg = "Unable to Connect To debug Guru ["+DEBUG_GURU+"]";
                    new RiMessageDialog(null, "Guru Connect", msg, 2, true);
                }
            }
        }


        // Null when no attempt produced a manager.
        return guru;
    }
    
        

    //-----------------------------------------------------------------
    // main()
    //-----------------------------------------------------------------
    
    public static void main (String[] args)
    {
	// Standalone start: closing this window exits the JVM.
	PangoEditorApp editr = new PangoEditorApp(true);
	
	Query testerQuery = new Query("ri.sys.Title=Sys177_Cass16_NG_Sim");

	PangoTester tester = null;
	
	try
	{
	    // Calls GuruAccess.instance() directly; the constructor's getMyGuru call has already tried
	    // to connect.
	    tester = new PangoTester(GuruAccess.instance(), testerQuery);
	}
	catch (GuruException e)
	{
	    // A failed tester load is logged, and the editor continues with a null tester.
	    Emit.out("Error loading tester: "+e);
	    e.printStackTrace();
	}
	
	editr.setTester(tester);
	
        try 
        {
            // Loads a fixed plan selected by class, format, title and device keys; a failure only
            // prints a stack trace.
            Query planQuery = new Query("ri.sys.ObjClass=RiTestplan,ri.sys.ObjFormat=cff,ri.sys.Title=UHF12_I,ri.test.Device=NG_PA");
            editr.doFileLoad(planQuery);
        } 
	catch (Exception e) 
        {
	    e.printStackTrace();
        }
    }
}
