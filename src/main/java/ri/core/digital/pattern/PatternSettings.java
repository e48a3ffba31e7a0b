/*
 * Holds the settings of one pattern, which come from a GuruSystemMessage as key/value sub-messages
 * or are set one field at a time through the string setters, and are read back through getters of
 * the same names. updateFrom walks every sub-message of every message, splits each into a key and
 * a value with KeyValPair, and sends the known keys to the matching setter. The numeric setters
 * parse text and fall back to zero on bad input. updateFrom only overwrites fields whose keys
 * appear, so call clear first for a fresh load.
 */
package ri.core.digital.pattern;

import ri.core.container.KeyValPair;
import ri.core.guru.sm.GuruSystemMessage;
import ri.core.guru.sm.SmContent;
import ri.core.riri.RiriSep;

/**
* Pattern settings.
*/

public class PatternSettings {
	private String _type;
	private String _name;
	private String _trigger;
	private String _triggerMode;
	/**
	 * These numeric fields hold parsed values. Text that fails to parse stores zero, overwriting
	 * the previous value rather than keeping it.
	 */
	private int _location;
	private int _overSample;
	private double _sampleOffset;
	private String[] _signals;
	private String _vectors;

	//-----------------------------------------------------------------------------------------------------------------
	
	public PatternSettings() {
		clear();
	}
	
	/**
	 * Runs clear first so that _trigger starts as an empty string rather than null before the
	 * message is applied.
	 */
	public PatternSettings(GuruSystemMessage sm) {
		clear();
		updateFrom(sm);
	}
	
	//-----------------------------------------------------------------------------------------------------------------

	public void updateFrom(GuruSystemMessage sm) {
		// A null message or null content gives a count of zero, so the loop does not run and
		// nothing changes.
		SmContent smc = (sm == null ? null : sm.getMessageContent());
		int msgCnt = (smc == null ? 0 : smc.getMsgCnt());

		for (int i=0; i<msgCnt; i++) {
			int subMsgCnt = smc.getSubMsgCntFor(i);
			for (int j=0; j<subMsgCnt; j++) {
				String s = smc.getSubMsgAsStringFrom(i,j);
				String key = KeyValPair.getKeyFor(s);
				String val = KeyValPair.getValueFor(s);
				// Keys match case-insensitively. A "contents" key and any unrecognized key are
				// skipped. If a key appears twice, the later sub-message wins because it
				// overwrites the earlier value.
				if (key != null && !key.equalsIgnoreCase("contents")) {
					if (key.equalsIgnoreCase("type")) {
						type(val);
					} else if (key.equalsIgnoreCase("name")) {
						name(val);
					} else if (key.equalsIgnoreCase("trigger")) {
						trigger(val);
					} else if (key.equalsIgnoreCase("location")) {
						location(val);
					} else if (key.equalsIgnoreCase("oversample")) {
						overSample(val);
					} else if (key.equalsIgnoreCase("sampleOffset")) {
						sampleOffset(val);
					} else if (key.equalsIgnoreCase("triggerMode")) {
						triggerMode(val);
					} else if (key.equalsIgnoreCase("signals")) {
						signals(val);
					} else if (key.equalsIgnoreCase("v")) {
						vectors(val);
					}
				}
			}
		}
	}
	
	//-----------------------------------------------------------------------------------------------------------------

	public void clear() {
		_type = null;
		_name = null;
		// _trigger resets to an empty string while the other text fields reset to null, so
		// trigger() is never null right after clear.
		_trigger = "";
		_triggerMode = null;
		_location = 0;
		_overSample = 0;
		_sampleOffset = 0.0;
		_signals = null;
		_vectors = null;
	}
	
	//-----------------------------------------------------------------------------------------------------------------
			
	public void type(String s) {
		_type = s;
	}

	public void name(String s) {
		_name = s;
	}
	
	public void trigger(String s) {
		_trigger = s;
	}
	
	public void triggerMode(String s) {
		_triggerMode = s;
	}
	
	public void location(String s) {
		// For example, location("12") stores 12, while "12a" or null stores 0.
		_location = parseInt(s, 0);
	}

	public void overSample(String s) {
		_overSample = parseInt(s, 0);
	}

	public void sampleOffset(String s) {
		_sampleOffset = parseDouble(s, 0.0);
	}
	
	public void signals(String s) {
		_signals = RiriSep.separateAtLevel(3, s);
	}
	
	public void vectors(String s) {
		// Each U+001E character in the text becomes a semicolon. s must not be null, or replaceAll
		// throws a NullPointerException.
		_vectors = s.replaceAll("\u001E", ";");
	}

	//-----------------------------------------------------------------------------------------------------------------

	public String type() {
		return _type;
	}

	public String name() {
		return _name;
	}
	
	public String trigger() {
		return _trigger;
	}

	public String triggerMode() {
		return _triggerMode;
	}

	public int location() {
		return _location;
	}

	public int overSample() {
		return _overSample;
	}

	public double sampleOffset() {
		return _sampleOffset;
	}

	public String[] signals() {
		return _signals;
	}
	
	public String vectors() {
		return _vectors;
	}

	//-----------------------------------------------------------------------------------------------------------------

	@Override
	public String toString() {
		return "type="+_type
				+", name="+_name
				+", trigger="+_trigger
				+", triggerMode="+_triggerMode
				+", location="+_location
				+", oversample="+_overSample
				+", sampleOffset="+_sampleOffset
				+", signals="+_signals
				+", v="+_vectors;
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	
	private static int parseInt(String s, int defaultVal) {
		// Any exception, including a NumberFormatException on null or malformed text, returns
		// defaultVal.
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return defaultVal;
		}
	}

	private static double parseDouble(String s, double defaultVal) {
		try {
			return Double.parseDouble(s);
		} catch (Exception e) {
			return defaultVal;
		}
	}
	
	//-----------------------------------------------------------------------------------------------------------------

}
