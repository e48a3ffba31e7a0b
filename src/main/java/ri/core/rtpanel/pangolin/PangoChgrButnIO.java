/*
 * Base for the small tag connectors that a changer button lists on its input and output sides.
 * Each shows a tag in a small font, shows a border while enabled, and has a right-click menu. Its
 * Connect entry registers the connector with the single static ConnectBuffer as the input or
 * output half of a pending connection. Disconnect only clears the highlight. Subclasses set _color
 * and choose, through getTargetLoc, where a connecting line meets them.
 */
package ri.core.rtpanel.pangolin;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.LineBorder;

/**
 * PangoChgrButnIO.
 *
 * PangoChgrButnIO manages both PangoChgrButnInput and PangoChgrButnOutput.
 */

public abstract class PangoChgrButnIO
    extends JPanel
{
    // STATICS
    private static final Font _fontTag = new Font("Arial", Font.PLAIN, 9);  // font of tags
    /**
     * Shared by every connector on every button, so a Connect on an input and a Connect on an
     * output meet in the same buffer.
     */
    public static ConnectBuffer _connectBuffer = new ConnectBuffer();

  // MEMBERS
  protected Color _color;
  /**
   * Chooses which ConnectBuffer slot doConnectVar fills; it must match the subclass, since the
   * cast there is to PangoChgrButnInput or PangoChgrButnOutput.
   */
  protected boolean _isInput;
  private JLabel _lblTag = new JLabel();
  /**
   * True while the tag is set or the connector is highlighted; setTag and doEnabled both write it.
   */
  protected boolean _enabled = false;
  private JPopupMenu _popupMenu = null;

  // CTOR
  public PangoChgrButnIO(String tag, boolean isInput) {
    // setTag runs before guiInit, so the border that guiInit applies depends on whether the tag
    // was null.
    super(new FlowLayout(FlowLayout.CENTER, 0, 0));
    _isInput = isInput;
    setTag(tag);
    guiInit();
  }

  private void guiInit() {
    setOpaque(true);
    _lblTag.setFont(_fontTag);
    add(_lblTag);
    doEnabled(_enabled);


    // STANDARD POPUP
    _popupMenu = new JPopupMenu("Menu");
    add(_popupMenu);
    JMenuItem menuConnect = new JMenuItem("Connect");
    JMenuItem menuDisconnect = new JMenuItem("Disconnect");

    // Set the item tooltips
    menuConnect.setToolTipText("Connect");
    menuDisconnect.setToolTipText("Disconnect");

    // Add the items to the menu.
    _popupMenu.add(menuConnect);
    _popupMenu.add(menuDisconnect);


    // Now add appropriate listeners to handle user and cntrl events
    menuConnect.addActionListener(new ActionListener() {
       public void actionPerformed(ActionEvent e) {
           doConnectVar();
       }
    });
    menuDisconnect.addActionListener(new ActionListener() {
       public void actionPerformed(ActionEvent e) {
           doDisconnectVar();
       }
    });


    // Only a right click acts, by showing the popup; the other handlers are empty.
    addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        if (e.getButton() == MouseEvent.BUTTON1)
          mouseLeftClick(e);
        else if (e.getButton() == MouseEvent.BUTTON3)
          mouseRightClick(e);
      }

      public void mousePressed(MouseEvent e) {
        if (e.getButton() == MouseEvent.BUTTON3)
          mouseRightPressed(e);
      }

      public void mouseReleased(MouseEvent e) {
        if (e.getButton() == MouseEvent.BUTTON3)
          mouseRightReleased(e);
      }
    });

    addMouseMotionListener(new MouseMotionAdapter() {
      public void mouseDragged(MouseEvent e) {
        if (e.getButton() == MouseEvent.BUTTON3)
          mouseRightDragged(e);
      }
    });


  }

    private void mouseRightClick(MouseEvent e) {
      _popupMenu.show(e.getComponent(), e.getX(), e.getY());
  }

  private void mouseLeftClick(MouseEvent e) {
  }

  private void mouseRightDragged(MouseEvent e) {
  }

  private void mouseRightPressed(MouseEvent e) {
  }

  private void mouseRightReleased(MouseEvent e) {
  }

                                                   /*-- CONNECT -------------------------------------*/


    /**
     * Set a flag that a ChgrButton was selected for conenction.
     */
    public void doConnectVar()
{
	// Highlights this connector before registering it.
	doEnabled(true);

	/* Register this connector with the shared ConnectBuffer as the
	   input or output side of a pending connection.
	*/
	_connectBuffer.setAction_Connect();
	if(_isInput)
	    _connectBuffer.setInput((PangoChgrButnInput)this);
	else
            _connectBuffer.setOutput((PangoChgrButnOutput)this);

	invalidate();

	/* Repaint each enclosing JPanel up the parent chain. */
	Container p = getParent();
	// Repaints each ancestor JPanel, stopping at the first container that is not a JPanel.
	while(p != null && p instanceof JPanel) {
	    JPanel pn = (JPanel)p;
	    pn.repaint();
	    p = p.getParent();
	}
    }


    /**
     * Clear the connection highlight of this ChgrButton.
     */
    public void doDisconnectVar()
    {
	// Only removes the highlight; the ConnectBuffer is not told.
	doEnabled(false);

	invalidate();

	Container p = getParent();
	while(p != null && p instanceof JPanel) {
	    JPanel pn = (JPanel)p;
	    pn.repaint();
	    p = p.getParent();
	}
      }


                                                    /*-- MISC -------------------------------------*/
  /**
   * Screen location of the center of this connector.
   */
  public Point getTargetLoc() {
    // Centre of the connector in screen coordinates; the subclasses move this point to an edge.
    Point p = getLocationOnScreen();
    Dimension sz = getSize();
    p.x += sz.width/2;
    p.y += sz.height/2;
    return p;
  }

  public String getTag() {
    // A disabled connector reports no tag, even though its label still shows text.
    if (!_enabled)
        return null;
    return _lblTag.getText();
  }

  public void setTag(String tag)
  {
    // A null tag shows "-" and leaves the connector disabled.
    if (tag == null) {
      _enabled = false;
      tag = "-";
    } else
      _enabled = true;

    _lblTag.setText(tag);
  }

  public boolean isEnabled()
  {
      // Overrides Component.isEnabled, so it reports this connection state rather than Swing's
      // enabled property.
      return _enabled;
  }

  private void doEnabled(boolean enabled)
  {
    _enabled = enabled;

    if (_enabled) {
  	// An enabled connector gets a light gray line border, and a disabled one gets none.
  	setBorder(new LineBorder(Color.lightGray, 1));
    } else {
    	setBorder(null);
     }
  }
}
