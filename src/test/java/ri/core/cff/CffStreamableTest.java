package ri.core.cff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import org.junit.Test;

import ri.core.container.OrderedMap;
import ri.core.container.RiTreeNode;
import ri.core.rtpanel.pangolin.RiChgr_;
import ri.core.rtpanel.pangolin.RiChgr_StateVar;

public class CffStreamableTest {

	private static RiChgr_ makeChanger() throws Exception {
		CffReader din = new CffReader(new StringReader("var,vdd,title=Supply,group=power,format=%.3f\n"));
		RiChgr_ chgr = new RiChgr_StateVar(new RiTreeNode<OrderedMap>(din.readMultiLineEntry(false, true)));
		chgr.setValue("1.5");
		return chgr;
	}

	private static void assertSameChanger(RiChgr_ expected, Object ob) {
		assertTrue(ob instanceof RiChgr_StateVar);
		RiChgr_ back = (RiChgr_)ob;
		assertEquals(expected.getTheName(), back.getTheName());
		assertEquals("Supply", back.getTitle());
		assertEquals("power", back.getGroup());
		assertEquals("1.5", String.valueOf(back.getValue()));
	}

	// written with CffWriter, read back with CffReader: same entries
	@Test
	public void writeThenReadBack() throws Exception {
		RiChgr_ chgr = makeChanger();
		String text = CffWriter.getStringFrom(chgr);
		RiChgr_ back = new RiChgr_StateVar();
		assertEquals(Boolean.FALSE, back.cffStreamIn(new CffReader(new StringReader(text))));
		assertSameChanger(chgr, back);
	}

	// the clipboard copy/paste of PangoEditor and StatesPanel: class name + CFF text, rebuilt by reflection
	@Test
	public void clipboardCopyAndPaste() throws Exception {
		RiChgr_ chgr = makeChanger();
		CffReflection.copyToClipboard(chgr, null);
		assertEquals(RiChgr_StateVar.class.getName(), CffReflection.getFirstLineFromClipboard());
		Object ob = CffReflection.createFromClipboard();
		assertSameChanger(chgr, ob);
	}
}
