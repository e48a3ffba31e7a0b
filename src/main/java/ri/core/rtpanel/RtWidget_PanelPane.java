package ri.core.rtpanel;

import javax.swing.JScrollPane;

import ri.core.rtpanel.turtle.TurtlePanel;
import ri.core.rtpanel.turtle.TurtleWidget;

/**
 * Pane widget holding a TurtlePanel inside a scroll pane.
 */
public class RtWidget_PanelPane extends RtWidget_
{
	//----------------------------------------------------------------
	// Constructor
	//----------------------------------------------------------------
	protected RtWidget_PanelPane(RtPanel rtPanel)
	{
		super(rtPanel, "PanelPane");

		// Create turtle panel.
		TurtlePanel turtlePanel = new TurtlePanel(this);

		// Add the turtle panel to this widget.
		setGuiComponent(turtlePanel);
		_scrollPane = new JScrollPane(turtlePanel);
	}

	//----------------------------------------------------------------
	// Event Selection - turtle selections
	//----------------------------------------------------------------
	public void emitSmForSelectionEvent(
		RtWidget_ eventWidget,
		TurtleWidget selection,
		String mouseEventName
	)
	{
		// Turtle selections are passed straight to the panel, together with the mouse event name.
		_rtPanel.emitSmForSelectionEvent(eventWidget, selection, mouseEventName);
	}

	//----------------------------------------------------------------
	// Event Parsing (abstract implementation)
	//----------------------------------------------------------------
	protected boolean parseSubMsg(String cmd, String val)
	{
		boolean hasChanged = false;
		if(cmd.equals("contents"))
		{
			((TurtlePanel)getGuiComponent()).setDrawContent(val);
			hasChanged = true;
		}
		else if(cmd.equals("clear"))
		{
			((TurtlePanel)getGuiComponent()).clear();
			hasChanged = true;
		}
		else if(cmd.equals("readonly"))
		{
			// Not yet using - simply accept message.
			hasChanged = true;
		}
		else if(cmd.equals("panemodenoredraw"))
		{
			// Not yet using - simply accept message.
			hasChanged = true;
		}
		else if(cmd.equals("stretch"))
		{
			// Not yet using - simply accept message.
			hasChanged = true;
		}
		else
		{
			// readonly, panemodenoredraw and stretch are accepted above without effect, so they
			// never reach the base class.
			hasChanged = super.parseSubMsg(cmd, val);
		}
		return hasChanged;
	}

}
