/*
 * Builds a panel from the MATH part of a testplan item's section entry and accepts pasted
 * state-save and math changers. Relayout and painting are handed on to an optional sequence
 * parent.
 */
package ri.core.rtpanel.pangolin;

import java.awt.Graphics;

import ri.core.display.DragMouseListener;

public class PanelMath extends PanelTestplanBase_
	{

	private PanelSeqMath _parent;


	public PanelMath(PanelSeqMath parent, TestplanItem tpi, DragMouseListener dml)
		{
		super(dml);

		_parent= parent;
		init(tpi);
		}


	public PanelMath(TestplanItem tpi, DragMouseListener dml)
		{
		super(dml);

		init(tpi);
		}

	public void init(TestplanItem tpi)
		{
		setName("Results");
		_allowedPasteClassNames= new String[] {
				"ri.core.rtpanel.pangolin.RiChgr_StateSave",
				"ri.core.rtpanel.pangolin.RiChgr_Math"
			};

		// A null item or section entry leaves the panel empty, but its name and paste class list
		// are still set.
		if (tpi == null)
			return;
		TestplanSectionEntry tpp= tpi.getTestplanPanel();
		if (tpp == null)
			return;
		fillPanelFrom(tpp,"MATH",false,false);
		}


	protected void reLayout(boolean rearrange)
		{
		// the parent is absent when built without one
		if (_parent != null)
			_parent.reLayout(rearrange);
		}


	public void paintComponent(Graphics g)
		{
		super.paintComponent(g);

		// Without a parent only the base painting runs. With one, the parent is marked and then
		// draws onto this panel's Graphics after the base painting.
		if (_parent != null)
			{
			_parent._mathPainted= true;
			_parent.paintIt(g);
			}
		}

	}
