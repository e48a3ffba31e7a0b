/*
 * Drives the StdfUpload tool through its Swing controls against a LocalGuru. Each test writes STDF
 * files with StdfFiles, converts them through the Convert button, and then uses a menu tool (Save
 * As STDF4, Validate, Tree View, Clear Info, Script Tool or Tuple Queries) on the resulting
 * .cylazo SQLite file. Results are checked by SQL counts over JDBC, by the log text area, or by
 * the windows that the tools open. Steps that open modal dialogs are started with invokeLater, and
 * the dialogs are then found with CylazoFiles.window.
 */
package ri.stdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ri.core.rtpanel.datatable.CylazoFiles.button;
import static ri.core.rtpanel.datatable.CylazoFiles.find;
import static ri.core.rtpanel.datatable.CylazoFiles.waitFor;
import static ri.core.rtpanel.datatable.CylazoFiles.window;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashMap;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ri.core.dbase.LocalGuru;
import ri.core.panel.PComboBox2;
import ri.core.rlinda.RlindaQueryApp;
import ri.core.rlinda.editor.QueryResultsTable;
import ri.core.rtpanel.datatable.CylazoFiles;
import ri.core.rtpanel.datatable.DataTable;
import ri.core.rtpanel.datatable.DatasaveDialog;
import ri.core.rtpanel.viewer.AppFromDbase;
import ri.core.rtpanel.viewer.AvailableAppsDialog;
import ri.cylazoView.CylazoTreeViewDialog;

public class StdfUploadTest
{
	@ClassRule public static TemporaryFolder _store = new TemporaryFolder();
	@Rule public TemporaryFolder _tmp = new TemporaryFolder();
	private static LocalGuru _guru;
	/**
	 * Records whether a "guru" directory existed in the working directory before the tests, so
	 * that stop only removes one the tests made.
	 */
	private static boolean _guruDirExisted;

	/** The Guru stand-in, as the local Guru the tools connect to */
	@BeforeClass
	public static void startGuru() throws Exception
	{
		_guruDirExisted = new File("guru").exists();
		_guru = new LocalGuru(_store.getRoot());
	}

	@AfterClass
	public static void stopGuru()
	{
		_guru.close();
		// File.delete removes a directory only when it is empty.
		if (!_guruDirExisted)
			new File("guru").delete();	// made by StdfUploadThread
	}

	@After
	public void closeWindows() throws Exception
	{
		CylazoFiles.closeWindows();
	}

	private StdfUpload open() throws Exception
	{
		HashMap<String, String> args = new HashMap<String, String>();
		// The home folder is the per-test temporary folder, which is where cylazoInfo.sqlite ends
		// up.
		args.put("home", _tmp.getRoot().getPath());
		StdfUpload[] app = new StdfUpload[1];
		SwingUtilities.invokeAndWait(() -> app[0] = new StdfUpload(args));
		return app[0];
	}

	/** The log text (on the event thread) */
	private static String logText(StdfUpload app)
	{
		// Must be called on the event thread; log() wraps it for the test thread.
		return find(app, JTextArea.class, null, 0).getText();
	}

	private static String log(StdfUpload app) throws Exception
	{
		String[] s = new String[1];
		SwingUtilities.invokeAndWait(() -> s[0] = logText(app));
		return s[0];
	}

	/** Picks the files in the file chooser dialog that is (about to be) shown */
	private static void choose(File... files) throws Exception
	{
		// Takes the first JDialog that appears within five seconds, so no other JDialog may be
		// open at that point.
		JDialog d = window(JDialog.class, 5000);
		assertNotNull("a file chooser shows", d);
		SwingUtilities.invokeAndWait(() -> {
			JFileChooser ch = find(d, JFileChooser.class, null, 0);
			// A chooser that takes one file gets only the first of the given files.
			if (ch.isMultiSelectionEnabled())
				ch.setSelectedFiles(files);
			else
				ch.setSelectedFile(files[0]);
			ch.approveSelection();
		});
	}

	/** A menu item of StdfUpload, clicked later (it may open a modal dialog) */
	private static void menu(StdfUpload app, String text)
	{
		// Clicks every item whose text matches, in every menu of the bar.
		SwingUtilities.invokeLater(() -> {
			for (int i = 0; i < app.getJMenuBar().getMenuCount(); i++)
				for (Component item : app.getJMenuBar().getMenu(i).getMenuComponents())
					if (((JMenuItem) item).getText().equals(text))
						((JMenuItem) item).doClick();
		});
	}

	/** Converts the files as the user does: output folder, narrow + wide + index + summaries, "Convert", pick the files */
	private File convert(StdfUpload app, File... files) throws Exception
	{
		// Each conversion writes into a new output folder.
		File out = _tmp.newFolder();
		SwingUtilities.invokeAndWait(() -> {
			find(app, PComboBox2.class, null, 0).setText(out.getPath());
			// Finds each check box by its exact label and ticks it.
			for (String chk : new String[] { "Create CylaZo Table", "Create Wide Tables", "Include Summaries", "Index CylaZo Table" })
				find(app, JCheckBox.class, c -> c.getText().equals(chk), 0).setSelected(true);
		});
		// Convert opens the modal file chooser, so it is clicked later and choose() fills in the
		// chooser.
		SwingUtilities.invokeLater(() -> button(app, "Convert STDF File(s) To Database", 0).doClick());
		choose(files);
		// Polls the log for up to 20 seconds until the conversion reports its total time.
		long end = System.currentTimeMillis() + 20000;
		while (!log(app).contains("Total time for all files") && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertTrue(log(app), log(app).contains("Total time for all files"));
		return out;
	}

	private static int count(File db, String sql) throws Exception
	{
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getPath()))
		{
			ResultSet rs = c.createStatement().executeQuery(sql);
			// Returns the first column of the first row, or -1 when the query gives no rows.
			return rs.next() ? rs.getInt(1) : -1;
		}
	}

	/**
	 * Writes <lot>.stdf in the test folder, and conversion then names its output <lot>.cylazo.
	 */
	private File stdf(String lot, int parts) throws Exception
	{
		return StdfFiles.write(new File(_tmp.getRoot(), lot + ".stdf"), lot, parts);
	}

	@Test(timeout = 60000)
	public void convertsTwoFilesNarrowAndWideWithIndexAndSummaries() throws Exception
	{
		StdfUpload app = open();
		File out = convert(app, stdf("LOTA", 3), stdf("LOTB", 5));

		for (String[] lotParts : new String[][] { { "LOTA", "3" }, { "LOTB", "5" } })
		{
			File db = new File(out, lotParts[0] + ".cylazo");
			int parts = Integer.parseInt(lotParts[1]);
			// Worked for LOTA with 3 parts: 3 part events, 3 × 4 = 12 R rows, 1 failing R, 2 bin
			// summaries, 3 × 3 = 9 wide PTR rows and 2 indexes.
			assertEquals(parts, count(db, "SELECT count(*) FROM cylazo1 WHERE name='ENTITY_TYPE' AND value='PART_RESULT_EVENT'"));
			assertEquals(parts * StdfFiles.TESTS, count(db, "SELECT count(*) FROM cylazo1 WHERE name='R'"));
			assertEquals(1, count(db, "SELECT count(*) FROM cylazo1 WHERE name='R' AND value2='F'"));
			assertEquals(1, count(db, "SELECT count(*) FROM cylazo1 WHERE name='LOT_ID' AND value='" + lotParts[0] + "'"));
			assertEquals("summaries", 2, count(db, "SELECT count(*) FROM cylazo1 WHERE name='ENTITY_TYPE' AND value='BIN_INFO'"));
			assertEquals("wide table", parts * (StdfFiles.TESTS - 1), count(db, "SELECT count(*) FROM PTR"));
			assertEquals("indexed", 2, count(db, "SELECT count(*) FROM sqlite_master WHERE type='index'"));
		}
		// The info database holds one distinct n_ per converted file, so two files give 2.
		File info = new File(_tmp.getRoot(), "cylazoInfo.sqlite");
		assertEquals(2, count(info, "SELECT count(DISTINCT n_) FROM loginfo"));
		assertEquals(1, count(info, "SELECT count(*) FROM loginfo WHERE name='lotId' AND value='LOTB'"));
	}

	@Test(timeout = 60000)
	public void fileThatIsNotStdfIsReportedAndTheOthersConvert() throws Exception
	{
		StdfUpload app = open();
		File bad = new File(_tmp.getRoot(), "notes.stdf");
		// A text file with an .stdf name; its conversion fails while LOTC still converts.
		Files.write(bad.toPath(), "just some text".getBytes());
		File out = convert(app, bad, stdf("LOTC", 2));

		assertTrue(log(app), log(app).contains("File Error with [" + bad.getAbsolutePath() + "]"));
		// No cylazo1 table is made for the bad file, so the count is 0.
		assertEquals(0, count(new File(out, "notes.cylazo"), "SELECT count(*) FROM sqlite_master WHERE name='cylazo1'"));
		// Two parts × 4 tests = 8 R rows.
		assertEquals(2 * StdfFiles.TESTS, count(new File(out, "LOTC.cylazo"), "SELECT count(*) FROM cylazo1 WHERE name='R'"));
	}

	@Test(timeout = 60000)
	public void savesAsStdf4ThatReadsBackWithTheSamePartsAndResults() throws Exception
	{
		StdfUpload app = open();
		File src = stdf("LOTD", 3);
		File db = new File(convert(app, src), "LOTD.cylazo");

		// The folder where the STDF file is written back.
		File dir = _tmp.newFolder("back");
		// The menu opens a file chooser for the .cylazo file and then a DatasaveDialog for the
		// output folder and name.
		menu(app, "Save As STDF4 file");
		choose(db);
		// The first text field is the folder and the second is the name, which gives written.stdf.
		DatasaveDialog d = window(DatasaveDialog.class, 5000);
		assertNotNull(d);
		SwingUtilities.invokeAndWait(() -> {
			find(d, JTextField.class, null, 0).setText(dir.getPath());
			find(d, JTextField.class, null, 1).setText("written");
			button(d, "Save", 0).doClick();
		});
		assertTrue(waitFor(() -> !d.isShowing(), 5000));
		// The source and the written file must read back as the same list of lot, part and result
		// lines.
		assertEquals(StdfFiles.partsAndResults(src), StdfFiles.partsAndResults(new File(dir, "written.stdf")));
	}

	@Test(timeout = 60000)
	public void validatePassesOnAConvertedFileAndListsTheErrorsOfADamagedOne() throws Exception
	{
		StdfUpload app = open();
		File db = new File(convert(app, stdf("LOTE", 2)), "LOTE.cylazo");
		menu(app, "Validate");
		choose(db);
		// Waits up to 10 seconds for the validation result in the log.
		assertTrue(waitFor(() -> logText(app).contains("Test PASSED."), 10000));

		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getPath()))
		{
			// Sets every PF value to MAYBE, which is not an allowed choice.
			c.createStatement().executeUpdate("UPDATE cylazo1 SET value='MAYBE' WHERE name='PF'");
		}
		menu(app, "Validate");
		choose(db);
		// LOTE has 2 parts, so there are 2 PF values and 2 errors.
		assertTrue(waitFor(() -> logText(app).contains("Test FAILED with 2 total error."), 10000));
		assertTrue(log(app), log(app).contains("value  MAYBE is not one of the specified choices [PASS, FAIL, UNKNOWN] for Attribute PF"));
	}

	@Test(timeout = 60000)
	public void treeViewShowsTheEntitiesOfAFile() throws Exception
	{
		StdfUpload app = open();
		File db = new File(convert(app, stdf("LOTF", 2)), "LOTF.cylazo");
		menu(app, "Tree View");
		choose(db);
		// Tree View opens a dialog whose tree root is the file name and whose children are the
		// entity types.
		CylazoTreeViewDialog tv = window(CylazoTreeViewDialog.class, 5000);
		assertNotNull(tv);
		SwingUtilities.invokeAndWait(() -> {
			JTree tree = find(tv, JTree.class, null, 0);
			Object root = tree.getModel().getRoot();
			assertEquals("LOTF.cylazo", root.toString());
			StringBuilder types = new StringBuilder();
			for (int i = 0; i < tree.getModel().getChildCount(root); i++)
				types.append(tree.getModel().getChild(root, i)).append(' ');
			assertTrue(types.toString(), types.toString().startsWith("RUN_INFO RESULT_LIMIT_SET SITE_INFO PART_RESULT_EVENT RESULT_INFO"));
			// Child 3 is PART_RESULT_EVENT, the fourth type in the list above, and holds LOTE's 2
			// parts.
			Object parts = tree.getModel().getChild(root, 3);
			assertEquals(2, tree.getModel().getChildCount(parts));
			Object part = tree.getModel().getChild(parts, 0);
			StringBuilder attrs = new StringBuilder();
			for (int i = 0; i < tree.getModel().getChildCount(part); i++)
				attrs.append(tree.getModel().getChild(part, i)).append('\n');
			assertTrue(attrs.toString(), attrs.toString().contains("PART_ID = LOTF-1\n"));
			// For part 1, test 1 the value is result(1, 1) = 1.75.
			assertTrue(attrs.toString(), attrs.toString().contains("R[5] = " + StdfFiles.result(1, 1) + " (P)\n"));
		});
	}

	@Test(timeout = 60000)
	public void clearsTheInfoDatabase() throws Exception
	{
		StdfUpload app = open();
		convert(app, stdf("LOTG", 1));
		File info = new File(_tmp.getRoot(), "cylazoInfo.sqlite");
		// One converted file gives one distinct n_ in the info log, and clearing leaves no rows.
		assertEquals(1, count(info, "SELECT count(DISTINCT n_) FROM loginfo"));
		menu(app, "Clear the 'Info Log' Database");
		assertTrue(waitFor(() -> logText(app).contains("Cleared the info database"), 5000));
		assertEquals(0, count(info, "SELECT count(*) FROM loginfo"));
	}

	@Test(timeout = 60000)
	public void scriptToolShowsAConvertedFileInTheStandardWorksheet() throws Exception
	{
		StdfUpload app = open();
		File db = new File(convert(app, stdf("LOTH", 2)), "LOTH.cylazo");
		menu(app, "Script Tool");
		AppFromDbase afd = window(AppFromDbase.class, 10000);
		assertNotNull(afd);
		SwingUtilities.invokeAndWait(() -> {
			find(afd, PComboBox2.class, null, 0).setText(db.getPath());
			button(afd, "Load", 0).doClick();
		});
		// Select App opens a modal dialog, so it is clicked later.
		SwingUtilities.invokeLater(() -> button(afd, "Select App", 0).doClick());
		AvailableAppsDialog apps = window(AvailableAppsDialog.class, 5000);
		SwingUtilities.invokeAndWait(() -> {
			assertEquals("default (standard worksheet)", find(apps, JList.class, null, 0).getModel().getElementAt(0).toString());
			find(apps, JList.class, null, 0).setSelectedIndex(0);
			button(apps, "Select", 0).doClick();
		});
		// Start App builds the worksheet, which is searched for in every showing window.
		SwingUtilities.invokeAndWait(() -> button(afd, "Start App", 0).doClick());
		assertTrue("the worksheet shows the file's results, names, limits and parts", waitFor(() -> {
			DataTable dt = null;
			for (Window w : Window.getWindows())
				if (w.isShowing() && dt == null)
					dt = find(w, DataTable.class, null, 0);
			// Worked for LOTH: result(3, 1) = 4.75 in Y row 2; test2 and its high limit 10 in XL
			// row 1; part LOTH-2 as FAIL in XT column 1. Values are compared through
			// String.valueOf because the model's value type is not fixed.
			return (dt != null)
				&& String.valueOf(StdfFiles.result(3, 1)).equals(String.valueOf(dt.getDbTableModelY().getValueAt(2, 0)))
				&& "1".equals(String.valueOf(dt.getDbTableModelY().getValueAt(3, 0)))
				&& "test2".equals(dt.getDbTableModelXL().getValueAt(1, 1))
				&& "10".equals(String.valueOf(dt.getDbTableModelXL().getValueAt(1, 4)))
				&& "LOTH-2".equals(dt.getDbTableModelXT().getValueAt(0, 1))
				&& "FAIL".equals(dt.getDbTableModelXT().getValueAt(1, 1));
		}, 15000));
		// Nothing in the converter's log reports an error.
		assertFalse(log(app).contains("Error"));
	}

	@Test(timeout = 60000)
	public void tupleQueriesFindTheFailingPartOfAConvertedFile() throws Exception
	{
		StdfUpload app = open();
		File db = new File(convert(app, stdf("LOTI", 3)), "LOTI.cylazo");
		menu(app, "Tuple Queries");
		RlindaQueryApp rq = window(RlindaQueryApp.class, 10000);
		assertNotNull(rq);
		SwingUtilities.invokeAndWait(() -> {
			// The database path is set both as the editor text and as the selected item, as typing
			// it and pressing Enter would.
			PComboBox2 dbPath = find(rq, PComboBox2.class, null, 0);	// typed in, Enter
			dbPath.getEditor().setItem(db.getPath());
			dbPath.setSelectedItem(db.getPath());
			// Finds parts whose PART_ID row and PF=FAIL row share an event id in cylazo1.
			rq.rlindaEditPanels().setText("find=~fails~?part\n"
				+ "tuple=~source~cylazo1.entityId~cylazo1.indexId~cylazo1.name~cylazo1.value\n"
				+ "rule=~r1~source~?eventId~_~PART_ID~?part\n"
				+ "rule=~r1~source~?eventId~_~PF~FAIL");
			button(rq, "query", 0).doClick();
		});
		// Only part 2 fails, so the single row is LOTI-2.
		assertTrue(waitFor(() -> {
			QueryResultsTable t = rq.rlindaEditPanels().getQueryResultsTable();
			return t.getRowCount() == 1 && "LOTI-2".equals(String.valueOf(t.getValueAt(0, 0)));
		}, 10000));
	}
}
