/*
 * Hosts a sequence panel on the west and a math panel in the center, and draws red dataflow lines
 * between changer buttons whose output and input tags match. Painting is cooperative:
 * paintComponent saves the Graphics, each child sets its painted flag on this panel and calls
 * paintIt, and lines are drawn only once both flags are set, after which both flags are cleared.
 * reLayout either rearranges the math components by their tag links to the sequence buttons and to
 * each other, or compresses their positions into the visible area.
 */
package ri.core.rtpanel.pangolin;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JPanel;
import javax.swing.JToggleButton;

import ri.core.display.DragMouseListener;

public class PanelSeqMath extends JPanel
{
  private PanelSequentials _sequentials;
  private PanelMath _math;

  /**
   * The toggle's selected state gates line drawing in paintIt. It is not placed in the layout
   * here; it serves as an on/off flag set by drawDataflowLines and selected by default in guiInit.
   */
  private JToggleButton _butnDrawDataflow = new JToggleButton();
  private static final Color _dataFlowLineColor = Color.red;

  //===================================================================
  public PanelSeqMath( TestplanItem tpi )
  {
    super( new BorderLayout() );
    guiInit( tpi );
  }

  //-------------------------------------------------------------------
  public void drawDataflowLines( boolean b )
  {
    _butnDrawDataflow.setSelected( b );
  }

  //----------------------------------------------------------------------
  public void setSelfAsAutopasteTarget()
  {
    if( _math != null ) {
      _math.setSelfAsAutopasteTarget();
    }
  }

  //-------------------------------------------------------------------
  private void guiInit( TestplanItem tpi )
  {
    _butnDrawDataflow.setSelected( true );
    //--- Sequentials panel (west) ---
    _sequentials = new PanelSequentials( this, tpi, new DragMouseListener( this, true ) );
    _sequentials.setOpaque( false );
    //--- Math panel (center) ---
    _math = new PanelMath( this, tpi, new DragMouseListener( this ) );
    _math.setOpaque( false );

    add( _sequentials, BorderLayout.WEST );
    add( _math, BorderLayout.CENTER );
  }

  //===================================================================
  //  PERTINENT FOR DRAWING DATAFLOW LINES
  //    -- in 'paintComponent' a Graphics object is obtained; it is saved off
  //    -- children maintain a back reference to this panel; upon completing the
  //       painting of themselves, they call 'paintIt' on me, and the lines are
  //       drawn with the saved-off Graphics object
  //
  private Graphics _gSave = null;
  /**
   * Public so the children can set them after painting. paintIt needs both to be true and resets
   * both to false once it has drawn; its early returns leave them set.
   */
  public boolean _seqsPainted = false;
  public boolean _mathPainted = false;

  @Override
  public void paintComponent( Graphics g )
  {
    // Saved so that paintIt, invoked from a child with the child's Graphics, draws with this
    // panel's Graphics instead, whose coordinates match the offsets computed from this panel's
    // screen origin.
    _gSave = g;
    super.paintComponent( g );
  }
  //-------------------------------------------------------------------
  public void paintIt( Graphics g )
  {
    if( !_butnDrawDataflow.isSelected() ) {
      return;
    }
    // Nothing is drawn until both children have painted since the last drawing, so the call from
    // whichever child paints second does the drawing and the lines lie on top of both.
    if( !_seqsPainted || !_mathPainted ) {
      return;
    }
    if( _gSave != null ) {
      g = _gSave;
    }
    // Subtracting this panel's screen origin turns the buttons' screen target points into panel
    // coordinates, e.g. a target at screen (500,300) with the panel at (200,100) is drawn at
    // (300,200).
    Point ref = this.getLocationOnScreen();

    g.setColor( _dataFlowLineColor );
    ArrayList<PangoChgrButnOutput> seqOutputs = _sequentials.getChgrButnOutputs();
    ArrayList<PangoChgrButnInput> mathInputs = _math.getChgrButnInputs();
    ArrayList<PangoChgrButnOutput> mathOutputs = _math.getChgrButnOutputs();

    // A shared static buffer collects a pending output/input pairing. When it reports a connection
    // with both ends set, the input takes the output's tag, which links the two for the tag
    // matching below, and the buffer is cleared so the pairing is applied once.
    ConnectBuffer pendingConnection = PangoChgrButnIO._connectBuffer;
    if( pendingConnection.doConnect() ) {
      if( pendingConnection.hasInput() && pendingConnection.hasOutput() ) {
        // a connection has been made; give the input the output's tag, and clear
        //  the connect buffer
        pendingConnection.getInput().setTag( pendingConnection.getOutput().getTag() );
        pendingConnection.getOutput().setTag( pendingConnection.getInput().getTag() );
        pendingConnection.clear();
      }
    }

    //--- draw Sequentials to Math -------------------------------------
    if( seqOutputs != null ) {
      for( PangoChgrButnOutput srcButn : seqOutputs ) {
        String srcTag = srcButn.getTag();
        Point src = srcButn.getTargetLoc();
        // Outputs without a tag or target point, or a missing math input list, are skipped. A line
        // is drawn to every input whose tag equals the output's, so one output can fan out to
        // several inputs.
        if( srcTag==null || src==null || mathInputs==null ) continue;
        //---
        for( PangoChgrButnInput dstButn : mathInputs ) {
          String dstTag = dstButn.getTag();
          if( dstTag==null || !dstTag.equals(srcTag) ) continue;
          //---
          Point dst = dstButn.getTargetLoc();
          if( dst == null ) continue;
          //--- connect output with any inputs in Math panel ---
          g.drawLine( src.x - ref.x, src.y - ref.y, dst.x - ref.x, dst.y - ref.y );
        }
      }
    }

    // draw Math to Math
    if( mathOutputs != null ) {
      for( PangoChgrButnOutput srcButn : mathOutputs ) {
        String srcTag = srcButn.getTag();
        Point src = srcButn.getTargetLoc();
        if( srcTag==null || src==null || mathInputs==null ) continue;
        //---
        for( PangoChgrButnInput dstButn : mathInputs ) {
          String dstTag = dstButn.getTag();
          if( dstTag==null || !dstTag.equals(srcTag) ) continue;
          //---
          Point dst = dstButn.getTargetLoc();
          if( dst == null ) continue;
          //--- connect output with any inputs in Math panel ---
          g.drawLine( src.x - ref.x, src.y - ref.y, dst.x - ref.x, dst.y - ref.y );
        }
      }
    }

    // Cleared only after drawing, so the next drawing again waits for both children to repaint.
    _seqsPainted = false;
    _mathPainted = false;
  }

  //===================================================================
  //--- layout ordered or fitted ---
  //-------------------------------------------------------------------
  protected void reLayout( boolean rearrange )
  {
    // true applies the tag-driven arrangement; false keeps the components' relative positions and
    // only compresses them into the visible area.
    if( rearrange ) {
      doRearrangeComponents();
    } else {
      doFitComponentsToSize();
    }
    // Invalidating the children and repainting makes the new locations show and redraws the lines.
    _sequentials.invalidate();
    _math.invalidate();
    repaint();
  }

  // Components at Math that are sourced or sinked-into from repeatables are placed immediately to the right.
  //-------------------------------------------------------------------
  private void doRearrangeComponents()
  {
  	// Runs three passes over the math components: those whose inputs carry a sequence button's
  	// tag, then parents and children linked by tags inside the math panel, then everything left.
  	// notPlaced holds the math components not yet positioned, and placedLocations maps each
  	// occupied top-left point to its component so placeComponent never puts two at one point.
  	Component[] seqCoa = _sequentials.getComponents();
  	Component[] matCoa = _math.getComponents();
  	if( seqCoa == null ) seqCoa = new Component[]{};
  	if( matCoa == null ) matCoa = new Component[]{};
  	HashMap<Point,Component> placedLocations = new HashMap<Point,Component>();
  	ArrayList<Component> notPlaced = new ArrayList<Component>(matCoa.length);
  	for( Component co : matCoa ) {
  		notPlaced.add( co );
  	}
  	//-------------------------------------------------------------------
  	// maxXpos: out-shifting index to leave room on left side
  	Insets insets = _math.getInsets();
  	// maxXpos tracks the rightmost edge reached so far, starting at the left inset, and each later
  	// pass starts its column 10 px beyond it.
  	int maxXpos = insets.left;
  	//-------------------------------------------------------------------
  	// Lay-out any chgr_calcs that are repeated in sequentials.
  	//-------------------------------------------------------------------
  	for( Component outCo : seqCoa ) {
  		if( !(outCo instanceof PangoChgrButn) ) continue;
  		//---
  		PangoChgrButn outCbv = (PangoChgrButn) outCo;
  		PangoChgrButnOutput cbo = outCbv.getChgrButnOutput();
  		if( cbo == null ) continue;
  		String srcTag = cbo.getTag();
  		if( srcTag == null ) continue;
  		//---
  		for( Component inCo : matCoa ) {
  			if( !(inCo instanceof PangoChgrButn) ) continue;
  			//---
  			PangoChgrButn inCbv = (PangoChgrButn) inCo;
        ArrayList<PangoChgrButnInput> list = inCbv.getChgrButnInputs();
        if( list == null ) continue;
        //---
  			for( PangoChgrButnInput cbi : list ) {
  				if( !srcTag.equals(cbi.getTag()) ) continue;
  				//---
  				if( !notPlaced.contains( inCo ) ) {
  					placedLocations.remove( inCo.getLocation() );
  				}
  				//--- Place this repeated component to the right of its twin. ---
  				Point newLoc = outCo.getLocation();
  				newLoc.x += 10;
  				newLoc = placeComponent( inCo, newLoc, placedLocations );
  				notPlaced.remove( inCo );
  				//---
  				Dimension sz = inCo.getSize();
  				int temp = newLoc.x + sz.width;
  				if( temp > maxXpos ) {
  					maxXpos = temp;
  				}
  			}
  		}
  	}
  	//-------------------------------------------------------------------
  	//--- Place parents and children of repeat items in math area
  	Point newLoc = new Point( maxXpos + 10, insets.top );
  	for( Component outCo : matCoa ) {
  		if( !(outCo instanceof PangoChgrButn) ) continue;
  		//---
  		PangoChgrButn outCbv = (PangoChgrButn) outCo;
  		PangoChgrButnOutput cbo = outCbv.getChgrButnOutput();
  		if( cbo == null ) continue;
  		String srcTag = cbo.getTag();
  		if( srcTag == null ) continue;
  		//---
  		for( Component inCo : matCoa ) {
  			// A component is not linked to itself.
  			if( inCo == outCo ) continue;
  			if( !(inCo instanceof PangoChgrButn) ) continue;
  			//---
  			PangoChgrButn inCbv = (PangoChgrButn) inCo;
        ArrayList<PangoChgrButnInput> list = inCbv.getChgrButnInputs();
        if( list == null ) continue;
        //---
  			for( PangoChgrButnInput cbi : list ) {
  				if( !srcTag.equals(cbi.getTag()) ) continue;
  				//---
  				Dimension coSz = outCo.getSize();
  				//--- Place the parent to the right of the sequential.
  				if( notPlaced.contains( outCo ) ) {
  					newLoc = placeComponent( outCo, newLoc, placedLocations );
  					notPlaced.remove( outCo );
  					newLoc.y += coSz.height + 20;
  					//---
  					int temp = newLoc.x + coSz.width;
  					if( temp > maxXpos ) {
  						maxXpos = temp;
  					}
  				}
  				//--- Place the child immediately to the right of its parent.
  				if( notPlaced.contains( inCo ) ) {
  					Point coPos = outCo.getLocation();
  					// The child goes 20 px right of the parent's right edge and 20 px below its
  					// top, e.g. a parent at (200,10) with width 80 puts the child at (300,30).
  					Point loc = new Point( coPos.x + coSz.width + 20, coPos.y + 20 );
  					loc = placeComponent( inCo, loc, placedLocations );
  					notPlaced.remove( inCo );
  					//---
  					Dimension inCoSz = inCo.getSize();
  					int temp = loc.x + inCoSz.width;
  					if( temp > maxXpos ) {
  						maxXpos = temp;
  					}
  				}
  			}
  		}
  	}
  	//-------------------------------------------------------------------
  	//--- Place all (other) remaining components
  	newLoc = new Point( maxXpos + 10, insets.top );
  	for( Component co : notPlaced ) {
  		if( co == null ) continue;
  		if( !co.isVisible() ) continue;
  		//---
  		newLoc = placeComponent( co, newLoc, placedLocations );
  		newLoc.y += co.getSize().height + 20;
  	}
  }

  //-------------------------------------------------------------------
  private Point placeComponent( Component co, Point loc, HashMap<Point,Component> placedLocations )
  {
  	// Point keys compare by x and y, so the loop detects an exact top-left collision. Each
  	// collision moves the point right by the occupant's width and down by its height plus 50, e.g.
  	// (100,10) held by an 80x30 component becomes (180,90), and this repeats until the point is
  	// free.
  	if( placedLocations != null ) {
  		Component savedCo = null;
  		// shift past any component already placed at this location
  		while( (savedCo = placedLocations.get( loc )) != null ) {
  			Dimension d = savedCo.getSize();
  			loc.x += d.width;
  			loc.y += d.height + 50;
  		}
  		// A copy is stored because callers keep changing the returned point to step to their next
  		// slot; storing loc itself would alter the map key.
  		placedLocations.put( new Point( loc ), co );
  	}
  	co.setLocation( loc );
  	// The same point object passed in is returned after adjustment, so callers continue from where
  	// the component actually landed.
  	return loc;
  }

  //-------------------------------------------------------------------
  public void doFitComponentsToSize()
  {
    // Builds the bounding box of all math components, from the smallest top-left corner to the
    // largest bottom-right corner.
    int minX = Integer.MAX_VALUE;
    int maxX = Integer.MIN_VALUE;
    int minY = Integer.MAX_VALUE;
    int maxY = Integer.MIN_VALUE;

    Component[] matCoa = _math.getComponents();
    if( matCoa == null ) matCoa = new Component[]{};

    //--- determine corners ---
    Point loc;
    Dimension sz;
    int coCount = 0;
    for( Component co : matCoa ) {
      coCount += 1;
      loc = co.getLocation();
      sz  = co.getSize();
      if( loc.x < minX ) minX = loc.x;
      if( loc.y < minY ) minY = loc.y;
      if( loc.x + sz.width  > maxX ) maxX = loc.x + sz.width;
      if( loc.y + sz.height > maxY ) maxY = loc.y + sz.height;
    }
    // With no components there is nothing to fit, and returning here keeps the sentinel extremes
    // out of the arithmetic.
    if( coCount == 0 ) return;
    //--- determine usable area of Math pane ---
    Rectangle pnlSz = _math.getVisibleRect();
    Insets insets = _math.getInsets();
    int pnlL = insets.left;
    int pnlR = pnlSz.width - insets.right;
    int pnlT = insets.top;
    int pnlB = pnlSz.height - insets.bottom;
    //--- determine fractions ---
    double fracX = Math.abs( (double)(pnlL - pnlR) / (maxX - minX) );
    double fracY = Math.abs( (double)(pnlB - pnlT) / (maxY - minY) );
    if( fracX > 1.0 ) fracX = 1.0;
    if( fracY > 1.0 ) fracY = 1.0;
    //--- rearrange components ---
    int newX, newY;
    for( Component co : matCoa ) {
      loc = co.getLocation();
      newX = pnlL + (int) Math.round((loc.x - minX) * fracX);
      newY = pnlT + (int) Math.round((loc.y - minY) * fracY);
      co.setLocation( newX, newY );
    }
  }
}
