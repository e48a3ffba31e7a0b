/*
 * A modal dialog shows a key/value map as one PnlKeyVal row per pair, lets the user edit or add
 * rows, and then either saves a byte array through GuruHelper under those keys or cancels. Each
 * constructor lays out the panels, calls the overridable guiInit to fill the rows and buttons,
 * packs, and then positions the window. Optional CSV lists restrict which keys are editable and
 * which are visible, while three system keys are always read-only. Callers read the outcome
 * afterwards through cancelled() and getGuruKeys(). A save replaces _guruKeys with whatever the
 * save call returns.
 */
package ri.core.guru.display;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ri.core.container.KeyValMap;
import ri.core.container.KeyValPair;
import ri.core.display.RiFlowLayout;
import ri.core.guru.GuruException;
import ri.core.guru.GuruHelper;
import ri.core.guru.GuruMgr;
import ri.core.util.Csv;

public class DialogGuruSaveAs extends JDialog
{
	/**
	 * Holds the incoming keys until an action finishes, then the outcome. It is null after a
	 * cancel, the rebuilt or saved map after OK or a save.
	 */
	protected KeyValMap _guruKeys      = null;
	protected boolean _cancelled       = false;
	protected JPanel _pnlButns         = new JPanel( );

	private GuruMgr _guru              = null;
	private byte[] _theFile            = null;
	private String _matchOnKeys        = null;
	private JPanel _pnlC               = new JPanel( );
	private JPanel _pnlW               = new JPanel( );
	/**
	 * A null set means no restriction, so every key is visible or editable. A non-null set allows
	 * only the keys it lists.
	 */
	private HashSet<String> _visibleKeys  = null;
	private HashSet<String> _editableKeys = null;

	public DialogGuruSaveAs( Frame owner, GuruMgr guru, KeyValMap guruKeys, byte[] theFile, String matchOnKeys )
	{
		super( owner, "SaveAs", true );
		_guru       = guru;
		_theFile    = theFile;
		_matchOnKeys= matchOnKeys;
		_guruKeys   = guruKeys;
		initBase();
		guiInit( );
		pack();
		setToAppropLocation( owner );
	}

	public DialogGuruSaveAs( Frame owner, GuruMgr guru, 
			                 KeyValMap guruKeys, byte[] theFile, String matchOnKeys,
  			                 String csvEditableKeys, String csvVisibleKeys )
	{
		super( owner, "SaveAs", true );
		_guru         = guru;
		_guruKeys     = guruKeys;
		_theFile      = theFile;
		_matchOnKeys  = matchOnKeys;
		_editableKeys = getKeynamesFrom( csvEditableKeys );
		_visibleKeys   = getKeynamesFrom( csvVisibleKeys );
		enableEvents  ( AWTEvent.WINDOW_EVENT_MASK     );
		initBase      ( );
		guiInit       ( );
		pack          ( );
		setToAppropLocation( owner );
	}
   
	// ----------------------------------
	private void initBase()
	{
		// The size must be set before guiInit, because populateAllKeyVals hands getSize() to the
		// row layout. pack() later replaces this size.
		setSize( 500, 300 );
		getContentPane( ).setLayout( new BorderLayout( ) );
		getContentPane( ).add( new JScrollPane( _pnlC ), BorderLayout.CENTER );
		getContentPane( ).add( _pnlW,    BorderLayout.WEST   );
		getContentPane( ).add( _pnlButns,BorderLayout.SOUTH  );
	}

	protected void populateAllKeyVals() 
	{
		// The layout gets the current dialog size, so this must run after initBase. Rows appear in
		// the order the map's key iterator yields them.
		_pnlC.setLayout( new RiFlowLayout( getSize() ) ); 
		if( _guruKeys != null  )
		{
			Iterator<String> it = _guruKeys.keys();
			while ( it.hasNext() )
			{
				KeyValPair kvp = _guruKeys.getKvp( it.next() );
				_pnlC.add( createPnlKeyVal( kvp ) );
			}
		}
	}

	// ----------------------------------
	protected void guiInit()
	{
		populateAllKeyVals();
		JButton butnSave   = new JButton( "Save"   );
		JButton butnSaveAs = new JButton( "SaveAs" );
		JButton butnAdd    = new JButton( "Add" );
		JButton butnCancel = new JButton( "Cancel" );
		butnSave.setToolTipText  ( "Save File: (Replace existing)"  );
		butnSaveAs.setToolTipText( "Save to New File (ie: New RevisionOf)" );
		butnAdd.setToolTipText   ( "Add a new Key/Value" );
		butnCancel.setToolTipText( "Cancel this Operation" );
		_pnlButns.add( butnSave   );
		_pnlButns.add( butnSaveAs );
		_pnlButns.add( butnAdd    );
		_pnlButns.add( butnCancel );
		butnAdd.addActionListener   ( new ActionListener() { public void actionPerformed( ActionEvent e ){ doAdd();    } });
		butnSave.addActionListener  ( new ActionListener() { public void actionPerformed( ActionEvent e ){ doSave(false); } });
		butnSaveAs.addActionListener( new ActionListener() { public void actionPerformed( ActionEvent e ){ doSave(true);  } });
		butnCancel.addActionListener( new ActionListener() { public void actionPerformed( ActionEvent e ){ doCancel(); } });
	}

	protected PnlKeyVal createPnlKeyVal( KeyValPair kvp )
	{
		PnlKeyVal pkv = new PnlKeyVal( kvp );
		String key = kvp.getKey();
		if( key == null ) return pkv;  // no key: leave the panel's defaults
		
		// These system keys are always shown read-only, whatever the editable list says, and
		// doSave removes them from the saved map.
		if( key.equals( "ri.sys.RevisionOf" )
			|| key.equals( "ri.sys.Cid" )
			|| key.equals( "ri.sys.CreationDate" ) )
		{
			pkv.setEnabled( false );
		}
		else // editable unless specified otherwise
		{
			// For example, with csvEditableKeys "ri.sys.Name", a "ri.sys.Title" row is disabled
			// and a "ri.sys.Name" row is enabled. A null list enables both.
			if( _editableKeys != null && _editableKeys.contains( key) == false )
			{
				pkv.setEnabled( false );
			}
			else
				pkv.setEnabled( true );
		}
		
		// Visible Defaults to visible unless specified otherwise
		if( _visibleKeys != null && _visibleKeys.contains( key) == false )
		{
			pkv.setVisible( false );
		}
		else
			pkv.setVisible( true );
		
		return pkv;		
	}
	
	// ------------
	protected void doAdd() // Subclasses can override to disallow
	{  
		DialogKeyValPrompt d = new DialogKeyValPrompt( this );
		d.setLocation( 100, 100 );
		d.setVisible( true );
		// The prompt is modal, so setVisible blocks until the user closes it, and only then is its
		// result read.
		if( d.isCancelled() ) return;
		KeyValPair kvp = d.getKeyValPair( );
		if( kvp != null )
		{
			// A key that already has a row is dropped without any message.
			if( isDuplicate( kvp.getKey() ) ) return;
			_pnlC.add( createPnlKeyVal( kvp ) );
			// A component was added after the first layout, so the container must be revalidated
			// and repainted before the new row shows.
			invalidate( );
			validate  ( );
			repaint   ( );
		}
	}
	private boolean isDuplicate( String key )
	{
		// Keys are read from the rows each time, so rows added since construction count as well.
		HashSet<String> set = new HashSet<String>( );
		int cnt = _pnlC.getComponentCount( );
		for( int i=0; i < cnt; i++ )
		{
			Component co = _pnlC.getComponent( i );
			if( co instanceof PnlKeyVal )
				set.add( ((PnlKeyVal)co).getKey() );
		}
		if( set.contains( key ) )
			return true;

		return false;
	}
	
	protected void doRemove()
	{   
		// subclasses can implement this
	}
	
	protected void doCancel()
	{   
		_cancelled = true;
		// Clearing the keys makes a cancel leave nothing behind, and getGuruKeys also returns null
		// while _cancelled is set.
		_guruKeys = null;
		dispose();
	}
	public boolean cancelled()
	{
		return _cancelled;
	}
	public KeyValMap getGuruKeys()
	{
		if( _cancelled ) return null;
		return _guruKeys;
	}

	private void doSave( boolean saveAs )
	{
		_cancelled = false;
		// The keys are cleared first, so an early rejection below leaves no map for the caller.
		_guruKeys  = null;
		if( _theFile == null )
		{
			JOptionPane.showMessageDialog( this,
					                      "Error Attempted to save a file containing no data. Ignoring",
					                      "Guru Save Error",
					                      JOptionPane.ERROR_MESSAGE );
			_cancelled = true;
			_guruKeys  = null;
			dispose();
			return;
		}
		
		if( _guru == null )
		{
			JOptionPane.showMessageDialog( this,
                                           "No Guru Connection\nFile Not Saved",
                                           "Guru Save Error",
                                           JOptionPane.ERROR_MESSAGE );
			_cancelled = true;
			_guruKeys  = null;
			dispose();
			return;
		}
		
		KeyValMap guruKeys = makeGuruKeys();
		// Identity and creation keys are left for the save to assign. SaveAs also drops
		// RevisionOf, so the result is written as a new entry rather than a revision of the old
		// one.
		guruKeys.remove( "ri.sys.Cid" );
		guruKeys.remove( "ri.sys.CreationDate" );
		if( saveAs )
			guruKeys.remove( "ri.sys.RevisionOf" );

		_guruKeys = guruKeys;
		finishSaving( );
	}
	
	// could be overriden on subclasses
	protected void finishSaving() 
	{
		boolean doDispose = true;
		String nam = null;
		// The name check prefers ri.sys.Title and falls back to ri.sys.Name only when the title is
		// missing or empty.
		if( _guruKeys != null )
		{
			nam = _guruKeys.getValFor( "ri.sys.Title" );
			if( nam == null || nam.length() == 0 )
				nam = _guruKeys.getValFor( "ri.sys.Name" );
		}
		
		if( nam != null && nam.length() != 0 )
		{
			try
			{
				// If this throws, _guruKeys keeps the edited map, but _cancelled makes getGuruKeys
				// return null. A null return gets its own message below.
				_guruKeys = GuruHelper.save_NoDialogs( _guru, _guruKeys, _theFile, _matchOnKeys );
			}
			catch( GuruException e )
			{
				JOptionPane.showMessageDialog( this,
						                       "Error Unable To Save To Guru because:\n" + e,
						                       "Guru Save Error",
						                       JOptionPane.ERROR_MESSAGE );
				_cancelled = true;
			}
			if( _guruKeys == null )
			{
				JOptionPane.showMessageDialog( this,
						                       "Error Unable To Save To Guru.",
						                       "Guru Save Error",
						                       JOptionPane.ERROR_MESSAGE );
				_cancelled = true;
			}
		}
		else
		{
			JOptionPane.showMessageDialog( this,
			                               "Nothing to Save (need at least a name)\n",
			                               "Guru Save Error",
			                               JOptionPane.ERROR_MESSAGE );
			// With no name, the dialog stays open so the user can add one and press Save again.
			// _cancelled stays false.
			doDispose = false;
		}
		if( doDispose )
		{
			dispose( );
		}
	}
	
	private HashSet<String> getKeynamesFrom( String csvList )
	{
		// Null input yields null, meaning no restriction, not an empty set.
		if( csvList == null ) return null;
		String[] sa = Csv.toArray( csvList );
		if( sa == null ) return null;
		int len = sa.length;
		HashSet<String> set = new HashSet<String>( 13 );
		for( int i=0; i < len; i++ )
		{
			set.add( sa[ i ] );
		}
		return set;
	}
	
	protected KeyValMap makeGuruKeys()
	{
		// A new map is built from the rows' current values on every call. Hidden and disabled rows
		// are included.
		KeyValMap kvm = new KeyValMap( );
		int cnt = _pnlC.getComponentCount();
		for( int i=0; i < cnt; i++ )
		{
			Component co = _pnlC.getComponent( i );
			if( co instanceof PnlKeyVal )
				kvm.put( ((PnlKeyVal)co).getAsKeyValPair( ) );
		}
		return kvm;
	}
	
	// This Must be Called Any Time the Editable Keys are Changed
	public void setEditableKeys( String csvEditableKeys )
	{
		_editableKeys = getKeynamesFrom( csvEditableKeys );
		
		// Must re-do all components so that current editability is updated
		int cnt = _pnlC.getComponentCount();
		for( int i=0; i < cnt; i++ )
		{
			Component co = _pnlC.getComponent( i );
			if( co instanceof PnlKeyVal )
			{
				PnlKeyVal pkv     = (PnlKeyVal) co;
				KeyValPair kvp = pkv.getAsKeyValPair();
				String key = kvp.getKey();
				// The same enabled rules as createPnlKeyVal are applied again, now using each
				// row's current key.
				if( key == null ) continue;
				
				if( key.equals( "ri.sys.RevisionOf" )
					|| key.equals( "ri.sys.Cid" )
                    || key.equals( "ri.sys.CreationDate" ) )
				{
					pkv.setEnabled( false );
				}
				else  // editable unless specified otherwise
				{
					if( _editableKeys != null && _editableKeys.contains( key) == false )
					{
						pkv.setEnabled( false );
					}
					else
						pkv.setEnabled( true );
				}
			}
		}
		invalidate();
		validate();
	}

	private void setToAppropLocation( Window parent )
	{
		Dimension scnSz  = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frmSz   = getSize();
		if( parent == null ) // towards the upper left of the display
		{
			// For a 1920x1080 screen and a 500x300 dialog this gives ((1920-500)/4, (1080-300)/4)
			// = (355, 195). A dialog larger than the screen is held at (5, 5).
			Point p = new Point( ((scnSz.width  - frmSz.width ) / 4),
                                 ((scnSz.height - frmSz.height) / 4) );
			if( p.x < 5 ) p.x = 5;
			if( p.y < 5 ) p.y = 5;
			setLocation( p );
			return;
		}

		// if parent, put closish to the caller
		Point parentLoc = parent.getLocation();
		// The dialog is offset 30 pixels right and down from the parent. For a parent at (1700,
		// 900) on a 1920x1080 screen with a 500x300 dialog, the limits are maxX 1410 and maxY 750,
		// so the dialog is placed at (1410, 750).
		Point p = new Point( parentLoc.x + 30, parentLoc.y + 30 );
		int maxX = scnSz.width  - frmSz.width  - 10;
		int maxY = scnSz.height - frmSz.height - 30; // for Window Bar
		if( p.x > maxX ) p.x = maxX;
		if( p.y > maxY ) p.y = maxY;
		setLocation( p );
	}

	public void setVisibleKeys( String csvVisibleKeys )
	{
		_visibleKeys = getKeynamesFrom( csvVisibleKeys );
		int cnt = _pnlC.getComponentCount();
		for( int i=0; i < cnt; i++ )
		{
			Component co = _pnlC.getComponent( i );
			if( co instanceof PnlKeyVal )
			{
				PnlKeyVal pkv     = (PnlKeyVal) co;
				KeyValPair kvp = pkv.getAsKeyValPair();
				String key = kvp.getKey();
				if( key == null ) continue;
				
				// Only visibility changes here. Enabled states set earlier stay as they were.
				if( _visibleKeys != null && _visibleKeys.contains( key) == false )
				{
					pkv.setVisible( false );
				}
				else
					pkv.setVisible( true );
			}
		}
		invalidate();
		validate();
	}
	
	// closing the window gives a cancel
	@Override
	protected void processWindowEvent( WindowEvent e )
	{
		// The default handling runs first, and then a close from the title bar is treated like the
		// Cancel button, which clears the keys and disposes the dialog.
		super.processWindowEvent( e );
		if( e.getID() == WindowEvent.WINDOW_CLOSING )
		{
			doCancel( );
		}
	}
}
