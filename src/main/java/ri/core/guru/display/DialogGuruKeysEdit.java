/*
 * A key-only variant of the save dialog. It passes no file and no match keys to the parent,
 * replaces the Save and SaveAs buttons with a single OK, and on OK gathers the row values into a
 * fresh map instead of saving anything. The parent constructor calls this guiInit, so the title
 * and buttons are in place by the end of construction, while Cancel and closing the window still
 * go through the parent's doCancel.
 */
package ri.core.guru.display;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import ri.core.container.KeyValMap;
import ri.core.guru.GuruMgr;

/**********************************************************
 * This Sub-class only edits Guru Keys; it has no file to save,
 * the edited keys are kept for the caller to fetch.
 */
public class DialogGuruKeysEdit extends DialogGuruSaveAs
{
	public DialogGuruKeysEdit( Frame owner, GuruMgr guru, KeyValMap guruKeys, 
		                       String csvEditableKeys, String csvVisibleKeys )
	{
		super( owner, guru, guruKeys, null, null, csvEditableKeys, csvVisibleKeys );
	}

	// Do Nothing Except Create Guru Keys And Remember Them
	public void doOk()
	{
		_cancelled = false;
		// Unlike doSave, no system keys are removed and no title or name is required, so the map
		// holds every row as shown, read-only rows included.
		_guruKeys = makeGuruKeys();
		dispose();
	}

	// ----------------------------------
	@Override
	protected void guiInit()
	{
		// Replaces the "SaveAs" title set by the parent's super call.
		setTitle( "Edit Keys" );
		populateAllKeyVals();
		JButton butnOk     = new JButton( "OK" );
		JButton butnAdd    = new JButton( "Add" );
		JButton butnCancel = new JButton( "Cancel" );
		butnOk.setToolTipText    ( "Accept the new Key Definitions" );
		butnAdd.setToolTipText   ( "Add a new Key/Value"            );
		butnCancel.setToolTipText( "Cancel this Operation"          );
		_pnlButns.add( butnOk     );
		_pnlButns.add( butnAdd    );
		_pnlButns.add( butnCancel );
		butnAdd.addActionListener   ( new ActionListener() { public void actionPerformed( ActionEvent e ){ doAdd();    } });
		butnOk.addActionListener    ( new ActionListener() { public void actionPerformed( ActionEvent e ){ doOk();     } });
		butnCancel.addActionListener( new ActionListener() { public void actionPerformed( ActionEvent e ){ doCancel(); } });
    }

}
