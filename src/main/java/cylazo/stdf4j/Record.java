package cylazo.stdf4j;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.LinkedHashMap;

/**
 * One STDF record as read from the file; its fields are decoded by {@link #getData()}.
 * Value types: C*1, C*n String; U*1, U*2, I*1, I*2, I*4, N*1 Integer; U*4 Long; R*4 Float; R*8 Double;
 * B*1 Byte; B*n, D*n byte[] (the data bytes); k-arrays int[], long[], float[], double[], String[];
 * V*n Object[] (null for a pad field). Optional fields missing at the record's end are left out.
 */
public class Record {

	private final Header header;
	private final RecordDescriptor descriptor;
	private final byte[] data;
	private final ByteOrder order;

	public Record(Header header, RecordDescriptor descriptor, byte[] data, ByteOrder order) {
		this.header = header;
		this.descriptor = descriptor;
		this.data = data;
		this.order = order;
	}

	public RecordData getData() throws ParseException {
		ByteBuffer buf = ByteBuffer.wrap(data).order(order);
		LinkedHashMap<String, Object> fields = new LinkedHashMap<String, Object>();
		for (RecordDescriptor.Field field : descriptor.getFields()) {
			if (!buf.hasRemaining())
				break;
			try {
				if (field.getCountField() == null) {
					fields.put(field.getName(), readValue(buf, field.getDataType()));
				} else {
					Object count = fields.get(field.getCountField());
					int k = (count instanceof Number) ? ((Number) count).intValue() : 0;
					fields.put(field.getName(), readArray(buf, field.getDataType(), k));
				}
			} catch (BufferUnderflowException e) {
				throw new ParseException(descriptor.getName() + " record (type " + header.getType()
						+ ") ends inside field " + field.getName(), buf.position());
			}
		}
		return new RecordData(descriptor.getName(), fields);
	}

	private static Object readValue(ByteBuffer buf, String dataType) throws ParseException {
		switch (dataType) {
		case "C*1":
			return String.valueOf((char) (buf.get() & 0xff));
		case "C*n":
			return new String(readBytes(buf, buf.get() & 0xff), StandardCharsets.ISO_8859_1);
		case "U*1":
			return Integer.valueOf(buf.get() & 0xff);
		case "U*2":
			return Integer.valueOf(buf.getShort() & 0xffff);
		case "U*4":
			return Long.valueOf(buf.getInt() & 0xffffffffL);
		case "I*1":
			return Integer.valueOf(buf.get());
		case "I*2":
			return Integer.valueOf(buf.getShort());
		case "I*4":
			return Integer.valueOf(buf.getInt());
		case "R*4":
			return Float.valueOf(buf.getFloat());
		case "R*8":
			return Double.valueOf(buf.getDouble());
		case "B*1":
			return Byte.valueOf(buf.get());
		case "B*n":
			return readBytes(buf, buf.get() & 0xff);
		case "D*n":
			return readBytes(buf, ((buf.getShort() & 0xffff) + 7) / 8);
		case "N*1":
			return Integer.valueOf(buf.get() & 0x0f);
		case "V*n":
			return readGeneric(buf);
		default:
			throw new ParseException("Unknown STDF data type " + dataType, buf.position());
		}
	}

	private static final String[] GENERIC_TYPES = { null, "U*1", "U*2", "U*4", "I*1", "I*2", "I*4", "R*4", "R*8",
			null, "C*n", "B*n", "D*n", "N*1" };

	/** a V*n field: a type code byte, then the value; code 0 is a pad byte */
	private static Object readGeneric(ByteBuffer buf) throws ParseException {
		int code = buf.get() & 0xff;
		if (code == 0)
			return null;
		if (code >= GENERIC_TYPES.length || GENERIC_TYPES[code] == null)
			throw new ParseException("Unknown V*n type code " + code, buf.position() - 1);
		return readValue(buf, GENERIC_TYPES[code]);
	}

	private static byte[] readBytes(ByteBuffer buf, int n) {
		byte[] b = new byte[n];
		buf.get(b);
		return b;
	}

	private static Object readArray(ByteBuffer buf, String dataType, int k) throws ParseException {
		switch (dataType) {
		case "N*1": {
			// two nibbles a byte, the first in the low-order bits
			int[] a = new int[k];
			byte[] b = readBytes(buf, (k + 1) / 2);
			for (int i = 0; i < k; i++)
				a[i] = (b[i / 2] >> ((i % 2) * 4)) & 0x0f;
			return a;
		}
		case "U*1":
		case "U*2":
		case "I*1":
		case "I*2":
		case "I*4": {
			int[] a = new int[k];
			for (int i = 0; i < k; i++)
				a[i] = (Integer) readValue(buf, dataType);
			return a;
		}
		case "U*4": {
			long[] a = new long[k];
			for (int i = 0; i < k; i++)
				a[i] = (Long) readValue(buf, dataType);
			return a;
		}
		case "R*4": {
			float[] a = new float[k];
			for (int i = 0; i < k; i++)
				a[i] = buf.getFloat();
			return a;
		}
		case "R*8": {
			double[] a = new double[k];
			for (int i = 0; i < k; i++)
				a[i] = buf.getDouble();
			return a;
		}
		case "C*n": {
			String[] a = new String[k];
			for (int i = 0; i < k; i++)
				a[i] = (String) readValue(buf, dataType);
			return a;
		}
		default: {
			Object[] a = new Object[k];
			for (int i = 0; i < k; i++)
				a[i] = readValue(buf, dataType);
			return a;
		}
		}
	}
}
