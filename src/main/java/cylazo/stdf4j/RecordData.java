package cylazo.stdf4j;

import java.util.HashMap;

/** The fields of one record, by their STDF V4 names, in the order the record holds them. */
public class RecordData {

	private final String type;
	private final HashMap<String, Object> fields;

	public RecordData(String type, HashMap<String, Object> fields) {
		this.type = type;
		this.fields = fields;
	}

	/** the record's name, e.g. "PTR" */
	public String getType() {
		return type;
	}

	public HashMap<String, Object> getFields() {
		return fields;
	}
}
