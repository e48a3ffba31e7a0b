/*
 * Builds a WhiteboardApp straight from a configuration string with no Guru running, then checks
 * that the layout is drawn and the title set. A second test starts a LocalGuru after the app is up
 * and connects a model on the cfgmodel channel. It clicks the button and expects the event SM to
 * reach the model. openFromConfig waits up to 10 seconds for the layout, and closeWindows runs
 * both from that test's finally and after each test.
 */
package ri.core.rtpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ri.core.dbase.LocalGuru;
import ri.core.guru.GuruMgrRemote;
import ri.core.guru.sm.GuruSystemMessage;
import ri.core.riri.RiriSep;

/**
 * WhiteboardApp built from a configuration string (as AppFromDbase starts it), with no Guru running.
 */
public class WhiteboardAppConfigTest {

	/**
	 * Not static, so each test gets its own folder for its Guru.
	 */
	@Rule public TemporaryFolder _tmp = new TemporaryFolder();

	/**
	 * A label in one half and a button in the other, with model cfgmodel. Button events go to that
	 * model's channel.
	 */
	private static final String CONFIG = "^+toppane+identifier=top+type=viewModel+windowSize=60@40+label=From config+model=cfgmodel"
		+ "^+subpane+class=label+identifier=l1+owner=top+frameRatio=0@100;100@50+contents=Configured label"
		+ "^+subpane+class=button+identifier=b1+owner=top+frameRatio=0@50;100@0+contents=Configured button"
		+ "^+command=createView";
	private WhiteboardApp _app;

	@After
	public void closeWindows() throws Exception {
		// _app is cleared after the first run, so a second call does nothing. This matters because
		// closeWindows runs both from a finally block and from @After.
		if (_app == null) return;
		SwingUtilities.invokeAndWait(() -> _app.doExit(null, false));
		_app = null;
		for (Window w : Window.getWindows()) {
			SwingUtilities.invokeAndWait(() -> w.dispose());
		}
	}

	@Test
	public void configurationStringDrawsTheLayout() throws Exception {
		Container pane = openFromConfig();
		assertEquals(1, countLabels(pane, "Configured label"));
		assertEquals("From config", _app.getTitle());
	}

	@Test
	public void firstEventAfterTheGuruComesUpIsSent() throws Exception {
		Container pane = openFromConfig();
		LocalGuru guru = new LocalGuru(_tmp.newFolder("guru"));
		LinkedBlockingQueue<GuruSystemMessage> inbox = new LinkedBlockingQueue<GuruSystemMessage>();
		// The model listens on cfgmodel, the model named in CONFIG, through the shared helper in
		// WhiteboardAppTest.
		GuruMgrRemote model = WhiteboardAppTest.connectModel(guru.server.port(), "cfgmodel", inbox);
		try {
			// The click happens only after the Guru is up, so the event can only arrive if the app
			// connects late.
			SwingUtilities.invokeAndWait(() -> find(pane, "Configured button").doClick());
			GuruSystemMessage sm = inbox.poll(10, TimeUnit.SECONDS);
			assertNotNull("event SM reached the model", sm);
			assertTrue(sm.getMessagesAsString(), sm.getMessagesAsString().contains("widget=b1"));
		} finally {
			closeWindows();
			model.closeUpGuruModel();
			guru.close();
		}
	}

	private Container openFromConfig() throws Exception {
		_app = new WhiteboardApp(false, false, RiriSep.convertAsciiToRiri(CONFIG));
		Container pane = _app.getContentPane();
		long end = System.currentTimeMillis() + 10000;
		boolean[] shown = new boolean[1];
		// Polls every 50 ms for up to 10 seconds, checking on the event thread that the frame and
		// the configured button are both showing.
		while (!shown[0] && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			SwingUtilities.invokeAndWait(() -> shown[0] = _app.isShowing() && find(pane, "Configured button") != null);
		}
		assertTrue("layout drawn", shown[0]);
		return pane;
	}

	private static JButton find(Container c, String text) {
		for (Component co : c.getComponents()) {
			// Returns the first showing button with that exact text, depth-first.
			if (co.isShowing() && co instanceof JButton && text.equals(((JButton)co).getText())) return (JButton)co;
			if (co instanceof Container) {
				JButton b = find((Container)co, text);
				if (b != null) return b;
			}
		}
		return null;
	}

	/**
	 * Counts every showing label with that text in the whole tree. The assert expects exactly one,
	 * so a label drawn twice would fail.
	 */
	private static int countLabels(Container c, String text) {
		int n = 0;
		for (Component co : c.getComponents()) {
			if (co.isShowing() && co instanceof JLabel && text.equals(((JLabel)co).getText())) n++;
			if (co instanceof Container) n += countLabels((Container)co, text);
		}
		return n;
	}
}
