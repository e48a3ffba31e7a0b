/*
 * Builds the statics and sequence/math panels from one testplan item, wraps the sequence/math
 * panel in a public scroll pane, and makes both children autopaste targets when focus is gained.
 * The divider is set to 130 px after construction and again on every setVisible call.
 */
package ri.core.rtpanel.pangolin;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

/*
 *  Split pane with the statics panel on top and the scrollable
 *  sequentials/math panel below.
 */
public class PanelStructdTestPane extends JSplitPane
{
	private PanelStatics _statics;
	private PanelSeqMath _pnlSeqMath;
	public JScrollPane _spaneMath;

	//===================================================================
  public PanelStructdTestPane( TestplanItem tpi )
  {
		super( JSplitPane.VERTICAL_SPLIT );
		guiInit( tpi );
    setDividers();
	}

	//-------------------------------------------------------------------
	private void guiInit( TestplanItem tpi )
	{
		_statics = new PanelStatics( tpi );
		_pnlSeqMath = new PanelSeqMath( tpi );
		_spaneMath = new JScrollPane( _pnlSeqMath );
		        // Horizontal scrolling invalidates the sequence/math panel and repaints, so its
		        // dataflow lines, which are positioned from screen coordinates, are redrawn for
		        // the new offset.
		        _spaneMath.getHorizontalScrollBar().addAdjustmentListener(
		        	new AdjustmentListener() {
		        	  @Override
		              public void adjustmentValueChanged(AdjustmentEvent e) {
		                _pnlSeqMath.invalidate();
		                repaint();
		              }
		            }
		        );
		add( _statics );
		add( _spaneMath );
		setOneTouchExpandable( true );
		setDividerSize( 6 );
		addFocusListener(
      new FocusAdapter() {
        @Override
        public void focusGained( FocusEvent e ) {
          // Gaining focus makes both child panels autopaste targets, statics first.
          setSelfAsAutopasteTarget();
        }
      }
    );
	}

	//-------------------------------------------------------------------
  public void setSelfAsAutopasteTarget() {
    if( _statics != null ) {
      _statics.setSelfAsAutopasteTarget();
    }
    if( _pnlSeqMath != null ) {
      _pnlSeqMath.setSelfAsAutopasteTarget();
    }
  }

  //-------------------------------------------------------------------
  public void setDividers()
  {
  	setDividerLocation( 130 );
  }

  //===================================================================
	@Override
  public void setVisible( boolean b )
  {
		super.setVisible( b );
		// Re-applied on every show or hide, so the divider returns to 130 px each time.
		setDividers();
	}

}
