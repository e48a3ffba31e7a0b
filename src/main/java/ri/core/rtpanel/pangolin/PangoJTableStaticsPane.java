/*
 * A six-column JTable listing the static properties of changer buttons. addIt reads name, value,
 * resource name, type, owner name and units from the RiChgr_ behind a PangoChoiceButn or
 * PangoChgrButn, appends them as one row, then refits every column and sizes that row to its
 * tallest cell. Any other component, or a button with no model, adds nothing. Cells are drawn by a
 * SequentialsCellRenderer, and gaining focus calls setSelfAsAutopasteTarget.
 */
package ri.core.rtpanel.pangolin;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTable;

import ri.core.tablemodel.JTableUtils;
import ri.core.tablemodel.RiTableModel;

public class PangoJTableStaticsPane extends JTable
{
    private PanelStatics _owner;


    private RiTableModel _model = null;

    
    public PangoJTableStaticsPane(PanelStatics owner)
    {
        // The model is created with six columns to match the six names set below.
        super(new RiTableModel(6));
        setDefaultRenderer(Object.class, new SequentialsCellRenderer());
        _owner = owner;

        _model = (RiTableModel)getModel();

        // Order matters, because addIt fills columns by position; the "parent" column receives the
        // owner name.
        _model.setColumnNames("name,value,resourceName,type,parent,units",true);

        setShowHorizontalLines(true);
        setShowVerticalLines(true);
    
        addFocusListener
            (
             new FocusAdapter()
             {
                 public void focusGained(FocusEvent e)
                 {
                     setSelfAsAutopasteTarget();
                 }
             }
             );
    }
    
    public void setSelfAsAutopasteTarget()
    {
    }



    public void reLayout(boolean rearrange)
    {
    }
    
    
    
    public void addIt(Component component)
    {
    	RiChgr_		 	icm;
    	
    	if (component instanceof PangoChoiceButn)
    	{
    		icm =  ((PangoChoiceButn)component).getChangerModel();
    	}
    	else if (component instanceof PangoChgrButn)
    	{
    		PangoChgrButn butn = (PangoChgrButn) component;
    		// Only a PangoChgrButn is told to hide its owner; a choice button is left as it is.
    		butn.setShowOwner(false);
    		icm = butn.getChangerModel();
    	}
    	else
    	{
    		icm = null;
    	}

    	if (icm == null)
    	{
    		return;
    	}
    	
    	
    	String  sOwner;
    	String	name;
    	Object	value;
    	String	resrcName;
    	String	type;
    	String	units;
    	
    	sOwner = icm.getOwnerName();
    	// A null owner is shown as the placeholder "<owner>".
    	if (sOwner == null) sOwner = "<owner>";

    	name = icm.getTheName();
    	
    	// The value stays null when the model reports nothing displayable.
    	value  = null;
    	
    	if (icm.hasDisplayableValue())
    	{
    		value = icm.getValue();
    	}
    	
        icm.getOwnerName();
    	resrcName = icm.getResourceName();
    	
    	icm.getOwnerPanel();
    	type   = icm.getType();
    	units  = icm.getUnits();
    	
    	icm.getRiLocation();

        // The row is appended and filled using the false flag, then announced with one
        // fireAddedRows call for that row index.
        _model.appendRow(false);
        // The newly appended row is the last one.
        int row = _model.getRowCount()-1;
    	
        int col=0;
        _model.setValueAt(name,		row, col++, false);
        _model.setValueAt(value,	row, col++, false);
        _model.setValueAt(resrcName,row, col++, false);
        _model.setValueAt(type,		row, col++, false);
        _model.setValueAt(sOwner,	row, col++, false);
        _model.setValueAt(units,	row, col++, false);
        
        _model.fireAddedRows(row, row);
        

	// initial sizing
	int colCnt = getColumnCount();
	    
	for (int column = 0; column < colCnt; column++) 
    {
        // Every column is refit after each add, so widths follow the widest content so far.
        JTableUtils.autoResizeColumn_precise (this, column, 2, 10);
	}
	
	// Starts at the table's default height and grows to the tallest rendered cell in the new row;
	// for example, a default of 16 with one 32-high cell gives 32.
	int rowHeight = getRowHeight();
	for (int column = 0; column < colCnt; column++)
	{
	    Component comp = prepareRenderer(getCellRenderer(row,column), row, column);
	    rowHeight = Math.max(rowHeight, comp.getPreferredSize().height);
	}
	
	// Only the new row's height is set; earlier rows keep theirs.
	setRowHeight(row, rowHeight);
    }
}
