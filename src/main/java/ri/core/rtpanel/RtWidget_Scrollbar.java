/*
 * Exposes a Swing JScrollBar. Every value change is reported to the RtPanel as a selection event,
 * and getSelection returns the value as a decimal string. Messages set the orientation, range,
 * increments, enabled state and value, and each known command's value is lowercased before use.
 * Turning the mouse wheel with Shift held moves the bar.
 */
package ri.core.rtpanel;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JScrollBar;

import ri.core.util.RiString;
import ri.core.util.Util;

public class RtWidget_Scrollbar extends RtWidget_
{
	//----------------------------------------------------------------
	// Constructor
	//----------------------------------------------------------------
	protected RtWidget_Scrollbar(RtPanel rtPanel)
	{
		super(rtPanel, "Scrollbar");

		// Create the scrollbar.
		JScrollBar scrollBar = new JScrollBar();
		setGuiComponent(scrollBar);

		// Emit listener
		scrollBar.addAdjustmentListener
			(
				new AdjustmentListener()
				{
					public void adjustmentValueChanged(AdjustmentEvent e)
					{
						JScrollBar scrollbar = (JScrollBar)getGuiComponent();
						// The value is sent as decimal text, so 42 becomes "42". Swing also fires
						// this for changes made in code, including the "value" message, so those
						// are emitted too.
						RiString eventValue = new RiString("" + scrollbar.getValue());
						_rtPanel.emitSmForSelectionEvent(RtWidget_Scrollbar.this, eventValue);
					}
				}
			);

		// Allow user to scroll using scroll-wheel while holding down the shift key.
		scrollBar.addMouseWheelListener
			(
				new MouseWheelListener()
				{
					public void mouseWheelMoved(MouseWheelEvent e)
					{
						// Only unit-scroll wheel events are used; block-scroll events are ignored.
						if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL)
						{
							JScrollBar scrollbar = (JScrollBar)getGuiComponent();
							// getUnitsToScroll already equals scroll amount times rotation, so
							// with a scroll amount of 3 one notch down gives 3 × 3 = 9, and a
							// notch up gives −9.
							int amt = e.getScrollAmount() * e.getUnitsToScroll();
							// Without Shift the wheel does nothing here. setValue keeps the result
							// inside the bar's range.
							if (e.isShiftDown())
								scrollbar.setValue(scrollbar.getValue() + amt);
						}
					}
				}
			);
	}

	//****************************************************************
	// Event Selection
	//****************************************************************
	public Object getSelection()
	{
		JScrollBar scrollBar = (JScrollBar)getGuiComponent();
		return "" + scrollBar.getValue();
	}

	//****************************************************************
	// Message Parsing
	//****************************************************************
	protected boolean parseSubMsg(String cmd, String val)
	{
		boolean hasChanged = false;
		JScrollBar scrollBar = (JScrollBar)getGuiComponent();

		// A null value is treated as empty text. The lowercased copy lets "Horizontal" match, and
		// rawVal keeps the original case for the base class.
		String rawVal = (val == null ? "" : val);
		val = rawVal.toLowerCase();

		if(cmd.equals("orientation"))
		{
			// Any value not starting with "horiz", including an empty one, makes the bar vertical.
			if(val.startsWith("horiz"))
				scrollBar.setOrientation(JScrollBar.HORIZONTAL);
			else
				scrollBar.setOrientation(JScrollBar.VERTICAL);
			hasChanged = true;
		}
		else if(cmd.equals("min"))
		{
			// Swing keeps min ≤ value ≤ max, so a new minimum or maximum can also move the current
			// value and fire an adjustment event.
			scrollBar.setMinimum(Util.intFrom(val, 0));
			hasChanged = true;
		}
		else if(cmd.equals("max"))
		{
			scrollBar.setMaximum(Util.intFrom(val, 100));
			hasChanged = true;
		}
		else if(cmd.equals("blockincrement"))
		{
			scrollBar.setBlockIncrement(Util.intFrom(val, 10));
			hasChanged = true;
		}
		else if(cmd.equals("unitincrement"))
		{
			scrollBar.setUnitIncrement(Util.intFrom(val, 1));
			hasChanged = true;
		}
		else if(cmd.equals("enabled"))
		{
			scrollBar.setEnabled(Util.boolFrom(val, false));
			hasChanged = true;
		}
		else if(cmd.equals("value"))
		{
			scrollBar.setValue(Util.intFrom(val, 0));
			hasChanged = true;
		}
		else
		{
			// The base class receives the value in its original case, not lowercased.
			hasChanged = super.parseSubMsg(cmd, rawVal);
		}
		return hasChanged;
	}

}
