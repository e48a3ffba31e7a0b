package ri.core.tablemodel;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Sorts a SortableTableModel by one column: reorders the model's index array
 * (the shown rows) by the values of that column; rows with equal values keep their order.
 */
public class TableColumnQuickSort {
	private SortableTableModel _model;

	public TableColumnQuickSort(SortableTableModel model) {
		_model = model;
	}

	public void sort(int col, boolean ascending) {
		int[] indexes = _model.getIndexes();
		int n = indexes.length;
		if (col < 0 || col >= _model.getColumnCount()) { return; }

		// pair each shown row's value with its stored row, sort the pairs
		Object[][] pairs = new Object[n][];
		for (int i = 0; i < n; i++) {
			pairs[i] = new Object[] { _model.getValueAt(i, col), Integer.valueOf(indexes[i]) };
		}
		Comparator<Object[]> cmp = new Comparator<Object[]>() {
			public int compare(Object[] a, Object[] b) { return compareValues(a[0], b[0]); }
		};
		Arrays.sort(pairs, ascending ? cmp : cmp.reversed());
		for (int i = 0; i < n; i++) {
			indexes[i] = ((Integer)pairs[i][1]).intValue();
		}
	}

	// nulls first; numbers by value; same-class Comparables by compareTo; else by text
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compareValues(Object o1, Object o2) {
		if (o1 == null) { return (o2 == null) ? 0 : -1; }
		if (o2 == null) { return 1; }
		if (o1 instanceof Number && o2 instanceof Number) {
			return Double.compare(((Number)o1).doubleValue(), ((Number)o2).doubleValue());
		}
		if (o1 instanceof Comparable && o1.getClass() == o2.getClass()) {
			return ((Comparable)o1).compareTo(o2);
		}
		return o1.toString().compareTo(o2.toString());
	}
}
