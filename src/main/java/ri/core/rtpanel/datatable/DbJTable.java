package ri.core.rtpanel.datatable;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import ri.core.tablemodel.JTableUtils;
import ri.core.util.RiAttributes;

// One of the three jTables of a DataTable (X1Top, X2Left or Y). Its cells are
//  drawn with the number format and the colors (RiAttributes) that the table
//  model gives for each cell; right mouse-clicks go to the DataTable's menus.
public class DbJTable extends JTable {
  private DataTable     _dataTable;
  private DbTableModel_ _dbModel;
  private boolean       _isLeftTable;

  public DbJTable(DataTable dataTable, DbTableModel_ model, int autoResizeMode, boolean isLeftTable) {
    super(model);
    _dataTable = dataTable;
    _dbModel = model;
    _isLeftTable = isLeftTable;
    setAutoResizeMode(autoResizeMode);
    setDefaultRenderer(Object.class, new DbCellRenderer());

    addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        // Only the right button goes to the DataTable's menus, and only while DOING_INTERNAL_MENUS
        // is set.
        if ( DataTable.DOING_INTERNAL_MENUS && e.getButton() == MouseEvent.BUTTON3 ) {
          // The left table has its own handler; the top and Y tables share the other one.
          if ( _isLeftTable ) {
            _dataTable.mouseRtClick_XLtable(e);
          } else {
            _dataTable.mouseRtClick_YTtables(e);
          }
        }
      }
    });
  }

  // Sizes each column to fit its header and contents.
  public void autoAdjustColumns() {
    int colCnt = getColumnCount();
    for ( int col=0; col<colCnt; col++ ) {
      int colWd = 0;
      try {
        // If the width cannot be measured, colWd stays 0 and the column gets the minimum.
        colWd = JTableUtils.calcMinColWidthFor(this,col);
      } catch ( Exception e ) {
      }
      // Minimum 30 plus 6 of padding. Example: a measured 50 gives 56, and 0 gives 36.
      colWd = Math.max(colWd,30) + 6;
      try {
        JTableUtils.setColumnWidth(this,col,colWd);
      } catch ( Exception e ) {
      }
    }
  }

  // A value formatted with the (sprintf style) format, when it is a number.
  private static Object formatValue(String fmt, Object value) {
    if ( fmt == null || !(value instanceof Number) ) {
      return value;
    }
    try {
      // A format that does not fit the value (such as %d for a Double) throws, and the raw value
      // is shown instead.
      return String.format(fmt,value);
    } catch ( Exception e ) {
      return value;
    }
  }

  private class DbCellRenderer extends DefaultTableCellRenderer {
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                   boolean hasFocus, int row, int col) {
      // The model is asked by model column, because view columns can be moved.
      int modelCol = convertColumnIndexToModel(col);
      String fmt = null;
      try {
        fmt = _dbModel.getNumberFormatStringFor(row,modelCol);
      } catch ( Exception e ) {
      }
      super.getTableCellRendererComponent(table,formatValue(fmt,value),isSelected,hasFocus,row,col);
      // Alignment follows the raw value, so numbers formatted into strings stay right-aligned.
      setHorizontalAlignment(value instanceof Number ? RIGHT : LEFT);

      // Selected cells keep the selection colors set by super.
      if ( ! isSelected ) {
        RiAttributes attr = null;
        try {
          attr = _dbModel.getRiAttributesFor(row,modelCol);
        } catch ( Exception e ) {
        }
        Color fg = attr == null ? null : attr.getForeground();
        Color bg = attr == null ? null : attr.getBackground();
        // Colors are set for every cell because this one renderer component is reused; otherwise
        // one cell's colors would carry into the next.
        setForeground(fg != null ? fg : table.getForeground());
        setBackground(bg != null ? bg : table.getBackground());
      }
      return this;
    }
  }
}
