package ri.core.panel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

/**
 * Shows each element of an ActionListListener in a pop-up dialog and allows the
 * user to select an action directly using the mouse.
 */
public class ActionList extends Window
{
    private JList           _jlist;
    private ActionListListener _actn;
    private MouseEvent      _sourceEvent;
    private boolean         _disposeOnExit = true;
    /**
     * A single shared event whose source is a plain Object. It is passed to every item that is
     * itself an ActionListener.
     */
    private static final ActionEvent _actionEvent = new ActionEvent(new Object(), 0, "ActionList Item Selected");
    /**
     * Closes the list one second after the pointer leaves it. Re-entering before then stops the
     * timer.
     */
    private Timer _exitTimer =
            new Timer(1000, new ActionListener() {public void actionPerformed(ActionEvent e){doExit();}});

    /**
     * Create an ActionList on the given owner.
     * @param losr the component that is using this ActionList. Its location is used to position the dialog.
     * @param e the mouse event that is triggering this ActionList to show a context menu. Its location is used to position the dialog.
     * @param actn the ActionListListener that provides the actions to display and performs one when selected by the user.
     */
    public ActionList(Component losr, MouseEvent e, ActionListListener actn)
    {
        super(PanelUtil.getWindowFor(losr));
        _actn  = actn;
        _sourceEvent = e;
        init();
        setPositionFor(losr, e);
    }

    /**
     * Stops the timer first so a pending tick cannot close the list again. Then it either disposes
     * or only hides, so the list can be shown again.
     */
    private void doExit()
    {
        _exitTimer.stop();
        if(_disposeOnExit) dispose(); else setVisible(false);
    }

    public void setRenderer(ListCellRenderer cellRenderer)
    {
        _jlist.setCellRenderer(cellRenderer);
    }

    public void setToolTipText(String s)
    {
        if(_jlist != null) _jlist.setToolTipText(s);
    }

    private void init()
    {
        _jlist = new JList(_actn.getActions());
        _jlist.setBorder(new CompoundBorder(new LineBorder(Color.gray), new BevelBorder(BevelBorder.RAISED)));
        _jlist.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        add(_jlist, BorderLayout.CENTER);
        _jlist.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                Object ob = _jlist.getSelectedValue();
                // Items that are ActionListeners run themselves. Any other item goes to doAction
                // by index, along with the event that opened the list rather than this click.
                if(ob instanceof ActionListener) ((ActionListener)ob).actionPerformed(_actionEvent);
                else _actn.doAction(_jlist.getSelectedIndex(), _sourceEvent);
                // The list closes after every click, even when no item is selected and the index
                // passed is -1.
                doExit();
            }
            public void mouseExited(MouseEvent e)
            {
                _exitTimer.restart();
            }
            public void mouseEntered(MouseEvent e)
            {
                if(_exitTimer.isRunning()) _exitTimer.stop();
            }
        });
        _jlist.addMouseMotionListener(new MouseMotionAdapter()
        {
            public void mouseMoved(MouseEvent e)
            {
                // Hovering selects the item under the pointer, so a click acts on that item.
                _jlist.setSelectedIndex(_jlist.locationToIndex(e.getPoint()));
            }
        });
        addKeyListener(new KeyAdapter()
        {
            public void keyTyped(KeyEvent e)
            {
                // Escape closes the list in the same way as a click or timeout.
                if(e.getKeyChar() == KeyEvent.VK_ESCAPE) doExit();
            }
        });
        pack();
    }

    public void setDisposeOnExit(boolean b)
    {
        _disposeOnExit = b;
    }

    /**
     * Places the list at the click point in screen coordinates, clamped to stay on the screen.
     */
    public void setPositionFor(Component losr, MouseEvent e)
    {
        Dimension scnSize = Toolkit.getDefaultToolkit().getScreenSize();
        Point losrPos;
        if(losr == null) {losrPos = new Point(scnSize.width/2, scnSize.height/2);}
        else losrPos = losr.getLocation();

        // Add in the locations of the enclosing containers up to the window
        Window w = null;
        Component c = losr;
        // Adds up the locations of each parent until a Window is reached. The Window's own screen
        // position is included, so the sum is in screen coordinates.
        while(w == null && c != null)
        {
            if(c instanceof Window) w = (Window)c;
            else {
                c = c.getParent();
                Point parentPos = c.getLocation();
                losrPos.x += parentPos.x;
                losrPos.y += parentPos.y;
            }
        }
        Point clickLoc;
        if(e == null) clickLoc = new Point(0, 0);
        else clickLoc = e.getPoint();
        Dimension mySize = getSize();
        int xloc = losrPos.x + clickLoc.x, yloc = losrPos.y + clickLoc.y;
        // Clamps to the right edge. For example, on a 1920-wide screen with a 200-wide list, an x
        // of 1800 becomes 1720.
        if(xloc + mySize.width > scnSize.width) xloc = scnSize.width - mySize.width;
        int bottomMargin = 30;
        if(yloc + mySize.height > scnSize.height - bottomMargin) {yloc = scnSize.height - mySize.height - bottomMargin;}
        // The 10-pixel minimum is applied last, so it wins when the list is larger than the
        // screen.
        if(xloc < 10) xloc = 10;
        if(yloc < 10) yloc = 10;
        setLocation(xloc, yloc);
    }

    @Override
    public void setVisible(boolean b)
    {
        if(b) toFront();
        super.setVisible(b);
    }

    /**
     * Repositions on every showing, which is useful with setDisposeOnExit(false) to reuse one
     * list.
     */
    public void show(Component losr, MouseEvent e)
    {
        setPositionFor(losr, e);
        setVisible(true);
    }
}
