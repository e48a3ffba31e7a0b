/*
 * Builds the table of record descriptors once, when the class loads, from
 * RecordTypeParser.parse(). It serves that table either as the shared live map or through a linear
 * name search that yields null when nothing matches.
 */
package cylazo.stdf4j.v4;

import java.util.HashMap;
import java.util.Map;

import cylazo.stdf4j.RecordDescriptor;
import cylazo.stdf4j.RecordType;
import cylazo.stdf4j.RecordTypeParser;

public final class Types {

	private static HashMap<RecordType, RecordDescriptor> records = RecordTypeParser
			.parse();

	public static Map<RecordType, RecordDescriptor> getRecordDescriptors() {
		return records;
	}

	/** the descriptor of the record named e.g. "PTR" */
	public static RecordDescriptor descriptorFor(String name) {
		for (RecordDescriptor d : records.values()) {
			if (d.getName().equals(name))
				return d;
		}
		return null;
	}
}
