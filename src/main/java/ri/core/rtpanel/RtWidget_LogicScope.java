/*
 * Builds logic-scope captures from a series of messages. Setting commands accumulate in one
 * PatternSettings object held across messages. A "v" message adds the vectors, hands the whole set
 * to the HwGuiPanels view and clears it for the next capture, so the settings for a capture must
 * arrive before its "v". The widget registers with the RtPanel for window-resize callbacks and
 * forwards them, and the post-visible initialize, to the view.
 */
package ri.core.rtpanel;

import ri.app.digital.hwconn.HwGuiPanels;
import ri.app.digital.logicanal.JumpToCoordinator;
import ri.core.digital.pattern.PatternSettings;

public class RtWidget_LogicScope extends RtWidget_
{
	//----------------------------------------------------------------
	// Members
	//----------------------------------------------------------------
	private PatternSettings _patternSettings = new PatternSettings();
	private JumpToCoordinator _jumpToCoordinator = new JumpToCoordinator();

	//----------------------------------------------------------------
	// Constructor
	//----------------------------------------------------------------
	protected RtWidget_LogicScope(RtPanel rtPanel)
	{
		super(rtPanel, "LogicScope");

		// Create the GUI component and store in RtWidget_.
		HwGuiPanels guiPanels = new HwGuiPanels(_jumpToCoordinator);
		// The jump coordinator created with this widget goes into the panels at construction.
		setGuiComponent(guiPanels);

		// Call containerWindowResized() if the pane is resized.
		_rtPanel.addWindowResizeListener(this);
	}

	//****************************************************************
	// Event Selection
	//****************************************************************
	public Object getSelection()
	{
		// Not yet implemented.
		return null;
	}

	public void containerWindowResized()
	{
		// Allow HwGuiPanels to maintain correct appearance.
		((HwGuiPanels)getGuiComponent()).containerWindowResized();
	}
	
	/**
	 * Runs the same resize handling once the widget has become visible.
	 */
	public void doPostVisibleInitialize()
	{
		((HwGuiPanels)getGuiComponent()).containerWindowResized();
	}

	//****************************************************************
	// Message Parsing
	//****************************************************************
	protected boolean parseSubMsg(String cmd, String val)
	{
		if(cmd.equals("type"))
		{
			_patternSettings.type(val);
			return true;
		}
		else if(cmd.equals("name"))
		{
			_patternSettings.name(val);
			return true;
		}
		else if(cmd.equals("trigger"))
		{
			_patternSettings.trigger(val);
			return true;
		}
		else if(cmd.equals("location"))
		{
			_patternSettings.location(val);
			return true;
		}
		else if(cmd.equals("oversample"))
		{
			_patternSettings.overSample(val);
			return true;
		}
		else if(cmd.equals("sampleoffset"))
		{
			_patternSettings.sampleOffset(val);
			return true;
		}
		else if(cmd.equals("signals"))
		{
			_patternSettings.signals(val);
			return true;
		}
		else if(cmd.equals("command"))
		{
			// Matching is case-insensitive. Any other value, or null, is accepted with no effect.
			if(val != null && val.equalsIgnoreCase("clear"))
			{
				HwGuiPanels guiPanels = (HwGuiPanels)getGuiComponent();
				guiPanels.clearOutPatterns();
			}
			return true;
		}
		else if(cmd.equals("v"))
		{
			// Example: "type", "name" and "signals" messages followed by "v" produce one setFrom
			// carrying all three plus the vectors. A second "v" with no new settings carries only
			// its vectors on cleared settings.
			_patternSettings.vectors(val);

			// Hand the settings collected so far to HwGuiPanels.
			((HwGuiPanels)getGuiComponent()).setFrom(_patternSettings);
			
			_patternSettings.clear();	// to be ready for the next msg
			
			return true;
		}
		else if(cmd.equals("zoom"))
		{
			((HwGuiPanels)getGuiComponent()).zoomMessageReceived(val);
			return true;
		}
		else
		{
			// Anything not listed above is decided by RtWidget_.
			return super.parseSubMsg(cmd, val);
		}
	}
}
