package ri.core.digital.pattern;

import java.io.IOException;

import ri.core.cff.CffReader;
import ri.core.cff.CffStreamable;
import ri.core.cff.CffWriter;
import ri.core.container.KeyValPair;
import ri.core.container.OrderedMap;
import ri.core.util.Csv;

/**
 * A named group of signals.
 */
public class SignalGroup implements CffStreamable, SignalOrGroup {

  private String _name = null;
  private String[] _pinlist = null;

  public SignalGroup() {}

  /**
   * The given array is stored as is, not copied, so later changes to it show in this group.
   */
  public SignalGroup(String name, String[] pinlist) {
    _name = name;
    _pinlist = pinlist;
  }

  public final boolean isGroup() {
	  return true;
  }
  
  public String getName() {
	  return _name;
  }

  public void setName(String name) {
	  _name = KeyValPair.getValueFor(name);
	  if (_name != null) _name = _name.trim();
  }

  @Override
  public String getPinName() {
	  // Not impl for Groups.
	  return null;
  }

  @Override
  public void setPinName(String pinName) {
	  // Not impl for Groups.
  }

  public int getSignalNamesCount() {
    return _pinlist == null ? 0 : _pinlist.length;
  }

  /**
   * A null list or an out-of-range index gives null instead of throwing.
   */
  public String getSignalName(int which) {
    try {
      return _pinlist[which];
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Gets a separator-delimited String of all signal names in the current SignalGroup.
   * @param separator A separator with which to delimit individual elements in the returned String.
   * @return A separator-delimited String of pinlist elements, or an empty String if the pinlist is empty or not loaded.
   */
  public String getSignalNamesAsStringSepBy(char separator) {
    StringBuffer sb = new StringBuffer();
    int len = getSignalNamesCount();
    for (int i = 0; i < len; i++) {
      sb.append(_pinlist[i]);
      if (i < len - 1) sb.append(separator);
    }
    return sb.toString();
  }

  /**
   * Update an existing signal group with selected attributes found within an OrderedMap.
   * @param map An OrderedMap containing replacement values for selected attributes.
   *            These are loaded directly without regard for what was already known or what might already be loaded.
   */
  public void updateFrom(OrderedMap map) {
    String s = map.getValueAsString("name"); if (s != null) _name = s;
    // Splits on ';', the same separator cffStreamOut joins with. A written
    // "group,name=bus,signals=a;b;c" line therefore loads back as three names.
    s = map.getValueAsString("signals"); if (s != null) _pinlist = Csv.toArray(s, ';');
  }

  //////////////////////////////////////////
  //
  // CffStreamable Methods
  //
  //////////////////////////////////////////
  public Boolean cffStreamIn(CffReader din) throws IOException {
    // Reads nothing: returns FALSE for a null reader and null otherwise.
    if (din == null) return Boolean.FALSE;
    return null;
  }

  public void cffStreamOut(CffWriter dout) throws IOException {
    if (dout == null) return;
    String key = "group";
    dout.write(key);
    if (_name != null) {dout.write(",name="); dout.write(_name);}
    // Names are written without escaping, so a name holding ';' splits into two on reading.
    if (_pinlist != null) {dout.write(",signals="); dout.write(getSignalNamesAsStringSepBy(';'));}
    dout.newLine();
  }

}
