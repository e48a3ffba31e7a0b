/*
 * Puts a PangoTesterPanel into the widget framework under the description "Tester", building the
 * panel from the _tester field. getSelection returns null, and the resize and post-visible hooks
 * have empty bodies. The only command it answers itself is "some-command", which returns true and
 * leaves the panel unchanged.
 */
package ri.core.rtpanel;

import ri.core.rtpanel.pangolin.PangoTester;
import ri.core.rtpanel.pangolin.PangoTesterPanel;

public class RtWidget_PangoTester extends RtWidget_
{
	//----------------------------------------------------------------
	// Members
	//----------------------------------------------------------------
	PangoTester _tester = null;


	//----------------------------------------------------------------
	// Constructor
	//----------------------------------------------------------------
	protected RtWidget_PangoTester(RtPanel rtPanel)
	{
		super(rtPanel, "Tester");

		// Create the GUI component and store in RtWidget_.
		PangoTesterPanel testerPanel = new PangoTesterPanel(_tester);

		setGuiComponent(testerPanel);
	}

	//****************************************************************
	// Event Selection
	//****************************************************************
	@Override
	public Object getSelection()
	{
		// Not yet implemented.
		return null;
	}

	@Override
	public void containerWindowResized()
	{
	}
	
	@Override
	public void doPostVisibleInitialize()
	{

	}

	//****************************************************************
	// Message Parsing
	//****************************************************************
	@Override
	protected boolean parseSubMsg(String cmd, String val)
	{
		// Only this exact, case-sensitive string is claimed here. Everything else falls through to
		// RtWidget_, which decides whether the command is known.
		if(cmd.equals("some-command"))
		{
			PangoTesterPanel testerPanel = (PangoTesterPanel)getGuiComponent();

			return true;
		}
		else
		{
			return super.parseSubMsg(cmd, val);
		}
	}
}
