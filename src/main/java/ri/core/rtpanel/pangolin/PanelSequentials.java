/*
 * Fills the sequence panel from the testplan's PREMEASURE, MEASURE, EXECUTE and POSTMEASURE
 * categories and files each returned component list under a pre-measure, measure or post-measure
 * group; MEASURE and EXECUTE share the measure group. After each paint it marks itself painted on
 * the parent and asks the parent to draw the dataflow lines.
 */
package ri.core.rtpanel.pangolin;

import java.awt.Component;
import java.awt.Graphics;
import java.util.ArrayList;

import ri.core.display.DragMouseListener;

public class PanelSequentials extends PanelTestplanBase_
{
  private static final int GRP_MEAS     = 0;
  private static final int GRP_PREMEAS  = 1;
  private static final int GRP_POSTMEAS = 2;
  private static final int GRP_CNT      = 3;
  //-- space for maneuvering --------------------------------------------
  private static final int CLEARANCE_UP = 2;
  private static final int CLEARANCE_DN = 1;
  private static final int CLEARANCE_LT = 2;
  private static final int BRKT_SIDE_LEN = 20; // bracket line

  //-------------------------------------------------------------------
  private PanelSeqMath _parent;
  /**
   * Holds one list per group, indexed by the GRP_ constants; a slot stays null while its
   * categories produce nothing.
   */
  private ArrayList<Component>[] _groups = new ArrayList[GRP_CNT];
  private int _currentGroup;

  //-------------------------------------------------------------------
  public PanelSequentials( PanelSeqMath parent,
                           TestplanItem tpi,
                           DragMouseListener dml )
  {
    super( new SequentialsLayout(), dml );
    _parent = parent;
    init( tpi );
  }

  //-------------------------------------------------------------------
  private void init( TestplanItem tpi )
  {
    setName( "Sequence" );
    // Assigned before the early returns, so it is set even when there is no testplan content.
    _allowedPasteClassNames = new String[] { "ri.core.rtpanel.pangolin.RiChgr_State",
                                             "ri.core.rtpanel.pangolin.RiChgr_Meas"
                                           };
    //--- seed panel ---
    if( tpi == null ) return;
    TestplanSectionEntry tpp = tpi.getTestplanPanel();
    if( tpp == null ) return;

    //--- fill the panel with testplan content ---
    _currentGroup = GRP_PREMEAS;
    fillPanelFrom( tpp, "PREMEASURE",  true, true );
    _currentGroup = GRP_MEAS;
    fillPanelFrom( tpp, "MEASURE",     true, true );
    fillPanelFrom( tpp, "EXECUTE",     true, true );
    _currentGroup = GRP_POSTMEAS;
    fillPanelFrom( tpp, "POSTMEASURE", true, true );
  }

  //-------------------------------------------------------------------
  @Override
  protected ArrayList<Component> fillPanelFrom( TestplanSectionEntry tpse,
                                                String category, boolean showOwner, boolean makeList )
  {
    ArrayList<Component> list = super.fillPanelFrom( tpse, category, showOwner, makeList );
    if( list != null ) {
      //--- collect items in the current group ---
      if( _groups[_currentGroup] == null ) {
        // The first list for a group is kept by reference, and later lists for that group are
        // appended into it.
        _groups[_currentGroup] = list;
      } else {
        _groups[_currentGroup].addAll(list);
      }
    }
    return list;
  }

  //-------------------------------------------------------------------
  @Override
  protected void reLayout( boolean rearrange )
  {
    // Nothing is rearranged here whatever the flag; the layout manager just recomputes positions.
    invalidate();
    revalidate();
  }

  //-------------------------------------------------------------------
  @Override
  public void paintComponent( Graphics g )
  {
    super.paintComponent( g );
    if( _parent != null ) {
      // Sets this panel's flag before calling paintIt, so lines are drawn only once the math panel
      // has also reported.
      _parent._seqsPainted = true;
  	  _parent.paintIt( g ); //let the parent draw the dataflow lines
  	}
  }

}
