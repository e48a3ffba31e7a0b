package cylazo.stdf4j;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.util.Map;

import cylazo.stdf4j.v4.Types;

import pelvono.util.PelvonoLoggerInterface;

/**
 * Reads an STDF V4 stream record by record and hands each record to a {@link RecordVisitor}.
 * The byte order is taken from the CPU_TYPE of the FAR, which must be the first record.
 */
public class STDFReader {

	private final InputStream in;
	private final PelvonoLoggerInterface logger;
	private ByteOrder order = ByteOrder.LITTLE_ENDIAN;
	private long offset = 0;

	public STDFReader(InputStream in, PelvonoLoggerInterface logger) {
		this.in = in;
		this.logger = logger;
	}

	/**
	 * Reads the stream to its end. Throws an IOException if the stream is not STDF V4, or if
	 * its last record is cut short (which is reported through the logger first).
	 */
	public void parse(RecordVisitor visitor) throws IOException {
		Map<RecordType, RecordDescriptor> descriptors = Types.getRecordDescriptors();
		byte[] head = new byte[4];
		boolean first = true;

		visitor.beforeFile();
		while (true) {
			int n = readFully(head, 0, 4);
			if (n == 0 && !first)
				break;
			RecordType type = new RecordType(head[2] & 0xff, head[3] & 0xff);
			byte[] body;
			if (first) {
				if (n < 4 || head[2] != 0 || head[3] != 10)
					throw new IOException("Not an STDF file: it does not start with a FAR record");
				// CPU_TYPE 1 (Sun 680x0/SPARC) is big-endian; 0 (VAX) and 2 (x86) are little-endian
				byte[] far = new byte[2];
				if (readFully(far, 0, 2) < 2)
					cutShort(type, 2);
				order = (far[0] == 1) ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
				if (far[1] != 4)
					throw new IOException("Not an STDF V4 file: STDF_VER is " + far[1]);
				int length = recordLength(head);
				body = new byte[Math.max(length, 2)];
				System.arraycopy(far, 0, body, 0, 2);
				if (readFully(body, 2, body.length - 2) < body.length - 2)
					cutShort(type, length);
				first = false;
			} else {
				if (n < 4)
					cutShort(type, 4);
				int length = recordLength(head);
				body = new byte[length];
				if (readFully(body, 0, length) < length)
					cutShort(type, length);
			}

			Header header = new Header(type);
			RecordDescriptor descriptor = descriptors.get(type);
			if (descriptor == null)
				visitor.handleUnknownRecord(header, body);
			else
				visitor.handleRecord(new Record(header, descriptor, body, order));
		}
		visitor.afterFile();
	}

	private int recordLength(byte[] head) {
		if (order == ByteOrder.BIG_ENDIAN)
			return ((head[0] & 0xff) << 8) | (head[1] & 0xff);
		return ((head[1] & 0xff) << 8) | (head[0] & 0xff);
	}

	private void cutShort(RecordType type, int length) throws EOFException {
		String msg = "STDF record of type " + type + " cut short by the end of the file (" + length
				+ " bytes expected, file ends at byte " + offset + ")";
		if (logger != null)
			logger.logError(msg);
		throw new EOFException(msg);
	}

	/** reads up to len bytes; fewer only at the end of the stream */
	private int readFully(byte[] b, int off, int len) throws IOException {
		int total = 0;
		while (total < len) {
			int n = in.read(b, off + total, len - total);
			if (n < 0)
				break;
			total += n;
		}
		offset += total;
		return total;
	}
}
