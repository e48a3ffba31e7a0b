/*
 * Buffers identification fields and test results and writes them through SdlpEmit as tagged text
 * lines. Setters store header values and appendResult queues test number and value pairs. Each
 * emitAll writes the header block once after init, then a coordinate line and one value line per
 * queued result, and clears the queue. init must succeed before any emit call; emitHeader and
 * emitFooter write standalone marker lines whenever the caller chooses.
 */
package ri.tool.sdlpTranslate;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class DataEmitBuffer
{
	private SdlpEmit _emit = null;
	private boolean _writeHeader = true;
	private ArrayList<DataEntry> _data = new ArrayList<DataEntry>();
	
	private String job_nam;
	private String facil_id;
	private String node_nam;
	private String oper_nam;
	private long setup_t;
	private long start_t;
	private long finish_t;
	private String lot_id;
	private String mode_cod;
	private String part_typ;
	private String proc_id;
	private String rtst_cod;
	private String lotNoSplit;
	private int xCoord;
	private int yCoord;
	private String wafer_id;
	
	public DataEmitBuffer()
	{
	}
	
	/**
	 * Returns false and leaves the writer null when the file cannot be opened, after which every
	 * emit method would fail with a NullPointerException, so callers must check the result;
	 * resetting the flag makes a new init write the header again.
	 */
	public boolean init(File sdlpFile)
	{
		_writeHeader = true;
		BufferedInputStream din = null;
		boolean isOk = true;
		try {
			_emit = new SdlpEmit(sdlpFile);

		} catch (Exception e) {
			System.err.println("ERROR. Unable to open output file '" 
								+ sdlpFile.getAbsolutePath() + "'");
			_emit = null;
			isOk = false;
		}

		return isOk;
	}
	
	public void close()
	{
		if ( _emit != null ) {
			_emit.close();
		}
		_emit = null;
	}
	
	public void appendResult(long testnum, float value)
	{
		_data.add(new DataEntry(testnum, value));
	}
	
	public void job_nam(String s) { job_nam = s; }
	public void facil_id(String s) { facil_id = s; }
	public void node_nam(String s) { node_nam = s; }
	public void oper_nam(String s) { oper_nam = s; }
	public void setup_t(long val) { setup_t = val; }
	public void start_t(long val) { start_t = val; }
	public void finish_t(long val) { finish_t = val; }
	public void lot_id(String s) { lot_id = s; }
	public void mode_cod(String s) { mode_cod = s; }
	public void part_typ(String s) { part_typ = s; }
	public void proc_id(String s) { proc_id = s; }
	public void rtst_cod(String s) { rtst_cod = s; }
	public void lotNoSplit(String s) { lotNoSplit = s; }
	public void coords(int x, int y) { xCoord = x; yCoord = y; }
	public void wafer_id(String s) { wafer_id = s; }
	
	public void emitHeader() throws IOException
	{
		_emit.append("HE");
	}
	
	public void emitFooter() throws IOException
	{
		_emit.append("EF");
	}
	
	public void emitAll() throws IOException
	{
		if (_writeHeader) {
			_writeHeader = false;

			// Removes the last dot suffix: "L123.4" gives "L123", and an id with no dot is used
			// unchanged.
			String lotIdNoSplit = lot_id;
			if (lot_id != null) {
				int p = lot_id.lastIndexOf(".");
				if (p >= 0) {
					lotIdNoSplit = lot_id.substring(0,p);
				}
			}
			
			// Strip-off everything up to and including the dash in wafer_id
			String wafer_id_trimmed = wafer_id;
			if (wafer_id != null) {
				int pos = wafer_id.indexOf("-");
				// The dash must not be the last character: "AB-07" gives "07", while "AB-" is kept
				// whole so the line is never left without a value.
				if (pos >= 0 && pos < wafer_id.length()-1) {
					wafer_id_trimmed = wafer_id.substring( pos+1 );
				}
			}
			
			_emit.append("SP", job_nam);
			_emit.append("LC", facil_id);
			_emit.append("EQ", node_nam);
			_emit.append("EM", oper_nam);
			_emit.append("IN", setup_t);
			_emit.append("DT", start_t);
			// A missing finish time becomes start plus 600, which SdlpEmit treats as seconds, so
			// ten minutes later; the stored field itself is changed too.
			if ( finish_t == 0 ) finish_t = start_t + 600;
			_emit.append("OU", finish_t);
			_emit.append("LO", lot_id);
			_emit.append("LT", mode_cod);
			_emit.append("PA", lotIdNoSplit);
			_emit.append("DE", part_typ);
			_emit.append("MA", proc_id);
			_emit.append("DA");
			_emit.append("LO", lot_id);
			_emit.append("LG", rtst_cod);
			_emit.append("WA", wafer_id_trimmed);
		}
		// X is mirrored around 9 before writing, so x 3 becomes 6 and x 12 becomes -3; y is
		// written as is.
		int xCoord_offset = (9-xCoord);
		_emit.append("RE", xCoord_offset, yCoord);
		
		for (DataEntry entry : _data) {
			_emit.append("VA", entry.testNum, entry.value);
		}
		
		// Clearing here means each result is written once, under the coordinates current at that
		// call.
		_data.clear();
	}
}
