/*
 * Shows a non-modal history window that lists the QueryActionSet entries of the stack it is given,
 * with the selected entry's text in a pane below. The list model is that same stack object, so
 * clearing here also empties the caller's history. The undo button loads the selected entry's
 * rlinda and results back into the parent's edit panels on the results tab.
 */
package ri.core.rlinda.editor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import ri.core.container.RiStackList;
import ri.core.rlinda.RlindaQueryApp;

public class QueryActionHistoryDialog extends JDialog        
{
   private JList                    _jlist = new JList<>();
   private RiStackList<QueryActionSet>  _listModel;
   private    JTextArea            _tarea = new JTextArea();
   private JSplitPane   _split = null;
   private RlindaQueryApp        _parent;


   public QueryActionHistoryDialog( RlindaQueryApp parent, RiStackList<QueryActionSet> stack )
   {
      super( parent, "Undo", false );
      _parent = parent;
      _listModel = stack;
      _jlist.setModel(_listModel);
      _jlist.setCellRenderer( new QueryActionCellRenderer() );
      guiInit();
      setSize( 600, 600 );
      validate();
      // The parent must already be showing on screen, because getLocationOnScreen throws
      // otherwise.
      setLocationBasedOn( parent );

      // Show the selected action in the text area
      _jlist.addListSelectionListener( new ListSelectionListener()
      {
         @Override
         public void valueChanged(ListSelectionEvent e)
         {
            // Skips the intermediate events of a selection in progress and updates only once the
            // selection settles.
            if ( e.getValueIsAdjusting() )
               return;
            
            QueryActionSet entry = (QueryActionSet)_jlist.getSelectedValue();
            if ( entry == null )
            {
               _tarea.setText("");
            } 
            else
            {
               _tarea.setText( entry.toString() );
            }
         }
      } );
   }
   

   private void  setLocationBasedOn( JFrame parent )
   {
      // Places the dialog 10 pixels to the right of the parent and 10 below its top; a parent at
      // (100, 50) that is 800 wide puts it at (910, 60).
      Point parentLoc = parent.getLocationOnScreen();
      Dimension parentSz = parent.getSize();
      int xloc = parentLoc.x + parentSz.width + 10;
      int yloc = parentLoc.y + 10;
      setLocation( xloc, yloc );
   }


   public void setVisible( boolean b )
   {
      super.setVisible( b );
      // A proportional divider location takes effect only once the split pane is realized on
      // screen, so it is set after showing; the list gets 40 percent of the height.
      if ( b )
         _split.setDividerLocation( 0.4 );
   }


   
   private void   guiInit()
   {
      JButton  butnUndo = new JButton( "undo" );
      JButton  butnClearUndo = new JButton( "clear" );
      JButton  butnClose = new JButton( "close" );
      JPanel      pnlS = new JPanel();

      pnlS.add( butnUndo );
      pnlS.add( butnClearUndo );
      pnlS.add( butnClose );

      _split = new JSplitPane( JSplitPane.VERTICAL_SPLIT, new JScrollPane( _jlist ), new  JScrollPane( _tarea ) );

      getContentPane().setLayout( new BorderLayout() );
      getContentPane().add( _split, BorderLayout.CENTER );
      getContentPane().add( pnlS, BorderLayout.SOUTH );


      // -- wire the listeners

      butnUndo.addActionListener( new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) 
         {
            QueryActionSet entry = (QueryActionSet)_jlist.getSelectedValue();
            
            // Nothing is restored when no entry is selected.
            if (entry == null )
               return;
            
            String s = entry.rlinda().getRlindaString( 0, true );
            RlindaEditPanels rlindaEditPanels = _parent.rlindaEditPanels(); 
            // Switches to the results tab, then loads the entry's rlinda text and hands the whole
            // entry to the results table.
            rlindaEditPanels.setSelectedTab( "results" );
            rlindaEditPanels.setContent( s );

            rlindaEditPanels.getQueryResultsTable().setResults( entry );
         }
      });

      butnClearUndo.addActionListener( new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            // The detail pane is cleared together with the stack so it no longer shows a removed
            // entry.
            _listModel.clear(true);
            _tarea.setText("");
         }
      });

      butnClose.addActionListener( new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            setVisible( false );
         }
      });

   }

}
