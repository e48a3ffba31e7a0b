/*
 * Writes a plain text file of lines, each a tag optionally followed by space-separated values. The
 * append overloads choose the format by argument types, and the writer stays open between calls
 * until close.
 */
package ri.tool.sdlpTranslate;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SdlpEmit {
	
	/**
	 * Static, so every instance shares them; both use the default time zone and locale.
	 */
	private static final SimpleDateFormat _dateFmt = new SimpleDateFormat("dd-MMM-yyyy");
	private static final SimpleDateFormat _timeFmt = new SimpleDateFormat("HH:mm:ss");
	
	private static final String DELIMITER = " ";
	
	private String _pathname = null;
	private BufferedWriter _dout = null;

	public SdlpEmit(File f) throws IOException {
		open(f);
	}
	
	private void open(File f) throws IOException {
		if (_dout != null) {
			close();
		}
		if (f == null) return;

		_pathname = f.getAbsolutePath();
		_dout = new BufferedWriter( new FileWriter(f) );
    }
	
	/**
	 * A failed close still clears both fields before rethrowing unchecked, so a second close does
	 * nothing and toString then reports "File Closed".
	 */
	public void close() {
		if (_dout != null) {
			try {
				_dout.close();
			} catch (IOException e) {
				_dout = null;
				_pathname = null;
				throw new UncheckedIOException(e);
			} // Report a failed final write
			_dout = null;
		}
		_pathname = null;
	}
	
	public boolean isOpen() {
		if (_dout != null) {
			return true;
		}
		return false;
	}
	
	public void append(String header) throws IOException
	{
		_dout.write(header);
		_dout.newLine();
	}
	
	public void append(String header, String content) throws IOException
	{
		_dout.write(header);
		// Null or empty content writes the tag alone, with no trailing space.
		if ( content != null && content.length() > 0 ) {
			_dout.write(DELIMITER);
			_dout.write(content);
		}
		_dout.newLine();
	}
	
	public void append(String header, int val1, int val2) throws IOException
	{
		_dout.write(header);
		_dout.write(DELIMITER);
		_dout.write(Integer.toString(val1));
		_dout.write(DELIMITER);
		_dout.write(Integer.toString(val2));
		_dout.newLine();
	}
	
	public void append(String header, long val1, float val2) throws IOException
	{
		_dout.write(header);
		_dout.write(DELIMITER);
		_dout.write(Long.toString(val1));
		_dout.write(DELIMITER);
		_dout.write(Float.toString(val2));
		_dout.newLine();
	}
	
	public void append(String header, long timeVal) throws IOException
	{
		_dout.write(header);
		_dout.write(DELIMITER);
		// Values are epoch seconds, hence the multiply by 1000; zero is written as "no-value"
		// rather than as the epoch date.
		if ( timeVal == 0 ) {
			_dout.write("no-value");
		} else {
			Date date = new Date(timeVal*1000);
			_dout.write( _dateFmt.format(date) );
			_dout.write(DELIMITER);
			String timeString = _timeFmt.format(date);
			_dout.write( timeString );
		}
		_dout.newLine();
	}
	
	@Override
	public String toString()
    {
        return (_pathname == null) ? "File Closed" : _pathname;
    }
	
	/**
	 * Prints five timestamps one second apart, starting from the parsed date, to show both
	 * formats.
	 */
	public static void main(String[] args)
	{
		new Date();
		long timeVal = Date.parse("3/1/2021 23:59:59");
		
		for (long offset = 0; offset < 5000; offset+=1000) {
			Date d = new Date(timeVal + offset);
			String s1 = _dateFmt.format(d);
			String s2 = _timeFmt.format(d);
			System.out.println(s1 + ", " + s2);
		}
	}
}
