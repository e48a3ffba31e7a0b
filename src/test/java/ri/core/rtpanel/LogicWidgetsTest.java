/*
 * Builds a WhiteboardApp from a layout string with no Guru connection and feeds it SMs directly
 * through receiveGuruSystemMessage. send wraps each message as an SM on the app's receive channel,
 * and flushEdt then lets the event-thread work it started finish before the test reads any widget.
 * The tests find the pattern views inside the widget tree, compare their vectors as text, and
 * paint them into images to check that drawing works.
 */
package ri.core.rtpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import ri.app.digital.hwconn.HwGuiPanels;
import ri.app.digital.logicanal.PatternGuiViewPanel;
import ri.core.container.ByteBuffer;
import ri.core.digital.pattern.DigitalVector;
import ri.core.digital.pattern.RiDigitalPattern;
import ri.core.digital.pattern.RiDigitalPatternTest;
import ri.core.guru.sm.GuruSystemMessage;
import ri.core.riri.RiriSep;

/** The logicanal and logicscope widgets of a WhiteboardApp built from a configuration string, fed SMs on its channel. */
public class LogicWidgetsTest
{
	/**
	 * One logicanal and one logicscope subpane, each taking half of the top pane.
	 */
	static final String LAYOUT = "^+toppane+identifier=top+windowSize=700@500+label=logic"
		+ "^+subpane+class=logicanal+owner=top+identifier=la+frameRatio=0@100;100@50"
		+ "^+subpane+class=logicscope+owner=top+identifier=ls+frameRatio=0@50;100@0";

	private WhiteboardApp _app;

	@After
	public void close() throws Exception
	{
		if (_app != null) SwingUtilities.invokeAndWait(() -> _app.dispose());
	}

	private static void flushEdt() throws Exception
	{
		// Each empty invokeAndWait returns only after everything queued before it has run. Four
		// rounds also cover work that handlers queue in turn.
		for (int i = 0; i < 4; i++) SwingUtilities.invokeAndWait(() -> {});
	}

	/** an SM on the app's channel, as Guru delivers it ('^' '+' '~' written as the separators of levels 1, 2, 3) */
	private void send(String msg) throws Exception
	{
		// The header SM gives the bytes for the channel. The converted message is appended, and
		// the whole is parsed back into a single SM.
		GuruSystemMessage sm = new GuruSystemMessage(null, null, _app.getSmReceiveChannel(), null);
		ByteBuffer bb = new ByteBuffer();
		bb.append(sm.getAsRiriBytes());
		bb.append(RiriSep.convertAsciiToRiri(msg).getBytes("ISO-8859-1"));
		_app.receiveGuruSystemMessage(new GuruSystemMessage(bb.toBytes()));
		flushEdt();
	}

	private void start() throws Exception
	{
		_app = new WhiteboardApp(false, false, RiriSep.convertAsciiToRiri(LAYOUT));	// as AppFromDbase passes a script
		flushEdt();
	}

	private static <T> ArrayList<T> find(Component c, Class<T> type, ArrayList<T> found)
	{
		// Collects every match depth-first, including c itself, into the list that was passed in.
		if (type.isInstance(c)) found.add(type.cast(c));
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) find(child, type, found);
		return found;
	}

	private static String vectors(RiDigitalPattern rdp)
	{
		ArrayList<String> list = new ArrayList<String>();
		// Vectors are written with toString and joined with '|', so a repeated vector shows as one
		// entry with its repeat count.
		for (DigitalVector dv : rdp.createArrayRepresentation()) list.add(dv.toString());
		return String.join("|", list);
	}

	@Test
	public void logicanalDrawsPatternFromContentsSm() throws Exception
	{
		start();
		// The pattern's lines are joined with '~', the level-3 separator, so the whole pattern
		// fits in one contents field.
		send("^+la+contents=" + RiDigitalPatternTest.CFF.replace("\n", "~"));

		PatternGuiViewPanel view = find(_app, PatternGuiViewPanel.class, new ArrayList<>()).get(0);
		assertEquals("CLK,DATA,EN,OUT", view.getPattern().getSignals().getNamesAsCsv());
		assertEquals("0010|1110 repeat=3|0101 cmds=label1|1000|1111 repeat=2|0000", vectors(view.getPattern()));

		view.setSize(400, 130);
		BufferedImage img = new BufferedImage(400, 130, BufferedImage.TYPE_INT_RGB);
		// Paints directly into a 400x130 image, with no window shown.
		view.paint(img.getGraphics());
		int green = 0;
		for (int y = 0; y < 130; y++)
			for (int x = 0; x < 400; x++)
				if (img.getRGB(x, y) == 0xFF00FF00) green++;
		// More than 400 opaque pure-green pixels is more than one full image row's worth, so some
		// waveform was drawn.
		assertTrue("waveforms drawn", green > 400);
	}

	@Test
	public void logicscopeShowsCapturesClearsAndZooms() throws Exception
	{
		start();
		// A first capture at location 0 with four vectors and signals A, B and C creates one view.
		send("^+ls+type=scope+name=cap1+trigger=T1+location=0+oversample=1+signals=A~B~C+v=010~110~011~001");
		HwGuiPanels panels = find(_app, HwGuiPanels.class, new ArrayList<>()).get(0);
		ArrayList<PatternGuiViewPanel> views = find(panels, PatternGuiViewPanel.class, new ArrayList<>());
		assertEquals(1, views.size());
		assertEquals("A,B,C", views.get(0).getPattern().getSignals().getNamesAsCsv());

		// a second capture of cap1 at vector 2 replaces vectors 2..3
		send("^+ls+name=cap1+location=2+signals=A~B~C+v=111~111");
		assertEquals("010|110|111|111", vectors(views.get(0).getPattern()));

		int width = views.get(0).getPreferredSize().width;
		send("^+ls+zoom=in");
		// Zooming in doubles the preferred width, within 2 pixels for rounding.
		assertEquals(2 * width, views.get(0).getPreferredSize().width, 2);

		send("^+ls+command=clear");
		// The panels are searched again because clear removes the view that was found earlier.
		assertEquals(0, find(panels, PatternGuiViewPanel.class, new ArrayList<>()).size());
	}

	/** a view with no room left for its vectors still paints (off any window, so a hang fails only this test) */
	@Test(timeout = 20000)
	public void logicanalViewWithNoRoomForVectorsPaints() throws Exception
	{
		PatternGuiViewPanel view = new PatternGuiViewPanel(null, true, true);
		view.loadFrom(RiDigitalPattern.create(RiDigitalPatternTest.CFF), false);
		// At 104 pixels wide there is no room left for the vectors. The test passes if paint
		// returns within the timeout without throwing.
		view.setSize(104, 130);	// no room left for the vectors
		view.paint(new BufferedImage(104, 130, BufferedImage.TYPE_INT_RGB).getGraphics());
	}
}
