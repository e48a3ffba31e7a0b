/*
 * Provides a Swing panel with a prompt label, an editable PComboBox2 of database paths and a
 * button row. Both the chooser button and the combo's action event lead to doConnect. doConnect
 * closes any previous SQLite connection, opens the new one through DbaseUtil, reads the main table
 * name, and then writes the connected path, or blank, back into the combo. The
 * _disableConnectAction flag wraps those programmatic setText calls, so any action event they
 * raise returns at once. getSelectedConnection connects on demand from the combo's current text.
 */
package ri.core.rlinda;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.sql.Connection;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

import ri.core.dbase.DbaseUtil;
import ri.core.panel.Emit;
import ri.core.panel.PComboBox2;
import ri.core.panel.RiMessageDialog;
import ri.core.rtpanel.viewer.AppFromDbase;

public class DbaseSelectPanel_source extends JPanel {

	/**
	 * Holds the open connection, or null; doConnect and doDisconnect close and replace it.
	 */
	private Connection _sqlConnection = null;
	
	private JFrame _parent;
	private PComboBox2 _tfldConnection = new PComboBox2(this.getClass(), "dbaseConnections", 20, "");
	private JFileChooser _fileChooser = null;
	
	/**
	 * Starts as a default and changes only when a connection succeeds and the table-name lookup
	 * does not throw.
	 */
	private String _currentTableName = "cylazo1";
	/**
	 * Set only while the combo text is changed from code, so that doConnect ignores the resulting
	 * event.
	 */
	private boolean _disableConnectAction = false;
	
	private String _promptLabel = "Database:";
	private JPanel _butnsPanel = new JPanel();

	
	public DbaseSelectPanel_source(JFrame parent) {
		_parent = parent;
		guiInit();
	}
	
	public DbaseSelectPanel_source(JFrame parent, String promptLabel) {
		_parent = parent;
		_promptLabel = promptLabel;
		guiInit();
	}
	
	private void guiInit() {
		JButton butnSelect = new JButton("chooser");
		butnSelect.setToolTipText("Select a database (from disk)");
		
		_butnsPanel.add(butnSelect);
		
		JPanel pnlE = new JPanel();
		pnlE.add(_butnsPanel);
		
		this.setLayout(new BorderLayout());
		
		this.add(new JLabel(_promptLabel), BorderLayout.WEST);
		this.add(_tfldConnection,BorderLayout.CENTER);
		this.add(pnlE,BorderLayout.EAST);
		
		butnSelect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doSelectDbase();
			}
		});

		_tfldConnection.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doConnect(_tfldConnection.getText(), false, true);
			}
		});
	}
	
	/**
	 * Added controls sit beside the chooser button on the east side; invalidate marks the layout
	 * for redoing.
	 */
	public void addToButnControlsPanel(JComponent co) {
		_butnsPanel.add(co);
		invalidate();
	}

	public String getCurrentTableName() {
		return _currentTableName;
	}
	
	private void doSelectDbase() {
		// The chooser is built once and reused, so it keeps its last directory between calls.
		if (_fileChooser == null) {
			_fileChooser = new JFileChooser();
			_fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			_fileChooser.setMultiSelectionEnabled(false);
			_fileChooser.setFileFilter(new FileFilter() {
				public String getDescription() {
					return "Cylazo database (.sqlite, .cylazo)";
				}
				public boolean accept(File f) {
					// Directories are accepted so the user can browse into them.
					if (f.isDirectory()) { return true; }
					String nm  = f.getName().toLowerCase();
					if (nm.endsWith(".sqlite")) { return true; }
					if (nm.endsWith(".cylazo")) { return true; }
					return false;
				}
			});
		}
		_fileChooser.rescanCurrentDirectory();
		int result = _fileChooser.showOpenDialog(_parent);
		// Only cancel is checked; any other result goes on to read the selected file, which is
		// skipped when null.
		if (result == JFileChooser.CANCEL_OPTION) { return;	}
		
		File file = _fileChooser.getSelectedFile();
		String dbasePath = null;
		if (file != null) {
			doConnect(file.getAbsolutePath(), false, true);
		}	
	}

	/**
	 * createIfNotExist false rejects paths that are not on disk. verbose is passed to DbaseUtil
	 * and decides whether a thrown connection error shows a dialog; the missing-file dialog shows
	 * either way.
	 */
	private void doConnect(String connectionName, boolean createIfNotExist, boolean verbose) {
		if (_disableConnectAction) { return; }
		String connectedPathname = null;
		// The old connection is closed before the new one is tried, so a failed attempt leaves
		// nothing open. Close errors are ignored.
		if (_sqlConnection != null) {
			try { _sqlConnection.close(); } catch (Exception ee) {}
			Emit.out("Disconnected previous database connection");
			_sqlConnection = null;
		}
		if (connectionName != null) { connectionName = connectionName.trim(); }
		// Example: the text "  a.sqlite " trims to "a.sqlite"; if no such file exists and
		// createIfNotExist is false, no connection is attempted.
		if (connectionName == null || connectionName.length() <= 0 || (!createIfNotExist && !(new File(connectionName).exists()))) {
			// An empty or blank name fails silently, so clearing the field simply disconnects.
			if (connectionName != null && connectionName.trim().length() != 0) {
				String msg = "Unable to connect to "+connectionName;
				Emit.out(msg);
				new RiMessageDialog(_parent, "Connection Error", msg, 3, false);
			}
			connectedPathname = null;
		} else {
			try {
				_sqlConnection = DbaseUtil.doConnectToSqlite(connectionName, verbose);
				Emit.out("Connected to "+connectionName);
			} catch (Exception ee) {
				if (connectionName != null && connectionName.trim().length() != 0) {
					String msg = "Unable to connect to "+connectionName+" because: "+ee;
					Emit.out(msg);
					if (verbose) { new RiMessageDialog(_parent, "Connection Error", msg, 3, false); }
				}
				connectedPathname = null;
				_sqlConnection = null;
				// Nulling the name makes the field get cleared below.
				connectionName = null;
			}
		}
		if (_sqlConnection != null) {
			connectedPathname = connectionName;
			String _oldTableName = _currentTableName;
			// If the default table name cannot be read, the previous name is kept.
			try { _currentTableName = AppFromDbase.getDefaultTableNameFor(_sqlConnection); } catch (Exception ee) {}
			Emit.out("main table name = "+_currentTableName);
			_tfldConnection.setToolTipText("Current database. Main table name is '"+_currentTableName+"'");
			
			if (!_oldTableName.equalsIgnoreCase(_currentTableName)) {
				// table name changed; nothing further is done here
			}
		}
		_disableConnectAction = true;
		// After each attempt the field shows the connected path, or an empty string when no
		// connection was made.
		_tfldConnection.setText((connectedPathname == null) ? "" : connectedPathname);
		_disableConnectAction = false;
	}
	
	private void doDisconnect() {
		if (_sqlConnection != null) {
			try { 
				_sqlConnection.close();
				Emit.out("Datbase disconnected");
			} catch (Exception ee) {
				Emit.out("An error occurred closing database connection: "+ee);
			}
		}
		_sqlConnection = null;
		_disableConnectAction = true;
		// A later getSelectedConnection trims this single space to an empty name, so it stays
		// disconnected without a dialog.
		_tfldConnection.setText(" ");
		_disableConnectAction = false;
	}
	
	/**
	 * Returns the raw field text, which may be a path that was typed but never connected.
	 */
	public String getDbasePathname() {
		return _tfldConnection.getText();
	}
	
	/**
	 * Connects from the field text with verbose false, so a thrown error returns null without a
	 * dialog; a missing file still shows one.
	 */
	public Connection getSelectedConnection() {
		if (_sqlConnection == null) {
			// quietly create the connection..
			doConnect(_tfldConnection.getText(), false, false);
		}
		return _sqlConnection;
	}
}
