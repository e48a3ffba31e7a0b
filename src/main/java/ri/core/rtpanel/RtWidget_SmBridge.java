/*
 * Hosts a BridgePanel and handles one command, "settings", whose value goes to the panel's
 * smSettings; every other command goes to RtWidget_. getSelection returns null.
 */
package ri.core.rtpanel;

import ri.tool.smbridge.BridgePanel;

public class RtWidget_SmBridge extends RtWidget_
{
	//----------------------------------------------------------------
	// Constructor
	//----------------------------------------------------------------
	protected RtWidget_SmBridge(RtPanel rtPanel)
	{
		super(rtPanel, "SmBridge");

		// Create the GUI component and store in RtWidget_.
		BridgePanel bridgePanel = new BridgePanel(null, null, true, false, null, null, true, false);
		setGuiComponent(bridgePanel);
	}

	//****************************************************************
	// Event Selection
	//****************************************************************
	public Object getSelection()
	{
		// Not currently used.
		return null;
	}

	//****************************************************************
	// Message Parsing
	//****************************************************************
	protected boolean parseSubMsg(String cmd, String val)
	{
		// The command counts as handled once the value has been passed on. Its content is not
		// checked here.
		if(cmd.equals("settings"))
		{
			BridgePanel bridgePanel = (BridgePanel)getGuiComponent();
			bridgePanel.smSettings(val);	// update the bridge connection settings
			return true;
		}
		else
		{
			return super.parseSubMsg(cmd, val);
		}
	}
}
