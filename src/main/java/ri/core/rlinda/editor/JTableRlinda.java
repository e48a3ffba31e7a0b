/*
 * Presents a rlinda document as an editable table whose rows are entries tagged by a type in
 * column 0. The table is backed by a TableModelRlinda that converts to and from rlinda text
 * through getText and setText. Mouse clicks drive a floating row editor: a left double-click opens
 * it on the clicked row, a single click retargets it while it is shown, and a right-click opens
 * the pop-up menu and remembers the click for the Edit and Insert items. Undo, redo, keyboard copy
 * and paste, and table renaming go to the owning RlindaEditPanels, while the Copy and Paste menu
 * items go through a CopyPasteAdapter. insertRule, appendToFind and setFindFrom edit specific rows
 * in place.
 */
package ri.core.rlinda.editor;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;

import ri.core.panel.Emit;
import ri.core.panel.PanelUtil;
import ri.core.tablemodel.JTableUtils;
import ri.core.util.Csv;

public class JTableRlinda extends JTable
{
   private RlindaEditPanels			_parent;
   private TableModelRlinda         _tableModel = null;
   private JPopupMenu               _popupMenu = new JPopupMenu("Menu");
   /**
    * Built with this table during field initialization, which runs after super(), so the table
    * already exists when the editor receives it.
    */
   private RlindaRowEditor          _rowEditor = new RlindaRowEditor( this );
   /**
    * The right-click that opened the pop-up. Edit and Insert read its point to pick the row and
    * then clear it, so a later use falls back to the selected row.
    */
   private MouseEvent               _lastMouseEvent = null;
   /**
    * Cached result of getTupleNames, reused across calls and returned unchanged when the table has
    * no tuple row.
    */
   private String[]                 _tupleNames = null;
   private CopyPasteAdapter         _copyPasteaAdapter = null;


   public  JTableRlinda( RlindaEditPanels parent, int colCnt ) 
   {
      // The model is built with colCnt columns and then read back with getModel, so the field and
      // the table share that one instance.
      super( new TableModelRlinda( colCnt ) );

      _parent     = parent;
      _tableModel = (TableModelRlinda)this.getModel();
      _tableModel.setColumnNames( "type,id", true );

      // Every cell, whatever its class, is edited through the rlinda cell editor bound to the same
      // model.
      setDefaultEditor( Object.class, new CellEditorRlinda( _tableModel ) );

      _copyPasteaAdapter = new CopyPasteAdapter( this, _tableModel );
      
      setFillsViewportHeight( true );

      // Setup the pop-up menu
      setupPopupMenu();
      setupActionCommands();
 
      String osname = System.getProperty("os.name").toLowerCase();
      // The meta copy and paste bindings are added on every platform; only undo and redo switch
      // between meta and control based on the OS name. These names must match the keys registered
      // in setupActionCommands.
      getInputMap().put( KeyStroke.getKeyStroke( "meta C"), "CopySpc" );
      getInputMap().put( KeyStroke.getKeyStroke( "meta V"), "PasteSpc" );
      if ( osname.indexOf("mac") >= 0 )
      {
         getInputMap().put( KeyStroke.getKeyStroke( "meta Z"), "Undo" );
         getInputMap().put( KeyStroke.getKeyStroke( "meta Y"), "Redo" );
      }
      else
      {
      	getInputMap().put( KeyStroke.getKeyStroke( "control Z"), "Undo" );
         getInputMap().put( KeyStroke.getKeyStroke( "control Y"), "Redo" );
      }

      // MouseListener to pick up cell entries for editing on a double-click
      // (or update for single-click).
      addMouseListener( new MouseAdapter() {
         public void mouseClicked( MouseEvent e )
         {
            // Button 1 is the left button and button 3 the right, so a middle click matches none
            // of the branches and is ignored.
            boolean ltButtonClick = ( e.getButton() == 1 );
            boolean rtButtonClick = ( e.getButton() == 3 );
            Point p = e.getPoint();
            // rowAtPoint yields -1 when the click lands below the last row.
            int   row = rowAtPoint( p );

            if ( ltButtonClick && e.getClickCount() >= 2 )
            {
               // The editor is placed near the click only when it is first shown, so an open
               // editor stays where the user left it.
               if ( ! _rowEditor.isVisible() )
                  PanelUtil.setLocationRelativeTo( p, _rowEditor, JTableRlinda.this );
               // Pending edits are applied to the row the editor currently shows before it is
               // reloaded with the clicked row, so switching rows keeps them.
               _rowEditor.doApply();
               _rowEditor.setupFromTableRow( row );
               _rowEditor.setVisible( true );
            }
            else
            if ( ltButtonClick )
            {
               // A single click only moves an editor that is already open to the new row; it never
               // opens one.
               if ( _rowEditor.isVisible() )
               {
                  _rowEditor.doApply();
                  _rowEditor.setupFromTableRow( row );
               }
            }
            else
            if ( rtButtonClick )
            {
               // Kept for the Edit and Insert items, which need the click position rather than the
               // current selection.
               _lastMouseEvent = e;
               _popupMenu.show( e.getComponent(), e.getX(), e.getY() );
            }
         }
      } );
   }


   private void  setupPopupMenu()
   {
      add( _popupMenu );

      JMenuItem menuCopy  = new JMenuItem( "Copy" );
      JMenuItem menuPaste = new JMenuItem( "Paste" );
      JMenuItem menuEdit  = new JMenuItem( "Edit" );
      JMenuItem menuInsert = new JMenuItem( "Insert" );
      JMenuItem menuAppend = new JMenuItem( "Append" );
      JMenuItem menuDelete = new JMenuItem( "Delete" );
      JMenuItem menuUndo   = new JMenuItem( "Undo" );
      JMenuItem menuRedo   = new JMenuItem( "Redo" );
      JMenuItem menuTableRename = new JMenuItem( "Database table rename" );

      menuCopy.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK ) );
      menuPaste.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK ) );
      menuUndo.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK ) );
      menuRedo.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK ) );

      menuCopy.setToolTipText( "Copy selected entries to the clipboard" );
      menuPaste.setToolTipText( "Paste in from the clipboard" );
      menuEdit.setToolTipText( "Bring up edit dialog on current row" );
      menuInsert.setToolTipText( "Insert a new row and bring up the edit dialog on it" );
      menuAppend.setToolTipText( "Append a row to the table and bring up the edit dialog on it" );
      menuDelete.setToolTipText( "Delete row" );
      menuUndo.setToolTipText( "Undo the last action" );
      menuRedo.setToolTipText( "Redo the last action" );
      menuTableRename.setToolTipText( "Rename the current table" );

      _popupMenu.add( menuCopy );
      _popupMenu.add( menuPaste );
      _popupMenu.add( menuEdit );
      _popupMenu.add( menuInsert );
      _popupMenu.add( menuAppend );
      _popupMenu.add( menuDelete );
      _popupMenu.add( menuUndo );
      _popupMenu.add( menuRedo );
      _popupMenu.add( menuTableRename );

      // Add a listener on the menu item
      menuCopy.addActionListener( new ActionListener()
      {
         public void actionPerformed( ActionEvent e ) {
            // Both Copy and Paste pass their event straight to the same adapter.
            _copyPasteaAdapter.actionPerformed( e );
         }
      });

      menuPaste.addActionListener( new ActionListener()
      {
         public void actionPerformed( ActionEvent e ) 
         {
            _copyPasteaAdapter.actionPerformed( e );
         }
      });

      menuEdit.addActionListener( new ActionListener()
      {
         public void actionPerformed( ActionEvent e ) 
         {
            int row;

            // If they came in from the pop-up... then use that location to get the current row
            // and base the location of the row editor window on that location.
            if (_lastMouseEvent != null )
            {
               Point p = _lastMouseEvent.getPoint();
               PanelUtil.setLocationRelativeTo( p, _rowEditor, JTableRlinda.this );
               row = rowAtPoint( p );
               _lastMouseEvent = null;
            }
            else
            {
               PanelUtil.setLocationRelativeTo( e, _rowEditor, JTableRlinda.this );
               row = getSelectedRow();
            }

            // Returns without opening the editor when the right-click fell below the rows or, with
            // no pop-up click, nothing is selected.
            if ( row < 0 )
               return;

            setRowSelectionInterval( row, row );
            _rowEditor.setupFromTableRow( row );
            _rowEditor.setVisible( true );
         }
      });

      menuInsert.addActionListener( new ActionListener()
      {
         public void actionPerformed( ActionEvent e ) 
         {
            int row;

            // If they came in from the pop-up... then use that location to get the current row
            // and base the location of the row editor window on that location.
            if (_lastMouseEvent != null )
            {
               Point p = _lastMouseEvent.getPoint();
               PanelUtil.setLocationRelativeTo( p, _rowEditor, JTableRlinda.this );
               row = rowAtPoint( p );
               _lastMouseEvent = null;
            }
            else
            {
               PanelUtil.setLocationRelativeTo( e, _rowEditor, JTableRlinda.this );
               row = getSelectedRow();
            }

            if ( row < 0 )
               return;

            TableModelRlinda tmodel = (TableModelRlinda)getModel();
            // The new row takes index row and the row that was there moves down one, so the
            // selection and editor below address the new empty row.
            tmodel.insertRow( row, true );

            setRowSelectionInterval( row, row );
            _rowEditor.setupFromTableRow( row );
            _rowEditor.setVisible( true );
         }
      });

      menuAppend.addActionListener( new ActionListener()
      {
         public void actionPerformed( ActionEvent e ) 
         {
            TableModelRlinda tmodel = (TableModelRlinda)getModel();
            tmodel.appendRow(true);

            // Bring up the edit dialog on an appended row only when they append with the menu item.
            int row = tmodel.getRowCount() - 1;
            // After the append the new row is the last one; with 5 rows before appending it sits
            // at index 5.
            setRowSelectionInterval( row, row );
            _rowEditor.setupFromTableRow( row );
            _rowEditor.setVisible( true );
         }
      });

      menuDelete.addActionListener( new ActionListener()
      {
         public void actionPerformed( ActionEvent e ) 
         {
            TableModelRlinda tmodel = (TableModelRlinda)getModel();
            int[] rows = getSelectedRows();
            int cnt = ( rows == null ? 0 : rows.length );
            // Rows are removed from the highest selected index down because each removal shifts
            // later rows up. With rows 2 and 5 selected, removing 2 first would move the old row 5
            // to index 4, and the wrong row would be deleted.
            for( int i = cnt-1; i >= 0; i-- )
               tmodel.removeRow( rows[i], true );

            // Rebuilds the parent's text view so it matches the table after the removals.
            setTextAreaFromTable();
         }
      });

      menuUndo.addActionListener( new ActionListener()
      {
         public void actionPerformed( ActionEvent e ) 
         {
        	 _parent.doUndo();
         }
      });

      menuRedo.addActionListener( new ActionListener()
      {
         public void actionPerformed( ActionEvent e ) 
         {
           	_parent.doRedo();
         }
      });

      menuTableRename.addActionListener( new ActionListener()
      {
         public void actionPerformed( ActionEvent e ) 
         {
        	 // Passing null makes the parent prompt with no default name.
        	 String defaultTablename = null; 
        	 _parent.promptRlindaTupleTablename(defaultTablename);
         }
      });
   } // end -- setupPopupMenu()


   private void  setupActionCommands()
   {
	   // Each key here must equal an input-map name bound in the constructor for that keystroke to
	   // reach its action.
	   getActionMap().put( "Undo", new javax.swing.AbstractAction("Undo") 
	   {
		   public void actionPerformed(java.awt.event.ActionEvent ev) 
		   {
			   _parent.doUndo();
		   }
	   } );

	   getActionMap().put( "Redo", new javax.swing.AbstractAction("Redo") 
	   {
		   public void actionPerformed(java.awt.event.ActionEvent ev) 
		   {
			   _parent.doRedo();
		   }
	   } );

	   getActionMap().put( "PasteSpc", new javax.swing.AbstractAction("PasteSpc") 
	   {
		   public void actionPerformed(java.awt.event.ActionEvent ev)
		   {
			   // Keyboard paste and copy go to the parent panels, while the Copy and Paste menu
			   // items use this table's CopyPasteAdapter.
			   _parent.doPaste();
		   }
	   } );

	   getActionMap().put( "CopySpc", new javax.swing.AbstractAction("CopySpc") 
	   {
		   public void actionPerformed(java.awt.event.ActionEvent ev) 
		   {
			   _parent.doCopy();
		   }
	   } );
   }


   /**
    * Appends a row tagged rule in column 0 and fills the following columns with the parsed CSV
    * values, so value i lands in column i + 1; two values fill columns 1 and 2. The added-row
    * event fires only after all cells are set, and the new row is left selected.
    */
   public void insertRule( String csvRuleContent )
   {
      TableModelRlinda tmodel = (TableModelRlinda)getModel();
      
      tmodel.appendRow( false );

      int row = tmodel.getRowCount() - 1;
      setRowSelectionInterval( row, row );
      tmodel.setValueAt( "rule", row, 0 );

      String[] sa = Csv.toArray( csvRuleContent );
      int len = ( sa == null ? 0 : sa.length );
      for( int i = 0; i < len; i++ )
      {
         tmodel.setValueAt( sa[i], row, i + 1 );
      }

      tmodel.fireAddedRows( row, row );
   }


   /**
    * Writes the CSV values into the first find row, matched case-insensitively in column 0,
    * starting at that row's first null or empty cell. Null, blank or empty parsed input returns
    * with no change. For a row holding find, x, empty, empty, two values land in columns 2 and 3.
    * If a find row has no empty cell, done stays false and the search moves to the next find row;
    * a warning is emitted if no row received the values.
    */
   public void appendToFind( String csvFindAppend )
   {
      if ( csvFindAppend == null )
         return;

      csvFindAppend = csvFindAppend.trim();
      if (csvFindAppend.length() == 0 )
         return;

      String[] sa = Csv.toArray(csvFindAppend);
      if ( sa == null || sa.length == 0 )
         return;

      TableModelRlinda tmodel = (TableModelRlinda)getModel();
      int rowCnt = tmodel.getRowCount();
      int len = ( sa == null ? 0 : sa.length );
      boolean done = false;

      for( int row = 0; row < rowCnt && ! done; row++ )
      {
         String tag = (String)tmodel.getValueAt( row, 0 );
         if ( tag == null || ! tag.equalsIgnoreCase("find") )
            continue;
         
         // Found the one and only FIND entry, update both the underlying rlinda and the table.
         int colCnt = tmodel.getColumnCount();
         for( int col = 0; col < colCnt && ! done; col++ )
         {
            String entry = (String)tmodel.getValueAt( row, col );
            if ( entry != null && entry.length() > 0 )
               continue;

            // This is where we start putting in the new entries.
            
            for( int i = 0; i < sa.length; i++ )
            {
               tmodel.setValueAt( sa[i], row, col + i );
            }
            
            done = true;
         }

         // The change event fires for every find row examined, including one that had no empty
         // cell.
         tmodel.fireRowsChanged( row, row );
      }
      
      if ( ! done )
      {
         Emit.out( "WARNING. Unable to locate the FIND entry" );
      }
   }


   /**
    * Overwrites columns 2 and up of the first find row with findEntries in order and pads the
    * remaining columns with empty strings; columns 0 and 1 keep their values. With one entry and
    * five columns, column 2 gets the entry and columns 3 and 4 become empty. A null array clears
    * all of those columns, and a warning is emitted when there is no find row.
    */
   public void setFindFrom( String[] findEntries )
   {
      int flen = ( findEntries == null ? 0 : findEntries.length );
      TableModelRlinda tmodel = (TableModelRlinda)getModel();
      int rowCnt = tmodel.getRowCount();
      boolean done = false;

      for( int row = 0; row < rowCnt && ! done; row++ )
      {
         String tag = (String)tmodel.getValueAt( row, 0 );
         if ( tag == null || ! tag.equalsIgnoreCase("find") )
            continue;
         
         // Found the one and only FIND entry, update both the underlying rlinda and the table.
         int colCnt = tmodel.getColumnCount();
         for( int col = 2; col < colCnt && ! done; col++ )
         {
            String val;
            if ( col - 2 < flen )
            {
               val = findEntries[col-2];
            }
            else
               val = "";

            tmodel.setValueAt( val, row, col );
         }

         tmodel.fireRowsChanged( row, row );
         done = true;
      }
      
      if ( ! done )
      {
         Emit.out( "WARNING. Unable to locate the FIND entry" );
      }
   }


   
   /**
    * Forwards to the parent so its text view is rebuilt from the table's contents.
    */
   public void setTextAreaFromTable()
   {
      _parent.setTextAreaFromTable();
   }


   /**
    * Both accept their argument and do nothing with it.
    */
   public void setLineWrap( boolean b ) {}
   public void setRows( int rows ) {}
   

   /**
    * Returns the table's current contents serialized by the model as rlinda text.
    */
   public String getText()
   {
      return _tableModel.getAsRlinda( true );
   }


   /**
    * Scans every row whose column 0 reads tuple, ignoring case; each such row overwrites the
    * cached names, so the last one wins. Positions 0 and 1 are fixed to group and table, and the
    * rest copy that row's cells from column 2 on, with null cells stored as empty strings. With no
    * tuple row, the previous cache is returned, or null on first use.
    */
   public String[] getTupleNames()
   {
      int rowCnt = getRowCount();
      int colCnt = getColumnCount();
      
      for( int row = 0; row < rowCnt; row++ )
      {
    	  Object ob = _tableModel.getValueAt( row, 0 );
    	  if ( ob == null || ! ob.toString().equalsIgnoreCase("tuple") )
    		  continue;
    	  
    	  if ( _tupleNames == null || _tupleNames.length != colCnt )
    		  _tupleNames = new String[colCnt+1];
    	  
    	  _tupleNames[0] = "group";
    	  _tupleNames[1] = "table";
    	  
    	  for( int i = 2; i < colCnt+1; i++ )
    	  {
    		  Object val = _tableModel.getValueAt( row, i );
    		  _tupleNames[i] = (val == null ? "" : val.toString() );
    	  }
      }
      
      return _tupleNames;
   }


   /**
    * Loads the model from rlinda text, then sizes each column to its content and header. Column 0
    * is then fixed at width 100, so the type column keeps one width whatever its entries.
    */
   public void    setText( String rlinda )
   {
      _tableModel.setFromRlinda( rlinda );

      // Update the widths of the columns (based on the entries and header)
      boolean updateColumnWidths = true;
      if ( updateColumnWidths )
      {
         int clen = getColumnCount();
         for( int col = 0; col < clen; col++ )
            JTableUtils.autoResizeColumn( JTableRlinda.this, col, 10, 8 );
   
         JTableUtils.setColumnWidth( JTableRlinda.this, 0, 100 );
      }
   }
   
}
