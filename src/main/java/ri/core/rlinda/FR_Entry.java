/*
 * Pairs a field index with a rule index; toString renders them as, for example, "(F2, R5)".
 */
package ri.core.rlinda;

public class FR_Entry {
    public int fldNdx;
    public int ruleNdx;

	public FR_Entry(int fieldIndex, int ruleIndex) {
		fldNdx = fieldIndex;
		ruleNdx = ruleIndex;
	}

	public String toString() {
		return new StringBuilder("(F").append(fldNdx).append(", R").append(ruleNdx).append(')').toString();
	}
}
