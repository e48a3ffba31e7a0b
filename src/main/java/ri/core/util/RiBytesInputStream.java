/*
 * Collects appended byte arrays as one logical byte sequence. The arrays stay in memory as a list
 * of blocks until the list reaches 1200 entries; then the list and all later appends are spilled
 * to a temporary file. Every accessor branches on whether the file stream _dout exists: memory
 * mode combines or walks the list, and file mode closes _dout to flush it and reads the file back.
 * Reading closes the file stream, so the next append reopens it in append mode through
 * _doutClosed. read() and resetStream() walk only the in-memory blocks, using the
 * readWhich/readLoc cursor.
 */
package ri.core.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import ri.core.panel.Emit;
import ri.core.riri.RiriStreamable;

public class RiBytesInputStream implements RiriStreamable
{
  /**
   * Appended arrays in order; null until the first non-null array arrives, and kept empty once
   * file mode starts.
   */
  private ArrayList<byte[]> _list;
  /**
   * Read cursor: readWhich indexes the current block in _list (-1 before the first) and readLoc is
   * the next offset within _curr.
   */
  private int readWhich,readLoc;
  private byte[] _curr;

  /**
   * Counts arrays, not bytes, so 1200 one-byte arrays trigger the spill just as 1200 large ones
   * do.
   */
  private int _createFileThreshold = 1200;           // Number of byte arrays
  /**
   * Static, so the index is shared by every instance; with the wrap below, names cycle through
   * indices 0 to 10.
   */
  private static int _filenameNdx = 0;               // Zero indexed temp filename. To avoid overwriting temp file in use and limit creating too many temp files 
  private static final int MAX_TEMP_FILES = 10;
  
  /**
   * Non-null means file mode; every public accessor tests this to choose between the list and the
   * file.
   */
  private BufferedOutputStream _dout = null;        // Stream to temp file on disk, presumably for large amounts of data
  private boolean _doutClosed = false;              // _dout closed by a read; reopened in append mode on the next append
  private String _currentTempFilename = null;

  
  public RiBytesInputStream()
  {
    this(null);
  }


  /**
   * A null array leaves _list null until the first append; resetStream places the cursor before
   * the first block.
   */
  public RiBytesInputStream(byte[] ba)
  {
    if (ba != null)
    {
      _list = new ArrayList<byte[]>();
      _list.add(ba);
    }
    resetStream();
  }


  public void append(byte[] ba)
  {
    // Null arrays are ignored, but empty arrays are stored and later skipped by nextArray.
    if (ba == null)  return;

    if (_list == null)
      _list = new ArrayList<byte[]>();

    // Checked before adding: with 1200 blocks held, the 1201st append spills them and the new
    // array goes to the file. After the switch _list is empty, so the check stays false.
    if (_list.size() >= _createFileThreshold)
      switchToStreamFileMode();
    doTheAppend(ba);
  }
  
  
  private void doTheAppend(byte[] ba)
  {
    // Memory mode keeps the caller's array reference in the list.
    if (_dout == null)
      _list.add(ba);
    else
    {
      try
      {
        // A read closes _dout to flush it; reopening in append mode keeps the bytes already
        // written.
        if (_doutClosed)
          reopenTempFile();
        _dout.write(ba);
      }
      catch (Exception e)
      {
        // On failure the array is reported and not stored anywhere.
        Emit.out("Error in " + getClass().getName() + ".doTheAppend(): " + e);
        e.printStackTrace();
      }
    }    
  }


  private void closeTempOutputFile()
  {
    try
    {
      _dout.close();
    }
    catch (Exception e)  {}
    // Set even when close throws, so the next append still reopens the file.
    _doutClosed = true;
  }
  

  private void openTempFile(String fname)
  throws IOException
  {
    if (fname == null)
      throw new IOException(getClass().getName() + ": Unable to open temporary file");

    closeTempOutputFile();

    File file = new File(fname);
    file.deleteOnExit();
    // Without the append flag this truncates any existing file of that name, such as one from an
    // earlier pass of the name index.
    _dout = new BufferedOutputStream(new FileOutputStream(fname));
    _doutClosed = false;
  }


  private void reopenTempFile()
  throws IOException
  {
    if (_currentTempFilename == null)
      throw new IOException(getClass().getName() + ": Unable to reopen temporary file");

    closeTempOutputFile();

    File f = new File(_currentTempFilename);
    // Open in append mode
    _dout = new BufferedOutputStream(new FileOutputStream(f,true));
    _doutClosed = false;
  }
  
  
  private void switchToStreamFileMode()
  {
    if (_dout != null)
      closeTempOutputFile();

    try
    {
      // A relative name, so it resolves against the process working directory.
      _currentTempFilename = "$tempRiBytesInputStream" + _filenameNdx + "$.$$$";
      openTempFile(_currentTempFilename);
      int listCnt = (_list == null) ?  0  :  _list.size();
      for (int i=0;  i<listCnt;  i++)
      {
        byte[] ba = _list.get(i);
        if (ba != null)
          _dout.write(ba);
      }

      _list.clear();    // Save this array. Just make it empty.
      // The cursor indexes no longer match the emptied list, so it is rewound.
      resetStream();    // Rewind to beginning of stream

      _filenameNdx++;
      if (_filenameNdx > MAX_TEMP_FILES)  _filenameNdx = 0;
    }
    catch (Exception e)
    {
      System.out.println("Unable to open a temporary file (" + _currentTempFilename + ") on the local file system");
      System.out.println("This is useful when working with large files:");
      System.out.println("     " + getClass().getName() + ".switchToStreamFileMode(): " + e);
      // On failure the stream is dropped and the object stays in memory mode.
      closeTempOutputFile();
      _dout = null;
    }
  }
  

  // ----------
  
  public InputStream getBytesAsStream()
  {
    if (_dout == null)
    {
      byte[] ba = getMemoryAsBytes();
      return new ByteArrayInputStream((ba == null) ?  new byte[0]  :  ba);
    }

    // Closing flushes buffered writes so the reader sees every byte; the next append reopens in
    // append mode.
    closeTempOutputFile();

    try
    {
      return new BufferedInputStream(new FileInputStream(_currentTempFilename));
    }
    catch (IOException e)
    {
      // Callers get null when the file cannot be opened.
      return null;
    }
  }
  
  // ----------
  
  
  public byte[] getAsByteArray()
  {
    if (_dout == null)
      return getMemoryAsBytes();

    return getFileAsBytes();
  }
  

  // Combine all in memory bytes into a single byte[]. Useful when want all bytes as a byte[] but they were stored in blocks
  // IMPORTANT NOTE: When the blocks are combined, resetStream() is also called to make sure stack is in a stable state.
  private byte[] getMemoryAsBytes()
  {
    if (_dout != null)  return null;
    if (_list == null)  return null;

    int listCnt = _list.size();
    // A single block is returned as is, so the caller shares the stored array.
    if (listCnt == 1)  return _list.get(0);

    int sz = getSizeMemoryOnly();
    // All blocks empty gives null.
    if (sz == 0)  return null;

    byte[] ba = new byte[sz];

    int k = 0;
    for (int i=0; i<listCnt; i++)
    {
      byte[] entry = _list.get(i);
      int entryLen = entry.length;
      for (int j=0; j<entryLen; j++)
        ba[k++] = entry[j];
    }

    // Blocks of 3 and 5 bytes become one 8-byte block, so later calls take the single-block
    // shortcut. The cursor is rewound because its indexes referred to the old blocks.
    _list.clear();
    _list.add(ba);
    resetStream();

    return ba;
  }


  // Combine all on disk bytes into a single byte[].
  private byte[] getFileAsBytes()
  {
    if (_dout == null)  return null;   // Not in stream-to-file mode

    closeTempOutputFile();

    File f = new File(_currentTempFilename);
    // The file length is cast to int for the array size.
    int sz = (int) f.length();

    byte[] ba = new byte[sz];
    InputStream din = null;
    try
    {
      din = new BufferedInputStream(new FileInputStream(_currentTempFilename));
      // A single read call may return fewer bytes than requested; a mismatch is only reported.
      int cnt = din.read(ba);
      if (cnt != sz)
        System.out.println(getClass().getName() + ".getFileBytes(): WARNING: Read size differs from expected (" + cnt + " vs " + sz);
      return ba;
    }
    catch (IOException e)
    {
      System.out.println(getClass().getName() + ".getFileBytes() error: " + e);
      e.printStackTrace();
    }
    finally
    {
      try { din.close(); } catch (Exception e) {}
    }
    return null;
  }
  
  // ----------
  
  
  public long getSizeTotal()
  {
    if (_dout == null)
      return getSizeMemoryOnly();

    // Closing flushes the buffer so the length includes pending writes.
    closeTempOutputFile();

    File f = new File(_currentTempFilename);
    long sz = f.length();
    return sz;
  }


  public int getSizeMemoryOnly()
  {
    if (_dout != null)  return 0;   // Not in memory mode

    int sz = 0;
    int listCnt = (_list == null) ?  0  :  _list.size();
    for (int i=0;  i<listCnt;  i++)
      sz += _list.get(i).length;

    return sz;
  }

    
  // ----------
  
  
  private boolean nextArray()
  {
    // Null and empty entries are skipped; false means there are no more bytes.
    readWhich++;
    int lsize = (_list == null) ?  0  :  _list.size();
    if (readWhich >= lsize)  return false;

    // Advance to next non-zero length byte[]
    boolean done = false;
    do
    {
      _curr = _list.get(readWhich);
      if (_curr != null  &&  _curr.length > 0)
        done = true;
      else
      {
        readWhich++;
        if (readWhich >= _list.size())  return false;
      }
    } while (!done);

    readLoc = 0;
    return true;
  }


  private int nextLoc()
  {
    // The first call after resetStream has no current block and loads the first one.
    if (_curr == null)
      if (!nextArray())  return -1;
    
    int rloc = readLoc++;
    // With a 2-byte block, calls return offsets 0 and 1; the third call moves to the next block
    // and returns its offset 0.
    if (rloc >= _curr.length)
    {
      if (!nextArray())  return -1;
      rloc = readLoc++;
    }
    return rloc;
  }


  public int read()
  {
    // Here to support streamable interface needed by ririOut method
    int rloc = nextLoc();
    if (rloc == -1)  return rloc;
    // Masking gives 0 to 255, so byte 0xFF returns 255 and cannot be confused with -1 at end of
    // data.
    return (int) (_curr[rloc] & 0x00FF);
  }
  

  // Reinitialize the input stream
  public void resetStream()
  {
    // Starts at -1 so that the first nextArray increments it to block 0.
    readWhich = -1;
    readLoc = 0;
    _curr = null;
  }


  @Override
  public void ririOut(OutputStream out)
  throws IOException
  {
    // File mode writes the whole file in one call, bypassing the cursor.
    if (_dout != null)
    {
      byte[] fba = getFileAsBytes();
      if (fba != null)
        out.write(fba);
      return;
    }
    // Rewinds so output always starts at the first byte, whatever earlier read() calls consumed;
    // the cursor ends at the end.
    resetStream();
    int b;
    do
    {
      b = read();
      if (b != -1)
        out.write(b);
    } while (b != -1);
  }


  @Override
  public void setRiriLevel(int level) { }

  
  @Override
  public String toString()
  {
    byte[] ba = getAsByteArray();
    // new String(byte[]) decodes with the platform default charset.
    return (ba == null) ?  ""  :  new String(ba);
  }

  
}
