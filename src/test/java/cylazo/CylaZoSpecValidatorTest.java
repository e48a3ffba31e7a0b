/*
 * Runs CylaZoSpecValidator.main against small SQLite files built in a temporary folder and checks
 * the report it prints to System.out. makeSpec writes a spec table that defines a FILE entity and
 * a LOT entity. makeCylazo writes a cylazo1 table holding one FILE and one LOT. runMain captures
 * what main prints, so each test can look for the pass line, the error count and the rule numbers
 * cited. The TemporaryFolder rule makes every file fresh per test, so tests share no data.
 */
package cylazo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CylaZoSpecValidatorTest
{
	@Rule public TemporaryFolder _tmp = new TemporaryFolder();

	/** spec: a FILE entity with USECASE, a LOT entity with a required LOT_ID and a closed-list STATUS */
	private String makeSpec() throws Exception
	{
		String path = new File(_tmp.getRoot(), "spec.sqlite").getPath();
		// Each row is specEntity, specAttribute, specType, name, value, value2. An empty
		// specAttribute marks a row about the entity itself, and the last STATUS rows give OPEN
		// and DONE as the values of its closed list.
		Object[][] rows = {
			{"FILE", "", "ENTITY", "ENTITY_TYPE", "", ""},
			{"FILE", "ENTITY_TYPE", "ENTITY_ATTRIBUTE", "ENTITY_TYPE", "", ""},
			{"FILE", "ENTITY_TYPE", "ENTITY_ATTRIBUTE", "rule.indexid", "0", ""},
			{"FILE", "USECASE", "ENTITY_ATTRIBUTE", "ENTITY_TYPE", "", ""},
			{"FILE", "USECASE", "ENTITY_ATTRIBUTE", "attribute.value.type", "TEXT", ""},
			{"FILE", "USECASE", "ENTITY_ATTRIBUTE", "rule.indexid", "0", ""},
			{"FILE", "USECASE", "ENTITY_ATTRIBUTE", "specified.usecase", "TEST", "isOptional"},
			{"LOT", "", "ENTITY", "ENTITY_TYPE", "", ""},
			{"LOT", "", "ENTITY", "specified.usecase", "TEST", "isRequired"},
			{"LOT", "LOT_ID", "ENTITY_ATTRIBUTE", "ENTITY_TYPE", "", ""},
			{"LOT", "LOT_ID", "ENTITY_ATTRIBUTE", "attribute.value.type", "TEXT", ""},
			{"LOT", "LOT_ID", "ENTITY_ATTRIBUTE", "rule.indexid", "0", ""},
			{"LOT", "LOT_ID", "ENTITY_ATTRIBUTE", "specified.usecase", "TEST", "isRequired"},
			{"LOT", "STATUS", "ENTITY_ATTRIBUTE", "ENTITY_TYPE", "", ""},
			{"LOT", "STATUS", "ENTITY_ATTRIBUTE", "rule.indexid", "0", ""},
			{"LOT", "STATUS", "ENTITY_ATTRIBUTE", "specified.usecase", "TEST", "isOptional"},
			{"LOT", "STATUS", "ENTITY_ATTRIBUTE", "rule.attribute.value", "closedList", ""},
			{"LOT", "STATUS", "ENTITY_ATTRIBUTE", "attribute.value", "OPEN", ""},
			{"LOT", "STATUS", "ENTITY_ATTRIBUTE", "attribute.value", "DONE", ""},
		};
		fill(path, "create table spec (specEntity TEXT, specAttribute TEXT, specType TEXT, name TEXT, value TEXT, value2 TEXT)",
			"insert into spec values (?,?,?,?,?,?)", rows);
		return path;
	}

	private String makeCylazo(String status) throws Exception
	{
		String path = new File(_tmp.getRoot(), status + ".cylazo").getPath();
		// Entity 1 is the FILE with USECASE TEST and entity 2 is the LOT; only the STATUS value
		// varies, so makeCylazo("OPEN") stays inside the closed list and makeCylazo("LOST") falls
		// outside it.
		Object[][] rows = {
			{1, 1, 0, "ENTITY_TYPE", "FILE", null},
			{2, 1, 0, "USECASE", "TEST", null},
			{3, 2, 0, "ENTITY_TYPE", "LOT", null},
			{4, 2, 0, "LOT_ID", "L01", null},
			{5, 2, 0, "STATUS", status, null},
		};
		// The value column is declared without a type, so SQLite keeps whatever type each row
		// binds into it.
		fill(path, "create table cylazo1 (sequence INTEGER, entityID INTEGER, indexID INTEGER, name TEXT, value, value2 TEXT)",
			"insert into cylazo1 values (?,?,?,?,?,?)", rows);
		return path;
	}

	private static void fill(String path, String create, String insert, Object[][] rows) throws Exception
	{
		try(Connection c = DriverManager.getConnection("jdbc:sqlite:" + path))
		{
			c.createStatement().execute(create);
			PreparedStatement ps = c.prepareStatement(insert);
			for(Object[] row : rows)
			{
				// setObject binds the Java nulls in the rows as SQL NULL; JDBC parameters are
				// 1-based, hence i + 1.
				for(int i = 0; i < row.length; i++) ps.setObject(i + 1, row[i]);
				ps.executeUpdate();
			}
		}
	}

	private static String runMain(String... args)
	{
		PrintStream sav = System.out;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// Output is collected only until the finally block puts the saved stream back, which also
		// happens when main throws.
		System.setOut(new PrintStream(bout, true));
		try {CylaZoSpecValidator.main(args);}
		finally {System.setOut(sav);}
		return bout.toString();
	}

	@Test
	public void fileThatMeetsTheSpecPasses() throws Exception
	{
		String out = runMain(makeCylazo("OPEN"), makeSpec());
		assertTrue(out, out.contains("Test PASSED."));
	}

	@Test
	public void fileThatBreaksARuleListsTheError() throws Exception
	{
		String out = runMain(makeCylazo("LOST"), makeSpec());
		assertTrue(out, out.contains("rule 16."));
		// LOST is the one value outside the closed list OPEN, DONE, so exactly one error is
		// expected.
		assertTrue(out, out.contains("Test FAILED with 1 total error."));
		assertFalse(out.contains("Test PASSED."));
	}

	@Test
	public void missingFileFailsWithRule100() throws Exception
	{
		// The file is never created, and the report must name the single no-rows error under rule
		// 100 instead of stopping with an exception.
		String out = runMain(new File(_tmp.getRoot(), "nosuch.cylazo").getPath(), makeSpec());
		assertTrue(out, out.contains("Specified test file does not have any rows. Cannot test.") && out.contains("rule 100."));
		assertTrue(out, out.contains("Test FAILED with 1 total error."));
	}

	/** a STATUS with only a value2, and a row with no name: reported or passed over, not a crash */
	@Test
	public void rowsWithMissingColumnsAreReported() throws Exception
	{
		String path = new File(_tmp.getRoot(), "value2only.cylazo").getPath();
		// Row 5 gives STATUS a NULL value with only value2 set, and row 6 has a NULL name; each of
		// the two must be counted in the report.
		Object[][] rows = {
			{1, 1, 0, "ENTITY_TYPE", "FILE", null},
			{2, 1, 0, "USECASE", "TEST", null},
			{3, 2, 0, "ENTITY_TYPE", "LOT", null},
			{4, 2, 0, "LOT_ID", "L01", null},
			{5, 2, 0, "STATUS", null, "x"},
			{6, 2, 0, null, "x", null},
		};
		fill(path, "create table cylazo1 (sequence INTEGER, entityID INTEGER, indexID INTEGER, name TEXT, value, value2 TEXT)",
			"insert into cylazo1 values (?,?,?,?,?,?)", rows);
		String out = runMain(path, makeSpec());
		assertTrue(out, out.contains("rule 13.") && out.contains("rule 16."));
		assertTrue(out, out.contains("Test FAILED with 2 total error."));
	}
}
