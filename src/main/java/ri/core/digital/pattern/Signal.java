/*
 * Holds one signal definition, with its name, type, pin, JTAG role, pstate and attached waveforms,
 * and writes it out as a single "signal" line through CffWriter. The setters trim values and
 * default the type, while updateFrom and the five-argument constructor store values exactly as
 * given.
 */
package ri.core.digital.pattern;

import java.io.IOException;
import java.util.ArrayList;

import ri.core.cff.CffReader;
import ri.core.cff.CffStreamable;
import ri.core.cff.CffWriter;
import ri.core.container.KeyValPair;
import ri.core.container.OrderedMap;

public class Signal implements CffStreamable, SignalOrGroup {
  private String _name = null;
  private String _pinName = null;
  private String _type = null;
  private String _jtagType = null;
  private String _pstate = null; // Support `pstate` in SIGNAL definition
  private ArrayList<Waveform> _waveforms = null;
  private String _dutPinAssignment;
  private String _description;
  private String _signalTypeNameThing;
  
  public Signal() { this(null, "in", null); }
  public Signal(String name) { this(name, "in", null); }
  /**
   * Goes through the setters, so the name and JTAG type are trimmed and a null type becomes "in".
   */
  private Signal(String name, String type, String jtagType) {
    setName(name);
    setType(type);
    setJtagType(jtagType);
  }
  
  /**
   * Assigns the fields directly with no trimming and no default, so _type may be null here, and
   * toString then prints it as "null".
   */
  public Signal(String dutPinAssignment, String name, String description, String type, String signalTypeNameThing) {
    _dutPinAssignment = dutPinAssignment;
    _name = name;
    _description = description;
    _type = type;
    _signalTypeNameThing = signalTypeNameThing;
  }
  
  public boolean isGroup() { return false; }

  public final String getName() { return _name; }
  public final void setName(String name) { 
    _name = KeyValPair.getValueFor(name);
    if (_name != null) _name = _name.trim();
  }
  public final String getType() { return _type; }
  public final void setType(String type) { 
    _type = KeyValPair.getValueFor(type);
    // A missing type falls back to "in", the same default the short constructors use.
    if (_type == null) _type = "in";
    else _type = _type.trim(); 
  }
  public final String getPinName() { return _pinName; }
  public final void setPinName(String pinName) { _pinName = pinName; }
  public final String getPstate() { return _pstate; }
  public final void setPstate(String pstate) { _pstate = pstate; }

  public final String getWaveformsAsStringSepBy(char sep) {
    StringBuffer sb = new StringBuffer();
    int cnt = getWaveformCount();
    for (int i = 0; i < cnt; i++) {
      sb.append(_waveforms.get(i).toString());
      if (i < cnt - 1) sb.append(sep);
    }
    return sb.toString();
  }

  public final String getJtagType() { return _jtagType; }
  public final String getJtagAbbrev() {
    // Maps a JTAG type to one letter by its third character, and also by its second when the third
    // is 's'. For example, "tck" gives "c", "tms" gives "m", "tds" gives "r" and "tdo" gives "o".
    // Values shorter than three characters, or with any other third character, come back
    // unchanged.
    if (_jtagType == null || _jtagType.length() < 3) return _jtagType;
    switch(_jtagType.charAt(2)) {
    case 'i': return "i";
    case 'k': return "c";
    case 'o': return "o";
    case 's': 
      if (_jtagType.charAt(1) == 'm') return "m";
      else return "r";
    }
    return _jtagType;
  }
  public final void setJtagType(String jtagType) {
    _jtagType = KeyValPair.getValueFor(jtagType);
    if (_jtagType != null) _jtagType = _jtagType.trim();
  }

  /**
   * An empty string counts the same as null: the signal is not a JTAG signal.
   */
  public final boolean isJtagType() {
    if (_jtagType != null && _jtagType.length() > 0) return true;
    return false;
  }

  /**
   * True when any attached waveform reports isTypeRz, and false when there are no waveforms.
   * isR1Type and isDnrzType use the same any-match scan.
   */
  public final boolean isRzType() {
    int cnt = getWaveformCount();
    Waveform wfm = null;
    for (int i = 0; i < cnt; i++) {
      wfm = getWaveform(i);
      if (wfm.isTypeRz()) return true;
    }
    return false;
  }
  
  public final boolean isR1Type() {
    int cnt = getWaveformCount();
    Waveform wfm = null;
    for (int i = 0; i < cnt; i++) {
      wfm = getWaveform(i);
      if (wfm.isTypeR1()) return true;
    }
    return false;
  }
  
  public final boolean isDnrzType() {
    int cnt = getWaveformCount();
    Waveform wfm = null;
    for (int i = 0; i < cnt; i++) {
      wfm = getWaveform(i);
      if (wfm.isTypeDnrz()) return true;
    }
    return false;
  }
  
  public final void clearWaveforms() {
    if (_waveforms != null) _waveforms.clear();
  }

  public final void addWaveform(Waveform wfm) {
    if (_waveforms == null) _waveforms = new ArrayList<Waveform>(2);
    _waveforms.add(wfm);
  }
  
  public final void removeWaveform(Waveform wfm) {
    if (_waveforms == null) return;
    _waveforms.remove(wfm);
  }
  
  public final Waveform getWaveform(int ndx) {
    int cnt = getWaveformCount();
    // Indices at or past the count give null instead of throwing, including index 0 when no
    // waveform list exists yet.
    if (ndx >= cnt) return null;
    return _waveforms.get(ndx);
  }
  
  final int getWaveformCount() { 
    return _waveforms == null ? 0 : _waveforms.size(); 
  }
  
  public String toString() {
    // Produces name;type, with ;pin and ;jtag appended only when they are set; for example, a
    // signal a of type in on pin p1 gives "a;in;p1".
    StringBuffer sb = new StringBuffer(_name);
    sb.append(';');
    sb.append(_type);
    if (_pinName != null) {
      sb.append(';');
      sb.append(_pinName);
    }
    if (_jtagType != null) {
      sb.append(';');
      sb.append(_jtagType);
    }
    return sb.toString(); 
  }
  
  /**
   * Update an existing signal with selected attributes found within an OrderedMap.
   * @param map An OrderedMap containing replacement values for selected attributes.
   *            These are loaded directly without regard for what was already known
   *            or what might already be loaded.
   * 
   */
  public void updateFrom(OrderedMap map) {
    // Only keys present in the map overwrite fields, and their values are stored as read, without
    // the trimming or the "in" default that the setters apply; waveforms are not touched.
    String s = map.getValueAsString("name"	);  if(s != null) _name		= s;
    s = map.getValueAsString("type"	);	      if(s != null) _type		= s;
    s = map.getValueAsString("pin"	);	        if(s != null) _pinName  = s;
    s = map.getValueAsString("jtag"	);	      if(s != null) _jtagType = s;
    s = map.getValueAsString("pstate");	      if(s != null) _pstate	  = s;
  }
  
  //////////////////////////////////////////
  // 
  // CffStreamable Methods
  // 
  //////////////////////////////////////////
  public Boolean cffStreamIn(CffReader din) throws IOException {
    // Reads nothing: a null reader gives FALSE and any other reader gives null.
    if (din == null) return Boolean.FALSE;
    return null;
  }
  
  /**
   * Writes one line: "signal" followed by ",key=value" for each non-null field among name, type,
   * pin, jtag and pstate, e.g. "signal,name=a,type=in". Waveforms are not written.
   */
  public void cffStreamOut(CffWriter dout) throws IOException {
    if (dout == null) return;
    String key = "signal";
    dout.write(key);
    if (_name != null) {dout.write(",name="); dout.write(_name);}
    if (_type != null) {dout.write(",type="); dout.write(_type);}
    if (_pinName != null) {dout.write(",pin="); dout.write(_pinName);}
    if (_jtagType != null) {dout.write(",jtag="); dout.write(_jtagType);}
    if (_pstate != null) {dout.write(",pstate="); dout.write(_pstate);}
    dout.newLine();
  }
}
