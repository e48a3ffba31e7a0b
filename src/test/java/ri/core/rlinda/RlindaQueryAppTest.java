/*
 * Runs the query editor against a small SQLite table of part ids and pass/fail results, all on the
 * Swing event thread. setUp fills the table and builds one RlindaQueryApp that every test shares,
 * together with the connection. Each test starts by setting its own Rlinda text, so it does not
 * depend on what an earlier test left in the editor. The tests check the generated SQL, the rows
 * in the results table and their order after sorting, the table and text views of the same Rlinda,
 * undo from the history dialog, loading an example from a file, and parse errors.
 */
package ri.core.rlinda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ri.core.panel.Emit;
import ri.core.rlinda.editor.JTableRlinda;
import ri.core.rlinda.editor.QueryActionHistoryDialog;
import ri.core.rlinda.editor.QueryActionSet;
import ri.core.rlinda.editor.RlindaEditPanels;
import ri.core.rlinda.editor.QueryResultsTable;
import ri.core.tablemodel.RiTableModel;

public class RlindaQueryAppTest {

	/**
	 * Holds the database file for the whole class; JUnit deletes it after tearDown.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Built once on the event thread and shared by every test, so each test must set its own text
	 * before it queries.
	 */
	private static RlindaQueryApp app;
	private static Connection conn;

	/**
	 * Both rules bind the same ?eventId, which pairs each entity's PART_ID with its PF value: p3
	 * PASS, p1 FAIL, p2 PASS, p4 FAIL.
	 */
	private static final String PARTS =
		"find=~parts~?part~?result\n" +
		"tuple=~source~cylazo1.entityId~cylazo1.indexId~cylazo1.name~cylazo1.value\n" +
		"rule=~r1~source~?eventId~_~PART_ID~?part\n" +
		"rule=~r1~source~?eventId~_~PF~?result\n";
	/**
	 * Sorts on the part column in descending order, so a query gives p4, p3, p2, p1.
	 */
	private static final String SORT_DESC = "function=~f1~sort~DESC~part\n";

	@BeforeClass
	public static void setUp() throws Exception {
		File db = tmp.newFile("parts.cylazo");
		conn = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
		Statement st = conn.createStatement();
		// Each inserted row sets entityId, name and value only; sequence, value2 and the defaults
		// are filled by SQLite.
		st.execute("CREATE TABLE cylazo1(sequence integer PRIMARY KEY, entityId integer, indexId integer DEFAULT 0, name TEXT DEFAULT R, value none, value2 TEXT)");
		PreparedStatement ps = conn.prepareStatement("INSERT INTO cylazo1(entityId,indexId,name,value) VALUES(?,0,?,?)");
		// Two rows per entity, one PART_ID and one PF, for four entities in total, so a full query
		// returns four rows.
		Object[][] rows = { { 1, "PART_ID", "p3" }, { 1, "PF", "PASS" }, { 2, "PART_ID", "p1" }, { 2, "PF", "FAIL" },
			{ 3, "PART_ID", "p2" }, { 3, "PF", "PASS" }, { 4, "PART_ID", "p4" }, { 4, "PF", "FAIL" } };
		for (Object[] r : rows) {
			// Only the three changing values are bound; indexId is written as the literal 0 in the
			// INSERT.
			for (int i = 0; i < 3; i++) { ps.setObject(i + 1, r[i]); }
			ps.execute();
		}
		// The app is built on the event thread and assigned before invokeAndWait returns, so every
		// test sees it set.
		SwingUtilities.invokeAndWait(() -> app = new RlindaQueryApp(false));
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// All windows are disposed before the connection is closed, so no view is still using it.
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) { w.dispose(); }
		});
		conn.close();
	}

	private interface EdtBlock { void run() throws Exception; }

	/**
	 * Runs the block on the event thread and rethrows its Exception or AssertionError on the test
	 * thread. Without this, invokeAndWait would wrap any failure in InvocationTargetException. An
	 * assertion failure is rethrown before an exception.
	 */
	private static void onEdt(EdtBlock b) throws Exception {
		Exception[] ex = new Exception[1];
		AssertionError[] ae = new AssertionError[1];
		SwingUtilities.invokeAndWait(() -> {
			try { b.run(); } catch (Exception e) { ex[0] = e; } catch (AssertionError e) { ae[0] = e; }
		});
		if (ae[0] != null) { throw ae[0]; }
		if (ex[0] != null) { throw ex[0]; }
	}

	/**
	 * Depth-first search that returns the first match or null. A non-null text casts the match to
	 * AbstractButton, so text may only be given when cls is a button type.
	 */
	private static <T> T find(Container c, Class<T> cls, String text) {
		for (Component co : c.getComponents()) {
			if (cls.isInstance(co) && (text == null || text.equals(((AbstractButton)co).getText()))) { return cls.cast(co); }
			if (co instanceof Container) {
				T t = find((Container)co, cls, text);
				if (t != null) { return t; }
			}
		}
		return null;
	}

	/**
	 * JTable.getValueAt takes view row indices, so the array follows the current sort order and
	 * not the model's.
	 */
	private static Object[] column(JTable t, int col) {
		Object[] oa = new Object[t.getRowCount()];
		for (int i = 0; i < oa.length; i++) { oa[i] = t.getValueAt(i, col); }
		return oa;
	}

	/**
	 * Sends a press and a release 5 pixels inside the column's header rectangle, as a single left
	 * click would.
	 */
	private static void clickHeader(JTableHeader header, int col) {
		Rectangle r = header.getHeaderRect(col);
		header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_PRESSED, 0, 0, r.x + 5, r.y + 5, 1, false, MouseEvent.BUTTON1));
		header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_RELEASED, 0, 0, r.x + 5, r.y + 5, 1, false, MouseEvent.BUTTON1));
	}

	// a tuple and rules give SQL; running it shows the rows in the sort line's order; header clicks sort them
	@Test
	public void queryShowsSortedRowsAndHeaderClickSorts() throws Exception {
		onEdt(() -> {
			RlindaEditPanels panels = app.rlindaEditPanels();
			panels.setText(PARTS + SORT_DESC);
			// Setting the text is enough to generate the SQL; no query has run yet.
			assertTrue(panels.getSqlText().startsWith("SELECT"));
			panels.doQuery(conn, true);
			QueryResultsTable results = panels.getQueryResultsTable();
			assertArrayEquals(new Object[] { "p4", "p3", "p2", "p1" }, column(results, 0));

			// The table and header are given sizes first, so the columns have widths and
			// getHeaderRect gives a real area to click.
			results.setSize(400, 200);
			results.getTableHeader().setSize(400, 20);
			// Starting from FAIL, PASS, PASS, FAIL (the result column in descending part order),
			// the first click sorts ascending and the second sorts descending.
			clickHeader(results.getTableHeader(), 1);
			assertArrayEquals(new Object[] { "FAIL", "FAIL", "PASS", "PASS" }, column(results, 1));
			clickHeader(results.getTableHeader(), 1);
			assertArrayEquals(new Object[] { "PASS", "PASS", "FAIL", "FAIL" }, column(results, 1));
		});
	}

	// an edit in the table view is the same Rlinda the text view shows
	@Test
	public void tableViewEditsTheSameRlinda() throws Exception {
		onEdt(() -> {
			RlindaEditPanels panels = app.rlindaEditPanels();
			panels.setText(PARTS);
			panels.setSelectedTab("table");
			// Row 3 is the fourth text line, the PF rule. Column 6 is its seventh field, which
			// holds ?result.
			JTableRlinda table = find(panels, JTableRlinda.class, null);
			assertEquals("?result", table.getValueAt(3, 6));
			table.setValueAt("FAIL", 3, 6);
			panels.setSelectedTab("text");
			// The edited cell is carried back into the text view, as the seventh field of that
			// rule line.
			assertTrue(panels.getText().contains("rule=~r1~source~?eventId~_~PF~FAIL"));
		});
	}

	// the undo history dialog puts back an earlier Rlinda and its results
	@Test
	public void historyDialogUndoPutsBackEarlierQuery() throws Exception {
		onEdt(() -> {
			RlindaEditPanels panels = app.rlindaEditPanels();
			panels.setText(PARTS + SORT_DESC);
			panels.doQuery(conn, true);
			// The model's values, read after the sorted query, are stored in the history entry
			// beside a RlindaSet parsed from the same cleaned text.
			RiTableModel model = (RiTableModel)panels.getQueryResultsTable().getModel();
			QueryActionSet entry = new QueryActionSet(null, new RlindaSet(RlindaSet.cleanRlindaText(PARTS + SORT_DESC)),
				null, null, model.getAllValues(), new int[0], new int[0]);
			panels.getActionHistoryStack().push(entry, true);

			// Replacing the text and clearing the results means the checks below can only pass if
			// undo restores both.
			panels.setText("sql=~SELECT 1");
			panels.clearQueryResults();

			QueryActionHistoryDialog dialog = new QueryActionHistoryDialog(app, panels.getActionHistoryStack());
			JList<?> list = find(dialog.getContentPane(), JList.class, null);
			// Index 0 selects the entry pushed above. Undo then puts back its Rlinda text and its
			// stored rows.
			list.setSelectedIndex(0);
			find(dialog.getContentPane(), AbstractButton.class, "undo").doClick();
			dialog.dispose();

			assertTrue(panels.getText().contains("rule=~r1~source~?eventId~_~PF~?result"));
			assertArrayEquals(new Object[] { "p4", "p3", "p2", "p1" }, column(panels.getQueryResultsTable(), 0));
		});
	}

	// choosing an example from tupleExamples.txt puts its Rlinda in the editor
	@Test
	public void ruleExampleFromExamplesFile() throws Exception {
		onEdt(() -> {
			app.setRuleExamples("tupleExamples.txt");
			JTree tree = find(app.getContentPane(), JTree.class, null);
			// getRowCount is read again on each pass, so rows that appear when a node is expanded
			// are expanded too.
			for (int i = 0; i < tree.getRowCount(); i++) { tree.expandRow(i); }
			int row = -1;
			for (int i = 0; i < tree.getRowCount(); i++) {
				// If more than one row matches, the last one wins.
				if (tree.getPathForRow(i).getLastPathComponent().toString().trim().equals("Failing parts")) { row = i; }
			}
			if (row < 0) { fail("no 'Failing parts' example"); }
			tree.setSelectionRow(row);
			Rectangle r = tree.getRowBounds(row);
			// The example is loaded by a click inside the row's bounds. Selecting the row alone is
			// not treated as choosing it.
			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 2, r.y + 2, 1, false, MouseEvent.BUTTON1));

			RlindaEditPanels panels = app.rlindaEditPanels();
			assertTrue(panels.getText().contains("rule=~r1~source~?eventId~_~PF~FAIL"));
			panels.doQuery(conn, true);
			// The example's rule fixes PF to FAIL, so only entities 2 and 4 (p1 and p4) match.
			assertEquals(2, panels.getQueryResultsTable().getRowCount());
		});
	}

	// a line the parser rejects: its error is shown and no earlier SQL is left to be run
	@Test
	public void parseErrorShownAndNothingRun() throws Exception {
		onEdt(() -> {
			RlindaEditPanels panels = app.rlindaEditPanels();
			panels.setText(PARTS);
			assertTrue(panels.getSqlText().startsWith("SELECT"));
			// A rule with only a name has too few fields. The SQL from the valid text just before
			// must not remain.
			panels.setText(PARTS + "rule=~r2\n");
			assertFalse(panels.getSqlText().contains("SELECT"));
		});
		// A second event-thread task runs only after everything the first one queued, so the error
		// message has been written by the time the text area is read.
		onEdt(() -> assertTrue(Emit.getTextArea().getText().contains("Insufficient parameters for a rule")));
	}

	// each tuple's rules get their own table alias; a rule with a function and no find line still gives SQL
	@Test
	public void sqlForThreeTuplesAndForNoFindLine() throws Exception {
		onEdt(() -> {
			RlindaEditPanels panels = app.rlindaEditPanels();
			panels.setText("find=~x~?a~?b~?c\n"
				+ "tuple=~t1~cylazo1.entityId~cylazo1.name~cylazo1.value\n"
				+ "tuple=~t2~cylazo1.entityId~cylazo1.name~cylazo1.value\n"
				+ "tuple=~t3~cylazo1.entityId~cylazo1.name~cylazo1.value\n"
				+ "rule=~r1~t1~_~PART_ID~?a\n"
				+ "rule=~r2~t2~_~PF~?b\n"
				+ "rule=~r3~t3~_~PART_ID~?c\n");
			// Tuples t1, t2 and t3 get aliases n0, n1 and n2, so r3's PART_ID condition is joined
			// on n2.
			assertTrue(panels.getSqlText(), panels.getSqlText().contains("JOIN cylazo1 n2 ON n2.name='PART_ID'"));
			panels.setText("tuple=~source~cylazo1.entityId~cylazo1.indexId~cylazo1.name~cylazo1.value\n"
				+ "rule=~r1~source~?eventId~_~PART_ID~#pv\n"
				+ "function=~pv~<~5\n");
			// The #pv field points to the function pv, whose '<' and 5 become a condition on the
			// value column of the only tuple, n0.
			assertTrue(panels.getSqlText(), panels.getSqlText().contains("n0.value < 5"));
		});
	}
}
