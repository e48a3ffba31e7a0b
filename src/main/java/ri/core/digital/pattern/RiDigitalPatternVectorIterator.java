/*
 * Walks every DigitalVector of a pattern in order: pattern by pattern, then sub-pattern by
 * sub-pattern, then vector by vector. It keeps one vector of lookahead, because the constructor
 * advances once and each next() returns the held vector and then fetches the following one,
 * skipping empty sub-patterns and patterns.
 */
package ri.core.digital.pattern;

import java.util.Iterator;

public class RiDigitalPatternVectorIterator implements Iterator<DigitalVector> {
  private boolean _hasNext = true;
  private RiDigitalPattern _parent;
  
  /**
   * All three indices start at -1 and the lengths at 0, so the first advance falls through to
   * pattern 0, sub-pattern 0, vector 0.
   */
  private int _patternNdx    = -1;
  private int _subPatternNdx = -1;
  private int _vectorNdx     = -1;
  
  private Pattern    _currentPattern    = null;
  private VectorList _currentVectorData = null;
  private DigitalVector    _nextVector        = null;
  
  private int _plen   = 0;
  private int _splen  = 0;
  private int _vlen   = 0;
  
  public RiDigitalPatternVectorIterator(RiDigitalPattern parent){
    _parent = parent;
    
    Patterns patterns = _parent.getPatterns();
    _plen = patterns==null?0:patterns.size();
    
    // Priming call: its return value is null and is discarded. It loads the first vector into
    // _nextVector, or clears _hasNext when there are no patterns.
    next();
  }

  @Override
  public boolean hasNext() {
    return _hasNext;
  }

  @Override
  public DigitalVector next() {
    DigitalVector retVal = _nextVector;
    _nextVector = null;
        
    _vectorNdx++; 
    if(_vectorNdx < _vlen){
      _nextVector = _currentVectorData.get(_vectorNdx);
    
    }else{
      _vectorNdx = 0;
      _subPatternNdx++;
      if(_subPatternNdx < _splen){
        SubPattern subPattern = _currentPattern.getSubPatternAt(_subPatternNdx);
        _currentVectorData    = subPattern.getVectorData();
        _vlen    = subPattern.getVectorEntriesCnt();
        if(_vectorNdx < _vlen){
          _nextVector = _currentVectorData.get(_vectorNdx);
        }
      
      }else{
        _vectorNdx     = 0;
        _subPatternNdx = 0;
        _patternNdx++;
        if(_patternNdx < _plen){
          Patterns patterns = _parent.getPatterns();
          _currentPattern = patterns.get(_patternNdx);
          _splen = _currentPattern==null?0:_currentPattern.size();
          _vlen  = 0;
          if(_subPatternNdx < _splen){
            SubPattern subPattern = _currentPattern.getSubPatternAt(_subPatternNdx);
            _currentVectorData    = subPattern.getVectorData();
            _vlen    = subPattern.getVectorEntriesCnt();
            if(_vectorNdx < _vlen){
              _nextVector = _currentVectorData.get(_vectorNdx);
            }
          }
        }else{
          _hasNext = false;
        }
      }
    }
    
    // Recurses past empty sub-patterns or patterns. With sub-pattern sizes 2, 0 and 3, the call
    // that returns the second vector recurses once and lands on the first vector of the third
    // sub-pattern.
    if(_nextVector == null && _hasNext){
      next();
    }
    return retVal;
  }

  @Override
  public void remove() {
    throw new java.lang.UnsupportedOperationException();
  }
  
  /**
   * Reports the sub-pattern of the held lookahead vector, so right after next() returns the last
   * vector of a sub-pattern, this already gives the following sub-pattern.
   */
  public SubPattern getCurrentSubPattern(){
    return _currentPattern.getSubPatternAt(_subPatternNdx);
  }

}
