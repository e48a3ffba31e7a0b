/*
 * Puts a PangoEditor component into the widget framework under the description "TestplanEditor".
 * getSelection returns null, and the resize and post-visible hooks do nothing. It claims only the
 * literal command "some-command", which returns true without changing the editor; every other
 * command goes to RtWidget_.
 */
package ri.core.rtpanel;

import ri.core.rtpanel.pangolin.PangoEditor;

public class RtWidget_PangoEditor extends RtWidget_
{

	//----------------------------------------------------------------
	// Constructor
	//----------------------------------------------------------------

	protected RtWidget_PangoEditor(RtPanel rtPanel)
	{
		super(rtPanel, "TestplanEditor");

		// Create the GUI component and store in RtWidget_.
		PangoEditor editor = new PangoEditor();

		setGuiComponent(editor);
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

	/**
	 * Overridden with an empty body, so resize notifications have no effect here.
	 */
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
		if(cmd.equals("some-command"))
		{
			PangoEditor editor = (PangoEditor)getGuiComponent();

			return true;
		}
		else
		{
			return super.parseSubMsg(cmd, val);
		}
	}
}
