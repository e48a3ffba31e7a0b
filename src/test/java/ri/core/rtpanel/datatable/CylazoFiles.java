package ri.core.rtpanel.datatable;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import ri.core.panel.PComboBox2;
import ri.core.rtpanel.WhiteboardApp;
import ri.core.rtpanel.viewer.AppFromDbase;

/**
 * Test data: cylazo files (table cylazo1) with tests (rows), part events (columns), their
 * results, and two stored app scripts ("default view" and "default csv view"); plus Swing look-ups.
 */
public class CylazoFiles
{
	/**
	 * This is the number of test rows. Tests use entity ids 101..103.
	 */
	public static final int TESTS = 3;

	/** The stored view: a DatatableRlinda over cylazo1, refreshed on the testplanChanged / testdataChanged SMs */
	public static final String SCRIPT =
		"^+toppane+identifier=top+type=viewModel+windowSize=100@100+label=Narrow"
		+ "^+subpane+class=DatatableRlinda+owner=top+frameRatio=0@100;100@0+identifier=10+maintable=cylazo1+numColumns=10"
		+ "+visRows=RESULT_ORDER+visCols=PART_RESULT_EVENT_ORDER+schemaChannel=testplanChanged+updateChannel=testdataChanged"
		+ "^+subpane+class=DataBaseView+owner=10+type=x2Left+identifier=10_x2Left+frameRatio=0@100;10@0"
		+ "+function=~f1~sort~ASC~visRows"
		+ "+tuple=~source~cylazo1.entityId~cylazo1.indexId~cylazo1.name~cylazo1.value"
		+ "+rule=~left~source~?testId~0~RESULT_ORDER~#visRows"
		+ "+rule=~left~source~?testId~0~RESULT_NUMBER~?col1"
		+ "+rule=~left~source~?testId~0~RESULT_NAME~?col2"
		+ "+columnTitles=~Test Num~name"
		+ "+find=~left~?col1~?col2~#visRows"
		+ "^+subpane+class=DataBaseView+owner=10+type=x1Top+identifier=10_x1Top+frameRatio=0@100;100@90"
		+ "+function=~f1~sort~ASC~visCols"
		+ "+columnTitles=~device~result"
		+ "+find=~top~?col1~?col2~#visCols"
		+ "+tuple=~source~cylazo1.entityId~cylazo1.name~cylazo1.value"
		+ "+rule=~top~source~?eventId~PART_RESULT_EVENT_ORDER~#visCols"
		+ "+rule=~top~source~?eventId~PART_ID~?col1"
		+ "+rule=~top~source~?eventId~PF~?col2"
		+ "^+subpane+class=DataBaseView+owner=10+type=y+identifier=10_y+frameRatio=10@90;100@0"
		+ "+columnTitles=data+display=data+alignX1=eventId+alignX2=testId+format=%.3f"
		+ "+find=~mid~?data~?eventId~?testId~#visRows~#visCols"
		+ "+tuple=~source~cylazo1.entityId~cylazo1.indexId~cylazo1.name~cylazo1.value"
		+ "+rule=~data~source~?eventId~?testId~R~?data"
		+ "+rule=~data~source~?eventId~_~PART_RESULT_EVENT_ORDER~#visCols"
		+ "+rule=~data~source~?testId~_~RESULT_ORDER~#visRows"
		+ "^+command=createView";

	/** The result of test t (1..) on part p (1..) */
	public static double result(int t, int p)
	{
		// Example: result(3, 2) = 32.25. Values stay distinct while p < 10.
		return t * 10 + p + 0.25;
	}

	/** A cylazo file with TESTS tests, 'parts' part events and the stored apps */
	public static File make(File dir, String name, int parts) throws Exception
	{
		File f = new File(dir, name);
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + f.getPath()))
		{
			c.createStatement().execute("CREATE TABLE cylazo1(sequence integer PRIMARY KEY, entityId integer, "
					+ "indexId integer DEFAULT 0, name TEXT DEFAULT R, value none, value2 TEXT)");
			for (int t = 1; t <= TESTS; t++)
			{
				// Entity ids are 100+t for tests, 200+p for part events and 50, 51 for the stored
				// apps. The ranges do not overlap.
				insert(c, 100 + t, 0, "ENTITY_TYPE", "RESULT_INFO");
				insert(c, 100 + t, 0, "RESULT_ORDER", t);
				insert(c, 100 + t, 0, "RESULT_NUMBER", 1000 + t);
				insert(c, 100 + t, 0, "RESULT_NAME", "test" + t);
			}
			for (int p = 1; p <= parts; p++)
				addPart(c, p);
			// Both stored apps carry the same SCRIPT and differ only in name and description.
			for (int a = 0; a < 2; a++)
			{
				insert(c, 50 + a, 0, "ENTITY_TYPE", "VISUALIZATION");
				insert(c, 50 + a, 0, "NAME", a == 0 ? "narrow" : "csv");
				insert(c, 50 + a, 0, "DESCRIPTION", a == 0 ? "default view" : "default csv view");
				insert(c, 50 + a, 0, "script", SCRIPT);
			}
		}
		return f;
	}

	/** Adds part event p (with its results) to the file */
	public static void addPart(File f, int p) throws Exception
	{
		// This opens its own connection, so a part can be added to a file an app already shows.
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + f.getPath()))
		{
			addPart(c, p);
		}
	}

	/** Renames test t */
	public static void renameTest(File f, int t, String name) throws Exception
	{
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + f.getPath()))
		{
			// Only the RESULT_NAME row of test entity 100+t changes.
			PreparedStatement ps = c.prepareStatement("UPDATE cylazo1 SET value=? WHERE entityId=? AND name='RESULT_NAME'");
			ps.setString(1, name);
			ps.setInt(2, 100 + t);
			ps.executeUpdate();
		}
	}

	private static void addPart(Connection c, int p) throws Exception
	{
		insert(c, 200 + p, 0, "ENTITY_TYPE", "PART_RESULT_EVENT");
		insert(c, 200 + p, 0, "PART_RESULT_EVENT_ORDER", p);
		insert(c, 200 + p, 0, "PART_ID", "part" + p);
		// Odd parts get "P", even parts get "F".
		insert(c, 200 + p, 0, "PF", (p % 2 == 0) ? "F" : "P");
		for (int t = 1; t <= TESTS; t++)
			insert(c, 200 + p, 100 + t, "R", result(t, p));
	}

	private static void insert(Connection c, int eid, int ndx, String name, Object value) throws Exception
	{
		PreparedStatement ps = c.prepareStatement("INSERT INTO cylazo1(entityId, indexId, name, value) VALUES (?,?,?,?)");
		ps.setInt(1, eid);
		ps.setInt(2, ndx);
		ps.setString(3, name);
		ps.setObject(4, value);
		ps.executeUpdate();
	}

	//--- AppFromDbase, as the user drives it ------------------------------

	/** Opens AppFromDbase (not standalone) on the file: path typed in, "Load" pressed */
	public static AppFromDbase openFile(File f) throws Exception
	{
		AppFromDbase[] app = new AppFromDbase[1];
		SwingUtilities.invokeAndWait(() -> {
			// AppFromDbase is built and driven on the EDT, with false meaning not standalone.
			app[0] = new AppFromDbase(false);
			// The first PComboBox2 takes the file path.
			find(app[0], PComboBox2.class, null, 0).setText(f.getPath());
			button(app[0], "Load", 0).doClick();
		});
		return app[0];
	}

	/** Presses "Start App" and returns the DataTable of the WhiteboardApp, once it shows part 'parts' */
	public static DataTable startApp(AppFromDbase app, int parts) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> button(app, "Start App", 0).doClick());
		// This waits up to 10 s for a showing WhiteboardApp.
		WhiteboardApp wb = window(WhiteboardApp.class, 10000);
		if (wb == null)
			throw new AssertionError("no WhiteboardApp opened");
		DataTable[] dt = new DataTable[1];
		boolean shown = waitFor(() -> {
			dt[0] = find(wb, DataTable.class, null, 0);
			// This checks the last result, the last part header and the last test name, so every
			// row and part is loaded. For parts = 2 it expects 32.25 at (2,1), "part2" in column 1
			// and "test3" in row 2.
			return (dt[0] != null) && Double.valueOf(result(TESTS, parts)).equals(dt[0].getDbTableModelY().getValueAt(TESTS - 1, parts - 1))
				&& ("part" + parts).equals(dt[0].getDbTableModelXT().getValueAt(0, parts - 1))
				&& ("test" + TESTS).equals(dt[0].getDbTableModelXL().getValueAt(TESTS - 1, 1));
		}, 10000);
		if (!shown)
			throw new AssertionError("the data table does not show the file's data");
		return dt[0];
	}

	/** Disposes all windows */
	public static void closeWindows() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
	}

	//--- Swing look-ups ------------------------------------------------

	/** The n-th component (depth first) under 'root' of the class that passes the test */
	public static <T> T find(Component root, Class<T> cls, Predicate<T> test, int n)
	{
		List<T> found = new ArrayList<T>();
		collect(root, cls, test, found);
		// n counts from 0. The result is null when fewer than n+1 components match.
		return (n < found.size()) ? found.get(n) : null;
	}

	private static <T> void collect(Component root, Class<T> cls, Predicate<T> test, List<T> found)
	{
		// The root itself is tested before its children, in pre-order. A null test accepts every
		// instance of the class.
		if (cls.isInstance(root) && (test == null || test.test(cls.cast(root))))
			found.add(cls.cast(root));
		if (root instanceof Container)
			for (Component c : ((Container) root).getComponents())
				collect(c, cls, test, found);
	}

	/** The n-th button with the given text */
	public static AbstractButton button(Component root, String text, int n)
	{
		return find(root, AbstractButton.class, b -> text.equals(b.getText()), n);
	}

	/** The first showing window of the class, waiting up to 'ms' */
	public static <T extends Window> T window(Class<T> cls, long ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end)
		{
			for (Window w : Window.getWindows())
				if (cls.isInstance(w) && w.isShowing())
					return cls.cast(w);
			Thread.sleep(50);
		}
		return null;
	}

	/** Waits (up to 'ms') until the condition holds; returns whether it did */
	public static boolean waitFor(java.util.function.BooleanSupplier cond, long ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end)
		{
			final boolean[] ok = new boolean[1];
			// The condition runs on the EDT, so it can read Swing state.
			SwingUtilities.invokeAndWait(() -> ok[0] = cond.getAsBoolean());
			if (ok[0])
				return true;
			Thread.sleep(50);
		}
		return false;
	}
}
