/*
 * A non-modal dialog for editing one row of a JTableRlinda. Column 0 holds the entry type and is
 * shown in the combo box; the other columns map to text fields whose labels depend on that type.
 * Loading a row sets its type with override and fills the fields. "close" writes combo and fields
 * back to the model and regenerates the table's text area, while "remove" deletes the row. The
 * type can be picked only while the row is "none"; after that the combo is disabled and changes
 * are refused.
 */
package ri.core.rlinda.editor;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import ri.core.panel.Emit;
import ri.core.panel.PanelUtil;

public class RlindaRowEditor extends JDialog {

  private JTableRlinda _parentTable;

  private static final int TFLD_WIDTH = 10;
  /**
   * These values equal the combo item indexes, so a selected index is used directly as a type.
   */
  private static final int TYPE_NONE = 0;
  private static final int TYPE_TUPLE = 1;
  private static final int TYPE_RULE = 2;
  private static final int TYPE_FIND = 3;
  private static final int TYPE_SORT = 4;
  private static final int TYPE_FUNC = 5;
  private static final int TYPECNT = 6;

  private static final String STYPE_NONE = "none";
  private static final String STYPE_TUPLE = "tuple";
  private static final String STYPE_RULE = "rule";
  private static final String STYPE_FIND = "find";
  private static final String STYPE_SORT = "sort";
  private static final String STYPE_FUNC = "function";

  private JComboBox _cboxType = new JComboBox<String>(new String[] {STYPE_NONE, STYPE_TUPLE, STYPE_RULE, STYPE_FIND, STYPE_SORT, STYPE_FUNC});
  private ArrayList<JTextField> _listTflds = new ArrayList<JTextField>();
  private ArrayList<JLabel> _listLabels = new ArrayList<JLabel>();
  private JPanel _pnlC = new JPanel(new GridLayout(0, 2));
  /**
   * A value of -1 means no row is loaded; doApply and doRemove then do nothing.
   */
  private int _currentRow = -1;
  private int _currentType = TYPE_NONE;
  /**
   * Set while the code changes the combo selection itself, so the action listener does not feed
   * that change back into setTypeFor.
   */
  private boolean _disableCboxListener = false;

  public RlindaRowEditor(JTableRlinda parentTable)
    {
    // The dialog is non-modal and only hidden on close, so one instance is reused. Seven
    // label/field pairs exist before guiInit lays out the grid.
    super(PanelUtil.getFrameFor(parentTable), "Row Editor", false);
    _parentTable = parentTable;

    setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
    ensureTfldCnt(7);
    guiInit();

    pack();
    setLocationRelativeTo(parentTable);
    }



  private void guiInit() {

    // ensureTfldCnt has already added its pairs to _pnlC. Re-adding a component to the same Swing
    // container moves it to the end, so the type row ends up first in the grid.
    _pnlC.add(new JLabel("type"));
    _pnlC.add(_cboxType);

    for (int i = 0 ; i < _listLabels.size() ; i++)
      {
      JLabel lbl = (JLabel)_listLabels.get(i);
      switch (i)
        {
      // The first field is labelled "id"; the rest are labelled with their index.
      case 0:
        lbl.setText("id");
        break;

      default:
        lbl.setText(Integer.toString(i));
        break;
        }

      _pnlC.add(lbl);
      _pnlC.add(_listTflds.get(i));
      }

    JPanel pnlS = new JPanel();
    JButton butnClose = new JButton("close");
    JButton butnCancel = new JButton("cancel");
    JButton butnRemove = new JButton("remove");
    pnlS.add(butnClose);
    pnlS.add(butnCancel);
    pnlS.add(butnRemove);

    _cboxType.setToolTipText("Rlnda entry type");
    butnClose.setToolTipText("Close editor and update");
    butnCancel.setToolTipText("Close editor, dont save changes");
    butnRemove.setToolTipText("Remove this entire entry");

    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(_pnlC, BorderLayout.CENTER);
    getContentPane().add(pnlS, BorderLayout.SOUTH);




    butnClose.addActionListener(new ActionListener()
      {
      @Override
      public void actionPerformed(ActionEvent evt)
        {
        // Values are written back before hiding; cancel only hides, and its edits stay in the
        // fields until the next row is loaded.
        doApply();
        setVisible(false);
        }
      });
    
    
    butnCancel.addActionListener(new ActionListener()
      {
      @Override
      public void actionPerformed(ActionEvent evt)
        {
        setVisible(false);
        }
      });

    butnRemove.addActionListener(new ActionListener()
      {
      @Override
      public void actionPerformed(ActionEvent evt)
        {
        doRemove();
        }
      });

    _cboxType.addActionListener(new ActionListener()
      {
      @Override
      public void actionPerformed(ActionEvent evt)
        {
        if (_disableCboxListener)
          {
          return;
          }

        // A user choice goes through setTypeFor without override, so it takes effect only while
        // the row's type is still "none".
        setTypeFor(_cboxType.getSelectedIndex(), false);
        }
      });
    }



  private int getSelectedType()
    {
    int selType = _cboxType.getSelectedIndex();
    // An index outside 0..5, such as -1 when nothing is selected, counts as "none".
    if (selType < TYPE_NONE || selType > (TYPECNT - 1))
      {
      return TYPE_NONE;
      }

    return selType;
    }



  private String getStringForType(int type)
    {
    switch (type)
      {
      case TYPE_TUPLE : return STYPE_TUPLE;
      case TYPE_RULE : return STYPE_RULE;
      case TYPE_FIND : return STYPE_FIND;
      case TYPE_SORT : return STYPE_SORT;
      case TYPE_FUNC : return "func";

      default : return STYPE_NONE;
      }
    }



  private int getIntForType(String type)
    {
    // Matching is case-insensitive; null or an unknown word counts as "none".
    if (type == null)
      {
      return TYPE_NONE;
      }

    if (type.equalsIgnoreCase(STYPE_NONE))
      {
      return TYPE_NONE;
      }

    if (type.equalsIgnoreCase(STYPE_TUPLE))
      {
      return TYPE_TUPLE;
      }

    if (type.equalsIgnoreCase(STYPE_RULE))
      {
      return TYPE_RULE;
      }

    if (type.equalsIgnoreCase(STYPE_FIND))
      {
      return TYPE_FIND;
      }

    if (type.equalsIgnoreCase(STYPE_SORT))
      {
      return TYPE_SORT;
      }

    if (type.equalsIgnoreCase(STYPE_FUNC))
      {
      return TYPE_FUNC;
      }

    return TYPE_NONE;
    }




  private void setTypeFor(String editrTypeString, boolean override) {
    int editrType = getIntForType(editrTypeString);
    setTypeFor(editrType, override);
    }


  private void setTypeFor(int editrType, boolean override) {
    // With override, or while the type is "none", the requested type is adopted and selected
    // without re-entering the listener. Otherwise a differing type is refused with a message, for
    // example "Cannot change a tuple to rule", and the labels stay as they were.
    if (_currentType == TYPE_NONE || override) {
      _currentType = editrType;
      _disableCboxListener = true;
      _cboxType.setSelectedIndex(editrType);
      _disableCboxListener = false;
      }

    if (_currentType != editrType) {
      Emit.out("Cannot change a " + getStringForType(_currentType) + " to " + getStringForType(editrType));
      return;
      }

    // The combo stays enabled only while "none" is selected, so a type can be chosen once.
    _cboxType.setEnabled(getSelectedType() == TYPE_NONE);

    int colCnt = _parentTable.getColumnCount();
    switch (_currentType) {
      case TYPE_NONE:
        setFldNamesFrom("");
        break;

      case TYPE_TUPLE:
        // A tuple shows "table" and then the numbers 1 to colCnt-1. A rule uses the table's tuple
        // names, a find shows plain numbers, and sort and function use two fixed captions.
        setFldNamesFrom("table", 1, colCnt - 1);
        break;

      case TYPE_RULE:
        setFldNamesFrom(_parentTable.getTupleNames());
        break;

      case TYPE_FIND:
        setFldNamesFrom(1, colCnt - 1);
        break;

      case TYPE_SORT:
        setFldNamesFrom( new String[] {"ASC/DESC", "Column Name"});
        break;

      case TYPE_FUNC:
        setFldNamesFrom( new String[] {"name", "val"});
        break;

      default:
        break;
      }

    switch (editrType) {
      case TYPE_NONE: break;

      case TYPE_TUPLE: break;

      case TYPE_RULE: break;
      case TYPE_FIND: break;
      case TYPE_SORT: break;
      case TYPE_FUNC: break;

      default: break;
      }
    }



  public void setupFromTableRow(int row)
    {
    _currentRow = row;
    // A negative row is still recorded, so apply and remove then do nothing.
    if (row < 0)
      {
      return;
      }

    int colCnt = _parentTable.getColumnCount();
    // One field is needed per column after the type column.
    ensureTfldCnt(colCnt - 1);

    Object ob = _parentTable.getValueAt(row, 0);
    String s = (ob == null) ? "" : ob.toString();
    // Override applies the row's own type even if another type was shown for the previous row.
    setTypeFor(s, true);

    for (int i = 1 ; i < colCnt ; i++)
      {
      ob = _parentTable.getValueAt(row, i);
      s = (ob == null) ? "" : ob.toString();
      ((JTextField)_listTflds.get(i - 1)).setText(s);
      }
    }


  /**
   * Numbers the first cnt labels starting at iname and blanks the rest; for example, iname 1 and
   * cnt 3 give "1","2","3","",...
   */
  private void setFldNamesFrom(int iname, int cnt)
    {
    ensureTfldCnt(cnt);
    int i = 0;
    while (i < cnt)
      {
      _listLabels.get(i++).setText(Integer.toString(iname++));
      }

    while (i < _listLabels.size())
      {
      _listLabels.get(i++).setText("");
      }
    }

  private void setFldNamesFrom(String name, int iname, int cnt)
    {
    // One extra pair is reserved for the leading name label.
    ensureTfldCnt(cnt + 1);
    int i = 0;
    _listLabels.get(i++).setText(name);

    for (int j = 0 ; j < cnt ; j++)
      {
      _listLabels.get(i++).setText(Integer.toString(iname++));
      }

    while (i < _listLabels.size())
      {
      _listLabels.get(i++).setText("");
      }
    }


  private void setFldNamesFrom(String... names)
    {
    // A null array counts as no names, which blanks every label; this is how "none" clears them.
    int namesLen = (names == null) ? 0 : names.length;
    int labelsLen = (_listLabels == null) ? 0 : _listLabels.size();
    int maxcnt = Math.max(namesLen, labelsLen);
    ensureTfldCnt(maxcnt);

    // put names into Labels
    int i = 0;
    for (; i < namesLen ; i++)
      {
      _listLabels.get(i).setText(names[i]);
      }

    // clear the remaining Labels
    while (i < labelsLen)
      {
      _listLabels.get(i++).setText("");
      }
    }



  public void doApply() {
    if (_currentRow < 0) {
      return;
      }

    TableModelRlinda tmodel = (TableModelRlinda)_parentTable.getModel();
    Object ob;
    String s;

    ob = _cboxType.getSelectedItem();
    s = (ob == null) ? "" : ob.toString();

    // The combo's display text becomes column 0.
    tmodel.setValueAt(s, _currentRow, 0);

    int colCnt = tmodel.getColumnCount();
    // Field i-1 feeds column i, matching how setupFromTableRow filled them.
    for (int i = 1 ; i < colCnt ; i++) {
      s = ((JTextField)_listTflds.get(i - 1)).getText();
    if (s == null) {
      s = "";
      }

      _parentTable.setValueAt(s, _currentRow, i);
      }

    // Listeners are told that only this one row changed; the table's text form is then rebuilt
    // from the model.
    tmodel.fireRowsChanged(_currentRow, _currentRow);
    _parentTable.setTextAreaFromTable();
    }



  public void doRemove() {
    if (_currentRow < 0) {
      return;
      }

    TableModelRlinda tmodel = (TableModelRlinda)_parentTable.getModel();
    // After the row is removed the text is regenerated and the dialog hides.
    tmodel.removeRow(_currentRow, true);
    _parentTable.setTextAreaFromTable();
    setVisible(false);
    }



  public void setFromCurrentlySelectedRow()
    {
    setupFromTableRow(_parentTable.getSelectedRow());
    }




  /**
   * Only ever adds label/field pairs, never removes them, so both lists stay the same length.
   * Extra pairs beyond the current need are left with blank labels.
   */
  private void ensureTfldCnt(int minVal) {
    int cnt = _listTflds.size();
    if (minVal < cnt) {
      return;
      }

    for (int i = cnt ; i < minVal ; i++) {
      JLabel lbl = new JLabel();
      JTextField tfld = new JTextField(TFLD_WIDTH);
      _listLabels.add(lbl);
      _listTflds.add(tfld);
      _pnlC.add(lbl);
      _pnlC.add(tfld);
      }

    _pnlC.revalidate();
    }
  }
