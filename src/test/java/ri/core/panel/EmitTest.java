package ri.core.panel;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class EmitTest {

	// lines reach standard output and the text area that checkoutTextArea hands out
	@Test
	public void linesInCheckedOutTextAreaAndOnStdout() throws Exception {
		PrintStream saved = System.out;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bout, true));
		JPanel window = new JPanel();
		String shown;
		try {
			Component co = Emit.checkoutTextArea(true);
			assertNotNull(co);
			window.add(co);
			Emit.out("first line");
			Emit.err("bad thing");
			SwingUtilities.invokeAndWait(() -> {});
			shown = ((JTextArea)((JScrollPane)co).getViewport().getView()).getText();
		} finally {
			System.setOut(saved);
			Emit.checkinTextArea(window);
		}
		String onStdout = bout.toString();
		assertTrue(onStdout.contains("first line"));
		assertTrue(onStdout.contains("bad thing"));
		assertTrue(shown.contains("first line\n"));
		assertTrue(shown.contains("bad thing"));
	}

	// one window holds the console at a time: a second checkout gets null until it is checked in
	@Test
	public void secondCheckoutWaitsForCheckin() {
		JPanel first = new JPanel();
		first.add(Emit.checkoutTextArea(true));
		assertNull(Emit.checkoutTextArea(false));
		Emit.checkinTextArea(first);
		assertNotNull(Emit.checkoutTextArea(false));
		Emit.checkinTextArea(null);
	}
}
