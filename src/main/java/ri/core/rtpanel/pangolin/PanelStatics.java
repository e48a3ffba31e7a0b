/*
 * Shows statics content in a table pane inside a scroll pane, filled from the testplan's STATICS
 * and RANGE categories, and feeds the range changers to a separate ranges frame. Moving the mouse
 * over a new table cell restarts a 1.5 s timer; when it fires, a ranges popup is rebuilt and shown
 * under that cell, and a second 5 s timer hides the popup again. A right-click opens a menu whose
 * actions call the inherited cut, copy, paste and delete operations or store the show-defaults
 * flag. Components added to this panel are routed into the table pane.
 */
package ri.core.rtpanel.pangolin;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.Timer;

public class PanelStatics extends PanelTestplanBase_
{
  private PangoFrameRanges _ranges = null;
  private boolean _showDefaults = false;
  /**
   * Created at field initialisation, so it exists before the constructor adds its scroll pane and
   * before init fills it.
   */
  private PangoJTableStaticsPane _tpane = new PangoJTableStaticsPane( this ); //make self be father

  private JPopupMenu _popupMenu = null;
  /**
   * Holds the hovered cell as x = column and y = row; it stays null until the mouse first moves
   * over a valid cell.
   */
  private Point _rangesCell = null;
  private Timer _showRangesTimer = null;
  private Timer _disposeRangesTimer = null;
  private JPopupMenu _rangesPopup = null;

  //===================================================================
  public PanelStatics( TestplanItem tpi )
  {
    super( new BorderLayout() );
    // super.add is used because this class's add override would send the scroll pane into the
    // table pane instead of laying it out here.
    super.add( new JScrollPane( _tpane ), BorderLayout.CENTER );
    init( tpi );
    //-------------------------------------------------------------------
    _showRangesTimer = new Timer( 1500,
  	  new ActionListener() {
        @Override
  	    public void actionPerformed( ActionEvent e ) {
          if( _rangesCell != null ) {
            final JPopupMenu popup = getRangesPopup();
            if( popup != null ) {
              // The hide countdown is stopped before reshowing and restarted in finally, so each
              // showing gets a fresh 5 s and the countdown runs even if showing fails.
              _disposeRangesTimer.stop();
              try {
                // Hiding first lets show reposition a popup that is still open at an earlier cell.
                popup.setVisible( false );
                // getCellRect takes row then column, hence y before x; the popup is placed at the
                // cell's left edge just below its bottom edge.
                Rectangle bounds = _tpane.getCellRect( _rangesCell.y, _rangesCell.x, true );
                int x = bounds.x;
                int y = bounds.y + bounds.height;
                popup.show( _tpane, x, y );
              } finally {
                _disposeRangesTimer.start();
              }
            }
          }
        }
      }
    );
    // One-shot timers; restarting the show timer on each new cell means the popup appears only
    // once the pointer has rested 1.5 s.
    _showRangesTimer.setRepeats( false );
    _showRangesTimer.setCoalesce( true );
    //-------------------------------------------------------------------
    _disposeRangesTimer = new Timer( 5000,
      new ActionListener() {
        @Override
        public void actionPerformed( ActionEvent e ) {
          JPopupMenu popup = getRangesPopup();
          popup.setVisible( false );
        }
      }
    );
    _disposeRangesTimer.setRepeats( false );
    _disposeRangesTimer.setCoalesce( true );
  }

  /**
   * Field initializers run before the constructor body, so this item exists when the timers and
   * getRangesPopup use it, even though it is declared after the constructor.
   */
  JMenuItem _menuRange = new JMenuItem("range");

  //-------------------------------------------------------------------
  protected JPopupMenu getRangesPopup()
  {
    // The popup and its single item are created once. Because add is overridden, this.add hands
    // the popup to the table pane.
    if( _rangesPopup == null ) {
      _rangesPopup = new JPopupMenu( "Ranges" );
      this.add( _rangesPopup );
      _rangesPopup.add( _menuRange );
    }
    //--- drop old ---
    int cnt = _menuRange.getComponentCount();
    if( cnt > 0 ) {
      _menuRange.remove(0);
    }
    //--- fill ---
    if( _ranges == null ) return null;
    ArrayList<RiChgr_StateRange> rangeChgrs = _ranges.getRangeChangers();
    final RangePanelSmall rangePanel = new RangePanelSmall( rangeChgrs );
    if( rangePanel == null ) return null;
    _menuRange.add( rangePanel );
    return _rangesPopup;
  }

  //===================================================================
  private void init( TestplanItem testplanItem )
  {
    setName( "States" );

    //--- listen for Mouse Motion ---
    addMouseMotionListener(
      new MouseMotionAdapter() {
        @Override
        public void mouseMoved( MouseEvent e ) {
          Point p = e.getPoint();
          int row = _tpane.rowAtPoint( p );
          int col = _tpane.columnAtPoint( p );

          if( row > -1 && row < _tpane.getRowCount()
              && col > -1 && col < _tpane.getColumnCount() ) {
            // The timer is restarted only when the pointer enters a different cell, so small moves
            // within one cell do not keep postponing the popup.
            if( _rangesCell == null
                || _rangesCell.x != col || _rangesCell.y != row ) {
              _rangesCell = new Point( col, row );
              _tpane.getValueAt( row, col );
              _showRangesTimer.restart();
            }
          }
        }
      }
    );

    //--- listen for mouse click ---
    addMouseListener(
      new MouseAdapter() {
      @Override
      public void mouseClicked( MouseEvent e ) {
        // Only the secondary button opens the menu, at the click point in the clicked component's
        // coordinates.
        if( e.getButton() == MouseEvent.BUTTON3 ) {
          mouseRightClick( e );
        }
      }
    });

    _popupMenu = new JPopupMenu( "Menu" );
    // This goes through the overridden add, so the table pane receives the menu.
    add( _popupMenu );
    JMenuItem menuCut = new JMenuItem("Cut");
    JMenuItem menuCopy = new JMenuItem("Copy");
    JMenuItem menuPaste = new JMenuItem("Paste");
    JMenuItem menuDelete = new JMenuItem("Delete");
    JMenuItem menuRanges = new JMenuItem("Ranges");
    JMenuItem menuShowDefaults = new JMenuItem("Show Defaults");
    JMenuItem menuHideDefaults = new JMenuItem("Hide Defaults");

    menuCut.setToolTipText( "Cut" );
    menuCopy.setToolTipText( "Copy" );
    menuPaste.setToolTipText( "Paste" );
    menuDelete.setToolTipText( "Delete" );
    menuRanges.setToolTipText( "Ranges" );
    menuShowDefaults.setToolTipText( "Show Defaults" );
    menuHideDefaults.setToolTipText( "Hide Defaults" );
    //--- compile menu ---
    _popupMenu.add( menuCut );
    _popupMenu.add( menuCopy );
    _popupMenu.add( menuPaste );
    _popupMenu.add( menuDelete );
    _popupMenu.add( menuShowDefaults );
    _popupMenu.add( menuHideDefaults );
    //--- compile listeners ---
    menuCut.addActionListener(
      new ActionListener() {
        @Override
        public void actionPerformed( ActionEvent e ) {
          doCut();
        }
      }
    );
    menuCopy.addActionListener(
      new ActionListener() {
        @Override
        public void actionPerformed( ActionEvent e ) {
          doCopy();
        }
      }
    );
    menuPaste.addActionListener(
      new ActionListener() {
        @Override
        public void actionPerformed( ActionEvent e ) {
          // _pasteLoc is inherited, and paste targets whatever location it currently holds.
          doPaste( _pasteLoc );
        }
      }
    );
    menuDelete.addActionListener(
      new ActionListener() {
        @Override
        public void actionPerformed( ActionEvent e ) {
          doDelete();
        }
      }
    );
    menuRanges.addActionListener(
      new ActionListener() {
        @Override
        public void actionPerformed( ActionEvent e ) {
          showRanges();
        }
      }
    );
    menuShowDefaults.addActionListener(
      new ActionListener() {
        @Override
        public void actionPerformed( ActionEvent e ) {
          showDefaults( true );
        }
      }
    );
    menuHideDefaults.addActionListener(
      new ActionListener() {
        @Override
        public void actionPerformed( ActionEvent e ) {
          showDefaults( false );
        }
      }
    );

    if( testplanItem != null ) {
      TestplanSectionEntry tpse = testplanItem.getTestplanPanel();
      if( tpse != null ) {
        //--- fill the panel with testplan content ---
        fillPanelFrom( tpse,
                       "STATICS",
                       false, false );
        fillPanelFrom( tpse,
                       "RANGE",
                       true, false );
        ArrayList<RiChgr_StateRange> rangeChgrs = tpse.getRanges();
        if( rangeChgrs != null ) {
          // The ranges frame is created once and made visible only if the range changers gave it
          // content.
          if( _ranges == null ) {
            _ranges = new PangoFrameRanges( this );
          }
          _ranges.fillFrom( rangeChgrs );
          if( _ranges.hasContent() ) {
            _ranges.setVisible( true );
          }
        }
      }
    }
  }

  //-------------------------------------------------------------------
  private void mouseRightClick( MouseEvent e ) {
    _popupMenu.show( e.getComponent(), e.getX(), e.getY() );
  }

  //-------------------------------------------------------------------
  @Override
  public Component add( Component co )
  {
  	// Every component added after construction, popups included, goes into the table pane and is
  	// returned unchanged.
  	_tpane.addIt( co );
		return co;
  }

  //-------------------------------------------------------------------
  @Override
  protected void reLayout( boolean rearrange )
  {
    _tpane.reLayout( rearrange );
  }

  //===================================================================
  public void showDefaults( boolean b ) {
    // Only stores the flag; no refresh is triggered here.
    _showDefaults = b;
  }

  //-------------------------------------------------------------------
  public void showRanges() {
    if( _ranges != null ) {
      _ranges.setVisible( true );
    }
  }
}
