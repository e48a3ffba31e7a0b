package ri.core.tablemodel;

import javax.swing.table.TableModel;

/** A TableModel whose rows are shown through an index array that a sort reorders. */
public interface SortableTableModel extends TableModel {

	public void sortByColumn(int col, boolean ascending);

	public int[] getIndexes();
}
