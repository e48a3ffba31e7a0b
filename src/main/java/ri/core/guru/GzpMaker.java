package ri.core.guru;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ri.core.container.KeyValMap;
import ri.core.guruagent.Logger;

/**
 * Writes guru entries into a zip file. Each CID yields two entries: <cid>.GOB holding the object
 * and <cid>.GAT holding its attributes.
 */
public class GzpMaker {

	private GuruMgr _sourceGuru = null;
	private ZipOutputStream _zipOutputStream = null;
	private String _gzpFilename = "$temp$.gzp";
	
	public GzpMaker(GuruMgr sourceGuru, String zipFilename) throws FileNotFoundException{
		_sourceGuru = sourceGuru;
		_gzpFilename = zipFilename;
		// The file is created or truncated as soon as the object is constructed.
		_zipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFilename)));
	}
	
	/*
	 * fetchAndAppend(KeyValMap kvm)
	 * =============================
	 * Fetches, then appends, the entry with the CID found in the given attributes
	 */
	public void fetchAndAppend(KeyValMap kvm) throws GuruException, IOException{
		if (kvm == null) return;
		String cidVal = kvm.getValFor("ri.sys.Cid");
		if (cidVal == null) {
			log(1, "GzpMaker.fetchAndAppend(): No CID found for entry: [" + kvm.toStringAbbrev(true) + "] Aborted.");
			return;
		}
		fetchAndAppend(cidVal);
	}
	/*
	 * fetchAndAppend(String cidVal)
	 * =============================
	 * Fetches, then appends, the entry with the given CID
	 */
	public void fetchAndAppend(String cidVal) throws GuruException, IOException	{
		if (_sourceGuru == null) return;
		if (cidVal == null) return;
		
		// Index 0 of the retrieved pair is the attributes and index 1 the object.
		byte[][] guruobj = _sourceGuru.guruRetrieve(new QuerySingle(cidVal));
		byte[] atr = guruobj[0];
		byte[] obj = guruobj[1];
		
		ZipEntry entry;
		// Appending the same CID twice repeats an entry name, which ZipOutputStream rejects with a
		// ZipException.
		entry = new ZipEntry(cidVal + ".GOB");
		// For deflated entries the declared size must equal the bytes written, or closeEntry
		// throws a ZipException.
		entry.setSize(obj.length);
		_zipOutputStream.putNextEntry(entry);
		_zipOutputStream.write(obj, 0, obj.length);
		_zipOutputStream.closeEntry();
		
		entry = new ZipEntry(cidVal + ".GAT");
		entry.setSize(atr.length);
		_zipOutputStream.putNextEntry(entry);
		_zipOutputStream.write(atr, 0, atr.length);
		_zipOutputStream.closeEntry();		
	}
	
	/*
	 * finalizeAndFetchBytes()
	 * =======================
	 * Finishes the gzp and returns a byte[] of it,
	 * then deletes the temp file.
	 * ZipOutputStream cannot be used after this.
	 */
	public byte[] finalizeAndFetchBytes() throws IOException	{
		// Flush and close errors are swallowed so the file is still read and then deleted.
		try { _zipOutputStream.flush(); } catch (Exception e) {}
		try { _zipOutputStream.close(); } catch (Exception e) {}
		byte[] ba = getFileAsBytes(_gzpFilename);
		try { new File(_gzpFilename).delete(); } catch (Exception e) {}
		// Any later fetchAndAppend fails on the null stream. finishUp's catches absorb the same
		// failure.
		_zipOutputStream = null;
		return ba;
	}
	
	/*
	 * finishUp()
	 * =======================
	 * Just finishes the gzp, the file is not removed.
	 * Will need to delete the temp when done.
	 */
	public void finishUp()	{
		try { _zipOutputStream.flush(); } catch (Exception e) {}
		try { _zipOutputStream.close(); } catch (Exception e) {}
		_zipOutputStream = null;
	}
	
	/*
	 * getFileAsBytes(String filename)
	 * ===============================
	 * Returns an array of bytes read from a binary file.
	 * Good for small files.
	 */
	public static byte[] getFileAsBytes(String filename) throws IOException	{
		byte[] ba = null;
		BufferedInputStream din = null;
		try {
			din = new BufferedInputStream(new FileInputStream(filename));
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			while (din.available() > 0) baos.write(din.read());
			baos.flush();
			ba = baos.toByteArray();
		} finally {
			// din is null if opening the file failed. The catch swallows that
			// NullPointerException, so the original FileNotFoundException is the one that
			// propagates.
			try {din.close();} catch (Exception e) {}
		}

		return ba;		
	}

	private void log(int level, String s)	{
		Logger.instance().out(level, s);
	}
	
}
