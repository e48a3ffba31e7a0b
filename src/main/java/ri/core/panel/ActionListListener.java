package ri.core.panel;

import java.awt.event.MouseEvent;

public interface ActionListListener
{
    /**
     * Return the list of actions to be displayed.
     * @return the actions.
     */
    public Object[] getActions();
    /**
     * ndx indexes getActions(); e is the event that opened the list.
     */
    public void doAction(int ndx, MouseEvent e);
}
