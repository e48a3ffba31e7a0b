package ri.core.guruagent.stdfcopy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import ri.core.container.KeyValMap;
import ri.core.guru.GuruException;
import ri.core.guru.GuruMgr;
import ri.core.guru.KvqList;
import ri.core.guru.Query;
import ri.core.guru.QuerySingle;
import ri.core.guruagent.Logger;
import ri.core.guruagent.Source_;
import ri.tool.sdlpTranslate.StdfToSdlp;

/**
 * Fetches the pieces for one PartOf query in SortOrder and concatenates them into a fixed-name
 * temp file, optionally translated to SDLP. The names are fixed, so each assembly overwrites the
 * previous one's files.
 */
public class StdfAssembler
{
  private GuruMgr _guru = null;
  private Query _query = null;
  private int   _pktCntExpected = 0;
  private boolean _convertToSdlp = false;

  /**
   * Cid and SortOrder together let each piece be placed at its 1-based position.
   */
  private static final List<String> _keysNeeded = Arrays.asList(
    new String[]{"ri.sys.Cid", "ri.sys.SortOrder"});

  // Temporary files used for the assembled stdf and the converted sdlp
  private static final String TEMP_STDF_ASSEMBLY_FILE = "$$stdfcopy.stdf$$";
  private static final String TEMP_SDLP_FILE = "$$tempcopy.sdlp$$";


  public StdfAssembler()
  {
  }


  public void setup(GuruMgr guru, Query query, int pktCntExpected, boolean convertToSdlp)
  {
    _guru = guru;
    _query = query;
    _pktCntExpected = pktCntExpected;
    _convertToSdlp = convertToSdlp;
  }

  private void log(int level, String s)
  {
    Logger.instance().out(level, s);
  }

  public void assemble(Source_ source, boolean allowMissingEntries) throws GuruException, IOException, IncompleteStdfException
  {
    // Sized from the expected count. A piece with a higher SortOrder grows it.
    StdfSorter stdfSorter = new StdfSorter(_pktCntExpected);

    // Determine what is available
    // We do a query for two keys and map that to a CID list (the CID has the primary index into the
    // list and if you throw away the CID, you have to repeat the query for each cid record
    KvqList kvqKeysList = _guru.keyValuesQuery(_query, _keysNeeded);

    _guru.keyValuesQuery_1Key(_query, "ri.sys.Cid");
    _guru.keyValuesQuery_1Key(_query, "ri.sys.SortOrder");

    // Look at each entry, and compare values, etc
    int len = kvqKeysList==null? 0 : kvqKeysList.size();

    for (int i=0; i<len; i++)
    {
      // Entries without a Cid, or with a non-positive or unparseable SortOrder, are ignored and
      // leave their slot missing.
      stdfSorter.setRcvdPkt(kvqKeysList.get(i));
    }

    // Did we receive everything?
    if (!stdfSorter.isRcvdAllPkts())
    {
      String missing = stdfSorter.getMissingPktsAsString();
      int    cnt     = stdfSorter.getMissingPktCnt();
      boolean possibleRaceCondition = stdfSorter.isOnlyMissingNextToLastItem();

      log(1, " *Missing " + cnt + " stdf pieces: [" + missing + "]");

      // When missing entries are allowed, assembly continues and the null Cids are skipped by
      // fetchAndSave.
      if (!allowMissingEntries)
      {
         throw new IncompleteStdfException(cnt, missing, possibleRaceCondition);
      }
    }

    // Do the imports
    String[] cids = stdfSorter.getCidList();
    int partsCnt = cids==null? 0 : cids.length;

    BufferedOutputStream dout = null;

    try
    {
      // Opening the file truncates any earlier assembly.
      dout = new BufferedOutputStream(new FileOutputStream(TEMP_STDF_ASSEMBLY_FILE));
      int i = 0;
      // keepGoing is checked before each piece. Stopping throws and leaves a partially written
      // temp file.
      for (i=0; i<partsCnt; i++)
      {
        // See if we're supposed to stop processing
        if (source != null && !source.getParent().keepGoing())
        {
          // we're not done.  We're supposed to stop
          int    cnt     = stdfSorter.getMissingPktCnt();
          String missing = stdfSorter.getMissingPktsAsString();

          throw new IncompleteStdfException(cnt, missing, false);
        }

        log(3, "   #" + (i+1));
        // With transfers disabled the loop still runs, but no bytes are written.
        if (source == null || !source.disableTransfers()) fetchAndSave(dout, cids[i]);
      }

      if (_convertToSdlp)
      {
        // Convert the temp file to SDLP someplace else (since we need to use the other name
        // for the stdf).
        dout.close();
        // The stream was closed just above so buffered bytes reach the file before the translator
        // reads it.
        StdfToSdlp stdfToSdlp = new StdfToSdlp(Logger.instance());
        stdfToSdlp.translateFile(TEMP_STDF_ASSEMBLY_FILE, TEMP_SDLP_FILE, false);
      }
    }
    finally
    {
      try {dout.close(); dout = null;} catch (Exception e) {}
    }
  }

  private void sleep(int mSec)
  {
    try {Thread.sleep(mSec);} catch (Exception e){}
  }

  private void fetchAndSave(BufferedOutputStream dout, String cid) throws GuruException, IOException
  {
    if (cid == null)
    {
      log(1,"Error: fetchAndSave asked to fetch a Guru Object with No CID Value. Ignoring...");
      return;
    }

    // Only response[1] is used as the piece's bytes. A shorter response or a null element is
    // logged and skipped, leaving that piece out of the file.
    Query query = new QuerySingle(cid);
    byte[][] response = _guru.guruRetrieve(query);

    if (response == null || response.length < 2 || response[1] == null)
    {
      log(2,
        "Warning: Fetching [" + query + "] from Guru: " +
        " This object had no data. Ignoring...");
      return;
    }

    byte[] stdfPart = response[1];
    appendStdfPart(dout, null, stdfPart, cid);
  }



  // Writes out the stdf part to the file
  private void appendStdfPart(BufferedOutputStream dout, KeyValMap guruAttribs, byte[] stdfPart, String cid) throws IOException
  {
    if (stdfPart == null) return;

    // Pieces are written back to back with no separator, so the file is their exact concatenation
    // in SortOrder.
    dout.write(stdfPart);

    return;
    
  }

  // InputStream is not implemented yet
  private void appendStdfPart(BufferedOutputStream dout, KeyValMap guruAttribs, InputStream stdfPart)
  {
    if (stdfPart == null) return;
    System.out.println("Got Stdf part: [" + guruAttribs + "]");

    System.out.println("***WARNING: THIS METHOD NOT IMPLEMENTED YET***");
  }

  public String getAsString()
  {
    BufferedInputStream din = null;
    StringBuffer sb = new StringBuffer();

    try
    {
      // Each byte becomes one char. Any read error yields whatever was read so far, possibly an
      // empty string.
      String filename = (_convertToSdlp)? TEMP_SDLP_FILE : TEMP_STDF_ASSEMBLY_FILE;
      din = new BufferedInputStream(new FileInputStream(filename));

      while (din.available() > 0)
      {
        sb.append((char)din.read());
      }
    }
    catch (Exception e)
    {
    }
    finally
    {
      try {din.close();}catch (Exception e){}
    }

    return sb.toString();
  }

  /**
   * emitSdlp selects the SDLP temp file. If no conversion ran for this assembly, that file may be
   * absent or belong to an earlier one, hence the warning. The caller must close the returned
   * stream.
   */
  public InputStream getAsStreamStdf(boolean emitSdlp) throws IOException
  {
    String filename = (emitSdlp)? TEMP_SDLP_FILE : TEMP_STDF_ASSEMBLY_FILE;

    if (emitSdlp && !_convertToSdlp)
    {
      log(1, "WARNING: StdfAssembler called on for SDLP file but no such file was created");
    }

    return new BufferedInputStream(new FileInputStream(filename));
  }
}
