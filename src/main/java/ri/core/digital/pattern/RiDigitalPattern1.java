/*
 * Holds a digital test pattern made of signals, timings, waveforms and a list of patterns, each
 * split into subpatterns of vectors, and converts it to and from the CFF section format. It is
 * filled from CFF text, a file, a guru query, settings, or by copying selected signals or a vector
 * range from another pattern. After loading, finishInitializing links waveforms to signals and
 * runs recalc. Merges call recalc directly. Driven by the shared dirty flags, recalc rebuilds the
 * entry count, the skip and oversample totals, and the deref array that maps slots to expanded
 * vector positions. Edits first look up a vector through PatternSearchHelper, then replace the
 * vector it found and fire a change event.
 */
package ri.core.digital.pattern;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ri.app.digital.logicanal.PatternGuiViewPanel;
import ri.app.digital.overview.PatternRange;
import ri.core.cff.CffReader;
import ri.core.cff.CffWriter;
import ri.core.cff.RiInfo;
import ri.core.container.KeyValMap;
import ri.core.container.OrderedMap;
import ri.core.guru.GuruAccess;
import ri.core.guru.GuruException;
import ri.core.guru.GuruHelper;
import ri.core.guru.GuruMgr;
import ri.core.guru.Query;
import ri.core.panel.Emit;
import ri.core.util.BinarySearch;

/** Revised implementation of pattern object.
 */
public class RiDigitalPattern1 extends RiDigitalPattern
{
  /**
   * Maps an absolute vector-entry index to its repeat count, only for entries whose count exceeds
   * 1; rebuilt by calculateTotalLengthAndWidth and read by generateVectorIndexArray.
   */
  private HashMap<Integer,Integer> _repeats = new HashMap<Integer,Integer>();
  /**
   * Maps the absolute entry index at which a subpattern begins to the number of vector slots
   * between that index and the subpattern's start vector; only positive gaps are stored.
   */
  private HashMap<Integer,Integer> _skips = new HashMap<Integer,Integer>();
  /**
   * Sum of all values in _skips, set by generateVectorIndexArray and added to the entry count in
   * getTotalVectorLength_IncludingSkips.
   */
  private int _skipLength = 0;
  /**
   * Vector entries dropped by oversampling, summed over subpatterns; subtracted from the entry
   * count in getTotalVectorLength_FactoringOverSample.
   */
  private int _oversampleLength = 0;
  /**
   * Number of vector entries over all patterns and subpatterns, each entry counted once whatever
   * its repeat count.
   */
  private int _totalVectorLength = 0;
  /**
   * Set by inRange once an index passes the range end, which ends the copy loop in initFrom(rdp,
   * range) early.
   */
  private boolean _shortcutVectorCopy = false;
  /**
   * Holds, per slot, the starting vector position with repeats expanded; the values ascend, so it
   * can be binary searched. Its length is entries plus skips; null until first generated and after
   * clear.
   */
  private int[] _vectorIndexDeref = null;
  /**
   * Result of the last successful deref search, used as the centre of the next nearby search.
   */
  private int _lastKnownDerefNdx = 0;
  /**
   * Locates a vector by index and keeps track of where it found it, so the modify methods can
   * replace that same vector afterwards.
   */
  private PatternSearchHelper _patternSearchHelper = new PatternSearchHelper();

  /**
   * With a null string initFrom only clears and returns, so the declared IOException is not
   * expected here.
   */
  public RiDigitalPattern1() {
    try {
      initFrom( (String)null );
    } catch (IOException x) {} }
  public RiDigitalPattern1( String str ) throws IOException {
    initFrom( str ); }
  public RiDigitalPattern1( CffReader din ) throws IOException {
    initFrom( din ); }
  public RiDigitalPattern1( PatternSettings settings ) {
    initFrom( settings ); }
  public RiDigitalPattern1( File f ) throws IOException {
    initFrom( f ); }
  public RiDigitalPattern1( Query query ) throws GuruException, IOException {
    initFrom( query ); }
  public RiDigitalPattern1( RiDigitalPattern rdp, String[] selectedSignals ) {
    initFrom( rdp, selectedSignals ); }
  public RiDigitalPattern1( RiDigitalPattern rdp, PatternRange range ) {
    initFrom( rdp, range ); }


  /**
   * Empties every section and resets the derived length and deref state; fireCleared runs after
   * the reset so listeners observe the emptied pattern.
   */
  @Override
  public void clear()
  {
    super.clear();

    if ( _info != null ) _info.clear();
    if ( _description != null ) _description.clear();
    if ( _signals != null ) _signals.clear();
    if ( _timings != null ) _timings.clear();
    if ( _waveforms != null ) _waveforms.clear();
    if ( _patterns != null ) _patterns.clear();
    if ( _unknowns != null ) _unknowns.clear();
    if ( _repeats != null ) _repeats.clear();
    if ( _skips != null ) _skips.clear();
    _totalVectorLength = 0;
    _shortcutVectorCopy = false;
    _vectorIndexDeref = null;
    _lastKnownDerefNdx = 0;

    fireCleared(); // must be last!
  }

  /** @return null if no data available. */
  @Override
  public int[] getVectorIndexDeref() { return _vectorIndexDeref; }
  @Override
  public int getVectorIndexDerefLength() { return _vectorIndexDeref == null ? 0 : _vectorIndexDeref.length; }
  /** Returns -1 if desired index is not available. */
  @Override
  public int getVectorIndexFromDerefNdx( int derefNdx )
  {
    // Indices outside 0..length-1, and any index while the array is null, give -1 rather than
    // throwing.
    int derefLen = getVectorIndexDerefLength();
    if ( derefNdx >= derefLen || derefNdx < 0 ) return -1;
    return _vectorIndexDeref[ derefNdx ];
  }
  @Override
  public int getDerefVecFromActualVec( int vecNdx )
  {
    // return binary search with local use of derefVec.
    int ndx = BinarySearch.lowIndexSearch( vecNdx, _vectorIndexDeref );
    // Cached so getDerefVecFromActualVec_LookNearLastKnown can start its next search here, which
    // suits callers stepping through neighbouring vectors.
    _lastKnownDerefNdx = ndx;
    return ndx;
  }
  @Override
  public int getDerefVecFromActualVec_LookNearLastKnown( int vecNdx )
  {
    // Window size passed to the nearby search around the last known slot.
    int SEARCH_DELTA = 32;
    // return binary search with local use of derefVec.
    int ndx = BinarySearch.lowIndexSearchAround( vecNdx, _vectorIndexDeref, _lastKnownDerefNdx, SEARCH_DELTA );
    // A miss leaves the cached slot unchanged and returns -1.
    if ( ndx < 0 ) return -1;
    _lastKnownDerefNdx = ndx;
    return ndx;
  }
  @Override
  public byte getVectorEntry( int vecNdx, int sgnlNdx )
  {
    // The helper walks _patterns to the vector at vecNdx; a miss yields the byte -1.
    DigitalVector dv = _patternSearchHelper.getVectorForVecIndex( _patterns, vecNdx );
    if ( dv == null ) return -1;
    return dv.signal( sgnlNdx );
  }
  /** Sets via replacement. Changes only affect the last vector in the list of patterns.
   */
  @Override
  public void modifyVectorEntry( int vecNdx, String sgnlName, byte newVal )
    throws ModifyException
  {
    // The lookup must come first: getSubPattern and replaceLastVectorWith both act on the place
    // this call found.
    DigitalVector dv = _patternSearchHelper.getVectorForVecIndex( _patterns, vecNdx );
    SubPattern sp = _patternSearchHelper.getSubPattern();
    if ( sp == null || dv == null ) throw new ModifyException( "No vector at index " + vecNdx );

    // The name is resolved within the found subpattern's own signal list, whose order may differ
    // from this pattern's overall signal order.
    int sgnlNdx = sp.getIndexOfSignalName( sgnlName );
    DigitalVector newDv = DigitalVector.factory( dv, sgnlNdx, newVal );
    // The factory result is compared by identity: when it hands back the same object, no
    // replacement, dirty flag or event happens.
    boolean changed = dv != newDv;
    if ( changed )
    {
      _patternSearchHelper.replaceLastVectorWith( newDv );
      _dirty_Data = true;
      fireRdpChanged();
    }
  }
  @Override
  public void modifyVectorEntry( int vecNdx, int sgnlNdx, byte newVal )
    throws ModifyException
  {
    // Same lookup-then-replace sequence as the name-based overload, but sgnlNdx is passed to the
    // factory as given, with no name resolution.
    DigitalVector dv = _patternSearchHelper.getVectorForVecIndex( _patterns, vecNdx );
    if ( dv == null ) throw new ModifyException( "No vector at index " + vecNdx );

    DigitalVector newDv = DigitalVector.factory( dv, sgnlNdx, newVal );
    boolean changed = dv != newDv;
    if ( changed )
    {
      _patternSearchHelper.replaceLastVectorWith( newDv );
      _dirty_Data = true;
      fireRdpChanged();
    }
  }
  @Override
  public void setVectorCommands( int vecNdx, String csvCommands )
    throws ModifyException
  {
    DigitalVector dv = _patternSearchHelper.getVectorForVecIndex( _patterns, vecNdx );
    if ( dv == null ) throw new ModifyException( "No vector at index " + vecNdx );
    // Builds a vector with the given comma-separated commands; listeners get the command-specific
    // event instead of a general change.
    DigitalVector newDv = DigitalVector.factory( dv, csvCommands, false );
    boolean changed = dv != newDv;
    if ( changed )
    {
      _patternSearchHelper.replaceLastVectorWith( newDv );
      _dirty_Data = true;
      fireCommandValueChanged( vecNdx, csvCommands );
    }
  }
  @Override
  public void modifyRepeatValue( int vecNdx, int newRptCnt )
    throws ModifyException
  {
    DigitalVector dv = _patternSearchHelper.getVectorForVecIndex( _patterns, vecNdx );
    if ( dv == null ) throw new ModifyException( "No vector at index " + vecNdx );
    // Only the repeat count is replaced; the bytes and commands are carried over.
    DigitalVector newDv = DigitalVector.factory( dv.vectorBytes(), newRptCnt, dv.commands() );
    boolean changed = dv != newDv;
    if ( changed )
    {
      _patternSearchHelper.replaceLastVectorWith( newDv );
      // A new repeat count shifts the expanded positions of all later vectors, so the lengths and
      // the deref array are rebuilt here rather than left for recalc.
      calculateTotalLengthAndWidth();
      generateVectorIndexArray();
      _dirty_Data = true;
      fireRepeatValueChanged( vecNdx, newRptCnt );
    }
  }

  @Override
  public int getSignalCnt() { return _signals.size(); }
  @Override
  public String getSignalNameFor( int ndx )
  {
    // Any failure, such as an out-of-range index, returns null instead of throwing.
    try { return _signals.get(ndx).getName(); }
    catch ( Exception x ) { return null; }
  }
  @Override
  public String getPinNameFor( int ndx )
  {
    try { return _signals.get(ndx).getPinName(); }
    catch ( Exception x ) { return null; }
  }
  @Override
  public Map<String,Signal> getJtagSignals() { return _signals.getJtagSignals(); }
  @Override
  public int getPatternCnt() { return _patterns.size(); }

////////

  private void finishInitializing()
  {
    // Waveforms are attached before recalc, so listeners notified by recalc see signals that
    // already have their waveforms.
    assignWaveformsToEachSignal();
    recalc();
  }

  private void recalc()
  {
    // Lengths and the deref array are rebuilt only when the length flag is set; a data-only change
    // just notifies.
    if ( _dirty_Length )
    {
      calculateTotalLengthAndWidth();
      generateVectorIndexArray();
    }

    if ( _dirty_Length || _dirty_Data ) fireRdpChanged();

    // Both flags are cleared after the event fires, so one recalc consumes one round of changes.
    _dirty_Length = false;
    _dirty_Data = false;
  }

  private void assignWaveformsToEachSignal()
  {
    // Each waveform is offered to every plain signal; groups are skipped, and a waveform matching
    // several signals is added to each of them.
    int wfmCnt = _waveforms == null ? 0 : _waveforms.size();
    for ( int i=0; i<wfmCnt; i++ )
    {
      Waveform wfm = _waveforms.get( i );
      int sgnlCnt = _signals == null ? 0 : _signals.size();
      for ( int j=0; j<sgnlCnt; j++ )
      {
        SignalOrGroup sog = _signals.get( j );
        if ( sog.isGroup() ) continue;
        Signal sgnl = (Signal) sog;
        if ( wfm.isForSignal( sgnl ) ) sgnl.addWaveform( wfm );
      }
    }
  }
/////// pattern length calculation

  /** For this testplan, ask the total length of all vectors in all patterns,
      repeat lengths are accounted according to repeat counts.
  */
  @Override
  public int getTotalVectorLength_repeats() { return _totalVectorLength; }

  /** Same as totalVectorLength_repeats() but then adds in the skip length. */
  @Override
  public int getTotalVectorLength_IncludingSkips() { return _totalVectorLength + _skipLength; }

  /**
   * Example: 1000 entries with 300 lost to oversampling report 700.
   */
  @Override
  public int getTotalVectorLength_FactoringOverSample() { return _totalVectorLength-_oversampleLength; }

  private void calculateTotalLengthAndWidth()
  {
    Patterns patterns = this.getPatterns();

    // Both maps are rebuilt from scratch on each call, so entries for vectors that no longer
    // repeat, or for subpatterns that moved, do not linger.
    _repeats.clear();
    _skips.clear();

    int pCnt = patterns == null ? 0 : patterns.size();
    int absoluteIndex = 0;
    _oversampleLength = 0; // oversample lengths have to be subtracted from the total to determine break clock length.
    for ( int ndxPatrn=0; ndxPatrn<pCnt; ndxPatrn++ )
    {
      Pattern p = patterns.get( ndxPatrn );
      int spCnt = p.size();
      for ( int ndxSubPatrn=0; ndxSubPatrn<spCnt; ndxSubPatrn++ )
      {
        SubPattern sp = p.getSubPatternAt( ndxSubPatrn );

        // --- cue up oversampling if present
        int overSampleRate = sp.getOversampleRate();
        if ( overSampleRate > 1 )
        {
          int len = sp.getVectorEntriesCnt();
          // Only one entry in every overSampleRate is kept, so the rest are counted here; 100
          // entries at rate 4 add 100 - 25 = 75.
          _oversampleLength += len - (len / overSampleRate);
        }

        // --- cue up skip length if present
        int triggerVector = sp.getStartVector();
        // -1 means no start vector. Otherwise the gap from the current position to it is a skip: a
        // start vector of 10 reached at entry 4 records a skip of 6 at key 4. A start vector at or
        // before the current position records nothing.
        if ( triggerVector > -1 )
        {
          int delta = triggerVector - absoluteIndex;
          if ( delta > 0 ) _skips.put( absoluteIndex, delta );  // for getSkipLength
        }

        // --- count the total vector length, repeated vectors included
        int spLen = sp.getVectorEntriesCnt();
        for ( int i=0; i<spLen; i++ )
        {
          int repeatCnt = sp.getRepeatCntForVector( i );
          // Counts of 0 or 1 are not stored, so a missing key means the entry occupies one
          // position.
          if ( repeatCnt > 1 ) _repeats.put( absoluteIndex, repeatCnt ); // for getVectorIndexDeref
          ++absoluteIndex;
        }
      }
    }
    _totalVectorLength = absoluteIndex;
  }

  private void generateVectorIndexArray()
  {
    // Totals the skip gaps to size the array; only positive values are added.
    Iterator<Integer> iterI = _skips.keySet().iterator();
    int totalSkips = 0;
    while (iterI.hasNext()) {
      Integer key = iterI.next();
      int skipVal = _skips.get( key );
      if ( skipVal > 0 ) totalSkips += skipVal;
    }
    _skipLength = totalSkips;

    // Java zero-fills the array, and a 0 reads as an ordinary one-position slot in the pass below.
    int[] deref = new int[ _totalVectorLength + totalSkips ]; // 0 init ok here

    iterI = _skips.keySet().iterator();
    while (iterI.hasNext())
    {
      int ndx = iterI.next();
      int skipCnt = _skips.get( ndx );
      // Skips are written as negative numbers so the pass below can tell them from repeat counts;
      // a repeat at the same key is written later and replaces the skip mark.
      deref[ ndx ] = -skipCnt; //flag as a skip.
    }

    iterI = _repeats.keySet().iterator();
    while (iterI.hasNext())
    {
      int ndx = iterI.next();
      int repeatCnt = _repeats.get( ndx );
      deref[ ndx ] = repeatCnt; //flag as a repeat.
    }

    // now regenerate deref so it can be used directly to access real pattern vectors.
    int ndx = 0;
    int len = _totalVectorLength + totalSkips;
    for ( int i=0; i<len; i++ )
    {
      int cnt = deref[ i ];
      deref[ i ] = ndx;
      // For a skip of n, the next n slots get consecutive positions and are consumed by advancing
      // i, so the outer loop resumes after them. Example: a skip of 2 at slot 0 before two entries
      // gives [0, 1, 2, 3].
      if ( cnt < 0 )
      {
        for ( int j=-cnt; j > 0; j-- ) //work-around negative flag
        {
          deref[ ++i ] = ++ndx;
        }
        ndx += 1;
      }
      else if ( cnt > 1 )
      {
        ndx += cnt;
      }
      else
      {
        ndx += 1;
      }
    }
    _vectorIndexDeref = deref;
  }

  /** Returns an array with the vectors unwrapped from the pattern container,
      each reindexed to the signal order of this pattern.
  */
  @Override
  public ArrayList<DigitalVector> createArrayRepresentation()
  {
    // Produces one vector per stored entry, with its bytes placed in this pattern's full signal
    // order, so callers can treat all subpatterns alike.
    ArrayList<DigitalVector> list = new ArrayList<DigitalVector>();
    Patterns patterns = this.getPatterns();
    int pCnt = patterns == null ? 0 : patterns.size();
    int ndx = 0;

    int totalPinsCnt = this.getSignalCnt();

    Signals sgnls = this.getSignals();
    int sgnlCnt = this.getSignalCnt();
    String[] pinNames = sgnls.getNamesAsArray();
    // Shared by every vector: a signal the current subpattern does not carry keeps the byte
    // written by an earlier vector, or 0 if none has written it.
    byte[] vReindexer = new byte[ sgnlCnt ];
    for ( int i=0; i<sgnlCnt; i++ ) vReindexer[i] = 0; // init
    HashMap<String,Integer> pinsMap = new HashMap<String,Integer>();
    // Maps each signal name of this pattern to its position in the output vector.
    for ( int i=0; i<sgnlCnt; i++ ) pinsMap.put( pinNames[i],i );

    for ( int ndxPatrn=0; ndxPatrn<pCnt; ndxPatrn++ )
    {
      Pattern p = patterns.get( ndxPatrn );
      int spCnt = p.size();
      for ( int ndxSubPatrn=0; ndxSubPatrn<spCnt; ndxSubPatrn++ )
      {
        SubPattern sp = p.getSubPatternAt( ndxSubPatrn );
        VectorList vectors = sp.getVectorData();

        // These next two things address differences in signals for this subpattern versus others
        String[] subPattSigNames = sp.getSubPatternSignalNames();
        // build the reindexer on a per-subpattern basis. the only reason we have subpatterns
        // is because some of the signals may be grouped differently in this subpattern than in
        // others. Thus, the per-subpattern reindexer.
        int[] reindexer = PatternGuiViewPanel.makeReindexArrayFrom( pinsMap, subPattSigNames );
      // The reindexer maps a position in the subpattern's vector to a position in the output; a
      // null array means no byte can be placed.
      int reindexerLen = reindexer == null ? 0 : reindexer.length;
        int prevSgnlCntV = -1;

        int spLen = sp.getVectorEntriesCnt();
        for ( int n=0; n<spLen; n++ )
        {
          DigitalVector dv = vectors.get( n );
          byte[] v = dv.vectorBytes();
          int sgnlCntV = v == null ? 0 : v.length;
for ( int i=0; i< sgnlCntV; i++ )
{
  // Bytes beyond the reindexer's length are not placed and are reported instead; a negative
  // display index drops that byte.
  if ( i < reindexerLen )
  {
    int displayNdx = reindexer[ i ];
      if ( displayNdx >= 0 ) vReindexer[ displayNdx ] = v[ i ];
  }
  else { PatternGuiViewPanel.issueReindexArrayErrorMessage(reindexerLen,v); }
} // for

          // A fresh array per vector, so later writes to vReindexer do not alter vectors already
          // added.
          byte[] reindexedV = new byte[ totalPinsCnt ];
          for ( int ndxSgnl=0; ndxSgnl<totalPinsCnt; ndxSgnl++ ) reindexedV[ ndxSgnl ] = vReindexer[ ndxSgnl ];

          // The repeat count and commands are kept, so the list holds entries, not expanded
          // repeats.
          DigitalVector reindexedDv = DigitalVector.factory( reindexedV, dv.repeatCnt(),dv.commands() );
          list.add( reindexedDv );
        }
      }
    }
    return list;
  }

/**
 * Returns the stored vectors themselves in pattern and subpattern order, without reindexing them
 * to this pattern's signal order.
 */
public ArrayList<DigitalVector> createArrayRepresentation_OLD()
{
  ArrayList<DigitalVector> list = new ArrayList<DigitalVector>();
  Patterns patterns = this.getPatterns();
  int pCnt = patterns == null ? 0 : patterns.size();
  int totalPinsCnt = this.getSignalCnt();
        int ndx = 0;
  for ( int ndxPatrn=0; ndxPatrn<pCnt; ndxPatrn++ )
  {
    Pattern p = patterns.get( ndxPatrn );
    int spCnt = p.size();
    for ( int ndxSubPatrn=0; ndxSubPatrn<spCnt; ndxSubPatrn++ )
    {
      SubPattern sp = p.getSubPatternAt( ndxSubPatrn );
      VectorList vectors = sp.getVectorData();
      int spLen = sp.getVectorEntriesCnt();
      for ( int i=0; i<spLen; i++ )
      {
        DigitalVector dv = vectors.get( i );
        list.add( dv ); //***may need to reindex, and normalize these?
      }
    }
  }
  return list;
}

  /** If guruKeys not null and "ri.sys.Name" exists, return it.
      Else if _file not null, return it's name.
      Else return first pattern name.
  */
  @Override
  public String getName()
  {
    String name = null;

    if ( _guruKeys != null )
    {
      Object ob = _guruKeys.getValFor( "ri.sys.Name" );
      if ( ob != null ) name = ob.toString();
    }

    if ( name == null ) name = _file == null ? null : _file.getName();

    if ( name == null )
    {
      Pattern p = this.getPatterns().get(0);
      if ( p != null ) name = p.getName();
    }

    // Guarantees a non-null result, which cffStreamIn uses when reporting an unknown section.
    if ( name == null ) name = "no-name";

    return name;
  }

  @Override
  public RiDigitalPatternVectorIterator vectorIterator() {
    // Each call returns a new iterator over this pattern.
    return new RiDigitalPatternVectorIterator( this ); }

  @Override
  public RiInfo getInfo() { return _info; }

  @Override
  public List<String> getDescription() {return _description; }

  @Override
  public Signals getSignals() { return _signals; }
  @Override
  public Timings getTimings() { return _timings; }
  @Override
  public Waveforms getWaveforms() { return _waveforms; }
  @Override
  public Patterns getPatterns() { return _patterns; }

  @Override
  public KeyValMap getGuruKeys() { return _guruKeys; }
  @Override
  public File getFileSystemFile() { return _file; }
  @Override
  public void setGuruKeys( KeyValMap guruKeys ) { _guruKeys = guruKeys; }
  @Override
  public void setFileSystemFile( File f ) { _file = f; }

  // --- initialization methods

  @Override
  public void initFrom( RiDigitalPattern rdp, String[] selectedSignals ) {
    // Info, timings and waveforms are shared by reference with the source, not copied, so a change
    // made through either pattern shows in both.
    _info = rdp._info;
    _timings = rdp._timings;
    _waveforms = rdp._waveforms;
    HashSet<String> desiredSignalNames = new HashSet<String>();

    // if the user did not specify anything, then keep ALL signals.
    if ( selectedSignals == null )
      {
      // A null selection is replaced by every source signal name, so all signals are kept.
      selectedSignals = new String[ rdp._signals == null ? 0 : rdp._signals.size() ];
      for (int i=0; i<selectedSignals.length; i++) selectedSignals[i]=rdp._signals.get(i).getName();
      }
    int selectedSignalCnt = selectedSignals == null ? 0 : selectedSignals.length;
    for ( int i=0; i<selectedSignalCnt; i++ ) desiredSignalNames.add( selectedSignals[i] );

    _signals = new Signals();
    int[] keepIndices = new int[ selectedSignalCnt ];
    Signals sourceSignals = rdp.getSignals();
    int totalSignalCnt = sourceSignals.size();
    // Signals are kept in the source's order, not the selection's; keepIndices records each kept
    // signal's source position. Example: source A, B, C with selection {C, A} keeps A, C and
    // keepIndices [0, 2].
    for ( int i=0, j=0; i<totalSignalCnt; i++ )
    {
      SignalOrGroup sog = sourceSignals.get( i );
      if ( desiredSignalNames.contains( sog.getName() ) )
      {
        _signals.add( sog );
        keepIndices[ j++ ] = i; // cue up what to keep from each vector.
      }
    }
    SubPattern subPattern = new SubPattern( _signals );
    // All source vectors go into one new subpattern, each cut down to the kept positions.
    subPattern.append( rdp.vectorIterator(), keepIndices );
    _patterns.add( new Pattern( subPattern ) );

    finishInitializing();
  }

  @Override
  public void initFrom( RiDigitalPattern rdp, PatternRange range ) {
    _info = rdp._info;
    _timings = rdp._timings;
    _waveforms = rdp._waveforms;
    // Unlike the signal-selecting variant, this one also shares the signal list with the source.
    _signals = rdp._signals;

    Iterator<DigitalVector> iter = rdp.vectorIterator();
    SubPattern subPattern = new SubPattern( _signals );
    Pattern pattern = new Pattern( subPattern );
    _patterns.add( pattern );

    // Without a selection, begin 0 and end -1 copy every vector.
    int begin = 0;
    int end = -1;
    if ( range != null && range.isSomethingSelected() )
    {
      begin = range.getSelectionStart();
      end = range.getSelectionEnd();
    }
    int ndx=0;
    _shortcutVectorCopy = false;
    // Stops as soon as inRange reports a position past the end. Example: begin 5 and end 7 copy
    // vectors 5, 6 and 7, and the loop ends on vector 8.
    while ( iter.hasNext() && !_shortcutVectorCopy ) {
      DigitalVector lv = iter.next();
      if ( inRange( ndx, begin, end ) ) subPattern.addVector( lv );
      ++ndx; }

    finishInitializing();
  }
  @Override
  protected void initFrom( Query query )
    throws GuruException, IOException {
    // clear runs first, so a null query leaves an empty pattern rather than the old content.
    this.clear();
    if ( query == null ) return;

    CffReader din = null;
    try {
      GuruMgr guru = GuruAccess.instance();
      // The keys are fetched before the manager is checked for null; with no manager the method
      // returns having read no pattern data.
      _guruKeys = GuruHelper.getKeyValsFor_single( guru, query );
      if ( guru == null ) return;

      din = CffReader.createReader( guru, query );
      cffStreamIn( din );

    } finally {
      // close is attempted whatever happened. Any exception from it, including when no reader was
      // created, is ignored, so it never replaces an exception thrown while reading.
      try { din.close(); }
      catch ( Exception x ) {}
    }
  }
  @Override
  protected void initFrom( String str )
    throws IOException {
    this.clear();
    if ( str == null ) return;

    CffReader din = null;
    try {

      // The string is parsed as CFF text.
      din = new CffReader( new StringReader( str ) );
      cffStreamIn( din );

    } finally {
      try { din.close(); }
      catch ( Exception x ) {}
    }
  }

  @Override
  public void mergeIn( RiDigitalPattern newRdp ) {
    // Only the new pattern's subpatterns are merged; its signals, info and timings are not taken
    // over.
    if ( newRdp == null ) return;

    Patterns newPatterns = newRdp.getPatterns();
    int pcnt = newPatterns.size();
    for ( int pNdx=0; pNdx<pcnt; pNdx++ )
    {
      Pattern newP = newPatterns.get( pNdx );
      int spCnt = newP == null ? 0 : newP.size();

      for ( int spNdx=0; spNdx<spCnt; spNdx++ )
      {
        SubPattern newSp = newP.getSubPatternAt( spNdx );
        // Order matters: overlaps with the new subpattern are removed from _patterns first, then
        // the subpattern is inserted at its place.
        PatternCombiner.removeOverlapsFrom( _patterns, newSp );
        PatternCombiner.insertIntoCorrectLocation( _patterns, newSp );
      }
    }
      // Setting both flags makes recalc rebuild the lengths and the deref array and notify
      // listeners.
      _dirty_Data = true;
      _dirty_Length = true;
      recalc();
  }

  /**************************************************************
    SERIALIZATION CODE
  ***************************************************************/
  /** Reads and processes the data from din.
  */
  @Override
  protected void initFrom( CffReader din )
    throws IOException {
    this.clear();
    // A null reader gives an empty pattern, since clear has already run.
    if ( din == null ) return;
    cffStreamIn( din );
  }

  @Override
  protected void initFrom( PatternSettings settings )
  {
    this.clear();
    if ( settings == null ) return;
    SubPattern subPattern = new SubPattern( settings );
    Pattern pattern = new Pattern( subPattern );
    _patterns.add( pattern );
    // The signals come from the subpattern built from the settings, so the two stay consistent.
    _signals = subPattern.signals();
    finishInitializing();
  }

  /** Reads and processes the data from the file.
  */
  @Override
  protected void initFrom( File file )
    throws IOException {
    this.clear();
    if ( file == null ) return;
    // Set before parsing, so getName can use the file name in messages about unknown sections.
    _file = file;
    CffReader din = null;

    try {
      // The whole file is loaded into memory and parsed from the byte array.
      byte ba[] = GuruMgr.objRetrieveFromFileSystem( file );
      din = new CffReader( new ByteArrayInputStream( ba ) );
      cffStreamIn( din );

    } finally {
      try { din.close(); }
      catch ( Exception x ) {} }
  }

  @Override
  public Boolean cffStreamIn( CffReader din )
    throws IOException
  {
    if ( din == null ) return false;

    // Reads named sections until the reader is no longer ready or three calls in a row yield no
    // item. Both endings run finishInitializing and return null; false is returned only for a null
    // reader.
    while ( true ) {
      if ( !din.ready() ) {
        finishInitializing();
        return null; }

      String itemName = din.getNextItem();
      if ( itemName == null ) itemName = din.getNextItem();
      if ( itemName == null ) itemName = din.getNextItem();
      if ( itemName == null ) {
        finishInitializing();
        return null; }

      // Names are uppercased, so section names match whatever their case.
      itemName = itemName.toUpperCase();

      if ( itemName.equals( "INFO" ) ) {
        progressMonitorSetNote( "Info" );
        _info = new RiInfo( din );
      } else if ( itemName.equals( "DESCRIPTION" ) ) {
        progressMonitorSetNote( "Description" );
        readThruDescription( din );
      } else if ( itemName.equals( "SIGNALS" ) ) {
        progressMonitorSetNote( "Signals" );
        _signals.cffStreamIn( din );
      } else if ( itemName.equals( "TIMING" ) ) {
        progressMonitorSetNote( "Timing" );
        _timings.cffStreamIn( din );
      } else if ( itemName.equals( "WAVEFORM" ) ) {
        progressMonitorSetNote( "Waveform" );
        _waveforms.cffStreamIn( din );
      } else if ( itemName.equals( "PATTERNS" ) ) {
        progressMonitorSetNote( "Patterns" );
        // Each PATTERNS section adds one Pattern, built against the current signal list.
        _patterns.add( new Pattern( din, _signals ) );
      } else if ( itemName.equals( "CHECKSUM" ) ) {
        int x = din.getChecksum() % 256;
      } else {
        progressMonitorSetNote( "Unknown" );
        String name = getName();
        Emit.err( " Unrecognized section [" + itemName + "] in testplan [" + name + "]" );
        // The section's lines are kept so cffStreamOut can write them back.
        readThruUnknown( itemName, din ); }
    }
  }

  /**
   * Writes the sections in a fixed order, then the kept unknown sections in _unknowns index order,
   * and the checksum last.
   */
  @Override
  public void cffStreamOut( CffWriter dout ) throws IOException {
    if ( dout == null ) return;

    dout.writeFirstLine( GuruAccess.instance() );

    if ( _info != null ) _info.emitTo( dout );
    if ( _description != null ) dout.emitItem( "DESCRIPTION", _description );
    if ( _signals != null ) _signals.cffStreamOut( dout );
    if ( _timings != null ) _timings.cffStreamOut( dout );
    if ( _waveforms != null ) _waveforms.cffStreamOut( dout );
    if ( _patterns != null ) _patterns.cffStreamOut( dout );

    int len = _unknowns == null ? 0 : _unknowns.size();
    for ( int i=0; i<len; i++ ) {
      String itemName = _unknowns.getKeyAtAsString( i );
      Object ob = _unknowns.getValueAt( i );
      // The cast holds for the values stored by readThruUnknown, which are lists of lines.
      ArrayList<?> contents = (ArrayList<?>) ob;
      dout.emitItem( itemName, contents ); }

    // checksum goes at the end of the file.
    dout.writeTheChecksum();
  }


  private void readThruUnknown( String itemName, CffReader din )
    throws IOException {
    // Created on first use; lines are read until the reader returns null, which ends the section.
    if ( _unknowns == null ) _unknowns = new OrderedMap( false );
    ArrayList<String> list = new ArrayList<>();
    // The list is stored before it is filled, so lines read afterwards still reach the map.
    _unknowns.put( itemName, list );
    while ( true ) {
      String s = din.getNextLineAsString();
      if ( s == null ) return;
      list.add( s ); }
  }

  private void readThruDescription( CffReader din )
    throws IOException {
    // Lines are appended, so several DESCRIPTION sections join into one list.
    if ( _description == null ) _description = new ArrayList<>();
    while ( true ) {
      String s = din.getNextLineAsString();
      if ( s == null ) return;
      _description.add( s ); }
  }


  /**
   * Accepts begin..end inclusive, with end -1 meaning no upper limit; past the end it also sets
   * _shortcutVectorCopy so the caller stops reading.
   */
  private boolean inRange( int ndx, int begin, int end ) {
    if ( ndx < begin ) return false;
    if ( end == -1 ) return true;
    if ( ndx <= end ) return true;
    _shortcutVectorCopy = true;
    return false;
  }


/////////////////
/////////////////
}
