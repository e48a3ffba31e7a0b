package ri.core.tablemodel;

import static org.junit.Assert.assertArrayEquals;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import org.junit.Test;

public class SortableTableTest {

	private static Object[] column(JTable t, int col) {
		Object[] oa = new Object[t.getRowCount()];
		for (int i = 0; i < oa.length; i++) { oa[i] = t.getValueAt(i, col); }
		return oa;
	}

	private static void clickHeader(JTableHeader header, int col) {
		Rectangle r = header.getHeaderRect(col);
		long now = System.currentTimeMillis();
		header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_PRESSED, now, 0, r.x + 5, r.y + 5, 1, false, MouseEvent.BUTTON1));
		header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_RELEASED, now, 0, r.x + 5, r.y + 5, 1, false, MouseEvent.BUTTON1));
	}

	// a header click sorts the rows by that column, a second click reverses them; rows stay whole
	@Test
	public void headerClickSortsThenReverses() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			RiTableModel model = new RiTableModel(2);
			model.setColumnNames(new String[] { "name", "value" }, false);
			Object[][] rows = { { "b", 10 }, { "c", 2 }, { "a", 33 } };
			for (int i = 0; i < rows.length; i++) {
				model.setValueAt(rows[i][0], i, 0, true);
				model.setValueAt(rows[i][1], i, 1, true);
			}
			JTable table = new JTable(model);
			table.setSize(300, 100);
			JTableHeader header = table.getTableHeader();
			header.setSize(300, 20);
			SortButtonRenderer renderer = new SortButtonRenderer();
			header.addMouseListener(new HeaderListener_SortWithMultiSelection(table, header, renderer, true));
			for (int i = 0; i < 2; i++) { table.getColumnModel().getColumn(i).setHeaderRenderer(renderer); }

			clickHeader(header, 1);
			assertArrayEquals(new Object[] { 2, 10, 33 }, column(table, 1));
			assertArrayEquals(new Object[] { "c", "b", "a" }, column(table, 0));
			clickHeader(header, 1);
			assertArrayEquals(new Object[] { 33, 10, 2 }, column(table, 1));
			clickHeader(header, 0);
			assertArrayEquals(new Object[] { "a", "b", "c" }, column(table, 0));
			assertArrayEquals(new Object[] { 33, 10, 2 }, column(table, 1));
		});
	}
}
