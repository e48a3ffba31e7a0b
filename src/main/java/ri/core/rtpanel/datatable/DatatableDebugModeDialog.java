/*
 * Non-modal dialog with eight checkboxes, "Show" options on the left and "For" targets on the
 * right, mirrored onto the static debug flags of DbTableModel_. Opening it copies the current
 * flags into the boxes. Any box change writes all eight flags back through one shared listener, so
 * boxes and flags stay in step while the dialog is open. Close only hides the dialog, so the same
 * instance can be shown again.
 */
package ri.core.rtpanel.datatable;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import ri.core.panel.PanelUtil;

// Toggles the debug settings of the DataTable's table models (DbTableModel_).
public class DatatableDebugModeDialog extends JDialog {
  /**
   * The first four choose what debug output is shown; the last four, in the "For" panel, choose
   * which table parts it applies to.
   */
  private JCheckBox _chkTimings = new JCheckBox("Show timings");
  private JCheckBox _chkQueries = new JCheckBox("Show queries");
  private JCheckBox _chkRlinda  = new JCheckBox("Show Rlinda");
  private JCheckBox _chkResults = new JCheckBox("Show results");
  private JCheckBox _chkXT      = new JCheckBox("X1Top");
  private JCheckBox _chkXL      = new JCheckBox("X2Left");
  private JCheckBox _chkY       = new JCheckBox("Y");
  private JCheckBox _chkRC      = new JCheckBox("Rows/Columns");

  public DatatableDebugModeDialog(DataTable dataTable) {
    // The owner is the frame holding the data table, and false makes the dialog modeless, so the
    // table stays usable while the dialog is open.
    super(PanelUtil.getFrameFor(dataTable), "DataTable Debug Options", false);
    guiInit();
    setLocationRelativeTo(dataTable);
    pack();
  }

  private void guiInit() {
    // Zero rows and one column stack the boxes vertically, however many there are.
    JPanel pnlShow = new JPanel(new GridLayout(0,1));
    pnlShow.setBorder(new TitledBorder("Show"));
    pnlShow.add(_chkTimings);
    pnlShow.add(_chkQueries);
    pnlShow.add(_chkRlinda);
    pnlShow.add(_chkResults);

    JPanel pnlFor = new JPanel(new GridLayout(0,1));
    pnlFor.setBorder(new TitledBorder("For"));
    pnlFor.add(_chkXT);
    pnlFor.add(_chkXL);
    pnlFor.add(_chkY);
    pnlFor.add(_chkRC);

    // One row and zero columns put the "Show" and "For" panels side by side.
    JPanel pnlC = new JPanel(new GridLayout(1,0));
    pnlC.add(pnlShow);
    pnlC.add(pnlFor);

    JButton butnClose = new JButton("Close");
    JPanel pnlS = new JPanel();
    pnlS.add(butnClose);

    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(pnlC,BorderLayout.CENTER);
    getContentPane().add(pnlS,BorderLayout.SOUTH);

    // Every flag is copied from its box, not only the clicked one, which lets one listener serve
    // all eight; a flag changed elsewhere while the dialog is open is overwritten on the next
    // click.
    ActionListener listener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        DbTableModel_.setShowTimings(_chkTimings.isSelected());
        DbTableModel_.setShowQueries(_chkQueries.isSelected());
        DbTableModel_.setShowRlinda(_chkRlinda.isSelected());
        DbTableModel_.setShowResults(_chkResults.isSelected());
        DbTableModel_.setDebugXT(_chkXT.isSelected());
        DbTableModel_.setDebugXL(_chkXL.isSelected());
        DbTableModel_.setDebugY(_chkY.isSelected());
        DbTableModel_.setDebugRC(_chkRC.isSelected());
      }
    };
    _chkTimings.addActionListener(listener);
    _chkQueries.addActionListener(listener);
    _chkRlinda.addActionListener(listener);
    _chkResults.addActionListener(listener);
    _chkXT.addActionListener(listener);
    _chkXL.addActionListener(listener);
    _chkY.addActionListener(listener);
    _chkRC.addActionListener(listener);

    butnClose.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // This goes through the override below with false, so the boxes are not refreshed on
        // hiding.
        setVisible(false);
      }
    });
  }

  // Shows the current settings each time the dialog opens.
  @Override
  public void setVisible(boolean b) {
    // Only showing refreshes the boxes, because the flags can change while the dialog is hidden.
    if ( b ) {
      _chkTimings.setSelected(DbTableModel_.getShowTimings());
      _chkQueries.setSelected(DbTableModel_.getShowQueries());
      _chkRlinda.setSelected(DbTableModel_.getShowRlinda());
      _chkResults.setSelected(DbTableModel_.getShowResults());
      _chkXT.setSelected(DbTableModel_.getDebugXT());
      _chkXL.setSelected(DbTableModel_.getDebugXL());
      _chkY.setSelected(DbTableModel_.getDebugY());
      _chkRC.setSelected(DbTableModel_.getDebugRC());
    }
    super.setVisible(b);
  }
}
