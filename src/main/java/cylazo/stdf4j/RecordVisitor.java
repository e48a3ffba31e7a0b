package cylazo.stdf4j;

/** Receives the records of an STDF file from {@link STDFReader#parse(RecordVisitor)}. */
public interface RecordVisitor {

	/** called when the library is starting to process a new file */
	public void beforeFile();

	/** called when the end of the file has been reached */
	public void afterFile();

	/** called once for each record of a known type */
	public void handleRecord(Record record);

	/** called for each record whose type has no descriptor; recordData is the record's body */
	public void handleUnknownRecord(Header header, byte[] recordData);
}
