/*
 * Tests the DataTable save dialog the way a user drives it. Each UI test builds a cylazo SQLite
 * file with CylazoFiles, opens it in AppFromDbase, starts the app and waits until the table shows
 * the data, then calls save to work the dialog. Results are checked by reading the written files,
 * querying the copied database, or fetching from a LocalGuru started once for the whole class.
 * Windows are disposed after every test.
 */
package ri.core.rtpanel.datatable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ri.core.container.KeyValMap;
import ri.core.dbase.LocalGuru;
import ri.core.guru.GuruAccess;
import ri.core.guru.Query;

public class DatasaveDialogTest
{
	/**
	 * Class-wide folder for the LocalGuru store, while _tmp gives each test a fresh folder for its
	 * cylazo files and outputs.
	 */
	@ClassRule public static TemporaryFolder _store = new TemporaryFolder();
	@Rule public TemporaryFolder _tmp = new TemporaryFolder();
	private static LocalGuru _guru;

	/** The Guru stand-in, as the local Guru the code connects to */
	@BeforeClass
	public static void startGuru() throws Exception
	{
		_guru = new LocalGuru(_store.getRoot());
	}

	@AfterClass
	public static void stopGuru()
	{
		_guru.close();
	}

	@After
	public void closeWindows() throws Exception
	{
		CylazoFiles.closeWindows();
	}

	/** Saves through the DataTable's save dialog as the user does: format, destination, name, "Save" */
	static void save(DataTable dt, String format, String dest, boolean transpose, File dir, String name) throws Exception
	{
		// Posted with invokeLater so this thread stays free to wait for the dialog and then drive
		// it.
		SwingUtilities.invokeLater(() -> dt.datasave(true, false, true, true, true));
		DatasaveDialog d = CylazoFiles.window(DatasaveDialog.class, 5000);
		assertNotNull(d);
		SwingUtilities.invokeAndWait(() -> {
			CylazoFiles.button(d, format, 0).doClick();
			CylazoFiles.button(d, dest, 0).doClick();
			CylazoFiles.find(d, JCheckBox.class, c -> c.getText().equals("Transpose CSV"), 0).setSelected(transpose);
			// Text fields are found depth first, so index 0 is taken as the folder and index 1 as
			// the file name.
			CylazoFiles.find(d, JTextField.class, null, 0).setText(dir.getPath());
			CylazoFiles.find(d, JTextField.class, null, 1).setText(name);
			CylazoFiles.button(d, "Save", 0).doClick();
		});
		assertTrue("dialog closes after saving", CylazoFiles.waitFor(() -> !d.isShowing(), 5000));
	}

	@Test(timeout = 60000)
	public void savesCsvTsvBothWaysAndCylazoCopy() throws Exception
	{
		File f = CylazoFiles.make(_tmp.getRoot(), "saves.cylazo", 2);
		DataTable dt = CylazoFiles.startApp(CylazoFiles.openFile(f), 2);
		File dir = _tmp.newFolder("out");

		// The name is given as grid.cylazo but grid.csv is read, so the saved file is expected to
		// take the chosen format's extension. Test 2 is the second-to-last row: 1002, test2, order
		// 2, then result(2,1)=21.25 and result(2,2)=22.25.
		save(dt, "CSV", "File", false, dir, "grid.cylazo");
		List<String> csv = Files.readAllLines(new File(dir, "grid.csv").toPath());
		assertEquals("\"1002\",\"test2\",\"2\"," + CylazoFiles.result(2, 1) + "," + CylazoFiles.result(2, 2), csv.get(csv.size() - 2));

		save(dt, "TSV", "File", false, dir, "grid");
		List<String> tsv = Files.readAllLines(new File(dir, "grid.tsv").toPath());
		assertEquals(csv.size(), tsv.size());
		// The TSV must have the same rows as the CSV, with tabs in place of commas.
		assertEquals(csv.get(csv.size() - 2).replace(',', '\t'), tsv.get(tsv.size() - 2));

		save(dt, "TSV", "File", true, dir, "gridT");
		List<String> tsvT = Files.readAllLines(new File(dir, "gridT.tsv").toPath());
		String last = tsvT.get(tsvT.size() - 1);
		// Transposed, the last line is part 2 across all three tests: 12.25, 22.25 and 32.25.
		assertTrue(last, last.endsWith(CylazoFiles.result(1, 2) + "\t" + CylazoFiles.result(2, 2) + "\t" + CylazoFiles.result(3, 2)));

		save(dt, "CylaZo", "File", false, dir, "copy");
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(dir, "copy.cylazo").getPath()))
		{
			ResultSet rs = c.createStatement().executeQuery("SELECT count(*) FROM cylazo1 WHERE name='R'");
			// Three tests times two parts gives 6 result rows.
			assertEquals(CylazoFiles.TESTS * 2, rs.getInt(1));
			rs = c.createStatement().executeQuery("SELECT count(*) FROM sqlite_master WHERE type='index'");
			assertEquals("indexes dropped in the copy", 0, rs.getInt(1));
		}
	}

	@Test(timeout = 60000)
	public void savesCsvToGuru() throws Exception
	{
		File f = CylazoFiles.make(_tmp.getRoot(), "guruSave.cylazo", 2);
		DataTable dt = CylazoFiles.startApp(CylazoFiles.openFile(f), 2);
		// Attributes are key=value pairs separated by the \036 control character, and the Guru
		// query below selects on the title set here.
		SwingUtilities.invokeAndWait(() -> dt.setSaveAttributes("ri.sys.ObjClass=RiDatalog\036ri.sys.ObjFormat=csv\036ri.sys.Title=gridToGuru"));
		// Deleted in the finally block so that no file of this name is left in the working
		// directory.
		File tmpSave = new File("$tempGuruSave$.csv");
		try
		{
			save(dt, "CSV", "Guru", false, _tmp.getRoot(), "");
			byte[][] got = GuruAccess.instance().guruRetrieve(new Query("ri.sys.Title=gridToGuru"));
			assertEquals("csv", new KeyValMap(got[0]).getValFor("ri.sys.ObjFormat"));
			// got[0] holds the stored attributes and got[1] the content, and the split accepts
			// both LF and CRLF line ends.
			String[] lines = new String(got[1]).split("\r?\n");
			assertEquals("\"1002\",\"test2\",\"2\"," + CylazoFiles.result(2, 1) + "," + CylazoFiles.result(2, 2), lines[lines.length - 2]);
		}
		finally
		{
			tmpSave.delete();
		}
	}

	/** two files of the same name in two folders each get their own connection */
	@Test(timeout = 60000)
	public void sameFileNameInTwoFoldersGetsItsOwnConnection() throws Exception
	{
		// The two files share a name but have 2 and 3 parts, so b must report 9 result rows. A
		// count of 6 would mean b reused a's connection.
		DbaseConnection a = DbaseConnection.instance(CylazoFiles.make(_tmp.newFolder("a"), "same.cylazo", 2));
		DbaseConnection b = DbaseConnection.instance(CylazoFiles.make(_tmp.newFolder("b"), "same.cylazo", 3));
		try
		{
			ResultSet rs = b.getConnection().createStatement().executeQuery("SELECT count(*) FROM cylazo1 WHERE name='R'");
			assertEquals(CylazoFiles.TESTS * 3, rs.getInt(1));
		}
		finally
		{
			a.closeup(true);
			b.closeup(true);
		}
	}
}
