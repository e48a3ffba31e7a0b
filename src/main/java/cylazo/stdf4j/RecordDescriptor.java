package cylazo.stdf4j;

import java.util.List;

/** The layout of one STDF record type: its name and its fields in order. */
public class RecordDescriptor {

	/** One field: its STDF name, its STDF data type (e.g. "U*4", "C*n") and, for a k-array, the field holding k. */
	public static class Field {
		private final String name;
		private final String dataType;
		private final String countField;

		public Field(String name, String dataType, String countField) {
			this.name = name;
			this.dataType = dataType;
			this.countField = countField;
		}

		public String getName() {
			return name;
		}

		public String getDataType() {
			return dataType;
		}

		/** null for a single value, else the name of the field that holds the array's length */
		public String getCountField() {
			return countField;
		}
	}

	private final RecordType type;
	private final String name;
	private final List<Field> fields;

	public RecordDescriptor(RecordType type, String name, List<Field> fields) {
		this.type = type;
		this.name = name;
		this.fields = fields;
	}

	public RecordType getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public List<Field> getFields() {
		return fields;
	}
}
