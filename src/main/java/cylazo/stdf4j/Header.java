package cylazo.stdf4j;

/** The four bytes before each STDF record: REC_LEN, REC_TYP, REC_SUB. */
public class Header {

	private final int length;
	private final RecordType type;

	public Header(int length, RecordType type) {
		this.length = length;
		this.type = type;
	}

	public int getLength() {
		return length;
	}

	public RecordType getType() {
		return type;
	}
}
