/*
 * Static helpers for AWT and Swing windows. They enable or show a container's children
 * recursively, capture a component's screen area with a shared Robot and save it as an image file,
 * and place a window near a point or an event's source while keeping it on screen. Placement works
 * out a centered position and then passes it to getLocation_ensureOnscreen for clamping. The
 * get...For methods walk up the parent chain to the nearest Window, Frame or Dialog, and
 * setTitleForEnclosingWindow tries a frame first, then a dialog.
 */
package ri.core.panel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class PanelUtil
{
	/**
	 * Platform separators, read once from the system properties.
	 */
	public static final String		FILESEP = System.getProperty ("file.separator");
	public static final String		PATHSEP = System.getProperty ("path.separator");


	/**
	 * Created by the first captureTo and kept for later captures.
	 */
	private static Robot _robot = null;


//==========================================================
// enableComponentsOf()
//==========================================================

	public static void enableComponentsOf (Container c, boolean enable)
	{
		if (c == null) return;

		int cnt = c.getComponentCount ();
		for (int i = 0; i < cnt; i++)
		{
			Component co = c.getComponent (i);

			// Recurses depth-first, so children are changed before the container that holds them;
			// c itself is left as it is.
			if (co instanceof Container)
				enableComponentsOf ((Container) co, enable);

			co.setEnabled (enable);
		}
	}


//==========================================================
// showComponentsOf()
//==========================================================

	public static void showComponentsOf (Container c, boolean setVisible)
	{
		if (c == null) return;

		int cnt = c.getComponentCount ();
		for (int i = 0; i < cnt; i++)
		{
			Component co = c.getComponent (i);

			// Same walk as enableComponentsOf; c itself keeps its visibility.
			if (co instanceof Container)
				showComponentsOf ((Container) co, setVisible);

			co.setVisible (setVisible);
		}
	}


//==========================================================
// getCaptureForComponent()
//==========================================================

	public static BufferedImage getCaptureForComponent (Robot robot, Component co)
	{
		// The rectangle is the component's on-screen bounds, so the component must be showing when
		// this is called.
		return robot.createScreenCapture (
							new Rectangle (co.getLocationOnScreen (), co.getSize ())
					);
	}


//==========================================================
// saveImageAsType()
//==========================================================

	public static void saveImageAsType (String directory, String filename, String formatType, BufferedImage img)
		throws IOException
	{
		String pathname;

		// Example: directory "shots", filename "main", format "png" gives shots + FILESEP +
		// main.png. A directory ending in a slash or backslash is used as is, and a null or empty
		// one writes relative to the working directory.
		if (directory == null || directory.length () == 0)
			pathname = filename;
		else
			{
			File f = new File (directory);
			// Creates the folder and any missing parents.
			f.mkdirs ();
			if (directory.endsWith ("/") || directory.endsWith ("\\"))
					pathname = directory + filename;
			else	pathname = directory + FILESEP + filename;
			}

		pathname += "." + formatType;

		ImageIO.write (img, formatType, new File (pathname));
	}


//==========================================================
// readImage()
//==========================================================

	public static BufferedImage readImage (String filename)
		throws IOException
	{
		return ImageIO.read (new File (filename));
	}


//==========================================================
// captureTo()
//==========================================================

	public static void captureTo (String directory, Component co, String filename)
	{
		BufferedImage img = null;
		try
		{
			// Robot creation can fail, for example in a headless environment; the error is printed
			// and nothing is captured.
			if (_robot == null) _robot = new Robot ();
		}
		catch (Exception e)
		{
			System.out.println ("Unable to create awt.Robot(): " + e);
			return;
		}

		try
		{
			img = getCaptureForComponent (_robot, co);
		}
		catch (IllegalArgumentException e)
		{
			// Robot rejects a zero-width or zero-height rectangle with IllegalArgumentException,
			// so an unsized component is skipped without a message.
			return;
		}
		catch (Exception e)
		{
			System.out.println ("Unable to perform capture because: " + e);
			return;
		}

		try
		{
			// Always saved as PNG, with .png appended to the filename.
			saveImageAsType (directory, filename, "png", img);
		}
		catch (Exception e)
		{
			System.out.println ("Unable to save screen capture [" + filename + "]: " + e);
		}
	}


//==========================================================
// setLocationRelativeTo()
//==========================================================

	public static void setLocationRelativeTo (Point pos, Window window, Component parent)
	{
		if (window == null) return;

		if (pos != null)
		{
			Dimension sz = window.getSize ();

			Point parentScrnLoc = parent == null ? new Point (0, 0) : parent.getLocationOnScreen ();
			// pos is taken relative to the parent's screen position, or to the screen origin when
			// there is no parent, and the window is centered on it. Example: parent at (100,50),
			// pos (200,150) and a 300x200 window give (150,100) before clamping.
			int newX = parentScrnLoc.x + pos.x - sz.width / 2;
			int newY = parentScrnLoc.y + pos.y - sz.height / 2;

			// Margins of 10 on the left, right and top, and 80 at the bottom.
			Point newLoc = getLocation_ensureOnscreen (newX, newY, sz, 10, 10, 10, 80);
			window.setLocation (newLoc);
			return;
		}

		// With no point and no parent the window is centered on the screen; with a parent but no
		// point it goes to (10,10).
		if (parent == null)
		{
			window.setLocationRelativeTo (parent);
			return;
		}

		window.setLocation (10, 10);
	}

	public static void setLocationRelativeTo (ActionEvent actionEvent, Window window, Component parent)
	{
		if (window == null) return;

		if (actionEvent != null)
		{
			Object ob = actionEvent.getSource ();
			if (ob instanceof Component)
			{
				Component co = (Component) ob;
				// getLocation is relative to the source's own container and is then used as an
				// offset from parent.
				Point pos = co.getLocation ();
				Dimension sz = window.getSize ();

				Point parentScrnLoc = parent == null ? new Point (0, 0) : parent.getLocationOnScreen ();
				int newX = parentScrnLoc.x + pos.x - sz.width / 2;
				int newY = parentScrnLoc.y + pos.y - sz.height / 2;

				Point newLoc = getLocation_ensureOnscreen (newX, newY, sz, 10, 10, 10, 80);
				window.setLocation (newLoc);
				return;
			}
		}

		if (parent == null)
		{
			window.setLocationRelativeTo (parent);
			return;
		}

		window.setLocation (10, 10);
	}


	public static Point getLocation_ensureOnscreen (int x, int y, Dimension sz, int xmin, int xmax, int ymin, int ymax)
	{
		// Each axis is first raised to its minimum, then pulled back so the far edge stays clear
		// of the max margin; the second rule wins when the window is too large to fit. Example on
		// a 1920x1080 screen with a 300x200 window: x 1800 becomes 1920-300-10 = 1610, and y 950
		// becomes 1080-200-80 = 800.
		Dimension scrnSiz = Toolkit.getDefaultToolkit ().getScreenSize ();

		if (x < xmin) x = xmin;
		if (x + sz.width > scrnSiz.width - xmax) x = scrnSiz.width - sz.width - xmax;
		if (y < ymin) y = ymin;
		if (y + sz.height > scrnSiz.height - ymax) y = scrnSiz.height - sz.height - ymax;

		return new Point (x, y);
	}


//==========================================================
// getWindowFor()
//==========================================================

	public static Window getWindowFor (Component c)
	{
		// Returns c itself when it is a Window, or null when no Window encloses it.
		while (c != null)
		{
			if (c instanceof Window)
				return (Window) c;

			c = c.getParent ();
		}

		return null;
	}


//==========================================================
// setTitleForEnclosingWindow()
//==========================================================

	// Only Frame's and Dialog's will work
	public static void setTitleForEnclosingWindow (Component m, String newTitle)
	{
		try
		{
			// With no Frame above m, getFrameFor returns null and the call throws, which falls
			// through to the Dialog lookup; if that also fails, only a message is printed.
			getFrameFor (m).setTitle (newTitle);
		}
		catch (Exception e)
		{
			try
			{
				getDialogFor (m).setTitle (newTitle);
			}
			catch (Exception ex)
			{
				System.out.println ("Unable to set the title for [" + newTitle + "] for " + m);
			}
		}
	}


//==========================================================
// getFrameFor()
//==========================================================

	public static Frame getFrameFor (Component c)
	{
		while (c != null)
		{
			if (c instanceof Frame)
				return (Frame) c;

			c = c.getParent ();
		}

		return null;
	}


//==========================================================
// getDialogFor()
//==========================================================

	public static Dialog getDialogFor (Component c)
	{
		while (c != null)
		{
			if (c instanceof Dialog)
				return (Dialog) c;

			c = c.getParent ();
		}

		return null;
	}

} // end of class PanelUtil
