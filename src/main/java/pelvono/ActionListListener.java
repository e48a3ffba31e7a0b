/*
 * Supplies the entries an ActionList shows and runs the one picked, by its index.
 */
package pelvono;

import java.awt.event.MouseEvent;

public interface ActionListListener
	{
	public void doAction(int idx, MouseEvent e);
	public Object[] getActions();
	}
