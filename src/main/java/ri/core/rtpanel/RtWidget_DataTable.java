/*
 * Wraps a DataTable component as an RT panel widget. Sub-messages configure its database channel,
 * path, table names and queued database commands, and may run an SQL query whose results are
 * emitted straight back. Schema and update channels register listeners on the top window, and
 * these pass incoming system messages to the table. At view creation the table builds its view and
 * then runs the queued commands. Only DatabaseView children are accepted; they reach the table
 * through their parent link rather than being added to it here.
 */
package ri.core.rtpanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import ri.core.guru.sm.GuruSystemMessage;
import ri.core.rtpanel.datatable.DataTable;

/**
 * Wrapper for DataTable Rt Panel Widget
 */


public class RtWidget_DataTable extends RtWidget_ {
    
    private String _dbPath = null;

    protected RtWidget_DataTable(RtPanel rtPanel) {
        super(rtPanel, "DataTable");
        setGuiComponent(new DataTable());
        // The table is given the panel so it can work with the panel directly.
        getDataTableGui().setRtPanel(_rtPanel);
    }

    /**
     * This constructor sets no GUI component and does not give a table the panel; any caller that
     * uses it must supply both.
     */
    protected RtWidget_DataTable(RtPanel rtPanel, String description) {
        super(rtPanel, description);
    }

    @Override // RtWidget_
    public void doCreateViewAction() {
        super.doCreateViewAction();
        // The view is built before the commands queued by 'databasecommand' are run.
        getDataTable().createView();
        getDataTable().executeDatabaseCommands();
    }

    private DataTable getDataTable() {
        return ((DataTable)getGuiComponent());
    }

    @Override // RtWidget_
    public Object getSelection() {
        return (getDataTable().getSelected());
    }

    /**
     * Overrides the default behavior for addWidgetComponent so that the only
     * widgets allowed for the children of this widget are DatabaseView widgets.
     */
    @Override // RtWidget_
    public void addWidgetComponent(RtWidget_ childWidget)
            throws IllegalActionException {
        // Any other widget type aborts the add with an exception.
        if (!(childWidget instanceof RtWidget_DatabaseView)) {
            // DatabaseView children are simply ignored here.
            throw new IllegalActionException("Attempted to add a non-DatabaseView widget "
                    + "to a DataTable widget.");
        }
    }

    /**
     * This method returns the main DataTable object that holds
     * (almost) all of the data for one DataTable RT Panel widget.
     * 
     * @return The GUI component associated with this RT Panel widget.
     */
    private DataTable getDataTableGui() {
        return ((DataTable)getGuiComponent());
    }
    
    @Override //RtWidget_
    public void closeDown() {
    	// Shutdown is handed entirely to the table; the superclass closeDown is not called.
    	getDataTableGui().closeDown();
    }

    @Override // RtWidget_
    protected boolean parseSubMsg(String cmd, String val) {
        // Each recognized command falls through to the single 'return true' at the end. Only
        // unrecognized commands go to the superclass.
        if (cmd.equals("databasechannel")) {
            DataTable dataTable = getDataTableGui();
            dataTable.setDatabaseChannel(val);
        } else if (cmd.equals("databasepath")) {
            _dbPath = val;
            getDataTableGui().setDatabasePath(_dbPath);
        } else if (cmd.equals("databasecommand")) {
            getDataTableGui().addDatabaseCmd(val);
        } else if (cmd.equals("maintable")) {
            getDataTableGui().setTableName(val);
        } else if (cmd.equals("visrows")) {
            getDataTableGui().setVisRowsName(val);
        } else if (cmd.equals("viscols")) {
            getDataTableGui().setVisColsName(val);
        } else if (cmd.equals("rlindaversion")) {
            getDataTableGui().setQueryVersion(val);
        } else if (cmd.equals("sql")) {
        	StringBuilder values = new StringBuilder();
        	// The query fills the values builder and returns the keys. Both are sent together in
        	// one action message from this widget.
        	String[] keys = getDataTableGui().doSqlQuery(val, values);
        	_rtPanel.emitActionSm(this, keys, values);
        } else if (cmd.equals("numcolumns")) {
        	getDataTableGui().setDisplayedColCnt(val);
        } else if (cmd.equals("schemachannel")) {
        	// The listener casts the event source to the system message that arrived on the
        	// channel and passes it to the table's schema-change handling.
        	_rtPanel.getTopWindow().setUpdateChannel(val, 
        			new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							GuruSystemMessage sm = (GuruSystemMessage)e.getSource();
							getDataTableGui().testplanChanged(sm);
						}
        			});
        } else if (cmd.equals("updatechannel")) {
        	// Works like the schema channel, but messages arriving here go to the table's
        	// data-update handling.
        	_rtPanel.getTopWindow().setUpdateChannel(val, 
        			new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							GuruSystemMessage sm = (GuruSystemMessage)e.getSource();
							getDataTableGui().dataUpdated(sm);
						}
        			});
        } else {
            return super.parseSubMsg(cmd, val);
        }
        return true;
    }
} //RtWidget_DataTable
