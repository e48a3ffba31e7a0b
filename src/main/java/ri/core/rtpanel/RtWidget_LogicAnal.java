/*
 * Hosts a PatternGuiViewPanel that draws a digital pattern received in a "contents" message and
 * hands every other command to RtWidget_. The constructor routes component resizes to the view's
 * resized(), and the same call follows each load so the drawing matches the current size.
 * getSelection always returns null.
 */
package ri.core.rtpanel;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import ri.app.digital.logicanal.PatternGuiViewPanel;
import ri.core.digital.pattern.RiDigitalPattern;
import ri.core.panel.Emit;
import ri.core.util.Util;

public class RtWidget_LogicAnal extends RtWidget_
{
	//----------------------------------------------------------------
	// Constructor
	//----------------------------------------------------------------
	protected RtWidget_LogicAnal(RtPanel rtPanel)
	{
		super(rtPanel, "LogicAnal");

		PatternGuiViewPanel guiView = new PatternGuiViewPanel(null, true, true);
		guiView.addComponentListener
			(
				new ComponentListener()
				{
					// The view is looked up through getGuiComponent when the event arrives, rather
					// than through the constructor's local variable.
					public void componentResized(ComponentEvent evt)
					{
						((PatternGuiViewPanel)getGuiComponent()).resized();
					}
					
					public void componentMoved(ComponentEvent e) {}
					
					public void componentShown(ComponentEvent e) {}
					
					public void componentHidden(ComponentEvent e) {}
				}
			);
		
		setGuiComponent(guiView);
	}

	//****************************************************************
	// Event Selection
	//****************************************************************
	public Object getSelection()
	{
		// Not yet implemented.
		return null;
	}

	//****************************************************************
	// Message Parsing
	//****************************************************************
	protected boolean parseSubMsg(String cmd, String val)
	{
		boolean hasChanged = false;
		if(cmd.equals("contents"))
		{
			PatternGuiViewPanel guiView = (PatternGuiViewPanel)getGuiComponent();
			
			RiDigitalPattern pattern = null;
			try
			{
				val = val.replaceAll("\u001E", "\n");
				pattern = RiDigitalPattern.create(val);
				guiView.loadFrom(pattern, false);
				guiView.resized();
			}
			catch (Exception e)
			{
				// Any exception from parsing, loading or resizing is reported through Emit.out and
				// not rethrown.
				Emit.out(new StringBuilder("Error: unable to load digital pattern because: ").append(e).toString());
				Util.getStackTrace(e);
				Emit.out(new StringBuilder("Stack Trace: ").append(e).toString());
			}

			// The command counts as handled even when loading failed.
			hasChanged = true;
		}
		else
		{
			hasChanged = super.parseSubMsg(cmd, val);
		}
		return hasChanged;
	}
}
