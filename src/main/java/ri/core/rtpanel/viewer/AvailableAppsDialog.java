/*
 * Shows a modal list of applications read from a database so the user can pick one. A caller
 * builds the dialog, calls populateListFrom to fill the list and preselect a default entry, shows
 * it, then reads getSelected once it closes. Select, a double-click, Cancel and closing the window
 * each just set the cancelled flag that getSelected checks and hide the dialog.
 */
package ri.core.rtpanel.viewer;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;

import ri.core.container.RiListModel;
import ri.core.panel.Emit;
import ri.core.rlinda.RlindaSet;

public class AvailableAppsDialog extends JDialog  {

	private JList _jlist;
	private RiListModel<AppEntry> _model = new RiListModel<AppEntry>();

	/**
	 * Starts true so that a dialog closed without pressing Select reports no selection.
	 */
	private boolean _cancelled = true;


	public AvailableAppsDialog(JFrame parent) {
		super(parent, "Select Application", true);
		// Window events must be enabled for processWindowEvent to see the closing event and treat
		// it as Cancel.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);

		guiInit();

		setLocationRelativeTo(parent);
	}


	private void guiInit() {

		_jlist = new JList<AppEntry>(_model);
		_jlist.setCellRenderer(new DefaultListCellRenderer());


		JPanel pnlS = new JPanel();
		JButton butnSelect = new JButton("Select");
		JButton butnCancel = new JButton("Cancel");
		pnlS.add(butnSelect);
		pnlS.add(butnCancel);

		getContentPane().setLayout(new BorderLayout());

		getContentPane().add(_jlist, BorderLayout.CENTER);
		getContentPane().add(pnlS, BorderLayout.SOUTH);


		// listeners

		butnSelect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doSelect();
				}
			});

		butnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doCancel();
				}
			});

		_jlist.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A double-click acts like Select on the row the clicks selected.
				if(e.getClickCount() >= 2) {
					doSelect();
					}
				}
			});
		}


	private void doSelect() {
		_cancelled = false;
		setVisible(false);
		}

	private void doCancel() {
		_cancelled = true;
		setVisible(false);
		}


	/**
	 * Returns null for a null connection; otherwise the list starts with a built-in default entry
	 * that has no id or script, followed by one entry per result row, and an error inside the
	 * query block is reported and leaves just the rows read so far.
	 */
	public static ArrayList<AppEntry> getAppsListFrom(Connection sqlConnection) throws SQLException {

		if(sqlConnection == null)
			return null;


		ArrayList<AppEntry> list = new ArrayList<AppEntry>();

		list.add(new AppEntry(null, "default", "standard worksheet", null));


		Statement sqlStatement = null;
		ResultSet results = null;

		String tablename = AppFromDbase.getDefaultTableNameFor(sqlConnection);
		String version = AppFromDbase.getCylazoVersionFrom(sqlConnection);

		try {
			RlindaSet rlindaSet = new RlindaSet();

			rlindaSet.addNonRiri("find=~a~eid~name~descrip~script");
			rlindaSet.addNonRiri(new StringBuilder("tuple=~tname~")
					.append(tablename).append(".entityID~")
					.append(tablename).append(".name~")
					.append(tablename).append(".value")
					.toString());
			// The attribute names matched depend on whether the database version string contains
			// 004.
			if(version.contains("004")) {
				rlindaSet.addNonRiri("rule=~a~tname~?eid~ENTITY_TYPE~VISUALIZATION");
				rlindaSet.addNonRiri("rule=~b~tname~?eid~script~?script");
				rlindaSet.addNonRiri("rule=~c~tname~?eid~NAME~?name");
				rlindaSet.addNonRiri("rule=~d~tname~?eid~DESCRIPTION~?descrip");
				}
			else {
				rlindaSet.addNonRiri("rule=~a~tname~?eid~ENTITY_TYPE~SCRIPT");
				rlindaSet.addNonRiri("rule=~b~tname~?eid~SCRIPT~?script");
				rlindaSet.addNonRiri("rule=~c~tname~?eid~SCRIPT_ID~?name");
				rlindaSet.addNonRiri("rule=~d~tname~?eid~SCRIPT_DESC~?descrip");
				}

			String sql = rlindaSet.toSql();
			if(sql != null) {
				 sqlStatement = sqlConnection.createStatement();
				 results = sqlStatement.executeQuery(sql);

				 // Columns are read by position as id, name, description and script.
				 while(results.next()) {
					String eid = results.getString(1);
					String name = results.getString(2);
					String descrip = results.getString(3);
					String script = results.getString(4);
					list.add(new AppEntry(eid, name, descrip, script));
					}
				}
			else {
				Emit.out("Error. Unable to fetch apps list");
				}
			}
		catch(Exception e) {
			Emit.out("Error. Unable to fetch apps list because: " + e);
			}
		finally {
			try {	results.close();		}
			catch(Exception e) {	}

			try {	sqlStatement.close();	}
			catch(Exception e) {	}
			}

		return list;
		}


	public void populateListFrom(Connection sqlConnection) {

		// Clearing first means a repeated call replaces the list rather than appending to it.
		_model.clear(true);

		try {

			ArrayList<AppEntry> list = getAppsListFrom(sqlConnection);
			if(list != null) {

				for (AppEntry a : list) {
					_model.add(a, true);
					}
				}

			// When no entry is described as default view, the first row is selected instead; the
			// size check skips selection when the model is empty.
			int ndx = determineDefaultEntry();
			if(ndx < 0)
				ndx = 0;

			if(_model.getSize() > ndx) {
				_jlist.setSelectedIndex(ndx);
				}
			}

		catch(Exception e) {
			Emit.out("Error fetching the visualizations: " + e);
			}

		pack();

		}


	public AppEntry getEntry(int ndx) {
		if(ndx < 0) return null;
		if(ndx >= _model.getSize()) return null;
		return _model.getElementAt(ndx);
		}


	/**
	 * Returns null after Cancel or a window close, or when no row is selected.
	 */
	public AppEntry getSelected() {
		if(_cancelled == true)
			return null;
		int ndx = _jlist.getSelectedIndex();
		if(ndx < 0) return null;
		return _model.getElementAt(ndx);
		}


	/**
	 * Compares each description case-insensitively with default view and returns the first
	 * matching index, or -1 when none matches.
	 */
	public int determineDefaultEntry() {

		int cnt = _model.getSize();
		for(int i=0; i<cnt; i++) {
			AppEntry a = _model.getElementAt(i);
			if(a.description() != null)
				if(a.description().equalsIgnoreCase("default view")) {
					return i;
					}
			}

		return -1;
		}


	/**
	 * Same rule as the instance method but over any iterator, returning the entry itself or null;
	 * the iterator is consumed up to the match.
	 */
	public static AppEntry determineDefaultEntry(Iterator<AppEntry> iter) {

		while(iter.hasNext()) {
			AppEntry a = iter.next();
			if(a.description() != null)
				if(a.description().equalsIgnoreCase("default view")) {
					return a;
					}
			}

		return null;
	}


	protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);

		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			doCancel();
			}
		}

}
