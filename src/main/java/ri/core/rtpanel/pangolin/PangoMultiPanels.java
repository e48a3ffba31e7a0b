/*
 * Shows one PanelStructdTestPane per testplan item in a card stack, painted over a background
 * image. showThisOne builds a pane the first time an item's unique id is seen, adds it as a card
 * under that id, shows it and makes it the autopaste target. clearAll drops every card and empties
 * the id map together, so the two stay in step. The background image is loaded lazily in
 * paintComponent and discarded on every resize, so the next paint loads it again.
 */
package ri.core.rtpanel.pangolin;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.ImageObserver;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class PangoMultiPanels extends JPanel
{
	private CardLayout _layout = new CardLayout();
	private HashMap<String, PanelStructdTestPane> _entries = new HashMap<String, PanelStructdTestPane>();
	
	public PangoMultiPanels()
	{
		setLayout(_layout);
		
		// Reload the background image after a resize
		ComponentListener cl = new ComponentAdapter()
		{
			@Override
			public void componentHidden(ComponentEvent e)
			{
				;
			}
			@Override
			public void componentMoved(ComponentEvent e)
			{
				;
			}
			@Override
			public void componentResized(ComponentEvent e)
			{
				// Both fields must be reset: paintComponent only reloads when the image is null,
				// so setting the flag alone would keep the old image.
				_bgImageNeedsInit = true;
				_bgImage = null;
				super.componentResized(e);
			}
			@Override
			public void componentShown(ComponentEvent e)
			{
				;
			}
		};
		
		addComponentListener(cl);
	}

    private ImageObserver _imageObserver = new ImageObserver()
    {
        public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height)
        {
            // Returning false once a full frame, all bits or an error has arrived tells AWT to
            // stop sending updates for this image; earlier partial updates return true.
            boolean imageIsDone = ((infoflags & (FRAMEBITS | ALLBITS | ERROR)))!=0;
            return !imageIsDone;
        }
    };
    private boolean _bgImageNeedsInit = true;
    private Image _bgImage = null;

    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
                
        Graphics2D g2d = (Graphics2D) g; // shorthand

        if (_bgImage == null)
        {
            // Get the image
            if (_bgImage == null && _bgImageNeedsInit)
            {
                // The flag is cleared before the load, so a missing or failing resource is not
                // retried on every paint, only after the next resize.
                _bgImageNeedsInit = false;
                String bgImageName = "pango.jpeg";
                // The resource is looked up relative to PangoEditor's package; any exception from
                // the lookup or load leaves _bgImage null and nothing is drawn.
                try { _bgImage = (new ImageIcon(PangoEditor.class.getResource(bgImageName))).getImage(); } catch (Exception exc){}
            }
        }
        
        // Draw the image
        if (_bgImage != null)
        {
            Dimension pnlSz = this.getSize();
            Insets insets = this.getInsets();
            // The image is stretched to the panel's full width and height, starting at the
            // top-left inset.
            g.drawImage(_bgImage, insets.left, insets.top, pnlSz.width, pnlSz.height, _imageObserver);
        }
    }


	
	public void clearAll()
	{
		this.removeAll();
		_entries.clear();
		this.revalidate();
		this.repaint();
	}
	
	public void showThisOne(TestplanItem tpi)
	{
		// A null item maps to the empty-string key, so every null request shares one card.
		String key = (tpi == null) ? "" : tpi.getUniqueId();
		if (!_entries.containsKey(key))
		{
			// Add an entry 
			PanelStructdTestPane displayPane = new PanelStructdTestPane(tpi);
			_entries.put(key, displayPane);
			// Add in the panel
			this.add(key, displayPane);
		}
		// While only one card exists, first() shows it; otherwise the card registered under key is
		// shown.
		if (_entries.size() == 1) // first one
			_layout.first(this);
		else
			_layout.show(this, key);
		// Make the shown PanelStructdTestPane the autopaste target
		PanelStructdTestPane displayPane = _entries.get(key);
		if (displayPane != null)
			displayPane.setSelfAsAutopasteTarget();
	}
	

	
}
