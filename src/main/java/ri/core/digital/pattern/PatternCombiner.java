package ri.core.digital.pattern;

import java.io.File;
import java.util.Date;
import java.util.Random;

/**
* Utility class to aid in combining new and existing Pattern(s). 
*/

public class PatternCombiner {

	/**
	 * Only static helpers, so instances are never created.
	 */
	private PatternCombiner() {
		//empty
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	
	/**
	* Checks for SubPatterns from a given set of Pattern(s) which have vectors that overlap with a given SubPattern. Any
	* overlapping vectors are removed from the original Pattern(s).
	* @param currPatterns - the Pattern(s) to check and update.
	* @param newSp - the new SubPattern to check against.
	*/
	
	public static void removeOverlapsFrom(Patterns currPatterns, SubPattern newSp) {
		
		int pCnt = (currPatterns == null ? 0 : currPatterns.size());
		if (pCnt == 0) {
			return;
		}
			
		int newStartLoc = newSp.getStartVector();
		if (newStartLoc < 0) {
			return;								// starting pos. unknown
		} 
		// Inclusive end: a start of 5 with 3 vectors gives a stop of 7.
		int newStopLoc = newStartLoc + newSp.getVectorCnt() - 1;
		int newStopLoc_OS = newStartLoc + ((newSp.getVectorCnt()-1) / newSp.getOversampleRate());
	
		for (int pNdx=0; pNdx<pCnt; pNdx++) {
			Pattern p = currPatterns.get(pNdx);
			if (p == null) {
				continue;
			}
			for (int spNdx=0; spNdx<p.size(); spNdx++) {
				SubPattern sp = p.getSubPatternAt(spNdx);
				int currStartLoc = sp.getStartVector();			// generating vector location
				int currStopLoc = currStartLoc + sp.getVectorCnt() - 1;
				// Oversample-adjusted end: a start of 10 with 8 vectors at rate 4 gives 10 + 7/4 =
				// 11.
				int currStopLoc_OS = currStartLoc + ((sp.getVectorCnt()-1) / sp.getOversampleRate());
				// The existing sub-pattern is left alone if its adjusted end falls before the new
				// start or its start falls after the new stop.
				if (currStopLoc_OS < newStartLoc || currStartLoc > newStopLoc) {
					continue;					// no overlap
				
				} else if (currStartLoc >= newStartLoc && currStopLoc <= newStopLoc) {
					// The sub-pattern lies wholly inside the new range. Later entries shift down
					// one place, so the index steps back to avoid skipping the next one.
					p.removeSubPatternAt(spNdx);	// Case: (A) totally removed 
					spNdx--;						// decr. too because we removed one
					
				} else if (currStartLoc < newStartLoc && currStopLoc > newStopLoc) {
					// Case: overlap in the middle --> 2 segments are remaining: before and after
					SubPattern spA = new SubPattern(sp, 0, (newStartLoc-1));
					// The new range sits inside sp. spA replaces sp in place and spC goes right
					// after it, keeping the list in start order.
					SubPattern spC = new SubPattern(sp, (newStopLoc+1), -1);
					p.setSubPatternAtIndex(spA, spNdx);
					p.insertSubPattern(spC, spNdx+1);
					// spC lies wholly after the new range, so it needs no further check.
					spNdx++;					// increase to skip the one added (for loop already increases too)
					
				} else {
					// Reaching here means the overlap covers only one end of sp.
					if (currStartLoc < newStartLoc) {
						// Case: overlap at the end --> 1 segment is remaining: the leading part
						SubPattern spA = new SubPattern(sp, 0, (newStartLoc-1));
						p.setSubPatternAtIndex(spA, spNdx);
					
					} else if (currStartLoc <= newStopLoc) {
						// Case: overlap at the start --> 1 segment is remaining: the trailing part
						SubPattern spC = new SubPattern(sp, (newStopLoc+1), -1);
						p.setSubPatternAtIndex(spC, spNdx);
					} else {
						System.out.println("Error in PatternCombiner.removeOverlapsFrom(): unhandled case");
					}
				}	
			}
		}
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	
	/**
	* Inserts (or adds) a sub-pattern into the Pattern(s) list. Relies on the sub-pattern's starting location to know where to insert it.
	* @param currPatterns - the Pattern(s) to insert into.
	* @param newSp - the new SubPattern to insert.
	*/
	
	public static void insertIntoCorrectLocation(Patterns currPatterns, SubPattern newSp) {

		// With no patterns, the new sub-pattern becomes a Pattern of its own.
		int pCnt = (currPatterns == null ? 0 : currPatterns.size());
		if (pCnt == 0) {
			currPatterns.add(new Pattern(newSp));
			// Both flags are false, so only sub-patterns without a start vector get one filled in.
			currPatterns.updateStartIndices(false,false);
			return;								// no current pattern(s) to merge; done
		}
		
		int newStartLoc = newSp.getStartVector();
		if (newStartLoc < 0) {
			// With no start vector, the sub-pattern always goes to the end of the last pattern.
			Pattern p = currPatterns.get(pCnt-1);
			if (p != null) {
				p.addSubPattern(newSp);
			} else {
				currPatterns.add(new Pattern(newSp));
			}
			currPatterns.updateStartIndices(false,false);
			return;								// starting pos. unknown; add to last
		}
		
		// Starts at -1 so a new start below the first sub-pattern's start is placed in front of
		// it.
		int prevCurrStartLoc = -1;
		for (int pNdx=0; pNdx<pCnt; pNdx++) {
			Pattern p = currPatterns.get(pNdx);
			if (p == null) {
				continue;
			}
			int spCnt = p.size();
			for (int spNdx=0; spNdx<spCnt; spNdx++) {
				SubPattern sp = p.getSubPatternAt(spNdx);
				int currStartLoc = sp.getStartVector();	// generating vector location
				// Inserts before the first sub-pattern whose start exceeds the new one. An equal
				// start never matches, so the new sub-pattern goes after it.
				if (newStartLoc < currStartLoc && newStartLoc > prevCurrStartLoc) {
					p.insertSubPattern(newSp, spNdx);
					return;
				}
				prevCurrStartLoc = currStartLoc;
				// No slot was found by the final sub-pattern of the final pattern, so the new
				// sub-pattern is appended there.
				if (spNdx == p.size()-1 && pNdx == pCnt-1) {
					p.addSubPattern(newSp);
					return;
				}
			}
		}
		
		// Reached when no slot was found and the last pattern is null or empty.
		currPatterns.add(new Pattern(newSp));
	
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	
	public static void main(String[] args) {

		String rdpFilename = "/Users/sampleuser/Downloads/RiDigitalPatterns/Sample_000000/SAMPLE_TOP_pattern.cff";
		
		File f = new File("PatternCombinerTest.txt");
		// Seeded from the clock, so each run builds a different vector.
		Random random = new Random(new Date().getTime());
	
		try {
			RiDigitalPattern rdp = RiDigitalPattern.create(new File(rdpFilename));
			Patterns patterns = rdp.getPatterns();
			Signals signals = rdp.getSignals();
			
			SubPattern newSp = new SubPattern(signals);
			newSp.setStartVector(5);
			int sigCnt = signals.size();
			byte[] vector = new byte[sigCnt];
			for (int i=0; i<sigCnt; i++) {
				// Each byte is the character '0' or '1'.
				vector[i] = (byte)('0' + random.nextInt(2));
			}
			DigitalVector dv = DigitalVector.factory(vector, 100, null);
			newSp.addVector(dv);
			
			FileUtils.save(f, false,"*** Pattern Combiner Test, "+new Date()+" ***\n\n");
			
			FileUtils.save(f, true, "Original Pattern(s):\n");
			FileUtils.save(f, true, patterns.toString());
			FileUtils.save(f, true, "\n------------------------------\n\n");			
			
			FileUtils.save(f, true, "new Sub-pattern:\n");
			FileUtils.save(f, true, newSp.toString_content());
			FileUtils.save(f, true, "\n------------------------------\n\n");			
			
			// Overlaps must be removed before inserting, or the old vectors would stay alongside
			// the new ones.
			removeOverlapsFrom(patterns, newSp);
			FileUtils.save(f, true, "Cleaned Original Pattern(s):\n");
			FileUtils.save(f, true, patterns.toString());
			FileUtils.save(f, true, "\n------------------------------\n\n");			
			
			insertIntoCorrectLocation(patterns, newSp);
			FileUtils.save(f, true, "Updated Pattern(s):\n");
			FileUtils.save(f, true, patterns.toString());
			FileUtils.save(f, true, "\n------------------------------\n\n");			
	
			
		} catch (Exception e) {
			System.out.println("Exception: " + e);
			e.printStackTrace();
		}
		
		System.out.println("Results written to "+f.getAbsolutePath());

		System.out.println("All Done");
		
	}
	
}
