package ri.core.rlinda;

/**
 * AUTO leaves the choice to the caller. The other three differ in whether join conditions go in ON
 * clauses or in the WHERE clause.
 */
public enum JoinStyle {
	/** 
	 * Join style will be determined automatically. 
	 */
	AUTO, 
	/** 
	 * "Outer" joins create a FROM clause like the following:
	 * 		FROM T1 LEFT OUTER JOIN T2
	 *		ON T1.K1 = T2.K3
	 *		LEFT OUTER JOIN T3 AS T3alias01
	 *		ON T1.K1 = T3alias01.K4;
	 */
	OUTER_FROM,
	/**
	 * "Inner" joins create a FROM clause as follows:
	 * 		FROM T1
	 * 		INNER JOIN T2 ON T1.K1 = T2.K3
	 * 		INNER JOIN T3 AS T3alias01 ON T1.K1 = T3alias01.K4;
	 */
	INNER_FROM,
	/**
	 * An "inner" join that uses
	 * the traditional FROM T1, T2, T3 WHERE ... form.
	 * Create a FROM clause using comma separators 1st - 
	 * 		FROM T1, T2, T3 
	 * Then join comparison conditions in the WHERE clause:
	 * 		WHERE T1.K1 = T2.K3 AND T1.K1 = T3.K4 ...
	 */
	INNER_WHERE;
}
