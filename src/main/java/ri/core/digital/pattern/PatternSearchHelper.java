package ri.core.digital.pattern;

/**
* Utility class to aid in searching for vectors in a list of Pattern(s). 
*/

public final class PatternSearchHelper {
	/**
	 * The sub-pattern and relative index of the last hit are kept so replaceLastVectorWith writes
	 * back to the same slot.
	 */
	private SubPattern _lastSubPattern;
	private int _lastNdx;
	
	//-----------------------------------------------------------------------------------------------------------------
	
	/**
	* Creates a helper with no previous search result.
	*/
	
	public PatternSearchHelper() {
		_lastSubPattern = null;
		_lastNdx = -1;
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	
	/**
	* Return the most recent sub-pattern object used to extract a DigitalVector from.
	* @return SubPattern object.
	*/

	public SubPattern getSubPattern() {
		return _lastSubPattern;
	}
	
	//-----------------------------------------------------------------------------------------------------------------
		
	/**
	* Fetch a DigitalVector object from a group of Pattern(s).
	* @param patterns - group of Pattern(s).
	* @param vecNdx - absolute index of desired DigitalVector.
	* @return DigitalVector object.
	*/
	
	public DigitalVector getVectorForVecIndex(Patterns patterns, int vecNdx) {
		
		// A negative index returns null and leaves the saved position unchanged.
		if (vecNdx < 0) {
			return null;
		}
		
		int pcnt = patterns.size();
		int maxNdx = 0;
		
		for (int i=0; i<pcnt; i++) {
			Pattern p = patterns.get(i);
			int spcnt = p.size();
			for (int j=0; j<spcnt; j++) {
				SubPattern sp = p.getSubPatternAt(j);
				VectorList vecList = sp.getVectorData();
				int vecListLen = sp.getVectorEntriesCnt();
				// maxNdx is the exclusive end of all entries counted so far.
				maxNdx += vecListLen;
				if (maxNdx > vecNdx) {
					// vector is within this sub-pattern region
					// relative index to subPat start...
					int whichNdx = vecListLen - (maxNdx - vecNdx);
					
					_lastSubPattern = sp;	// save for replacing vector entry
					_lastNdx = whichNdx;
					
					if (whichNdx >= 0) {
						return vecList.get(whichNdx);
					}
					// Something's wrong!
					System.out.println("Oops! ERROR fetching index in getVectorForVecIndex()");
				}
			}
		}
		// An index past the last entry returns null and keeps the earlier saved position.
		return null;
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	
	/**
	* Replace a DigitalVector in a Sub-pattern with a new vector data object.
	* @param dv - the DigitalVector to replace previously extracted DigitalVector.
	*/
	
	public void replaceLastVectorWith(DigitalVector dv) {
		// Needs an earlier successful getVectorForVecIndex call on this helper.
		if (_lastSubPattern == null || _lastNdx < 0) {
			System.out.println("Oops! ERROR in replaceLastVectorWith("+dv+"). No vector to replace.");
		} else {
			VectorList vecList = _lastSubPattern.getVectorData();
			if (vecList == null) {
				System.out.println("ERROR in replaceLastVectorWith(). No vectors present to replace.");
			} else {
				vecList.set(_lastNdx, dv);
			}
		}
	}
}
