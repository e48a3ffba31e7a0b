package ri.core.guruagent.stdfcopy;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import ri.core.cff.CffReader;
import ri.core.cff.CffStreamable;
import ri.core.container.KeyValMap;
import ri.core.guru.GuruException;
import ri.core.guru.GuruMgr;
import ri.core.guru.KvqList;
import ri.core.guru.Query;
import ri.core.guru.StreamAndByteArray;
import ri.core.guruagent.GuruAgentFunction;
import ri.core.guruagent.Source_;

/**
 * Retreives stdf data and writes it.
 */
public class Source_StdfCopy extends Source_ implements CffStreamable
{
  private   StdfSequencer  _stdfSeq    = new StdfSequencer();
  private   boolean        _emitSdlpData = false;

  public Source_StdfCopy(GuruAgentFunction parent, CffReader din) throws IOException
  {
    super(parent, din);
  }

  protected void startSourceActions() {}

  /**
   * Assembles every piece for one summary record. Because allowMissingEntries is false, nothing is
   * sent if any piece is absent.
   */
  protected void performSourceAction(KeyValMap kvmStdfSummary) throws GuruException
  {
    boolean assembledOk = false;
    {
      boolean allowMissingEntries = false;
      assembledOk = _stdfSeq.assembleThePieces(this.getGuru(), kvmStdfSummary, this,
        _parent.isConvertStdfToSdlp(), allowMissingEntries);
    }

    if (assembledOk)
    {
      boolean sentOk1 = true;
      boolean sentOk2 = true;

      // In SDLP mode the same assembly is sent twice, first as .sdlp and then as STDF.
      // _emitSdlpData must be set before each send because getSourceStreamData reads it to pick
      // the temp file.
      if (_parent.isConvertStdfToSdlp()) {
        // SDLP
        _emitSdlpData = true;
        this.setDestChangeFileExt("sdlp");
        sentOk1 = sendOutTheData(kvmStdfSummary);

        // STDF
        _emitSdlpData = false;
        this.setDestChangeFileExt(null);
        sentOk2 = sendOutTheData(kvmStdfSummary);

      } else {
        // STDF
        _emitSdlpData = false;
        this.setDestChangeFileExt(null);

        // sentOk2 stays true on this path, so only sentOk1 decides the tagging.
        sentOk1 = sendOutTheData(kvmStdfSummary);
      }

      // Record only if BOTH STDF and SDLP were sent ok.
      if (sentOk1 && sentOk2) {
        tagSourceFilesAsSuccessfullyCopied(kvmStdfSummary);
      }
    }
  }


  protected void finishSourceActions() {}



  /**
   * Called while sending. It opens a new stream over the temp file chosen by _emitSdlpData. No
   * Guru attributes are attached.
   */
  protected StreamAndByteArray getSourceStreamData() throws IOException
  {
    byte[] guruAttributes = null;
    return new StreamAndByteArray(
      _stdfSeq.getAsStream(_emitSdlpData),
      guruAttributes);
  }


  protected String getSourceDescription() { return "StdfCopy"; }



  //===========================================================================
  // Override duplicate avoidance behavior inherited from Source_
  protected KvqList cleanUpGuruResponseList(GuruMgr guru, KvqList matchingKeys, int matchOnNdx)
  {
    matchingKeys = super.cleanUpGuruResponseList(guru, matchingKeys, matchOnNdx);

    // Only do the extra pruning if there are records, the criteria is "ri.sys.Type=Header"
    // and _tagKeyCopied is set
    //

    int len = matchingKeys==null? 0 : matchingKeys.size();
    if (len == 0) return matchingKeys;

    String matchOnCriteria = getMatchOnCriteria(matchOnNdx);
    if (matchOnCriteria == null) return matchingKeys;
    // The match is a case-insensitive substring test, so any criteria containing
    // ri.sys.Type=Header qualifies.
    if (matchOnCriteria.toLowerCase().indexOf("ri.sys.type=header") < 0) return matchingKeys;
    if (_tagKeyCopied == null) return matchingKeys;

    // Do the real work...

    //
    // See if there are any RiDatalogs in our target with PartOf IDs that are the SAME as
    // this header.  If yes (by the tagKeyCopied), remove it from our
    // list.  We've already copied this previously
    //

    Query query = new Query(matchOnCriteria, 0);
    List listPartOf = null;
    String key = "ri.sys.PartOf";

    try
    {
      // Collects the PartOf values of the records matching the criteria. A failed query returns
      // the list unpruned rather than dropping entries.
      listPartOf = guru.keyValuesQuery_1Key(query, key);
      if (listPartOf == null) return matchingKeys;
    }
    catch (Exception e)
    {
      log(1,
        "Error in querying Guru for duplicates: Guru=[" + guru +
        "], Query=[" + query +
        "], Key=[" + key +
        "], Error=" + e);
      return matchingKeys;
    }

    // We have list of potential duplicate PartOfs (as matchingKeys).  Need to
    // prune the ones that are already copied.

    HashSet<String> pruneThisPartOf = new HashSet<String>();

    int lenPartOf = listPartOf.size();

    List<String> keys = Arrays.asList(new String[]{"ri.sys.Cid"});

    for (int i=0; i<lenPartOf; i++)
    {
      String partOf = listPartOf.get(i)==null? null : listPartOf.get(i).toString();

      // A PartOf counts as already copied if any RiDatalog with that PartOf also matches the
      // _tagKeyCopied criterion. A null partOf is written into the query as "null".
      query = new Query(
        "ri.sys.ObjClass" + "=" + "RiDatalog" + "," +
        "ri.sys.PartOf"   + "=" + partOf + "," +
        _tagKeyCopied, 0);

      // A failed lookup leaves that PartOf unpruned, so its header may be copied again.
      try
      {
        KvqList pruneList = guru.keyValuesQuery(query, keys);
        if (pruneList != null && pruneList.size() > 0) pruneThisPartOf.add(partOf);
      }
      catch (GuruException e)
      {
        // Reduce the number of spurious log messages
        if (e.getGuruErrorCode() != 102)
        {
          log(1,
          "Error in querying Guru for duplicates: Guru=[" + guru +
          "], Query=[" + query +
          "], Keys=[" + keys +
          "], Error=" + e);
        }
      }
      catch (Exception e)
      {
        log(1,
          "Error in querying Guru for duplicates: Guru=[" + guru +
          "], Query=[" + query +
          "], Keys=[" + keys +
          "], Error=" + e);
      }
    }

    // Now, prune out the desired entries...

    KvqList cleanList = new KvqList();
    for (int i=0; i<len; i++)
    {
      // Entries keep their original order. Only those whose PartOf is in the prune set are
      // dropped.
      KeyValMap entry = matchingKeys.getMap(i);
      String entryPartOf = entry.getValFor("ri.sys.PartOf");
      if (!pruneThisPartOf.contains(entryPartOf)) cleanList.add(entry);
    }

    return cleanList;
  }
  // ===========================================================================



  /**
   * To retreive this data, we need three pieces of information.
   * This rouine gets the extra keys needed (if not yet included)
   */
  protected void addInNeededKeys(List<String> keys)
  {
    // Adds to the caller's list in place, and each key is added at most once.
    if (!keys.contains("ri.sys.Type")) keys.add("ri.sys.Type"); // Used to recreate the file on the output end.
    if (!keys.contains("ri.sys.PartOf")) keys.add("ri.sys.PartOf"); // used to remove old matching versions if we're in PRUNE mode
    if (!keys.contains("ri.sys.SortOrder")) keys.add("ri.sys.SortOrder"); // used to recreate the file on the output end.
  }
}
