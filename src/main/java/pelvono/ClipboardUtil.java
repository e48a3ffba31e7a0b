package pelvono;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/**
 * Static helpers for the system clipboard; no instances are made.
 */
public class ClipboardUtil
	{
	private ClipboardUtil()
		{
		}

	/**
	 * Get the String residing on the clipboard.
	 *
	 * @return any text found on the Clipboard; if none found or on error, return null.
	 */
	public static String getClipboardAsString(Object requestor)
		{
		
		try
			{
			Toolkit kit = Toolkit.getDefaultToolkit();
		    Clipboard clipboard = kit.getSystemClipboard();
			// An empty clipboard or non-text content ends in the catch blocks, so the caller gets
			// null instead of an exception.
			Transferable t = clipboard.getContents(requestor);
			Object clipData = t.getTransferData(DataFlavor.stringFlavor);
			if(clipData==null)
				return null;
			return clipData.toString();
			}
		catch(IOException ex)
			{
			return null;
			}
		catch(UnsupportedFlavorException ex)
			{
			return null;
			}
		catch(Exception ex)
			{
			return null;
			}
		}

	/**
	 * Put the String onto the system clipboard.
	 * @param cOwner The ClipboardOwner which gets notified when the data is lost
	 * @param s The text to be placed on the Clipboard
	 */
	public static void putToClipboard(ClipboardOwner cOwner, String s)
		{
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Clipboard clipboard = toolkit.getSystemClipboard();
		StringSelection strSel = new StringSelection(s);
		clipboard.setContents(strSel, cOwner);
		}

	/**
	 * Put the String onto the system clipboard.
	 * Uses a ClipboardOwner that does nothing when the clipboard is reset
	 */
	public static void putToClipboard(String s)
		{
		// This owner ignores losing the clipboard, for callers that don't care.
		ClipboardOwner cOwner=new ClipboardOwner()
			{
			public void lostOwnership(Clipboard clipboard, Transferable contents)
				{
				}
			
			};
		putToClipboard(cOwner,s);
		}

	}
