package cylazo.stdf4j;

/** The four bytes before each STDF record: REC_LEN, REC_TYP, REC_SUB. */
public class Header {

	private final RecordType type;

	public Header(RecordType type) {
		this.type = type;
	}

	public RecordType getType() {
		return type;
	}
}
