/*
 * Static helpers that read and write plain text on the system clipboard through the AWT toolkit.
 * Reading turns every failure into a null result. Writing either takes a caller's owner or
 * supplies one that ignores losing ownership.
 */
package ri.core.util;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class ClipboardUtil {

	private ClipboardUtil() { }

	public static String getClipboardAsString (Object requestor) {

		try {
			// Any exception in this block ends in a null return, including a null contents object,
			// so callers must check for null.
			Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(requestor);
			Object clipData = t.getTransferData(DataFlavor.stringFlavor);
			if (clipData == null) return null;
			return clipData.toString();

		  } catch (IOException e) {
			return null;
		  } catch (UnsupportedFlavorException e) {
			return null;
		  } catch (Exception e) {
			return null;
		  }

	}

	public static void putToClipboard(ClipboardOwner cOwner, String s) {
		Clipboard clipboard	= Toolkit.getDefaultToolkit().getSystemClipboard();
		clipboard.setContents(new StringSelection(s), cOwner);
	}

	public static void putToClipboard(String s) {
		// An owner with an empty lostOwnership, for callers that need no notice when another
		// program replaces the text.
		ClipboardOwner cOwner = new ClipboardOwner() {
			public void lostOwnership(Clipboard clipboard, Transferable contents) { }
		};
		putToClipboard(cOwner, s);
	}

}
