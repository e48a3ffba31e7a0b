/*
 * A frame showing one PanelRanges in two tabs, a text view and the expanded panel in a scroll
 * pane, with a Close button that only hides the frame. Range data goes in through fillFrom and
 * comes out through getRangeChangers, both delegated to the panel. The frame is sized by pack,
 * then placed to the right of its owner and kept within the screen width.
 */
package ri.core.rtpanel.pangolin;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

public class PangoFrameRanges extends JFrame
{
    /**
     * May be null; setMyPosition then centers on the screen and uses a 10x10 owner size.
     */
    private Component _owner; 

    private static final String _baseTitle = "Ranges";

    private JTabbedPane _tabp = new JTabbedPane();
    
    private PanelRanges        _panelRanges;


    public PangoFrameRanges (Component owner)
    {
	_owner = owner;
	init();
	// pack must come before setMyPosition, which reads getSize for clamping.
	pack();
        setMyPosition();
    }


    private void init()
    {
	getContentPane().setLayout(new BorderLayout());
	


	setTitle(_baseTitle);

	JButton butnClose = new JButton("Close");

	JPanel pnlS = new JPanel();
	pnlS.add(butnClose);

        _panelRanges = new PanelRanges();

        _tabp.addTab("range",    _panelRanges.textView());
        _tabp.addTab("expanded", new JScrollPane(_panelRanges));


	getContentPane().add(_tabp, BorderLayout.CENTER);
	getContentPane().add(pnlS,  BorderLayout.SOUTH);
	
	butnClose.addActionListener(new ActionListener()
			   {
			       public void actionPerformed(ActionEvent e)
			       {
                                    // Hides rather than disposes, so the panel and its data remain
                                    // for later showing.
                                    setVisible(false);
			       }
			   });
    }


    public  boolean hasContent()
    {
        return _panelRanges.hasContent();
    }
    
    
    public ArrayList<RiChgr_StateRange> getRangeChangers()
    {
        return _panelRanges.getRangeChangers();
    }
    
    
    public void fillFrom(ArrayList<RiChgr_StateRange> ranges)
    {
        _panelRanges.fillFrom(ranges);
        // Revalidates and repaints so the refilled panel's layout is shown.
        validate();
        repaint();
    }

    public PanelRanges getRangePanel()
    {
        return _panelRanges;
    }


    private void setMyPosition()
    {
        Dimension scnSize = Toolkit.getDefaultToolkit().getScreenSize();
        setLocationRelativeTo(_owner);
        
        Dimension ownerSz;
        if (_owner == null)
        {
            ownerSz = new Dimension(10,10);
        }
        else
        {
            ownerSz = _owner.getSize();
        }

        Dimension mySize = getSize();

        // Shifts the centered position right by the owner's width. For example, a centered x of
        // 500 with an owner 400 wide gives 900; with a 1920-wide screen and an 1100-wide frame,
        // 900 + 1100 exceeds 1920, so xloc becomes 820.
        int xloc = getLocation().x + ownerSz.width;
        // The vertical position from setLocationRelativeTo is kept as is.
        int yloc = getLocation().y;

        if (xloc + mySize.width > scnSize.width)
        {
            xloc = scnSize.width - mySize.width;
        }

        // Keeps at least 10 pixels from the left edge; this check wins when the frame is wider
        // than the screen.
        if (xloc < 10)
        {
            xloc = 10;
        }

	setLocation(xloc, yloc);
    }
    
}
