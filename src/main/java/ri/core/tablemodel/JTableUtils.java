package ri.core.tablemodel;

import java.awt.Component;
import java.awt.FontMetrics;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/** Column-width helpers for JTables. */
public class JTableUtils {

	private JTableUtils() {
	}

	/** The widest preferred width of the column's header and cells, in pixels. */
	public static int calcMinColWidthFor(JTable table, int col) {
		TableColumn column = table.getColumnModel().getColumn(col);
		TableCellRenderer hr = column.getHeaderRenderer();
		if (hr == null && table.getTableHeader() != null) { hr = table.getTableHeader().getDefaultRenderer(); }
		int width = 0;
		if (hr != null) {
			Component c = hr.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, -1, col);
			width = c.getPreferredSize().width;
		}
		for (int row = 0, n = table.getRowCount(); row < n; row++) {
			Component c = table.prepareRenderer(table.getCellRenderer(row, col), row, col);
			width = Math.max(width, c.getPreferredSize().width);
		}
		return width;
	}

	public static void setColumnWidth(JTable table, int col, int width) {
		TableColumn column = table.getColumnModel().getColumn(col);
		column.setPreferredWidth(width);
		column.setWidth(width);
	}

	/** Quick sizing by text length: the longest header/cell text (at least minChars characters) plus padding pixels. */
	public static void autoResizeColumn(JTable table, int col, int minChars, int padding) {
		int chars = minChars;
		Object hv = table.getColumnModel().getColumn(col).getHeaderValue();
		if (hv != null) { chars = Math.max(chars, hv.toString().length()); }
		for (int row = 0, n = table.getRowCount(); row < n; row++) {
			Object v = table.getValueAt(row, col);
			if (v != null) { chars = Math.max(chars, v.toString().length()); }
		}
		FontMetrics fm = table.getFontMetrics(table.getFont());
		setColumnWidth(table, col, chars * fm.charWidth('m') * 3 / 4 + padding);
	}

	/** Sizing by the rendered header and cells, plus padding pixels, at least minWidth. */
	public static void autoResizeColumn_precise(JTable table, int col, int padding, int minWidth) {
		setColumnWidth(table, col, Math.max(minWidth, calcMinColWidthFor(table, col) + padding));
	}
}
