/*
 * Shows database query results as three linked tables: a large central data table, a left label
 * table that shares its rows, and a top label table that shares its columns, with a top-left list
 * of the top table's row names. Two scrollbars set the first row and first column index on the
 * models. Model refreshes run on background threads under CoordinateDbaseUse's lock, and the
 * scrollbar ranges are then recomputed on the Swing event thread. Configuration setters forward to
 * the table models and, once the first view exists, call createView, which refreshes all three
 * caches and rebuilds the table structure. Incoming system messages either refresh data or clear
 * the cache and rebuild, filtered by database channel.
 */
package ri.core.rtpanel.datatable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.jfree.ui.FontChooserDialog;

import ri.core.container.OrderedMap;
import ri.core.container.RiListModel;
import ri.core.dbase.CoordinateDbaseUse;
import ri.core.guru.sm.GuruSystemMessage;
import ri.core.guru.sm.SmContent;
import ri.core.panel.ActionList;
import ri.core.panel.ActionListListener;
import ri.core.panel.Emit;
import ri.core.panel.PanelUtil;
import ri.core.riri.RiriSep;
import ri.core.rtpanel.RtPanel;
import ri.core.rtpanel.RtWidget_;
import ri.core.tablemodel.JTableUtils;
import ri.core.util.BooleanLock;

// DataTable "Y" is the large central display, and 'X2' (XL) and
//  'X1' (XT) are the surrounding labels.
public class DataTable extends JPanel {
  // Whether the data table builds its own internal menus.
  public static final boolean DOING_INTERNAL_MENUS = false;

  // jTables within DataTable
  private DbJTable _jtableXT;
  private DbJTable _jtableXL;
  private DbJTable _jtableY;
  /**
   * Shared by all three table models and the save dialog; the setters here push the database file
   * and table name into it.
   */
  private RowColModel _rowColModel;
  private DbTableModel_XT _modelXT;
  private DbTableModel_XL _modelXL;
  private DbTableModel_Y  _modelY;
  
  // Scroll-bars on the edges of the DataTable.
  private JScrollBar _scrollH = new JScrollBar(JScrollBar.HORIZONTAL,99,1,1,100); 
  /**
   * Like _scrollH above, starts with value 99, extent 1, minimum 1 and maximum 100;
   * updateScrollbar replaces this range once the data counts are known.
   */
  private JScrollBar _scrollV = new JScrollBar(JScrollBar.VERTICAL,99,1,1,100);
  private boolean    _scrollH_enabled = false;
  /**
   * Set while updateScrollbar rewrites a bar's range, so that doAdjustmentEventHscroll and
   * doAdjustmentEventVscroll ignore the adjustment events those changes raise.
   */
  private BooleanLock _changingScrollH = new BooleanLock(false);
  private BooleanLock _changingScrollV = new BooleanLock(false);
  /**
   * Set while one selection listener copies rows to the other table, so the second listener does
   * not copy them straight back.
   */
  private BooleanLock _listSelectionLock = new BooleanLock(false);
  /**
   * Type codes pick one of the three tables in the public setters; TYPE_NONE matches none of them
   * and only has a name in getNameForType.
   */
  public static final int TYPE_NONE = 0;
  public static final int TYPE_XT   = 1;
  public static final int TYPE_XL   = 2;
  public static final int TYPE_Y    = 3;

  /**
   * True while a background refresh of the XT and Y models (or, for the next field, the XL model)
   * is running; a refresh requested meanwhile is dropped, not queued.
   */
  private AtomicBoolean _dbaseUpdatingXTY = new AtomicBoolean();
  private AtomicBoolean _dbaseUpdatingXL = new AtomicBoolean();

  // We place jTables in a SplitPane to allow
  //  header-wrapping and adjusting column sizes.
  private JSplitPane _splitVL;
  private JSplitPane _splitHL;
  private JSplitPane _splitHC;
  
  // A JList is used for the "Top Left corner"
  private JList _pnlFTL;
  /**
   * Holds the top table's row names; createView clears and refills it.
   */
  private RiListModel<String> _listModelFTL = new RiListModel<String>();
  
  // For debugging DataTable:
  private DatatableDebugModeDialog _debugModeDialog = null;

  // Miscellaneous
  private boolean _gotInitialCreateView = false;
  /**
   * When set, _databasePath wins over every other source of the file path (see
   * getDatabasePathName); _dbFile is resolved lazily from these fields and then cached.
   */
  private String _databasePath = null;
  private String _databaseName = null;
  private String _databaseChannel = null;
  private File _dbFile = null;
  private ArrayList<String> _databaseCmds = new ArrayList<String>();
  /**
   * Guards ColWidthListener so that copying a width to the partner column does not bounce back to
   * the source.
   */
  private boolean _adjustingColWidth = false;


  // DataTable.
  public DataTable() {
    guiInit();
  }

  /**
   * Callbacks for wheel events; addDataTableScrollListener appends without checking for
   * duplicates.
   */
  interface DataTableScrollListener {
    void dataTableScrollEvent(MouseWheelEvent e);
  }
  private ArrayList<DataTableScrollListener> 
    _dataTableScrollListeners = new ArrayList<DataTableScrollListener>();

  public void addDataTableScrollListener(DataTableScrollListener l) {
    _dataTableScrollListeners.add(l);
  }

  /**
   * Builds the models first, since each DbJTable is created around its model, then wires wheel
   * batching, selection mirroring, split-pane layout and scrollbar listeners before adding
   * everything to this panel.
   */
  private void guiInit() {
    // Create the models and a jTable for each, and the split panes.
    _rowColModel = new RowColModel(_dbFile);
    _modelXT = new DbTableModel_XT(this,_rowColModel);
    _modelXL = new DbTableModel_XL(this,_rowColModel);
    _modelY  = new DbTableModel_Y(this,_rowColModel);
    _jtableXT = new DbJTable(this,_modelXT,JTable.AUTO_RESIZE_ALL_COLUMNS,false);
    _jtableXL = new DbJTable(this,_modelXL,JTable.AUTO_RESIZE_LAST_COLUMN,true);
    _jtableY  = new DbJTable(this,_modelY, JTable.AUTO_RESIZE_ALL_COLUMNS,false);
    if ( _tableFont != null ) {
      _jtableXL.setFont(_tableFont);
      _jtableXT.setFont(_tableFont);
      _jtableY .setFont(_tableFont);
    }

    // One listener serves all three tables, so shift plus wheel over any of them moves the
    // horizontal bar and a plain wheel moves the vertical bar.
    MouseWheelListener wheelListener = new MouseWheelListener() {
      public void mouseWheelMoved(MouseWheelEvent e) {
        // Only unit scrolls are handled; block scroll events are ignored.
        if ( e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL ) {
          // Wheel notches are accumulated and applied to the scrollbar
          //  in batches, rather than one scroll per notch.
          long tnow = System.currentTimeMillis();
          // The scroll amount is multiplied into the units, which already include it: scroll
          // amount 3 and one notch down give units 3 and amt 9; one notch up gives -9.
          int amt = e.getScrollAmount()*e.getUnitsToScroll();
          if ( e.isShiftDown() ) {
            _hWheelAccum += amt;
            // The first notch of a batch only opens a 10 ms window and starts _wheelTimer; a notch
            // that arrives after that window flushes the running total at once, and the timer
            // flushes whatever is still pending.
            if ( _hWheelTime == 0 ) {
              _hWheelTime = tnow + 10;
              _wheelTimer.start();
            } else if ( tnow > _hWheelTime ) {
              _scrollH.setValue(_scrollH.getValue() + _hWheelAccum);
              _hWheelAccum = 0;
              _hWheelTime = 0;
            }
          } else {
            _vWheelAccum += amt;
            // Same batching for the vertical bar, with its own total and deadline.
            if ( _vWheelTime == 0 ) {
              _vWheelTime = tnow + 10;
              _wheelTimer.start();
            } else if ( tnow > _vWheelTime ) {
              _scrollV.setValue(_scrollV.getValue() + _vWheelAccum);
              _vWheelAccum = 0;
              _vWheelTime = 0;
            }
          }
        }
      }
    };
    _jtableY.addMouseWheelListener(wheelListener);
    _jtableXL.addMouseWheelListener(wheelListener);
    _jtableXT.addMouseWheelListener(wheelListener);

    _pnlFTL = new JList(_listModelFTL);
    // TopLeftListCellRenderer draws the row-name list; setFont keeps its font in step with the
    // tables.
    _pnlFTL.setCellRenderer(new TopLeftListCellRenderer());
    if ( _tableFont != null ) {
      ((TopLeftListCellRenderer) _pnlFTL.getCellRenderer()).setFont(_tableFont); 
    }

    // The top table does not take row or column selections.
    _jtableXT.setRowSelectionAllowed(false);
    _jtableXT.setColumnSelectionAllowed(false);

    // Keep the row selections of jtable_Y and jtable_XL in step.

    ListSelectionListener listener =
      new ListSelectionListener() {
        // Runs once a Y selection settles and copies each selected row index to the left table,
        // since both tables show the same rows.
        public void valueChanged(ListSelectionEvent e) {
          ListSelectionModel lsm = _jtableY.getSelectionModel();
          if ( lsm.getValueIsAdjusting() ) return;
          // Returns when the other listener is the one changing the selection.
          if ( _listSelectionLock.isTrue() ) return;
          try {
            _listSelectionLock.setValue(true);
            ListSelectionModel olsm = _jtableXL.getSelectionModel();
            int[] selRows = _jtableY.getSelectedRows();
            int scnt = selRows == null ? 0 : selRows.length;
            // An empty selection is not copied, so clearing one table leaves the other's selection
            // as it was; the finally block still releases the lock on this return.
            if ( scnt == 0 ) return;
            // setSelectionInterval replaces the old selection with the first row, then each
            // further row is added on its own, which keeps the gaps of a non-contiguous selection.
            olsm.setSelectionInterval(selRows[0],selRows[0]);
            for ( int i=1; i<scnt; i++ ) {
              olsm.addSelectionInterval(selRows[i],selRows[i]);
            }
          } finally {
            _listSelectionLock.setValue(false);
          }
        }
      };
    _jtableY.getSelectionModel().addListSelectionListener(listener);
    listener = 
      new ListSelectionListener() {
        // Mirror of the listener above, copying the left table's selection to the Y table.
        public void valueChanged(ListSelectionEvent e) {
          ListSelectionModel lsm = _jtableXL.getSelectionModel();
          if ( lsm.getValueIsAdjusting() ) return;
          if ( _listSelectionLock.isTrue() ) return;
          try {
            _listSelectionLock.setValue(true);
            ListSelectionModel olsm = _jtableY.getSelectionModel();
            int[] selRows = _jtableXL.getSelectedRows();
            int scnt = selRows == null ? 0 : selRows.length;
            if ( scnt == 0 ) return;
            olsm.setSelectionInterval(selRows[0],selRows[0]);
            for ( int i=1; i<scnt; i++ ) {
              olsm.addSelectionInterval(selRows[i],selRows[i]);
            }
          } finally {
            _listSelectionLock.setValue(false);
          }
        }
      };
    _jtableXL.getSelectionModel().addListSelectionListener(listener);

    // The tables are not placed in scroll panes, so each header is added above its table by hand.
    JPanel pnlHT = new JPanel(new BorderLayout());
    pnlHT.add(_jtableXL.getTableHeader(),"North");
    pnlHT.add(_jtableXL,"Center");
    // Left column: the top-left list above the left table. _splitHC is the right column with the
    // top table above Y, and _splitVL puts the two columns side by side.
    _splitHL = new JSplitPane(JSplitPane.VERTICAL_SPLIT,true,_pnlFTL,pnlHT);
  
    pnlHT = new JPanel(new BorderLayout());
    pnlHT.add(_jtableY.getTableHeader(),"North");
    pnlHT.add(_jtableY,"Center");
    _splitHC = new JSplitPane(JSplitPane.VERTICAL_SPLIT,true,_jtableXT,pnlHT);
  
    _splitVL = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,true,_splitHL,_splitHC);

    int dividerSize = 3;
    _splitHL.setDividerSize(dividerSize);
    _splitHC.setDividerSize(dividerSize);
    _splitVL.setDividerSize(dividerSize);
    // Starting divider positions; adjustHeaderSplitPanes refits them to the content on the first
    // createView.
    _splitHL.setDividerLocation(50);
    _splitVL.setDividerLocation(50);

    // Data scroll starts disabled, which parks the horizontal bar at its right end and sets first
    // column index -1 on the Y and XT models.
    enableDatascroll(_scrollH_enabled);
    _scrollV.setValue(_scrollV.getMinimum());

    // A right-click on the horizontal bar opens the same menu as the right-hand tables.
    _scrollH.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        if ( e.getButton() == MouseEvent.BUTTON3 ) {
          mouseRtClick_YTtables(e);
        }
      }
    });

    // Each split pane copies the other's divider location, so the top table and the top-left list
    // stay the same height. Setting an equal location fires no property change, which ends the
    // echo between the two listeners.
    _splitHL.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        _splitHC.setDividerLocation(_splitHL.getDividerLocation());
      }
    });
    _splitHC.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        _splitHL.setDividerLocation(_splitHC.getDividerLocation());
      }
    });

    _scrollH.addAdjustmentListener(new AdjustmentListener() {
      public void adjustmentValueChanged(AdjustmentEvent e) {
        doAdjustmentEventHscroll();
      }
    });
    _scrollV.addAdjustmentListener(new AdjustmentListener() {
      public void adjustmentValueChanged(AdjustmentEvent e) {
        doAdjustmentEventVscroll();
      }
    });


    // Resizing the Y table recomputes the scrollbars and may refresh data; see _resizeListener.
    _jtableY.addComponentListener(_resizeListener);

    // === DataTable.built ===
    this.setLayout(new BorderLayout());
    this.add(_splitVL,"Center");
    this.add(_scrollH,"South");
    this.add(_scrollV,"West");
  }

  /**
   * Returns null for TYPE_NONE or any other unknown code.
   */
  public JComponent getGuiComponent(int type) {
    switch ( type ) {
      case TYPE_XT: return _jtableXT;
      case TYPE_XL: return _jtableXL;
      case TYPE_Y : return _jtableY;
    }
    return null;
  }
  public DbTableModel_XT getDbTableModelXT() {
    return _modelXT;
  }
  public DbTableModel_XL getDbTableModelXL() {
    return _modelXL;
  }
  public DbTableModel_Y getDbTableModelY() {
    return _modelY;
  }

  private RtPanel _rtPanel = null;

  /**
   * Supplies the "dbpath" command-line argument and the parent frame of the font dialog.
   */
  public void setRtPanel(RtPanel rtPanel) { _rtPanel = rtPanel; }

  /**
   * Builds one comma-separated line per selected Y row: each left-table cell followed by a comma,
   * then the Y cells joined by commas. Example: left cell "T1" and Y cells 3 and 5 give
   * "T1,3,5\n". Returns null when nothing is selected. The Y row indices are also read from the
   * left table, which relies on both tables showing the same rows.
   */
  public String getSelected() {
    int[] selRows = _jtableY.getSelectedRows();
    int selCnt = selRows == null ? 0 : selRows.length;
    if ( selCnt == 0 )  return null;
    int colCntX = _jtableXL.getColumnCount();
    int colCntY = _jtableY.getColumnCount();
    StringBuffer sb = new StringBuffer();
    for ( int i=0; i<selCnt; i++ ) {
      for ( int j=0; j<colCntX; j++ ) {
        sb.append(_jtableXL.getValueAt(selRows[i],j)).append(",");
      }
      for ( int j=0; j<colCntY; j++ ) {
        sb.append(_jtableY.getValueAt(selRows[i],j));
        if ( j < colCntY-1 ) {
          sb.append(",");
        }
      }
      sb.append("\n");
    }
    return sb.toString();
  }

  // === Menu ===

  // Common popup menu for the right hand panels,
  //  pretending that they are a single unit.
  public void mouseRtClick_YTtables(MouseEvent e) {
    // The labels are built each time the menu asks, so the first entry names the opposite of the
    // current data-scroll state; doAction's indices follow this array order.
    ActionListListener actn = new ActionListListener() {
        public Object[] getActions() {
          return new String[] {
            ( isDatascrollEnabled() ? "Disable Database Scroll" : "Enable Database Scroll" ),
            "Auto-adjust column widths",
            "Columns to Display",
            "Debug Options"
          };
        }
        public void doAction(int index, MouseEvent ev) {
          switch ( index ) {
            case 0: 
              toggleDatascroll(); 
              break;
            case 1: 
              autoAdjustColumnWidths_YT(); 
              break;
            case 2:
              promptForNumberOfColumns();
              break;
            case 3: // "Debug Options"
              // The debug dialog is created once and reused on later requests.
              if ( _debugModeDialog == null ) {
                _debugModeDialog = new DatatableDebugModeDialog(DataTable.this);
              }
              _debugModeDialog.setVisible(true);
              break;
          }
        }
      };
    new ActionList(e.getComponent(),e,actn).setVisible(true);
  }

  // Right mouse-click config dialog for the Left column (only).
  public void mouseRtClick_XLtable(MouseEvent e) {
    // Menu with a single entry, so index 0 is the only action.
    ActionListListener actn = new ActionListListener() {
      String[] _actions = {
        "Auto-adjust column widths"
      };
      public Object[] getActions() { return _actions; }

      public void doAction(int index, MouseEvent ev) {
        switch ( index ) {
          case 0: // "Auto-adjust column widths"
            autoAdjustColumnWidths_L();
            break;
        }
      }
    };
    new ActionList(e.getComponent(),e,actn).setVisible(true);
  }

  // === Datasave (dialog) ===

  private DatasaveDialog _datasaveDialog = null;

  /**
   * Builds the save dialog on first use; every save setter goes through here, so settings can be
   * given before the dialog is ever shown.
   */
  private void createDatasaveDialogIfNeeded() {
    if ( _datasaveDialog == null ) {
      _datasaveDialog = new DatasaveDialog(this,_rowColModel);
    }
  }
  
  /**
   * Unknown type codes are ignored.
   */
  public void setParentWidget(int type,RtWidget_ parentWidget) {
    switch ( type ) {
      case TYPE_XT: _modelXT.setParentWidget(parentWidget); break;
      case TYPE_XL: _modelXL.setParentWidget(parentWidget); break;
      case TYPE_Y : _modelY .setParentWidget(parentWidget); break;
    }
  }

  public void setVisRowsName(String name) { _rowColModel.setVisRowsName(name); }
  public void setVisColsName(String name) { _rowColModel.setVisColsName(name); }

  public void setTableName(String name) { _rowColModel.setDbTableName(name); }

  /**
   * Throws NumberFormatException for a version string that is not an integer.
   */
  public void setQueryVersion(String ver) { _queryVersion = Integer.parseInt(ver); }

  // Carries out the given query and returns the column names; each field
  //  value is appended to 'values', prefixed by '~'.
  public String[] doSqlQuery(String sqlQuery, StringBuilder values) {
    // Returns null without running the query when no connection can be obtained. Values are
    // appended row after row with no row separator, so a caller splits them by the column count: a
    // row (a, b) and a row (c, null) give "~a~b~c~". If the query fails, the error is logged and
    // the column names found so far, or null, are returned.
    File dbFile = getDatabaseFile();
    String dbName = dbFile == null ? null : dbFile.getName();
    DbaseConnection dbConn = null;
    try {
      dbConn = DbaseConnection.instance(dbFile);
    } catch ( Exception e ) {
      Emit.out("Error fetching dbase file (from DataTable): "+e);
    }
    Connection sqlConnection = dbConn == null ? null : dbConn.getConnection();
    if ( sqlConnection == null ) return null;
    ResultSet results = null;
    Statement statement = null;
    
    String[] keyNames = null;

    try {
      statement = sqlConnection.createStatement();
      Emit.out("DataTable SQL query: ["+sqlQuery+"]");
      results = statement.executeQuery(sqlQuery);

      ResultSetMetaData rsmd = results.getMetaData();
      int colCnt = rsmd.getColumnCount();
      keyNames = new String[colCnt];
      // JDBC columns are 1-based, so column i goes into slot i-1.
      for ( int i=1; i<=colCnt; i++ ) {
        keyNames[i-1] = rsmd.getColumnName(i);
      }

      for ( int recordNo=0; results.next(); recordNo++ ) {
        for ( int i=1; i<=colCnt; i++ ) {
          Object ob = results.getObject(i);
          String s = (ob == null ) ? "" : ob.toString();
          values.append("~"+s);
        }
      }

    } catch ( Exception e ) {
      Emit.out("DataTable. Error fetching results: "+e);
      e.printStackTrace();
    } finally {
      // Failures while closing are swallowed so they cannot replace the result or the error
      // already logged.
      try { results.close(); } catch ( Exception e ) { }
      try { statement.close(); } catch ( Exception e ) { }
    }

    return keyNames;
  }

  /**
   * Opens the save dialog with the first four save flags on and the last one off.
   */
  private void saveToFile() {
    createDatasaveDialogIfNeeded();
    _datasaveDialog.setSaveMode(true,true,true,true,false);
    _datasaveDialog.setDatabase(getDatabaseFile());
    _datasaveDialog.setVisible(true);
  }

  public void setDefaultSavePath(String defaultPath) {
    createDatasaveDialogIfNeeded();
    _datasaveDialog.setDefaultSavePath(defaultPath);
  }
  public void setSaveAttributes(String saveAttributes) {
    createDatasaveDialogIfNeeded();
    _datasaveDialog.setSaveAttributes(saveAttributes);
  }
  public void setCsvScript(String script) {
    createDatasaveDialogIfNeeded();
    _datasaveDialog.setCsvScript(script);
  }
  
  /**
   * The dialog's database file is refreshed each time it opens, since the channel or path may have
   * changed in the meantime.
   */
  public void datasave(boolean saveCsv, boolean saveStdf, boolean saveCylazo,
                       boolean saveToFile, boolean saveToGuru) {
    createDatasaveDialogIfNeeded();
    _datasaveDialog.setSaveMode(saveCsv,saveStdf,saveCylazo,saveToFile,saveToGuru);
    _datasaveDialog.setDatabase(getDatabaseFile());
    _datasaveDialog.setVisible(true);
  }

  // === other gui stuff ===

  public void promptForNumberOfColumns() {
    // Cancel gives null and blank input is ignored; any other text goes to setDisplayedColCnt,
    // which turns a non-number into 1.
    String numberColumns = JOptionPane.showInputDialog(this,
        "Enter the number of Columns to Display",
        "Number of Columns\n",
        JOptionPane.QUESTION_MESSAGE);
    if ( numberColumns != null ) {
      numberColumns = numberColumns.trim();
      if ( numberColumns.length() > 0 ) {
        setDisplayedColCnt(numberColumns);
      }
    }
  }

  // ====== Scroll Bar ========

  private void doAdjustmentEventHscroll() {
    // Ignored while updateScrollbar is changing the bar. A value at or past the last full position
    // counts as the right end and is sent as -1, the same value used when data scroll is disabled.
    // Example: maximum 100 and visible amount 1 give end 100, so value 100 becomes -1 while 99 is
    // sent as it is.
    if ( _changingScrollH.isTrue() ) return;
    int val = _scrollH.getValue();
    int end = _scrollH.getMaximum() - _scrollH.getVisibleAmount()+1;
    if ( val >= end ) {
      val = -1;
    }
    _modelY.setFirstColIndex(val);
    _modelXT.setFirstColIndex(val);
    updateFromDatabase_XT_Y();
  }

  private void doAdjustmentEventVscroll() {
    // A vertical move changes the first row of both Y and the left table, so both refreshes are
    // requested; each is skipped if one of its kind is already running.
    if ( _changingScrollV.isTrue() ) return;
    int val = _scrollV.getValue();
    _modelY.setFirstRowIndex(val);
    _modelXL.setFirstRowIndex(val);
    updateFromDatabase_XT_Y();
    updateFromDatabase_XL();
  }

  public boolean isDatascrollEnabled() {
    return _scrollH_enabled;
  }

  /**
   * Disabling parks the bar at its right end and then sets first column -1 on Y and XT directly,
   * which also covers the case where the bar's value did not change and so raised no event. The
   * vertical bar is enabled either way.
   */
  public void enableDatascroll(boolean b) {
    _scrollH_enabled = b;
    if ( _scrollH_enabled ) {
      _scrollH.setEnabled(true);
    } else {
      _scrollH.setValue(_scrollH.getMaximum()-_scrollH.getVisibleAmount()+1);
      _scrollH.setEnabled(false);
      int val = -1;
      _modelY.setFirstColIndex(val);
      _modelXT.setFirstColIndex(val);
    }
    _scrollV.setEnabled(true);
  }
  public void toggleDatascroll() {
    enableDatascroll(!_scrollH_enabled);
  }

  /**
   * Recomputes one bar's range from the database count and the displayed count. It tries to take
   * the bar's 'changing' flag (waitToSetTrue with a bound of 100), carries on if interrupted, and
   * clears the flag at the end, so the adjustment events its own changes raise do not start data
   * refreshes.
   */
  private void updateScrollbar(boolean horiz) {
    // Don't wait too long for the lock.
    BooleanLock changing = horiz ? _changingScrollH : _changingScrollV;
    try {
      changing.waitToSetTrue(100);
    } catch (InterruptedException ie) {}

    JScrollBar scrollbar = null;
    int dbCnt = 0; // # database entries
    int displayedCnt = 0; // # of entries on the gui

    // 'doMaxHscroll' expresses the desire to scroll the screen all the way to the right.
    boolean doMaxHscroll = false;

    // =========== Horizontal =============

    if ( horiz ) {
      boolean scrollEnabled = _scrollH_enabled;
      scrollbar = _scrollH;
      // Horizontal: the database column count against the Y model's displayed column count, which
      // is written back unchanged to Y and XT so XT matches Y.
      dbCnt = _rowColModel.colCnt();

      displayedCnt = _modelY.getDisplayedColCnt();
      doMaxHscroll = true; 

      // If the user has scrolled away from the right end, stay there.
      if ( scrollEnabled && scrollbar.getValue() < scrollbar.getMaximum()-scrollbar.getVisibleAmount() ) {
        doMaxHscroll = false;
      }
      _modelY.setDisplayedColCnt(displayedCnt);
      _modelXT.setDisplayedColCnt(displayedCnt);

    } else { 
 
    // ========== Vertical ============

      try {
        boolean scrollEnabled = true;
        scrollbar = _scrollV;
        // Vertical: one more than the row count, capped at the left table's row count; the
        // displayed count is the number of whole rows that fit in Y's height, e.g. height 300 with
        // row height 16 gives 18.
        dbCnt = _rowColModel.rowCnt()+1;

        // Don't scroll past the rows the left table actually has.
        int testnameCnt = _modelXL.getRowCount();
        dbCnt = (testnameCnt < dbCnt) ? testnameCnt : dbCnt;
        
        int height = _jtableY.getSize().height;
        displayedCnt = height/_jtableY.getRowHeight();
        _modelY.setDisplayedRowCnt(displayedCnt);
        _modelXL.setDisplayedRowCnt(displayedCnt);
        doMaxHscroll = false;
      } catch ( Exception e ) {
        Emit.out("Scrollbar>>>"+e);
      }
    }
      
    // =============== Do it ==============

    // Set block increment for scrollbar motion.
    //  We don't want a non-positive block increment.
    int extent = ( displayedCnt <= 1 ) ? 1 : displayedCnt-1;
    // Example, vertical: 50 rows with 20 shown give extent 19, maximum 50 and maxSetting 31, so a
    // value above 31 is pulled back to 31 and the first row of Y and the left table follow it.
    // Example, horizontal: 50 columns with 10 shown give extent 9 and maxSetting 41, and when
    // doMaxHscroll holds the bar jumps to 41, the right end.
    int sbMax = dbCnt;
    if ( sbMax < 1 ) {
      sbMax = 1;
    }

    scrollbar.setBlockIncrement(extent);

    BoundedRangeModel rangeModel = scrollbar.getModel();
    int maxSetting = dbCnt-displayedCnt+1;
    // This holds when at most one entry is shown: 50 entries with 1 shown give maxSetting 50, so
    // the maximum becomes 51 and, with extent 1, value 50 is still reachable.
    if ( sbMax <= maxSetting ) {
      sbMax += 1;
    }

    rangeModel.setMaximum(sbMax);
    rangeModel.setMinimum(1);
    rangeModel.setExtent(extent);
    if ( horiz == false && maxSetting < rangeModel.getValue() ) {
      scrollbar.setValue(maxSetting);
      rangeModel.setValue(maxSetting);
      _modelY .setFirstRowIndex(maxSetting);
      _modelXL.setFirstRowIndex(maxSetting);
    } else if ( horiz == false && (displayedCnt >= dbCnt) ) {
      rangeModel.setValue(1);
      rangeModel.setValue(-1);
    } 
    // Only the horizontal case can set doMaxHscroll, which keeps the view on the rightmost columns
    // unless the user has scrolled left with data scroll on.
    if ( doMaxHscroll && maxSetting > 0 ) {
      rangeModel.setValue(maxSetting);
    }
    // Adjustment events raised while 'changing' was set are ignored.
    changing.setValue(false);
  }

  // Make suitable Listeners to keep the column widths
  //  of _jtableXT adjusted for the size of those in _jtableY.
  private void tieColumnHeadersTogether() {
    // Pairs column i of the top table with column i of Y and registers a listener on each side, so
    // any property change on one column copies its preferred width to the other. Columns past the
    // shorter table have no partner and are skipped. updateTheTable calls this after every
    // structure change.
    TableColumnModel colModelXT = _jtableXT.getColumnModel();
    TableColumnModel colModelY  = _jtableY.getColumnModel();
    int colCntXT = _jtableXT.getColumnCount();
    int colCntY  = _jtableY.getColumnCount();
    int colCnt = Math.max(colCntXT,colCntY);
    for ( int col=0; col<colCnt; col++ ) {
      TableColumn tableColXT = null;
      TableColumn tableColY  = null;
      try {
        tableColXT = colModelXT.getColumn(col);
      } catch ( ArrayIndexOutOfBoundsException e ) {
      }
      try {
        tableColY  = colModelY.getColumn(col);
      } catch ( ArrayIndexOutOfBoundsException e ) {
      }
      class ColWidthListener implements PropertyChangeListener {
        // The source and destination columns that are being tied together.
        private TableColumn _src;
        private TableColumn _dst;
        public ColWidthListener(TableColumn src, TableColumn dst) { 
          _src = src; 
          _dst = dst;
        }
        public void propertyChange(PropertyChangeEvent evt) {
          // Stops the partner column's listener from copying the width straight back.
          if ( _adjustingColWidth ) {
            return;
          }
          _adjustingColWidth = true;
          if ( _src != null && _dst != null ) {
              _dst.setPreferredWidth(_src.getPreferredWidth());
          }
          _adjustingColWidth = false;
        }
      }
      if ( tableColXT != null && tableColY != null ) {
        tableColXT.addPropertyChangeListener(new ColWidthListener(tableColXT,tableColY));
      }
      if ( tableColY != null && tableColXT != null ) {
        tableColY.addPropertyChangeListener( new ColWidthListener(tableColY,tableColXT));
      }
    }
  }

  // Sizes the column to fit the wider of its XT and Y contents.
  public void autoAdjustColumnWidth(int col) {
    // Each measurement that fails, such as for a column a table lacks, counts as 0. The result is
    // at least 30, plus 6 of padding: widths 40 and 25 give 46, and two failures give 36. Only the
    // Y column is set; the top table follows through the listeners from tieColumnHeadersTogether.
    int wdXT = 0;
    try {
      wdXT = JTableUtils.calcMinColWidthFor(_jtableXT,col);
    } catch ( Exception e ) {
    }
    int wdY = 0;
    try {
      wdY = JTableUtils.calcMinColWidthFor(_jtableY,col);
    } catch ( Exception e ) {
    }
    int colWd = Math.max(Math.max(wdXT,wdY),30);
    colWd += 6;
    try {
      JTableUtils.setColumnWidth(_jtableY,col,colWd);
    } catch ( Exception e ) {
    }
  }
  
  /**
   * Covers the larger of the two column counts; indices one table lacks fail quietly inside
   * autoAdjustColumnWidth.
   */
  public void autoAdjustColumnWidths_YT() {
    int colCntXT = _jtableXT.getColumnCount();
    int colCntY  = _jtableY.getColumnCount();
    int colCnt = Math.max(colCntXT,colCntY);
    for ( int col=0; col<colCnt; col++ ) {
      autoAdjustColumnWidth(col);
    }
  }


  public void autoAdjustColumnWidths_L() {
    _jtableXL.autoAdjustColumns();
  }

  // Positions the split-pane dividers to fit the top table's rows
  //  and the left table's columns.
  private void adjustHeaderSplitPanes() {
    // The top divider gets one font height per top-table row plus one more: 3 rows with a font
    // height of 15 give 60, and _splitHL follows through its property listener. The left divider
    // is the sum of the left table's column widths plus 50.
    getSize();
    FontMetrics fm = _jtableXT.getFontMetrics(_jtableXT.getFont());
    int fontHt = fm.getHeight();
    int ht = (_jtableXT.getRowCount()+1)*fontHt;
    _splitHC.setDividerLocation(ht);

    int wd = 0;
    int colCnt = _jtableXL.getColumnCount();
    for ( int col=0; col<colCnt; col++ ) {
      wd += _jtableXL.getColumnModel().getColumn(col).getWidth();
    }
    _splitVL.setDividerLocation(wd+50);
  }

  // ===============================

  public void dataUpdated(GuruSystemMessage sm) {
    System.out.println(System.nanoTime()/1000+"wbBrec");

    SmContent smc = (sm == null) ? null : sm.getMessageContent();

    boolean isDeviceDone = false;
    String deviceName = null;
    String testEvent = null;
    String identifier = null;
    String dbChannel = null;

    // Scans every message; where the first key (or the first value, when there is no key) is
    // "testplan" in any case, it takes the databaseChannel and testevent values, so the last such
    // message wins. An exception in one message is logged and the scan goes on.
    int msgCnt = (smc == null) ? 0 : smc.getMsgCnt();
    for ( int ndxMsg=0; ndxMsg<msgCnt; ndxMsg++ ) {
      OrderedMap map = smc.getMsgAsOrderedMap(ndxMsg,true);

      try {
        int subMsgCnt = (map == null) ? 0 : map.size();
        if ( subMsgCnt != 0 ) {
          String cmd = map.getKeyAtAsString(0);
          String arg = map.getValueAtAsString(0);
          if ( cmd == null ) {
            cmd = arg;
            arg = null;
          }
          if ( cmd != null ) {
            if ( cmd.equalsIgnoreCase("testplan") ) {
              dbChannel = map.getValueAsStringIgnoreCase("databaseChannel");
              testEvent = map.getValueAsStringIgnoreCase("testevent");
            }
          }
        }
      } catch ( Exception e ) {
        Emit.out("DataTable.updateDatabase. Exception ["+e+"] msg ["+map+"]");
      }
    }

    // Data is refreshed only when a test event was seen and the channels match or either one is
    // unknown. The cache is cleared under CoordinateDbaseUse's lock, and the refresh then runs on
    // its own thread, which takes the same lock around its model updates.
    if ( testEvent != null ) {
      String myDbChannel = getDatabaseChannel();
      if ( dbChannel==null || myDbChannel==null || dbChannel.equals(myDbChannel) ) {
        CoordinateDbaseUse.lock();
        System.out.println(System.nanoTime()/1000+"startUpdt");
        try {
          _rowColModel.clearCache(false,true);

          updateFromDatabase_XT_Y();

        } finally {
          CoordinateDbaseUse.unlock();
        }
        System.out.println(System.nanoTime()/1000+"doneUpdt");
      }

    } else {
      Emit.out(">>DataUpdate ignored (not a test event)");
    }
  }

  // XT, Y move together (horizontally scrolled across the image) and 
  //  all can be updated together.
  private void updateFromDatabase_XT_Y() {
    // compareAndSet lets only one refresh run at a time; a call while the flag is set returns at
    // once. Column updates run on a new thread under the database lock, then both bars are
    // recomputed on the event thread, and only there is the flag cleared, so no new refresh starts
    // before the bars reflect this one. If the update throws, the outer finally clears the flag
    // instead.
    if ( ! _dbaseUpdatingXTY.compareAndSet(false,true) ) {
      return;
    }
System.out.println(System.nanoTime()/1000+" start thd");
    new Thread() {
      public void run() {
        boolean updatedOk = false;
        try {
          CoordinateDbaseUse.lock();
          try {
System.out.println(System.nanoTime()/1000+" xlt");
            _modelY .doUpdateOnColumn();
            _modelXT.doUpdateOnColumn();
            updatedOk = true;
          } finally {
            CoordinateDbaseUse.unlock();
          }
System.out.println(System.nanoTime()/1000+"doneXYT");
          SwingUtilities.invokeLater(
            new Runnable() {
              public void run() {
                try {
                  updateScrollbar(true);
                  updateScrollbar(false);
System.out.println(System.nanoTime()/1000+"doneSch");
                } finally {
                  _dbaseUpdatingXTY.set(false);
                }
              }
            });
        } finally {
          if ( ! updatedOk ) {
            _dbaseUpdatingXTY.set(false);
          }
        }
      }
    }.start();
  }

  private void updateFromDatabase_XL() {
    // Same single-refresh pattern for the left table, recomputing only the vertical bar
    // afterwards.
    if ( ! _dbaseUpdatingXL.compareAndSet(false,true) ) {
      return;
    }

    new Thread() {
      public void run() {
        boolean updatedOk = false;
        try {
          CoordinateDbaseUse.lock();
System.out.println(System.nanoTime()/1000+"runXL");
          try {
            _modelXL.doUpdateOnColumn();
            updatedOk = true;
          } finally {
            CoordinateDbaseUse.unlock();
          }
System.out.println(System.nanoTime()/1000+"doneXY");
          SwingUtilities.invokeLater(
            new Runnable() {
              public void run() {
                try {
                  updateScrollbar(false);
                } finally {
                  _dbaseUpdatingXL.set(false);
                }
              }
            });
        } finally {
          if ( ! updatedOk ) {
            _dbaseUpdatingXL.set(false);
          }
        }
      }
    }.start();
  }

  public void testplanChanged(GuruSystemMessage sm) {
    SmContent smc = sm == null ? null : sm.getMessageContent();
    String dbChannel = null;

    int msgCnt = (smc == null) ? 0 : smc.getMsgCnt();
    for ( int ndxMsg=0; ndxMsg<msgCnt; ndxMsg++ ) {
      OrderedMap map = smc.getMsgAsOrderedMap(ndxMsg,true);

      try {
        int subMsgCnt = (map == null) ? 0 : map.size();
        if ( subMsgCnt != 0 ) {
          String cmd = map.getKeyAtAsString(0);
          String arg = map.getValueAtAsString(0);
          if ( cmd == null ) {
            cmd = arg;
            arg = null;
          }
          if ( cmd != null ) {
            if ( cmd.equalsIgnoreCase("testplan") ) { 
              dbChannel = map.getValueAsStringIgnoreCase("databaseChannel");
            }
          }
        }
      } catch ( Exception e ) {
        Emit.out("DataTable.testplanChanged. Exception ["+e+"] msg ["+map+"]");
      }
    }

    // Unlike dataUpdated, no test event is needed here, and it backs off only when both channels
    // are known and differ; otherwise the whole cache is cleared and the view rebuilt.
    String myDbChannel = getDatabaseChannel();
    if ( dbChannel != null && myDbChannel != null && !dbChannel.equals(myDbChannel)) {
      Emit.out(">>TestplanChanged for channel "+dbChannel+" ignored: I am "+myDbChannel);

    } else {
      File dbFile = getDatabaseFile();
      DbaseConnection dbConn = null;
      try {
        // Any failure to get the connection is ignored and the rebuild goes ahead.
        dbConn = DbaseConnection.instance(dbFile);
      } catch ( Exception e ) {
      }
    
      // A new testplan means the cache must be cleared to start over.
      _rowColModel.clearCache(true,true);

      createView();
    }
  }

  // Reloads the database caches and rebuilds the views.
  public void createView() {
// Each call starts a new thread with no single-refresh guard, so overlapping calls each refresh
// the three caches. The event-thread part keeps column widths on every rebuild after the first,
// refills the top-left list with the top table's row names, fits the split panes only on the very
// first view, then recomputes both bars and refits the left columns.
System.out.println(System.nanoTime()/1000+"cv");
    new Thread() {
      public void run() {
System.out.println(System.nanoTime()/1000+"run");
        _modelXT.updateTheDatabaseCache();
        _modelXL.updateTheDatabaseCache();
        _modelY.updateTheDatabaseCache();

        SwingUtilities.invokeLater(
          new Runnable() {
            public void run() {
              // False on the first call, so the first view keeps the tables' default widths.
              updateTheTable(_haveAlreadyAdjustedColumnWidths);
              _haveAlreadyAdjustedColumnWidths = true;

              String[] colNames = _modelXT.getRowNames();
              _listModelFTL.clear(true);
              _listModelFTL.add(colNames,true);
              if ( ! _gotInitialCreateView ) {
                adjustHeaderSplitPanes();
              }
              _gotInitialCreateView = true;
              updateScrollbar(true);
              updateScrollbar(false);
              autoAdjustColumnWidths_L();
System.out.println(System.nanoTime()/1000+"done");
            }
          });
      }
    }.start();
  }

  int[] _colWidthsXL = null;
  int[] _colWidthsY  = null;

  // Calls 'fireStructureChanged' on all three models,
  //  optionally preserving and restoring the column widths.
  private void updateTheTable(boolean preserveColumnWidths) {
    // Widths are read before the structure events and written back afterwards as preferred widths,
    // only for a table whose column count is unchanged. The column-width ties are redone after the
    // events so the current columns carry listeners.
    _colWidthsXL = null;
    _colWidthsY  = null;
    if ( preserveColumnWidths ) {
      _colWidthsXL = getColumnWidthsFor(_jtableXL);
      _colWidthsY  = getColumnWidthsFor(_jtableY);
    }
    _modelXT.fireStructureChanged();
    _modelY .fireStructureChanged();
    _modelXL.fireStructureChanged();
    tieColumnHeadersTogether();
    if ( _colWidthsXL != null ) {
      setColumnWidthsFor(_jtableXL,_colWidthsXL);
    }
    if ( _colWidthsY != null ) {
      setColumnWidthsFor(_jtableY,_colWidthsY);
    }
  }
  private int[] getColumnWidthsFor(JTable jtable) {
    if  ( jtable == null ) return null;
    int colCnt = jtable.getColumnCount();
    int[] widths = new int[colCnt];
    TableColumnModel colModel =  jtable.getColumnModel();
    for ( int i=0; i<colCnt; i++ ) {
      widths[i] = colModel.getColumn(i).getWidth();
    }
    return widths;
  }
  private void setColumnWidthsFor(JTable jtable,int[] widths) {
    if ( jtable == null || widths == null ) return;
    int colCnt = jtable.getColumnCount();
    // A changed column count means the saved widths no longer line up, so none are restored.
    if ( colCnt != widths.length ) return;
    TableColumnModel colModel =  jtable.getColumnModel();
    try {
      for ( int i=0; i<colCnt; i++ ) {
        colModel.getColumn(i).setPreferredWidth(widths[i]);
      }
    } catch ( Exception e ) {
    }
  }

  public void closeDown() {
    closeSqlConnection();
  }

  // ===================

  public void setDatabaseChannel(String smChannel) {
    // Maps the channel to a file name: "dbpath" in any case is kept as it is, anything else
    // becomes td_<channel>.sqlite, e.g. channel "A" gives td_A.sqlite. The cached file is dropped
    // and the row model's file cleared, so the next getDatabaseFile resolves it again. smChannel
    // must not be null.
    _databaseChannel = smChannel;
    if ( smChannel.equalsIgnoreCase("dbpath") ) {
      // The actual location is not known until cmd-line args
      //  are supplied, so _dbFile stays null and is found lazily.
      _databaseName = smChannel;
    } else {
      _databaseName = "td_"+smChannel+".sqlite";
    }
    _dbFile = null; // get it lazily.
    _rowColModel.setDbFile(_dbFile);
    if ( _gotInitialCreateView ) {
      createView();
    }
  }
  /**
   * Resolves the file right away through getDatabaseFile rather than waiting for first use.
   */
  public void setDatabaseName(String dbName) {
    _databaseName = dbName;
    getDatabaseFile(); // to fill _dbFile in
    if ( _gotInitialCreateView ) {
      createView();
    }
  }
  /**
   * The path is checked before the command-line argument and the name in getDatabasePathName. A
   * missing name becomes "offline".
   */
  public void setDatabasePath(String dbName) {
    _rowColModel.setDbFile(null);
    _databasePath = dbName;
    // Leave _databaseName as it is, unless unset.
    if ( _databaseName == null ) {
      _databaseName = "offline";
    }
    if ( _gotInitialCreateView ) {
      createView();
    }
  }
  public String getDatabaseName() { return _databaseName; }
  public String getDatabaseChannel() { return  _databaseChannel; }
  
  /**
   * Order: explicit path, then the panel's "dbpath" command-line argument, then the database name;
   * null only when all three are missing.
   */
  private String getDatabasePathName() {
    if ( _databasePath != null ) {
      return _databasePath;
    } else {
      String path = null;
      if ( _rtPanel != null ) {
        path = _rtPanel.getCmdArg("dbpath");
      }
      if ( path == null ) {
        path = _databaseName;
      }
      return path;
    }
  }
  private boolean isConnected() {
    // Counts as connected once a channel is set or any path source exists; no database is opened
    // here.
    return ( _databaseChannel != null || getDatabasePathName() != null );
  }


  /**
   * Builds the file on first use and caches it; every call also hands the current file, possibly
   * null, to the row model.
   */
  public File getDatabaseFile() {
    if ( (_dbFile == null) && (getDatabasePathName() != null) ) {
      _dbFile = new File(getDatabasePathName());
    }
    _rowColModel.setDbFile(_dbFile);
    return _dbFile;
  }

  public void addDatabaseCmd(String val) { _databaseCmds.add(val); }

  public void executeDatabaseCommands() {
  }

  /**
   * Non-numbers and values below 1 become 1: "abc" and "0" give 1, " 12 " gives 12. val must not
   * be null.
   */
  public void setDisplayedColCnt(String val) {
    int n = intFrom(val.trim(),1);
    if ( n < 1 ) n = 1;
    _modelXT.setDisplayedColCnt(n);
    _modelY.setDisplayedColCnt(n);
    if ( _gotInitialCreateView ) {
      createView();
    }
  }

  /**
   * Looks up an existing connection for the file, closes it if found, and clears the database
   * name; the cached file is kept.
   */
  public void closeSqlConnection() {
    File dbFile = getDatabaseFile();
    DbaseConnection dbConn = DbaseConnection.get(dbFile);
    if ( dbConn != null ) dbConn.closeup(true);
    _databaseName = null;
  }

  // ============== methods to set up data table ================
  // Translates table-type and value into the table model's
  //  database settings.

  public void setTable(int type,String tableName) {
    // An unknown type makes getTableModel return null; the resulting exception is logged, and the
    // row model still receives the table name.
    try {
      getTableModel(type).setDbTableName(tableName);
    } catch ( Exception e ) {
      Emit.out("Error in setTable("+getNameForType(type)+", "+tableName+"): "+e);
    }
    _rowColModel.setDbTableName(tableName);
  }

  public void setFindTuple(int type,String val) {
    try {
      getTableModel(type).setFindTuple(val);
    } catch ( Exception e ) {
      Emit.out("Error in setFindTuple("+getNameForType(type)+", "+val+"): "+e);
    }
    if ( _gotInitialCreateView ) {
      createView();
    }
  }

  public void setFormat(int type,String[] val) {
    try {
      getTableModel(type).setFormat(val);
    } catch ( Exception e ) {
      Emit.out("Error in setFormat("+getNameForType(type)+", "+val+"): "+e);
    }
  }

  private Font _tableFont = null;

  @Override
  public void setFont(Font font) {
    // setFont can run from the JPanel superclass constructor, before the tables exist, so it
    // returns then without storing the font. Row height is the font height plus one: a font height
    // of 14 gives 15 for all three tables and the top-left list.
    if ( _jtableXL == null ) return;
    _tableFont = font;
    _jtableXL.setFont(font);
    _jtableXL.getTableHeader().setFont(font);
    _jtableXT.setFont(font);
    _jtableXT.getTableHeader().setFont(font);
    _jtableY.setFont(font);
    _jtableY.getTableHeader().setFont(font);
    int ht =  _jtableXL.getFontMetrics(font).getHeight()+1;
    _jtableXL.setRowHeight(ht);
    _jtableXT.setRowHeight(ht);
    _jtableY.setRowHeight(ht);
    _pnlFTL.setFixedCellHeight(ht);
    ((TopLeftListCellRenderer) _pnlFTL.getCellRenderer()).setFont(font); 
    repaint();
  }

  public void pickFont() {
     // The dialog is modal, so this call blocks until it closes; a null selection leaves the font
     // unchanged.
     FontChooserDialog fontPick = 
       new FontChooserDialog(PanelUtil.getFrameFor(_rtPanel),"Select a Font",true,_jtableXL.getFont());

     fontPick.setSize(fontPick.getPreferredSize());
     fontPick.setVisible(true);

      Font newFont = fontPick.getSelectedFont();
      if ( newFont != null ) {
        setFont(newFont);
      }
  }

  public void setColor(int type,String val) {
    // Unlike setTable, setFindTuple and setFormat, this and the setters below have no catch, so an
    // unknown type ends in an exception once getTableModel returns null.
    getTableModel(type).setColor(val);
    if ( _gotInitialCreateView ) {
      createView();
    }
  }

  public void setColumnTitles(int type,String val) {
    String[] colNames = RiriSep.separateAtLevel(3,val);
    getTableModel(type).setColumnNames(colNames,false);

    // Besides setting column titles, "columns" (names) must
    //   also be set here.
    if ( type != TYPE_Y ) {
      setColumns(type,val);
    }
    
    if ( _gotInitialCreateView ) {
      createView();
    }
  }

  public void doRlindaClear(int type,String val) {
    getTableModel(type).doRlindaClear(val);
    if ( _gotInitialCreateView ) {
      createView();
    }
  }

  /**
   * Like the other model setters, rebuilds the view only after the first createView; settings
   * given earlier are picked up by that first view.
   */
  public void setTuple(int type,String val) {
    getTableModel(type).setTuple(val);
    if ( _gotInitialCreateView ) {
      createView();
    }
  }

  public void addRule(int type,String val) {
    getTableModel(type).addRule(val);
    if ( _gotInitialCreateView ) {
      createView();
    }
  }

  public void addFunction(int type, String val) {
    getTableModel(type).addFunction(val);
    if ( _gotInitialCreateView ) {
      createView();
    }
  }

  public void setColumns(int type,String val) {
    getTableModel(type).setDbTableColumnNames(RiriSep.separateAtLevel(3,val));
    if ( _gotInitialCreateView ) {
      createView();
    }
  }

  public void setSort(int type,String val) {
    getTableModel(type).setSort(val);
    if ( _gotInitialCreateView ) {
      createView();
    }
  }

  // Allows caller to define the name of the result-set column to
  //  display within each of the _Y cell positions.
    // Example use:  "display resultShort"
  public void setDisplay(int type,String val) throws DataTableException {
    // This is only valid for 'Y' table.
    if  ( type != TYPE_Y ) {
      throw new DataTableException("Can only set 'display' column on Y");
    }
    // Names the result-set column shown in each Y cell, e.g. "resultShort".
    _modelY.setDbResultColumn(val);
    if ( _gotInitialCreateView ) {
      createView();
    }
  }

  public void setAlignX1(int type, String val) throws DataTableException {
    // Only the Y table has an 'alignX' field.
    if  ( type != TYPE_Y ) {
      throw new DataTableException("Can only set 'alignX' on Y");
    }
    _modelY.setAlignX1(val);
    if ( _gotInitialCreateView ) {
      createView();
    }
  }

  public void setAlignX2(int type, String val) throws DataTableException {
    // Only the Y table has an 'alignX' field.
    if  ( type != TYPE_Y ) {
      throw new DataTableException("Can only set 'alignX' on Y");
    }
    _modelY.setAlignX2(val);
    if ( _gotInitialCreateView ) {
      createView();
    }
  }

  // ==========================

  private DbTableModel_ getTableModel(int type) {
    // Unknown codes are logged and give null.
    switch ( type ) {
      case TYPE_XT: return _modelXT;
      case TYPE_XL: return _modelXL;
      case TYPE_Y: return _modelY;
      default: Emit.out("Unknown DbTableModel type: "+getNameForType(type));
               return null;
    } 
  }

  /**
   * Gives readable names for log messages; other codes are printed as their number.
   */
  private static String getNameForType(int type) {
    switch ( type ) {
      case TYPE_NONE: return "none";
      case TYPE_XT: return "X1Top";
      case TYPE_XL: return "X2Left";
      case TYPE_Y : return "Y";
      default:      return ""+type;
    }
  }

  // Modest utility.
  public static int intFrom(String s,int onError) {
    // Any parse failure, including null or text with spaces around it, returns onError:
    // intFrom("x",1) is 1.
    try {
      return Integer.parseInt(s);
    } catch ( Exception e ) { 
      return onError;
    }
  }

  // ===== miscellaneous state ======

  private int _queryVersion = 0;
  private static Random _random = new Random();

  // Mouse wheel scrolling is accumulated and applied
  //  now-and-then rather than on every notch.
  private long _hWheelTime = 0;
  /**
   * A time of 0 means no batch is open; otherwise it is the deadline after which the next notch
   * flushes the running total.
   */
  private long _vWheelTime = 0;
  private int _hWheelAccum = 0;
  private int _vWheelAccum = 0;

  // Applies whatever wheel scrolling is still pending once the batch ends.
  private Timer _wheelTimer = new Timer(20,new ActionListener() {
    // Stopping first makes the timer fire once per batch; both pending totals are applied and then
    // reset with their deadlines.
    public void actionPerformed(ActionEvent e) {
      _wheelTimer.stop();
      if ( _hWheelAccum != 0 ) {
        _scrollH.setValue(_scrollH.getValue() + _hWheelAccum);
      }
      if ( _vWheelAccum != 0 ) {
        _scrollV.setValue(_scrollV.getValue() + _vWheelAccum);
      }
      _hWheelAccum = 0;
      _hWheelTime = 0;
      _vWheelAccum = 0;
      _vWheelTime = 0;
    }
  });

  private Robot  _robot = null;
  private Point  _robotMouseLocSav = null;

  // === column widths ===

  boolean _haveAlreadyAdjustedColumnWidths = false;

  /**
   * Fires 120 ms after the last resize and replays the saved event through the listener, so the
   * final size is handled even when the last live event was throttled. The replay restarts this
   * timer, so it is stopped right after.
   */
  private Timer _resizeTimer = new Timer(120,new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      _resizeListener.componentResized(_savedComponentEvent);
      _resizeTimer.stop();
    }
  });

  private ComponentEvent    _savedComponentEvent = null;

  /**
   * Minimum gap between scrollbar updates caused by resizing.
   */
  private static final int RESIZE_UPDATE_INTERVAL = 40; // millis

  // Timestamps of the last scrollbar updates; resize updates closer
  //  together than RESIZE_UPDATE_INTERVAL are skipped.
  private long tScrollbarHResized = 0L;
  private long tScrollbarVResized = 0L;

  private ComponentListener _resizeListener = new ComponentListener() {
    public void componentResized(java.awt.event.ComponentEvent e) {
      long tnow = System.currentTimeMillis();
      // Restart the timer, so a final update follows the last resize.
      if ( _resizeTimer.isRunning() ) {
        _resizeTimer.stop();
      }
      _resizeTimer.start();
      // Nothing more is done before a channel or path is known.
      if ( !isConnected() ) {
        return;
      }

      // Update the scroll bar to keep up with horiz and vert window motion.
      _savedComponentEvent = e; // (used by _resizeTimer)
      Component src = e.getComponent();
      // The listener is only added to the Y table here, so src is normally Y and both the
      // horizontal and the vertical parts run.
      if ( src == _jtableY || src == _jtableXT ) {
        // A return here also skips the vertical part below for this event; the timer's replay
        // catches up later.
        if ( tScrollbarHResized > 0L && (tnow - tScrollbarHResized) < RESIZE_UPDATE_INTERVAL ) {
          return;
        }
        tScrollbarHResized = tnow;
        updateScrollbar(true);
      }
      if ( src == _jtableY || src == _jtableXL ) {
        if ( tScrollbarVResized > 0L && (tnow - tScrollbarVResized) < RESIZE_UPDATE_INTERVAL ) {
            return;
        }
        tScrollbarVResized = tnow;
        // A height change alters how many rows fit, so both refreshes are requested before the
        // vertical bar is recomputed.
        updateFromDatabase_XT_Y();
        updateFromDatabase_XL();
        updateScrollbar(false);
      }
    }

    public void componentShown(java.awt.event.ComponentEvent e) { }
    public void componentMoved(java.awt.event.ComponentEvent e) { }
    public void componentHidden(java.awt.event.ComponentEvent e) { }
  };

}
