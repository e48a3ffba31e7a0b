/*
 * A Swing button that shows one RiChgr_ model as "name: value", with the model's help text as its
 * tooltip, and picks a text color from the model's runtime class. init records the button's
 * starting colors so that paintComponent can switch between them and the chosen color depending on
 * whether the button is selected.
 */
package ri.core.rtpanel.pangolin;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JButton;

@SuppressWarnings("serial")
public class PangoChoiceButn extends JButton
{
    RiChgr_	    _model;
    Color           _bgColor;
    
    Color           _defaultFgColor;
    Color           _defaultBgColor;

    static PangoChoiceButnExpandPanel _expandPnl = null;


    public PangoChoiceButn()
    {
        super();
	init();
    }


    public PangoChoiceButn(RiChgr_ model)
    {
        // The caption is built from the model's name and value at this moment; for example, name
        // "Gain" and value 3 give "Gain: 3".
        super(model.getTheName()+": "+model.getValue());

	// Runs right after super, so the recorded defaults are the button's own colors before any
	// color is set here.
	init();
	
        _model = model;

        setToolTipText(_model.getHelp());

        // The checks run in order and the first match wins; a model of none of the three types
        // gets green.
        if (model instanceof RiChgr_State)
        {
            _bgColor = Color.red;
        }
        else if (model instanceof RiChgr_Meas)
        {
            _bgColor = Color.blue;
        }
        else if (model instanceof RiChgr_Math)
        {
            _bgColor = Color.orange;
        }
        else
        {
            _bgColor = Color.green;
        }
    }


    private void init()
    {
        _defaultFgColor = getForeground();
        _defaultBgColor = getBackground();
    }


    public RiChgr_ getChangerModel()
    {
        return _model;
    }


    //-----------------------------------------------------------------------------------------
    // public void paintComponent(Graphics g)
    //-----------------------------------------------------------------------------------------

    public void paintComponent(Graphics g)
    {	
	super.paintComponent(g);

	// A selected button shows default text on light gray; an unselected one shows text in the
	// model's type color over the default background.
	if (isSelected())
	{
	    setForeground (_defaultFgColor);
	    setBackground (Color.lightGray);
	}
	else
	{
	    setForeground (_bgColor);
	    setBackground (_defaultBgColor);
	}
    }

}
