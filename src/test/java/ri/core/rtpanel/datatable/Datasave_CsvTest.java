package ri.core.rtpanel.datatable;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Datasave_CsvTest
{
	@Rule public TemporaryFolder _tmp = new TemporaryFolder();

	@After
	public void closeWindows() throws Exception
	{
		CylazoFiles.closeWindows();
	}

	/** The stored "default csv view" script gives the grid the DataTable shows: a line per test, a column per part */
	@Test(timeout = 60000)
	public void writesTheGridOfTheStoredView() throws Exception
	{
		File f = CylazoFiles.make(_tmp.getRoot(), "csvView.cylazo", 3);
		DataTable dt = CylazoFiles.startApp(CylazoFiles.openFile(f), 3);

		RowColModel rowColModel = new RowColModel(f);
		rowColModel.setDbTableName("cylazo1");
		rowColModel.setVisRowsName("RESULT_ORDER");
		rowColModel.setVisColsName("PART_RESULT_EVENT_ORDER");
		File out = new File(_tmp.getRoot(), "view.csv");
		Datasave_Csv ds = new Datasave_Csv(f, rowColModel, null, ",", false);
		try {
			ds.saveTo(out);
		} finally {
			ds.close();
		}

		List<String> lines = Files.readAllLines(out.toPath());
		StringBuilder parts = new StringBuilder("Test Num,name,device");
		StringBuilder pf = new StringBuilder(",,result");
		for (int p = 1; p <= 3; p++)
		{
			parts.append(",\"").append(dt.getDbTableModelXT().getValueAt(0, p - 1)).append('"');
			pf.append(",\"").append(dt.getDbTableModelXT().getValueAt(1, p - 1)).append('"');
		}
		assertEquals(parts.toString(), lines.get(0));
		assertEquals(pf.toString(), lines.get(1));
		for (int t = 1; t <= CylazoFiles.TESTS; t++)
		{
			StringBuilder sb = new StringBuilder();
			sb.append('"').append(dt.getDbTableModelXL().getValueAt(t - 1, 0)).append("\",\"")
				.append(dt.getDbTableModelXL().getValueAt(t - 1, 1)).append("\",\"").append(t).append('"');
			for (int p = 1; p <= 3; p++)
				sb.append(',').append(dt.getDbTableModelY().getValueAt(t - 1, p - 1));
			assertEquals(sb.toString(), lines.get(3 + t));
		}
		assertEquals(4 + CylazoFiles.TESTS, lines.size());
	}
}
