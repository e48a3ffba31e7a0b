/*
 * Converts STDF test-data files into SDLP files by reading each source twice through STDFReader,
 * with this object as the record visitor. The first pass only collects the WRR finish time and the
 * WIR wafer id into the shared DataEmitBuffer. The second pass opens the output, writes a header,
 * feeds MIR lot fields and PTR results into the buffer, flushes it at each PRR and ends with a
 * footer. The _firstPass flag selects which branch handleRecord takes, and _emitOk carries
 * second-pass failures out of the callbacks. translate and main walk directories for .stdf/.std
 * files and pass each one to translateFile.
 */
package ri.tool.sdlpTranslate;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import ri.core.guruagent.Logger;

import cylazo.stdf4j.Header;
import cylazo.stdf4j.Record;
import cylazo.stdf4j.RecordData;
import cylazo.stdf4j.RecordVisitor;
import cylazo.stdf4j.STDFReader;

import pelvono.util.PelvonoLoggerInterface;

public class StdfToSdlp implements RecordVisitor, PelvonoLoggerInterface
{
	static final boolean DEBUG_TEST = false;
	
	/**
	 * Chooses the branch in handleRecord; translateFile sets it true before the first read and
	 * false only once that read has succeeded.
	 */
	private boolean			_firstPass = true;
	/**
	 * handleRecord catches its own exceptions, so a second-pass failure is recorded here and
	 * checked by translateFile after parse returns.
	 */
	private boolean			_emitOk = true;
	/**
	 * A single buffer is reused for every file this instance translates, so calls on one instance
	 * share this state.
	 */
	private DataEmitBuffer	_emitBuffer = new DataEmitBuffer();
	private Logger			_logger = null;	
	
	public StdfToSdlp(Logger logger)
	{
		_logger = logger;
	}
	
	/**
	 * Cuts at the last dot and appends newExt, e.g. "lot1.stdf" with ".sdlp" gives "lot1.sdlp"; a
	 * name with no dot just gets the extension appended.
	 */
	private static String replaceExtension(String filename, String newExt)
	{
		int dotIndex = filename.lastIndexOf('.');
		if (dotIndex >= 0)
			filename = filename.substring(0, dotIndex);
		return filename+newExt;
	}

	// --------------------------------------------------------
	// Public Interface
	// --------------------------------------------------------

	public void translate(File fSource, final File fDestDir, boolean deleteSourceFiles)
	{
		// A missing source is logged and skipped rather than thrown, so one bad entry does not
		// stop a directory walk.
		if (!fSource.exists())
		{
			log(1, "Cannot find source entry: "+fSource.getAbsolutePath());
			return;
		}
		if (fSource.isDirectory())
		{
			// Keeps .stdf and .std files in any letter case, plus subdirectories, so the recursive
			// call below descends the whole tree.
			File files[] = fSource.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					String nm = pathname.getName().toLowerCase();
					if (nm.endsWith(".stdf"))
						return true;
					if (nm.endsWith(".std"))
						return true;
					if (pathname.isDirectory())
						return true;
					return false;
				}
			});
			for (File file : files)
			{
				translate(file, fDestDir, deleteSourceFiles);
			}
		}
		else
		{
			File stdfFile = fSource;
			// Outputs from every subdirectory land directly in fDestDir, e.g. a/b/x.std becomes
			// fDestDir/x.sdlp.
			String destFile = fDestDir.getAbsolutePath() + File.separatorChar + replaceExtension(stdfFile.getName(), ".sdlp");
			File sdlpFile  = new File(destFile);
			translateFile(stdfFile, sdlpFile, deleteSourceFiles);
		}
	}

	
	
	/**
	 * Translates a source STDF file into an SDLP file. The file may optionally be deleted.
	 * @param stdfFile  the name of the STDF file to translate
	 * @param sdlpFile   the name of the target SDLP file.
	 * @param deleteSourceFile if this is true, the STDF will be deleted after processing
	 */
	public boolean translateFile(String stdfFile, String sdlpFile, boolean deleteSourceFile)
	{
		return translateFile(new File(stdfFile), new File(sdlpFile), deleteSourceFile);
	}

	/**
	 * Returns true only if both passes, the emit steps and the final close all succeed; only then
	 * may the source be deleted.
	 */
	public boolean translateFile(File stdfFile, File sdlpFile, boolean deleteSourceFile)
	{

		log(2, "Translating "+stdfFile.getAbsolutePath() + " --> "+sdlpFile.getAbsolutePath());

		BufferedInputStream din = null;
		boolean isOk = true;	// optimism.
		
		try
		{
			_firstPass = true;
			_emitOk = true;
			// Clears the finish time so a file without a WRR record does not carry over the value
			// from the previous file.
			_emitBuffer.finish_t(0);
			
			// ------------------------------
			// read through I/P a first time to get overrides
			// ------------------------------
			try
			{
				din = new BufferedInputStream(new FileInputStream(stdfFile));
				STDFReader reader = new STDFReader(din, this);
				reader.parse(this);
			}
			catch (Exception e)
			{
				log(1, "Error reading STDF (1st pass):"+e);
				isOk = false;
			}
			finally
			{
				// The first-pass stream is closed before the file is reopened for the second pass.
				try { if (din != null) din.close(); } catch (Exception e) {}
			}
			din = null;			
			
			// ------------------------------
			// read through I/P again, this time getting everything else
			// ------------------------------
			if (isOk)
			{
				_firstPass = false;
				// The output is opened only after a successful first pass; if init fails, the
				// second pass is skipped.
				if (!_emitBuffer.init(sdlpFile))
					isOk = false;
			}
			
			if (isOk)
			{
				try
				{
					// ------------------------------
					// open for data read through 2nd time.
					// ------------------------------
					din = new BufferedInputStream(new FileInputStream(stdfFile));
					STDFReader reader = new STDFReader(din, this);
					// The header is written after the first pass, so the finish time and wafer id
					// gathered there are already in the buffer.
					_emitBuffer.emitHeader();
	
					// ------------------------------
					// main read-through loop.
					// ------------------------------
					reader.parse(this);
					
					// Footer errors are ignored here; the result depends on _emitOk and on the
					// close below.
					try { _emitBuffer.emitFooter(); } catch (Exception e) {}
					if (!_emitOk)
						isOk = false;
				}
				catch (Exception e)
				{
					log(1, "Error reading STDF (2nd pass):"+e);
					isOk = false;
				}
			}
		}
		finally
		{
			// ------------------------------
			// all done. close up shop
			// ------------------------------
			try { if (din != null) din.close(); } catch (Exception e) {}
			din = null;
			// Runs on every path; a close error marks the translation failed, which also blocks
			// deletion of the source.
			try { _emitBuffer.close(); } catch (Exception e) { log(1, "Error writing SDLP:"+e); isOk = false; }
		}
		
		
		// ------------------------------
		// delete source if required and safely ok'd by now.
		// ------------------------------
		if (deleteSourceFile && isOk)
		{
			boolean result = false;
			try { result = stdfFile.delete(); } catch (Exception e) { result=false;}
			if (result)
			{
				log(2, "\t"+stdfFile.getAbsolutePath()+" deleted");
			}
			else
			{
				log(1, "\tError. Unable to delete source file "+stdfFile.getAbsolutePath());
			}
		}
		
		if (!isOk)
			log(1, "\tError translating file "+stdfFile.getAbsolutePath());
		else
			log(2, "\t"+stdfFile.getAbsolutePath()+" translated OK");
		
		return isOk;
	}


	
	// --------------------------------------------------------
	// RecordVisitor Interface
	// --------------------------------------------------------
	/** called when the library is starting to process a new file */
	@Override
	public void beforeFile() { }

	@Override
	public void afterFile() { }

	/** 
	 * Called once for each record in the file being parsed.
	 *
	 * @param record a populated record object
	 */
	@Override
	public void handleRecord(Record record) {
		// In the first pass only WRR and WIR are read; in the second only MIR, PTR and PRR; other
		// record types pass through untouched.
		try
		{

			RecordData recordData = record.getData();
			String recordType = recordData.getType();

			// ------------------------------
			// pre-scan for data overrides
			// ------------------------------
			if (_firstPass)
			{
			 	if (recordType != null)
			 	{
			 		 if (recordType.equalsIgnoreCase("WRR"))
					{
						HashMap<String,Object> map = recordData.getFields();
						// Uses the lenient lookup, which accepts the key in several letter cases
						// and numeric types.
						_emitBuffer.finish_t(getLongFrom2("WRR", map, "Finish_T"));
					}
					else 
					if (recordType.equalsIgnoreCase("WIR"))
					{
						HashMap<String,Object> map = recordData.getFields();
						{
							String wafer_id = getStringFrom("WIR", map, "WAFER_ID");
							_emitBuffer.wafer_id(wafer_id);
						}
					}
			 	}
			}
			else
			{
				// ------------------------------
				//  now, the main pass
				// ------------------------------
			
				if (recordType == null)
				{
					log(1, "ERROR. STDF got null record");
					return;
				}
		 
				{
					if (recordType.equalsIgnoreCase("MIR"))
					{
						HashMap<String,Object> map = recordData.getFields();
	
						_emitBuffer.job_nam(getStringFrom("MIR", map, "JOB_NAM"));
						_emitBuffer.facil_id(getStringFrom("MIR", map, "FACIL_ID"));
						_emitBuffer.node_nam(getStringFrom("MIR", map, "NODE_NAM"));
						// Operator name and retest code are fixed values, not taken from the
						// record.
						_emitBuffer.oper_nam("Example_Org");
						_emitBuffer.setup_t(getLongFrom("MIR", map, "SETUP_T"));
						_emitBuffer.start_t(getLongFrom("MIR", map, "START_T"));
						_emitBuffer.lot_id(getStringFrom("MIR", map, "LOT_ID"));
						_emitBuffer.mode_cod(getStringFrom("MIR", map, "MODE_COD"));
						_emitBuffer.part_typ(getStringFrom("MIR", map, "PART_TYP"));
						_emitBuffer.proc_id(getStringFrom("MIR", map, "PROC_ID"));
						_emitBuffer.rtst_cod("REPROBE 0");
					}
					else 
					if (recordType.equalsIgnoreCase("PTR"))
					{
						HashMap<String,Object> map = recordData.getFields();
	
						long 	dataNumber = getLongFrom("PTR", map, "TEST_NUM");
						// RESULT is read as a double and narrowed to float before buffering.
						float	result = (float)getFloatFrom("PTR", map, "RESULT");
						_emitBuffer.appendResult(dataNumber, result);
					}
					else 
					if (recordType.equalsIgnoreCase("PRR"))
					{
						HashMap<String,Object> map = recordData.getFields();
						// Each PRR sets the part coordinates and then calls emitAll, so the buffer
						// is flushed once per PRR, after the PTR results that came before it.
						_emitBuffer.coords(getIntFrom("PRR", map, "X_COORD"), getIntFrom("PRR", map, "Y_COORD"));
						_emitBuffer.emitAll();
					}
				}
			}
		}
		catch (Exception e)
		{
			log(1, "Error reading STDF:"+e);
			// First-pass errors are only logged; only second-pass errors make the translation
			// fail.
			if (!_firstPass)
				_emitOk = false;
		}
	}

	@Override
	public void handleUnknownRecord(Header header, byte[] recordData) {
		// Unknown records are logged and skipped; parsing goes on.
		log(1, "Unrecognized record of type "+header.getType());
	}


	// --------------------------------------------------------
	// get utilities
	// --------------------------------------------------------
	private String getStringNoError(String mapName, HashMap<String,Object> map, String key)
	{
		// Same lookup as getStringFrom, but a missing key returns null with no log and any value
		// type is converted with toString.
		key = key.toUpperCase();
		Object value = map.get(key);
		if (value == null)
			return null;
		return value.toString();
	}
	/**
	 * Returns the placeholder text "(Null)" or "(type error)" instead of failing, so output can go
	 * on with a logged error.
	 */
	private String getStringFrom(String mapName, HashMap<String,Object> map, String key)
	{
		key = key.toUpperCase();
		Object value = map.get(key);
		if (value == null)
		{
			log(1, "Error. No entry for '"+key+"' in "+mapName);
			return "(Null)";
		}
		if (!(value instanceof String))
		{
			log(1, "Error. Entry '"+key+"' in "+mapName+" is not a String (is "+value.getClass().getName()+")");
			return "(type error)";
		}
		return (String)value;
	}
	/**
	 * Tries the upper-case key, then lower-case, then the key as given. A Long is returned
	 * directly; Integer widens; Float or Double rounds, e.g. 2.6 gives 3; otherwise the text is
	 * parsed, e.g. "42" gives 42. Anything else logs an error and returns 0.
	 */
	private long getLongFrom2(String mapName, HashMap<String,Object> map, String key)
	{
		Object value = map.get(key.toUpperCase());
		if (value == null)
			value = map.get(key.toLowerCase());
		if (value == null)
			value = map.get(key);
			
		if (value == null)
		{
			log(1, "Error. No "+mapName+" entry for '"+key+"'");
			return 0;
		}

		String s=null;
		try
		{
			return ((Long)value).longValue();
		}
		catch (Exception e)
		{
			if (value instanceof Long)
				return ((Long)value).longValue();
			else
			if (value instanceof Integer)
				return ((Integer)value).longValue();
			else
			if (value instanceof Float)
				return Math.round(((Float)value).floatValue());
			else
			if (value instanceof Double)
				return Math.round(((Double)value).doubleValue());
			
			s = value.toString();
			try
			{
				return Math.round(Long.parseLong(s));
			}
			catch (Exception ex)
			{
				log(1, "Error. Entry '"+key+"' in "+mapName+" is not a Long (is "+value.getClass().getName()+"). Got value: ["+value+"]");
				return 0;
			}
		}
	}
	/**
	 * Strict: only a Long is accepted; a missing key or any other type logs an error and yields 0.
	 */
	private long getLongFrom(String mapName, HashMap<String,Object> map, String key)
	{
		key = key.toUpperCase();
		Object value = map.get(key);
		if (value == null)
		{
			log(1, "Error. No "+mapName+" entry for '"+key+"'");
			return 0;
		}
		if (!(value instanceof Long))
		{
			log(1, "Error. Entry '"+key+"' in "+mapName+" is not a Long (is "+value.getClass().getName()+")");
			return 0;
		}
		return ((Long)value).longValue();
	}
	/**
	 * Strict: only an Integer is accepted; otherwise an error is logged and 0 returned.
	 */
	private int  getIntFrom(String mapName, HashMap<String,Object> map, String key)
	{
		key = key.toUpperCase();
		Object value = map.get(key);
		if (value == null)
		{
			log(1, "Error. No "+mapName+" entry for '"+key+"'");
			return 0;
		}
		if (!(value instanceof Integer))
		{
			log(1, "Error. Entry '"+key+"' in "+mapName+" is not an Integer (is "+value.getClass().getName()+")");
			return 0;
		}
		return ((Integer)value).intValue();
	}
	/**
	 * Accepts Float or Double; any other type logs an error and yields 0.
	 */
	private double getFloatFrom(String mapName, HashMap<String,Object> map, String key)
	{
		key = key.toUpperCase();
		Object value = map.get(key);
		if (value == null)
		{
			log(1, "Error. No "+mapName+" entry for '"+key+"'");
			return 0;
		}
		if ((value instanceof Float))
			return ((Float)value).floatValue();
		else
		if ((value instanceof Double))
			return ((Double)value).doubleValue();
		
		log(1, "Error. Entry '"+key+"' in "+mapName+" is not a float (is "+value.getClass().getName()+")");
		return 0;
	}
	/**
	 * Masks to 0..255, so a Byte of -1 gives 255.
	 */
	private int  getByteFrom(String mapName, HashMap<String,Object> map, String key)
	{
		key = key.toUpperCase();
		Object value = map.get(key);
		if (value == null)
		{
			log(1, "Error. No "+mapName+" entry for '"+key+"'");
			return 0;
		}
		if ((value instanceof Byte))
			return ((Byte)value).byteValue() & 0x00ff;
		else
		if ((value instanceof Integer))
			return ((Integer)value).intValue() & 0x00ff;
		
		log(1, "Error. Entry '"+key+"' in "+mapName+" is not a byte (is "+value.getClass().getName()+")");
		return 0;
	}
	
	// --------------------------------------------------------
	// logging
	// --------------------------------------------------------
	@Override
	public void log(String message)		{ log(2, message); }
	@Override
	public void logError(String message)	{ log(1, message); }
	@Override
	public void logDebug(String message)	{ log(3, message); }
	@Override
	public void logVerbose(String message)	{ log(3, message); }
	/**
	 * Exception messages go out at level 2, not the error level used by logError(String).
	 */
	@Override
	public void logError(Exception e)	{ log(2, e.getMessage()); }

	/**
	 * Level 1 is treated as an error: without a logger it goes to stderr, and every other level
	 * goes to stdout.
	 */
	public void log(int logLevel, String message) 
	{
		if (_logger == null)
		{
			if (logLevel == 1)
				System.err.println(message);
			else
				System.out.println(message);
		}
		else
			_logger.out(logLevel, message);
	}
	
	/**
	 * Exits with status 1 when doExit is set.
	 */
	private static void showUsage(boolean doExit)
	{
		System.out.println("Usage: java ri.tool.StdfToSdlp [inputFiles] [-d]");
		System.out.println("\t<inputFiles>: one or more input files to translate");
		System.out.println("\t-d: optional. Delete source files after processing");
		if (doExit)
			System.exit(1);
	}
	
	/**
	 * Uses the same .stdf/.std and subdirectory filter as translate, but only collects absolute
	 * paths; missing entries are reported and skipped.
	 */
	private static void addToList(File file, ArrayList<String> list)
	{
		if (!file.exists())
		{
			System.out.println("Input file "+file+" not found (skipped)");
			return;
		}
		
		if (file.isDirectory())
		{
			File[] inFiles = file.listFiles(new FileFilter() {
				@Override
				public boolean accept(File f) {
					if (f.isDirectory())
						return true;
					else
					{
						String nm = f.getName().toLowerCase();
						if (nm.endsWith(".stdf") || nm.endsWith(".std"))
							return true;
						else
							return false;
					}
				}});
			for (File f : inFiles)
			{
				addToList(f, list);
			}
			return;
		}
		list.add(file.getAbsolutePath());
	}

	/**
	 * For command-line translation.
	 */
	public static void main(String[] args) 
	{
		// A null logger sends all messages to the console.
		StdfToSdlp stdfToSdlp = new StdfToSdlp(null);

		ArrayList<String> inputFiles = new ArrayList<String>();
		boolean deleteSourceFiles = false;
		
		// "-d" may appear anywhere among the arguments and applies to every input.
		for (int i=0, argsLen=args.length; i<argsLen; i++)
		{
			String arg = args[i];
			if (arg.equals("-d"))
				deleteSourceFiles = true;
			else
				addToList(new File(arg), inputFiles);
		}
		
		// With no usable input, usage is printed and the program exits.
		if (inputFiles.size() == 0)
		{
			showUsage(true);
		}
		
		for (String fname : inputFiles)
		{
			// Unlike translate, each output is written next to its input file.
			String sdlpName = replaceExtension(fname, ".sdlp");
			stdfToSdlp.translateFile(fname, sdlpName, deleteSourceFiles);
		}
		
		stdfToSdlp.log(2, "All Done");
	}

	
}
