/*
 * Shows a list of state range changers in two ways: as a table backed by PanelRangesTableModel,
 * and as a text area listing each changer's start, stop, step count and increment. fillFrom is the
 * entry point: it stores the list, rewrites the text, feeds the model and then sizes every column
 * to its content. A right click opens a popup menu that is built once and reused, and its Resize
 * Cols item repeats the same column sizing. The text area is only handed out through textView, so
 * the caller decides where it is placed.
 */
package ri.core.rtpanel.pangolin;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextArea;

import ri.core.tablemodel.JTableUtils;

/**
 * Gui component for displaying state range changers
 */

public class PanelRanges extends JTable
	{
	private PanelRangesTableModel _model= null;
	private JTextArea _textView= new JTextArea();
	private JPopupMenu _popupMenu= null;
	/**
	 * Holds the list last passed to fillFrom, which getRangeChangers returns as is. It is null
	 * until fillFrom is called.
	 */
	private ArrayList<RiChgr_StateRange> _ranges= null;


	// ---------------------------- Constructors --------------------------------------------------------------------------
	public PanelRanges()
		{
		super(new PanelRangesTableModel());
		// Kept as the concrete model type so that fillFrom can call the model's own fillFrom.
		_model= (PanelRangesTableModel)getModel();
		// Auto-resize is off so the column widths set from cell content are kept instead of being
		// stretched to fit the viewport.
		setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		guiInit();
		}

	// ---------------------------- Initialization --------------------------------------------------------------------------

	public void guiInit()
		{
		addMouseListener(new MouseAdapter()
			{
			public void mouseClicked(MouseEvent e)
				{
				if (e.getButton() == MouseEvent.BUTTON1)
					doMouseLeftClick();
				if (e.getButton() == MouseEvent.BUTTON3)
					doMouseRightClick(e);
				}
			});
		}

	private void doMouseLeftClick()
		{
		}

	private void doMouseRightClick(MouseEvent e)
		{
		// The menu is created on the first right click only; later clicks just show it again at
		// the mouse position.
		if (_popupMenu == null)
			{
			_popupMenu= new JPopupMenu("Menu");
			add(_popupMenu);

			JMenuItem menuCut= new JMenuItem("Cut");
			JMenuItem menuCopy= new JMenuItem("Copy");
			JMenuItem menuPaste= new JMenuItem("Paste");
			JMenuItem menuResizeCols= new JMenuItem("Resize Cols");

			menuCut.setToolTipText("Cut");
			menuCopy.setToolTipText("Copy");
			menuPaste.setToolTipText("Paste");
			menuResizeCols.setToolTipText("Resize columns");

			_popupMenu.add(menuCut);
			_popupMenu.add(menuCopy);
			_popupMenu.add(menuPaste);
			_popupMenu.add(menuResizeCols);

			menuCut.addActionListener(new ActionListener()
				{
				public void actionPerformed(ActionEvent e)
					{
					}
				});
			menuCopy.addActionListener(new ActionListener()
				{
				public void actionPerformed(ActionEvent e)
					{
					}
				});
			menuPaste.addActionListener(new ActionListener()
				{
				public void actionPerformed(ActionEvent e)
					{
					}
				});
			menuResizeCols.addActionListener(new ActionListener()
				{
				public void actionPerformed(ActionEvent e)
					{
					// The column count is read from the model at click time, so columns added by
					// later fills are included.
					int colCnt= _model.getColumnCount();
					for (int colNdx= 0; colNdx < colCnt; ++colNdx)
						JTableUtils.autoResizeColumn((PanelRanges)PanelRanges.this,colNdx,10,10);
					}
				});
			}
		_popupMenu.show(e.getComponent(), e.getX(), e.getY());
		}

	public JComponent textView()
		{
		return _textView;
		}

	private void updateTextView(ArrayList<RiChgr_StateRange> rangeChgrs)
		{
		// The view is cleared first, so a null list leaves it empty; otherwise each changer adds
		// four lines.
		_textView.setText("");
		if (rangeChgrs == null)
			return;

		Iterator<RiChgr_StateRange> iter= rangeChgrs.iterator();
		while (iter.hasNext())
			{
			RiChgr_StateRange rangeChgr= iter.next();
			StringBuilder sb= new StringBuilder("");
			sb.append("Start Value = " + rangeChgr.getRangeStart() + "\n");
			sb.append("Stop Value = " + rangeChgr.getRangeStop() + "\n");
			sb.append("Step count = " + rangeChgr.getRangeSize() + "\n");
			sb.append("Increment Value = " + rangeChgr.getRangeStep() + "\n");
			_textView.append(sb.toString());
			}
		}

	// ----------------------------------- Public Methods ---------------------------------------------------------------------------
	public ArrayList<RiChgr_StateRange> getRangeChangers()
		{
		return _ranges;
		}

	/**
	 * fillFrom() displays an ArrayList of Range Changes.
	 */
	public void fillFrom(ArrayList<RiChgr_StateRange> ranges)
		{
		_ranges= ranges;
		updateTextView(ranges);
		_model.fillFrom(ranges);
		int colCnt= _model.getColumnCount();
		for (int colNdx= 0; colNdx < colCnt; ++colNdx)
			JTableUtils.autoResizeColumn(this,colNdx,10,10);
		this.invalidate();
		}

	/**
	 * hasContent() predicate says if there are any rows and columns in the table.
	 */
	public boolean hasContent()
		{
		// An empty model, or rows that have no columns, counts as having no content.
		if ((_model.getRowCount() > 0) && (_model.getColumnCount() > 0))
			return true;
		else
			return false;
		}
	}
