/*
 * Builds the Swing window for running tuple queries against a database chosen in a selector panel,
 * and registers it with GuruAccess so the host environment can raise, notify or close it through
 * the RiriApp callbacks. The constructor lays out a vertical split: the query editor on top, and
 * below it the connection selector, the query and clear buttons, a status area and, when
 * available, a shared errors-and-warnings area. The query button and the Action menu both go
 * through doQuery, which reads the selected connection at that moment and hands it to the edit
 * panels obtained from the query panel.
 */
package ri.core.rlinda;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

import ri.core.guru.GuruAccess;
import ri.core.guru.GuruHelper;
import ri.core.guru.sm.GuruSystemMessage;
import ri.core.panel.AboutBox;
import ri.core.panel.Emit;
import ri.core.panel.EmitDocListener;
import ri.core.panel.EmitTextArea;
import ri.core.panel.PanelUtil;
import ri.core.riri.RiriApp;
import ri.core.rlinda.editor.QueryActionHistoryDialog;
import ri.core.rlinda.editor.RlindaEditPanels;
import ri.core.rlinda.editor.RlindaQueryPanel;

/**
 * Provides a user interface to perform tuple queries on a database
 */
public class RlindaQueryApp extends JFrame implements RiriApp {

    private static final String _appVersionNo = "3.0";

    /**
     * Field initializers run before the constructor body, so the query panel and the database
     * selector already exist when guiInit places them in the layout.
     */
    private RlindaQueryPanel _queryPanel = new RlindaQueryPanel(this);
    private JSplitPane _splitQueryVcntrls;

    private DbaseSelectPanel_source _dbaseSelectPanel =
    new DbaseSelectPanel_source(this);

    private EmitTextArea summaryEmit = new EmitTextArea();

    /**
     * Stays null until the Show Undo menu item is first used, then the same dialog is reused.
     */
    private QueryActionHistoryDialog _actionHistoryDialog = null;

    public RlindaQueryApp(boolean isStandAlone) {

        super("RLinda Query");
        // Only a standalone launch exits the JVM on close; embedded, the JFrame default of hiding
        // the window applies, which matches File > Close.
        if (isStandAlone) {
            setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        }
        GuruAccess.hookupAndRegister(this, "Tuple Queries", false);

        guiInit();
        validate();
        setSize(1000,700);
        setLocation(150,150);
        setVisible(true);
        // A proportional divider location only takes effect once the split pane is realized and on
        // screen, so this must follow setVisible; 0.66 gives the query editor about two thirds of
        // the height, roughly 460 of the 700 pixels.
        _splitQueryVcntrls.setDividerLocation(0.66);
        // Called after the frame is shown and the divider is placed, and before the example rules
        // are loaded.
        _queryPanel.finishSettingUp();

        _queryPanel.setRuleExamples("tupleExamples.txt");

    }

    private void guiInit() {

        setupMenuBar();

        // Stacks the database selector above the button row so both sit in the NORTH slot of the
        // controls panel.
        Box pnlQueryControls = new Box(BoxLayout.Y_AXIS);

        JPanel pnlQ2 = new JPanel();

        pnlQueryControls.add(_dbaseSelectPanel);
        pnlQueryControls.add(pnlQ2);

        JButton butnQuery = new JButton("query");
        JButton butnClear = new JButton("clear");
        butnQuery.setToolTipText("Query the database");
        butnClear.setToolTipText("Clear the output area");
        pnlQ2.add(butnQuery);
        pnlQ2.add(butnClear);

        JPanel pnlQueryCntrls = new JPanel(new BorderLayout());
        pnlQueryCntrls.add(pnlQueryControls, BorderLayout.NORTH);

        JScrollPane spaneEmit = new JScrollPane(summaryEmit);
        EmitDocListener emitDocListener = new EmitDocListener(spaneEmit);
        summaryEmit.getDocument().addDocumentListener(emitDocListener);
        spaneEmit.setBorder(new TitledBorder("Status:"));
        // A wide tab stop keeps tab-separated status text in readable columns.
        summaryEmit.setTabSize(16);
        pnlQueryCntrls.add(spaneEmit, BorderLayout.CENTER);

        // The shared message area may be unavailable; only when one is returned is the errors
        // panel added beneath the status area and limited to three rows.
        Component msgsEmit = Emit.checkoutTextArea(true);
        if (msgsEmit != null) {
            JPanel msgsPanel = new JPanel(new BorderLayout());
            msgsPanel.setBorder(new TitledBorder("Errors and Warnings:"));
            msgsPanel.add(msgsEmit, BorderLayout.CENTER);
            pnlQueryCntrls.add(msgsPanel, BorderLayout.SOUTH);
            Emit.setTextAreaRows(3);
        }

        // Set up the split pane, add the panels to it, and then
        // add the split pane to the frame.
        _splitQueryVcntrls = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
            _queryPanel, pnlQueryCntrls);
        // Continuous layout repaints both panes while the divider is dragged, not just when it is
        // released.
        _splitQueryVcntrls.setContinuousLayout(true);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(_splitQueryVcntrls, BorderLayout.CENTER);

        butnQuery.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doQuery();
            }
        });

        butnClear.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Clear empties both the status area and the query results, so old output never
                // sits next to a new query.
                summaryEmit.clear();
                rlindaEditPanels().clearQueryResults();
            }
        });
    }

    private void setupMenuBar() {
        JMenuBar menuBar = new JMenuBar();
        JMenu menuFile = new JMenu("File");
        JMenu menuAction = new JMenu("Action");
        JMenu menuView = new JMenu("View");
        JMenu menuHelp = new JMenu("Help");

        JMenuItem menuFileClose = new JMenuItem("Close");
        JMenuItem menuActionQuery = new JMenuItem("Perform a database query");
        JMenuItem menuViewDbTable = new JMenuItem("View entire database table");
        JMenuItem menuViewActionHistory = new JMenuItem("Show Undo");
        JMenuItem menuHelpAbout = new JMenuItem("About");

        setJMenuBar(menuBar);
        menuBar.add(menuFile);
        menuBar.add(menuView);
        menuBar.add(menuAction);
        menuBar.add(menuHelp);
        menuFile.add(menuFileClose);
        menuAction.add(menuActionQuery);
        menuView.add(menuViewDbTable);
        menuView.add(menuViewActionHistory);
        menuHelp.add(menuHelpAbout);

        menuFileClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });

        menuActionQuery.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doQuery();
            }
        });

        menuViewDbTable.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The results tab is selected before the full-table query runs so its output is
                // visible as soon as it arrives.
                rlindaEditPanels().setSelectedTab("results");
                rlindaEditPanels().doQueryAll();
            }
        });

        menuViewActionHistory.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doShowActionHistoryDialog();
            }
        });

        menuHelpAbout.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doHelpAbout();
            }
        });
    }


    private void doQuery() {

        boolean showResults = true;

        // Switching to the results tab happens before the query so the user sees the results
        // appear.
        if (showResults)
                rlindaEditPanels().setSelectedTab("results");

        // The connection is read at each query rather than cached, so a change in the selector
        // applies to the next query.
        Connection sqlConnection = _dbaseSelectPanel.getSelectedConnection();
        rlindaEditPanels().doQuery(sqlConnection, showResults);
    }

    private void doShowActionHistoryDialog() {
        // The dialog is bound to the action history stack returned on first use; later calls only
        // show it again.
        if (_actionHistoryDialog == null)
            _actionHistoryDialog =
                new QueryActionHistoryDialog(this,
                    rlindaEditPanels().getActionHistoryStack());

        _actionHistoryDialog.setVisible(true);
    }


    /**
     * Every query, clear and table view reaches the edit panels through this delegation, so they
     * are owned by the query panel, not by the frame.
     */
    public RlindaEditPanels rlindaEditPanels() {
        return _queryPanel.rlindaEditPanels();
    }

    /**
     * Returns whatever connection the selector currently has chosen, the same one doQuery would
     * use.
     */
    public Connection getCurrentDbaseConnection() {
        return _dbaseSelectPanel.getSelectedConnection();
    }

    public EmitTextArea summaryEmit() {
        return summaryEmit;
    }

    /**
     * Lets callers swap the example rules file after construction, replacing the one loaded by the
     * constructor.
     */
    public void setRuleExamples(String fileName) {
        _queryPanel.setRuleExamples(fileName);
    }

    // -------------------------------------------
    //     Implement RiriApp callback methods
    // -------------------------------------------

    private void doHelpAbout() {
        // The about box is built on each menu selection with this frame as its parent, and the
        // version line comes from the class constant.
        new AboutBox (this, new String[] {"Rlinda Query App",
                    "Version: " + _appVersionNo,
                    "Copyright Acme Devices (c) " + AboutBox.getYearStringFor(2016),
                    ""
        }, null);
    }


    public void receiveGuruSystemMessage(GuruSystemMessage sm) {

        if (sm == null) return;

        String channel = sm.getChannelAsString();
        if (channel == null) return;

        // implement as needed
    }

    /**
     * Called prior to exiting app.
     */
    public void ririExitApplication() {
        // Any exception while unregistering is caught and discarded, so the exit sequence
        // continues regardless.
        try {GuruAccess.instance().unregisterRiriApp(this); }
        catch (Exception ex) {}
    }

    public void ririUserChanged(String cid) {
    }

    /**
    * Bring this app to the foreground
    */
    public void ririZorderTop() {
        // Resolves the enclosing frame through PanelUtil before asking GuruHelper to bring it to
        // the top.
        GuruHelper.doZorderTopFor(PanelUtil.getFrameFor(this));
    }


    private static ArrayList<String> getDbTableNames(Connection sqlConnection) {

        ArrayList<String> tableNames = new ArrayList<String>();

        try {

            DatabaseMetaData md = sqlConnection.getMetaData();
            ResultSet rs = md.getTables(null, null, null, new String[]{"TABLE"});
            while (rs.next()) {
              tableNames.add(rs.getString(3));
            }
            rs.close();

        } catch (Exception ex) {
        }

        return tableNames;
    }


    public static void main(String args[]) {
        // Passing true makes closing the window end the JVM, as a standalone program needs.
        new RlindaQueryApp(true);
    }
}
