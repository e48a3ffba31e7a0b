package ri.core.rlinda.editor;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;

import ri.core.container.RiStackList;
import ri.core.panel.Emit;
import ri.core.rlinda.RlindaExecException;
import ri.core.rlinda.RlindaParseException;
import ri.core.rlinda.RlindaSet;
import ri.core.rlinda.actions.RlindaAction;
import ri.core.rtpanel.viewer.AppFromDbase;
import ri.core.tablemodel.RiTableModel;

/**
 * Edits one rLinda command set in two views, a table and a text area, and derives SQL from it. The
 * last card chosen (_prevRdoName) decides which view is the source of the text.
 */
public class RlindaEditPanels extends JPanel implements GetSetContent {

	/**
	 * One limit serves both the table's undo depth and the size of the action history stack.
	 */
	private static final int MAX_UNDO_ENTRIES = 10;

	private RlindaQueryPanel _parent = null; // null when running stand-alone

	private JTableRlinda _rlindaTable = new JTableRlinda(this, MAX_UNDO_ENTRIES); // tabular rLinda
	private TextAreaRlinda _rlindaTarea = new TextAreaRlinda(this); // RLinda commands
	private JTextArea _tareaSql = new JTextArea(); // SQL code
	private QueryResultsTable _tableResults = new QueryResultsTable(); // query results

	private JRadioButton _rdoTable = new JRadioButton("Table"); // radio button for rLinda table
	private JRadioButton _rdoText = new JRadioButton("Text"); // radio button for rLinda text
	private JRadioButton _rdoSql = new JRadioButton("SQL"); // radio button for sql
	private JRadioButton _rdoResults = new JRadioButton("Results"); // radio button for results

	private JPanel _pnlMain; // the panel with the chosen card

	private CardLayout _cardLayout = new CardLayout(); // cardlayout mgr
	/**
	 * Holds whatever name was last passed to setSelectedTab, even one that matches no card.
	 * getText and syncRlindaViews depend on it naming the card being left.
	 */
	private String _prevRdoName = ""; // currently chosen card name

	private String _dbTableName = null;
	private JLabel _lblDbTablename = new JLabel("Database table: -none-");

	private Statement _sqlStatement = null; // sql currently being executed, if any
	private int _queryCounter = 0;

	private RlindaSet _rlindaSet = null; // current RLinda command set

	private RiStackList<QueryActionSet> _actionHistoryStack = new RiStackList<>(MAX_UNDO_ENTRIES);

	/**
	 * constructor; parent arg is the "super" query panel; null if running stand-alone
	 */
	public RlindaEditPanels(RlindaQueryPanel parent) {
		super(new BorderLayout());

		_parent = parent;
		_pnlMain = new JPanel(_cardLayout);

		guiInit();
		// _prevRdoName is still "" here, so no view is copied into the other on the first show.
		setSelectedTab("text");
	}

	private void guiInit() {
		_tareaSql.setWrapStyleWord(true);
		_tareaSql.setLineWrap(true);
		_tareaSql.setRows(8);

		_rlindaTarea.setLineWrap(false);
		_rlindaTarea.setRows(8);

		_rlindaTable.setRows(8);

		// create radio button group, panels for each button
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(_rdoTable);
		buttonGroup.add(_rdoText);
		buttonGroup.add(_rdoSql);
		buttonGroup.add(_rdoResults);

		_rdoTable.setToolTipText("Show RLinda in table form");
		_rdoText.setToolTipText("Show Rlinda in a text area");
		_rdoSql.setToolTipText("Show SQL");
		_rdoResults.setToolTipText("Show query results");

		JScrollPane scrollpaneTable = new JScrollPane(_rlindaTable);
		scrollpaneTable.setBorder(new TitledBorder("rLinda Cmds (tuple, rule, sort, find, ...):"));

		JScrollPane scrollpaneText = new JScrollPane(_rlindaTarea);
		scrollpaneText.setBorder(new TitledBorder("rLinda Cmds (tuple, rule, sort, find, ...):"));

		JScrollPane scrollpaneSql = new JScrollPane(_tareaSql);
		scrollpaneSql.setBorder(new TitledBorder("SQL"));

		JScrollPane scrollpaneResults = new JScrollPane(getQueryResultsTable());
		scrollpaneResults.setBorder(new TitledBorder("Query Results"));

		_pnlMain.add("table", scrollpaneTable);
		_pnlMain.add("text", scrollpaneText);
		_pnlMain.add("sql", scrollpaneSql);
		_pnlMain.add("results", scrollpaneResults);

		JPanel pnlN = new JPanel();
		pnlN.add(_rdoTable);
		pnlN.add(_rdoText);
		pnlN.add(_rdoSql);
		pnlN.add(_rdoResults);
		add(pnlN, "North");
		add(_pnlMain, "Center");
		add(_lblDbTablename, "South");
		enableNavButtons();

		ActionListener rbActionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The buttons set no action command, so Swing uses their label ("Table", "Text",
				// ...). The case-insensitive tests in setSelectedTab rely on this.
				setSelectedTab(e.getActionCommand());
			}
		};

		_rdoTable.addActionListener(rbActionListener);
		_rdoText.addActionListener(rbActionListener);
		_rdoSql.addActionListener(rbActionListener);
		_rdoResults.addActionListener(rbActionListener);

	} // end-guiInit

	public RiStackList<QueryActionSet> getActionHistoryStack() {
		return _actionHistoryStack;
	}

	/**
	 * perform a query action (i.e., show, highlight, etc.) specified by the event passed in
	 */
	public void performUserAction(ListSelectionEvent actionEvent) {
		Object sourceObject = actionEvent.getSource();
		if (!(sourceObject instanceof JList))
			return;
		JList jlist = (JList)sourceObject;
		Object selectedObj = jlist.getSelectedValue();
		if (!(selectedObj instanceof RlindaAction))
			return;
		RlindaAction action = (RlindaAction)selectedObj;

		try {
			// The text is reparsed so the entry records the text as shown now, not a set cached
			// from an earlier edit. A parse error stops the action before anything is pushed.
			_rlindaSet = makeCurrentRlindaSet();// ensure we create from crnt state of text area
		}
		catch (RlindaParseException e) {
			Emit.out(e);
			_rlindaSet = null;
			return;
		}

		QueryResultsTable resultsTable = getQueryResultsTable();
		RiTableModel tableModel = (RiTableModel)resultsTable.getModel();

		// save current state
		String[] selTitles = resultsTable.getSelColNames();
		String[][] selContent = resultsTable.getSelContent();
		ArrayList<Object[]> resultsData = tableModel.getAllValues();
		int[] selRowNdxs = resultsTable.getSelectedRows();
		int[] selColNdxs = resultsTable.getSelectedColumns();

		// create a new entry from the current rlinda set and the saved results state
		QueryActionSet entry = new QueryActionSet(action, _rlindaSet, selTitles, selContent, resultsData, selRowNdxs,
				selColNdxs);

		// push new item
		_actionHistoryStack.push(entry, true);

		// create new action
		try {
			action.createAction(_actionHistoryStack);
		}
		catch (Exception e) {
			Emit.out("Error creating query action " + (action == null ? "(null)" : action.buttonText()) + ": " + e);
			e.printStackTrace();
		}

		// The action may replace the set held in the entry, so the set is read back from the
		// entry. setText then refreshes both views and the SQL.
		_rlindaSet = entry.rlinda(); // rlinda is updated in the action, if any
		setText(_rlindaSet.toString());

		setSelectedTab("results");
	} // end-performUserAction

	/**
	 * choose the card with the given name; valid names are "table", "text", "sql", "results"; any other name leaves
	 * the current card shown
	 */
	public void setSelectedTab(String tabName) {
		// A null name falls through and stores "" as the previous card. After that, getText reads
		// the table.
		if (tabName == null) {
			tabName = "";
		} else if (tabName.equalsIgnoreCase("text")) {
			_cardLayout.show(_pnlMain, "text");
			_rdoText.setSelected(true);
			if (_prevRdoName.equalsIgnoreCase("table")) {
				setTextAreaFromTable();
			}
		} else if (tabName.equalsIgnoreCase("table")) {
			_cardLayout.show(_pnlMain, "table");
			_rdoTable.setSelected(true);
			if (_prevRdoName.equalsIgnoreCase("text")) {
				setTableFromTextArea();
			}
		} else if (tabName.equalsIgnoreCase("sql")) {
			_cardLayout.show(_pnlMain, "sql");
			_rdoSql.setSelected(true);
			// Both rLinda views are made equal before the SQL is built. makeSql reads through
			// getText, which for any card but "text" reads the table.
			syncRlindaViews();
			if (!_prevRdoName.equalsIgnoreCase("results")) {
				// make SQL if not recently run as a query
				try {
					makeSql();
				} catch (Exception e) {
					Emit.out("Error creating SQL: " + e);
				}
			}
		} else if (tabName.equalsIgnoreCase("results")) {
			_cardLayout.show(_pnlMain, "results");
			_rdoResults.setSelected(true);
			syncRlindaViews();
			// Coming from the SQL card, its text is run as is. This keeps SQL typed or run there
			// from being overwritten.
			if (_prevRdoName.equalsIgnoreCase("table") || _prevRdoName.equalsIgnoreCase("text")) {
				// make SQL if not recently run as a query
				try {
					makeSql();
				} catch (Exception e) {
					Emit.out("Error creating SQL: " + e);
				}
			}
			// Without a parent there is no connection, so the query is skipped in stand-alone use.
			if (_parent != null) {
				doQuery(getDbaseConnection(), true);
			}
		}
		// This must run last. Every branch above compares against the card being left.
		_prevRdoName = tabName;
	} // end-setSelectedTab

	/**
	 * execute a query based on the crnt sql field and report the timing to the parent's summary, if a parent exists
	 */
	public void doQuery(Connection sqlConnection, boolean showResults) {
		if (sqlConnection == null) {
			clearQueryResults();
			if (_parent != null) {
				_parent.summaryEmit().out("No Database connection");
			}
			return;
		}

		String sql = getSqlText();

		ResultSet rs = null;
		try {
			long t0 = System.nanoTime();
			// strip any byte-order mark before sending the query to the server
			String newSql = sql.replace("\ufeff", "");
			// Only runs the statement. Rows are fetched below, so the fetch time covers reading
			// the result set.
			rs = issueQuery(sqlConnection, newSql);// returns immediately

			long t1 = System.nanoTime();
			int ndx = 0;
			if (showResults) {
				ndx = showResultsFor(rs, _rlindaSet); // performs fetching;
														// slow
			} else {
				// REMOVE ALL PREVIOUS RESULTS
				clearQueryResults();

				// we still have to use up the query to get an accurate time measurement
				while (rs.next()) {
					ndx++;
				}
			}
			long t2 = System.nanoTime();
			// nanoTime differences are in ns. For example, t1 - t0 = 2,500,000 gives 2.5 mSec.
			double mSecQuery = (t1 - t0) / 1000000.0;
			double mSecFetch = (t2 - t1) / 1000000.0;
			double mSecTotal = (t2 - t0) / 1000000.0;

			// The counter also advances on failure, so successes and failures share one numbering.
			String msg = Integer.toString(++_queryCounter) + ") Query complete with " + Integer.toString(ndx)
					+ (ndx == 1 ? " result" : " results") + " in " + mSecTotal + " mSec (query=" + mSecQuery
					+ " mSec,  fetch=" + mSecFetch + " mSec)";
			if (_parent != null)
				_parent.summaryEmit().out(msg);
			else
				Emit.out(msg);
		} catch (SQLException e) {
			String msg = Integer.toString(++_queryCounter) + ") Query failed because " + e;
			if (_parent != null)
				_parent.summaryEmit().out(msg);
			else
				Emit.out(msg);
		} finally {
			try {
				rs.close();
			} catch (Exception ignore) {
			}
		}
	} // end-doQuery

	/**
	 * issue a query and get a result set--nb doesn't fetch the content, just sets up the query and returns a result
	 * set; caller must then iterate over the result set to get contents; this method should be invoked from the GUI
	 * thread
	 */
	private ResultSet issueQuery(Connection sqlConnection, String sql) throws SQLException {
		if (sqlConnection == null) {
			Emit.out("No Database connection");
			return null;
		}
		if (sql == null) {
			Emit.out("No database query specified");
			return null;
		}

		// Closing the old statement also closes its result set under JDBC. Only the latest query's
		// results stay open.
		if (_sqlStatement != null) {
			try {
				_sqlStatement.close();
			} catch (Exception ignore) {
			}
			_sqlStatement = null;
		}
		_sqlStatement = sqlConnection.createStatement();
		return _sqlStatement.executeQuery(sql);// returns immediately
	}

	/**
	 * parse and create an rlinda command set based on crnt content of table/text component
	 */
	private RlindaSet makeCurrentRlindaSet() throws RlindaParseException {
		String rlinda = getText(); // current text from display
		// clean it to the point where it will read into an SMCmds set properly
		String smCmds = RlindaSet.cleanRlindaText(rlinda);// smCmds = cmd set in main memory
		return new RlindaSet(smCmds);// read and parse the cmd set
	}

	public void doQueryAll() {
		String tablename = dbTableName();
		if (tablename != null) {
			Connection sqlConnection = getDbaseConnection();
			String sql = "SELECT * FROM " + tablename;

			ResultSet rs = null;
			try {
				rs = issueQuery(sqlConnection, sql); // start the query and get a result set back
				showResultsFor(rs, null); // fetch and display result set
			} catch (SQLException e) {
				String msg = Integer.toString(++_queryCounter) + ") Query failed because " + e;
				if (_parent != null)
					_parent.summaryEmit().out(msg);
				else
					Emit.out(msg);
			} finally {
				try {
					rs.close();
				} catch (Exception ignore) {
				}
			}
		}
	}

	/**
	 * invoke a copy operation on the rLinda text area
	 */
	public void doCopy() {
		_rlindaTarea.doCopy();
	} // end-doCopy

	/**
	 * invoke a paste operation on the rLinda text area
	 */
	public void doPaste() {
		_rlindaTarea.doPaste();
	} // end-doPaste

	public void doUndo() {
		_rlindaTarea.doUndo();
	}

	public void doRedo() {
		_rlindaTarea.doRedo();
	}

	public void promptRlindaTupleTablename(String defaultTablename) {
		_rlindaTarea.promptRlindaTupleTablename(defaultTablename);
	}

	/** true iff rLinda table is the current view */
	public boolean isTableSelected() {
		return _rdoTable.isSelected();
	}

	/** set table contents from text area */
	void setTableFromTextArea() {
		_rlindaTable.setText(_rlindaTarea.getText());
	}

	/** set text area contents from table */
	void setTextAreaFromTable() {
		_rlindaTarea.setText(_rlindaTable.getText());
	}

	/** copy the rLinda text of the view being left into the other rLinda view */
	private void syncRlindaViews() {
		if (_prevRdoName.equalsIgnoreCase("table")) {
			setTextAreaFromTable();
		} else if (_prevRdoName.equalsIgnoreCase("text")) {
			setTableFromTextArea();
		}
	}

	/** return the text from the crnt active view component */
	public String getText() {
		// Only the text card reads the text area. The table is the source for every other card,
		// which syncRlindaViews keeps equal on leaving either view.
		if (_prevRdoName.equalsIgnoreCase("Text"))
			return _rlindaTarea.getText();
		else
			return _rlindaTable.getText();
	}

	/** sets the text in both rLinda views */
	public void setText(String s) {
		_rlindaTarea.setText(s);
		_rlindaTable.setText(s);
		try {
			makeSql();
		} catch (Exception e) {
			Emit.out("Error creating SQL: " + e);
		}
	}

	public void setContent(String s) {
		setText(s);
	}

	public String getContent() {
		return getText();
	}

	public void enableNavButtons() {
	}

	private void makeSql() throws RlindaParseException {
		String s = getText();
		// Empty text keeps the SQL already shown.
		if (s.length() == 0) {
			return;
		}

		if (_parent != null) {
			if (s != null && s.trim().length() > 0) {
				// Blank text is never stored in the parent.
				_parent.updatePersistentRlinda(s);
			}
		}

		String smCmds = RlindaSet.cleanRlindaText(s);
		setSql(null); // a Rlinda that does not parse leaves no earlier SQL to be run
		// If parsing fails, the exception leaves _rlindaSet unchanged and the SQL area reads
		// "-none-".
		_rlindaSet = new RlindaSet(smCmds);
		String sql = null;
		try {
			sql = _rlindaSet.toSql();
		} catch (RlindaExecException e) {
			// If SQL generation fails, the area shows "-none-" through setSql.
			sql = "";
			Emit.out("Error generating SQL: " + e);
		}
		setSql(sql);
	} // end-makeSql

	public String getSqlText() {
		return _tareaSql.getText();
	}

	public void setSql(String sql) {
		// Null and blank both show "-none-\n". getSqlText then returns that marker, not an empty
		// string.
		if (sql == null || sql.trim().length() == 0) {
			_tareaSql.setText("-none-\n");
		} else {
			_tareaSql.setText(sql);
		}
	}

	private String dbTableName() {
		// The table chooser opens only on first use, or again after an earlier choice left the
		// name null.
		if (_dbTableName == null) {
			chooseTableName();
		}
		return _dbTableName;
	}

	public String chooseTableName() {
		Connection sqlConnection = getDbaseConnection();
		String tablename = AppFromDbase.chooseDbTable(this, sqlConnection);
		_dbTableName = tablename;
		_lblDbTablename.setText("database table: " + (_dbTableName == null ? "-none-" : _dbTableName));
		return tablename;
	}

	public Connection getDbaseConnection() {
		// Returns null when running stand-alone. doQuery then only clears the results.
		return (_parent == null ? null : _parent.getDbaseConnection());
	}

	public QueryResultsTable getQueryResultsTable() {
		return _tableResults;
	}

	/** remove all results, if any; should execute on the GUI thread */
	public void clearQueryResults() {
		getQueryResultsTable().clear();
	}

	/**
	 * assuming the arg is non-null and open, remove all results from the result table (if any), fetch all the results
	 * from the result set, and add them to the data for the query results table
	 */
	public int showResultsFor(ResultSet rs, RlindaSet mq) {
		return getQueryResultsTable().showResultsFor(rs, mq);
	}

	public void emitResultsFor(ResultSet rs, RlindaSet mq) {
		getQueryResultsTable().emitQueryResults(rs, mq);
	}

} // end-class RlindaEditPanels
