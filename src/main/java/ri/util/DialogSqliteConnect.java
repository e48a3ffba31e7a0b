/*
 * Modal Swing dialog that asks for an SQLite database file name in an editable combo box and, on
 * OK, opens a connection through DbaseUtil.doConnectToSqlite, keeping the connection and name for
 * later callers. The constructor builds the GUI, positions the dialog and records itself as the
 * static instance. OK and Cancel both dispose the dialog; isCancelled tells which was pressed.
 * disconnect closes the held connection and clears both fields.
 */
package ri.util;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ri.core.panel.Emit;

/**
* Dialog GUI for SQLite database connection parameters.
**/
public class DialogSqliteConnect extends JDialog {

  /**
   * Set by the most recent constructor call; null until a dialog has been built.
   */
  private static DialogSqliteConnect _instance = null;

  private Connection _currentConnection = null;
  private String     _currentDbName     = null;

  /**
   * Editable; at start the first model item, if any, is selected.
   */
  private PComboBox2 _tfldDbs   = new PComboBox2 (
    getClass(), "asdcdbs", 10, "trial.sqlite");

  /**
   * Starts true, so closing the window without pressing a button reads as cancelled.
   */
  private boolean _cancelled = true;

  /**
  * 1-arg constructor (modal dialog).
  * The connection is made when the user presses OK.
  * @param parent (or null for default)
  */
  public DialogSqliteConnect(Frame parent) {
    // Modal, so showing the dialog blocks the caller until OK or Cancel disposes it.
    super(parent, "SQLite Connect", true);
    guiInit();
    pack();
    if (parent != null) {
      setLocationRelativeTo(parent);
    }
    else {
      setLocation(20,200);
    }
    _instance = this;
  }


  public static DialogSqliteConnect instance() { return _instance; }


  private void guiInit() {

    _tfldDbs.setToolTipText("Name (i.e. filename) of SQLite database");

    JPanel pnl4 = new JPanel();
    pnl4.add(new JLabel ("Database Name:"));
    pnl4.add(_tfldDbs);

    Box pnlC = new Box(BoxLayout.Y_AXIS);
    pnlC.add(pnl4);

    JButton butnOk     = new JButton("OK");
    JButton butnCancel = new JButton("Cancel");
  
    JPanel pnlS = new JPanel();
    pnlS.add(butnOk);
    pnlS.add(butnCancel);
  
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(pnlC,       BorderLayout.CENTER);
    getContentPane().add(pnlS,       BorderLayout.SOUTH);

    butnOk    .addActionListener (
      new ActionListener() {
        public void actionPerformed (ActionEvent ev) { doOk(); }
      });
    butnCancel.addActionListener (
      new ActionListener() {
        public void actionPerformed (ActionEvent ev) { doCancel(); }
      });
  }


  private void doOk() {
    // Cleared before connecting, so a failed connect still reads as not cancelled; callers should
    // check getConnection as well.
    _cancelled = false;
    String dbName =  _tfldDbs.getText();

    try {
      // On an exception both fields keep their earlier values.
      _currentConnection = doConnectTo(dbName, true);
      _currentDbName     = dbName;
      Emit.out("Successful Connection to ["+dbName+']');
    }
    catch (ClassNotFoundException e) {
      Emit.out("**Error: JDBC driver not found: "+e);
    }
    catch (SQLException e) {
      Emit.out("Error connecting to database "+dbName+": "+e);
    }
    // Disposed whether or not the connection succeeded.
    dispose();
  }


  private void doCancel() {
    _cancelled = true;
    dispose();
  }


  public boolean isCancelled() {
    return (_cancelled);
  }


  public void disconnect() {
    // Any exception is only logged, including when no connection is held; both fields are cleared
    // either way.
    try {
      _currentConnection.close();
      Emit.out("Connection to database "+_currentDbName+" closed.");
    }
    catch (Exception e) {
      Emit.out("**Error closing connection "+_currentDbName+": "+e);
    }
    _currentConnection = null;
    _currentDbName     = null;
  }


  public Connection getConnection() {
    return (_currentConnection);
  }


  public String getDbaseName() {
    return (_currentDbName);
  }


  /**
  * Convenience method just passes through to DbaseUtil.
  */
  public static Connection doConnectTo(String dbName, boolean verbose)
      throws SQLException,ClassNotFoundException {
    return (DbaseUtil.doConnectToSqlite(dbName, verbose));
  }


}
