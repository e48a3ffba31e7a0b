/*
 * Builds a WhiteboardApp from a layout script holding a "tester" subpane and a "testplaneditor"
 * subpane, then checks that exactly one tester panel, one plan editor and one outline tree are
 * showing. Components are counted through PangoEditorAppTest.find, which sees only showing
 * components, and the windows are disposed after each test.
 */
package ri.core.rtpanel.pangolin;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Window;

import org.junit.After;
import org.junit.Test;

import ri.core.rtpanel.WhiteboardApp;
import ri.core.riri.RiriSep;

/**
 * The "tester" and "testplaneditor" widgets in a WhiteboardApp built from a layout script.
 */
public class PangoWidgetsTest
{
	/**
	 * Disposes all windows so that components left over from this test are not counted by later
	 * tests.
	 */
	@After
	public void closeWindows()
	{
		for (Window w : Window.getWindows())
			w.dispose();
	}

	@Test
	public void testerAndTestplanEditorWidgetsShowInAWhiteboardLayout() throws Exception
	{
		// A top pane of 60@60 holding two subpanes: the tester fills frameRatio 0@100;40@0 and the
		// plan editor fills 40@100;100@0.
		String script = "^+toppane+identifier=top+windowSize=60@60+label=Pango"
			+ "^+subpane+class=tester+owner=top+frameRatio=0@100;40@0+identifier=t1"
			+ "^+subpane+class=testplaneditor+owner=top+frameRatio=40@100;100@0+identifier=t2";
		new WhiteboardApp(false, false, RiriSep.getRiriFromVisualAscii(script));
		// Waits up to 100 polls of 50 ms for both panels, because the windows may be built and
		// shown after the constructor returns.
		for (int i = 0; i < 100 && (count(PangoEditor.class) == 0 || count(PangoTesterPanel.class) == 0); i++)
			Thread.sleep(50);
		assertEquals(1, count(PangoTesterPanel.class));
		assertEquals(1, count(PangoEditor.class));
		assertEquals(1, count(TestplanOutlineTree.class));
	}

	/** how many of these components show in all windows */
	private static int count(Class<? extends Component> cls)
	{
		int cnt = 0;
		// Each window is searched on its own, so a panel showing in any window counts.
		for (Window w : Window.getWindows())
			cnt += PangoEditorAppTest.find(w, cls).size();
		return cnt;
	}
}
