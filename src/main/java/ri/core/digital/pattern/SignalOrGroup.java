package ri.core.digital.pattern;

import ri.core.cff.CffStreamable;
import ri.core.container.OrderedMap;

/**
 * Common view of Signal and SignalGroup; isGroup tells them apart. For SignalGroup, getPinName
 * always returns null and setPinName does nothing.
 */
public interface SignalOrGroup extends CffStreamable {

	public boolean isGroup();
	public String  getName();
	public void    setName(String name);
	public String  getPinName();
	public void    setPinName(String pinName);

  /**
	 * Update an existing signal or group with selected attributes found within an OrderedMap.
	 * 
	 * @param map An OrderedMap containing replacement values for selected attributes.
	 *            These are loaded directly without regard for what was already known
   *            or what might already be loaded.
	 * 
	 */
  public void updateFrom(OrderedMap map);
}
