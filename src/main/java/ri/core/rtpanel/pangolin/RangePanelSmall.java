package ri.core.rtpanel.pangolin;

import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * Panel tied to a list of range changers, kept for the panel to query.
 */
public class RangePanelSmall extends JPanel
{

    // The other range changers in their real form
    private ArrayList<RiChgr_StateRange> _rangeChangers = null;		// The ones we need to hit up for information


    // ================================================================= //
    // --------------------------- CONSTRUCTORS ---------------------- //
    // ================================================================= //

	public RangePanelSmall(ArrayList<RiChgr_StateRange> rangeChangers)
	{
		// Stores the caller's list itself, so later changes to it are seen here.
		_rangeChangers = rangeChangers;
		guiInit();
	}


	// ================================================================= //
    // ------------------------- PRIVATE METHODS --------------------- //
    // ================================================================= //

	private void guiInit()
	{
	}

}
