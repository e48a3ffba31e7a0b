/*
 * Identifies a record kind by its two header numbers, with value equality so it can key the
 * descriptor map.
 */
package cylazo.stdf4j;

/** An STDF record's kind: its REC_TYP and REC_SUB header bytes. */
public final class RecordType {

	private final int type;
	private final int subType;

	public RecordType(int type, int subType) {
		this.type = type;
		this.subType = subType;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof RecordType))
			return false;
		RecordType rt = (RecordType) o;
		return rt.type == type && rt.subType == subType;
	}

	@Override
	public int hashCode() {
		// E.g. PTR, 15/10, hashes to 3850.
		return (type << 8) | subType;
	}

	@Override
	public String toString() {
		return type + "/" + subType;
	}
}
