/*
 * A mutable float point that prints as "(x, y)" and parses that same form back, with or without
 * the parentheses.
 */
package ri.core.util;

public class PointF {

	public	float	x;
	public	float	y;

	public	PointF() { setLoc(0, 0); }
	public	PointF(float x, float y) { setLoc(x, y); }
	public	PointF(PointF p) {
		if (p == null) setLoc(0, 0);
		else setLoc(p.x, p.y);
	}
	public	PointF(String csv) { fromString(csv); }

	public	void	setLoc	(float x, float y) { this.x = x; this.y = y; }
	public	String	toString() { return new StringBuilder("(").append(x).append(", ").append(y).append(")").toString(); }

	/**
	 * Strips every parenthesis, splits on commas and trims each part. Null input, or any missing
	 * or unparsable coordinate, becomes 0, so "(3.3 ,x)" gives (3.3, 0.0).
	 */
	public	void	fromString(String csv) {
		float xVal = 0;
		float yVal = 0;
		if (csv != null) {
			csv = csv.replaceAll("[)(]","");
			String[] sa = Csv.toArrayIgnoreQuotes(csv, ',', 0);
			try { xVal = Float.parseFloat(sa[0].trim()); } catch (Exception e) { }
			try { yVal = Float.parseFloat(sa[1].trim()); } catch (Exception e) { }
		}
		setLoc(xVal, yVal);
	}

	/**
	 * Prints sample parses and constructions to standard output.
	 */
	public	static	void main(String[] args) {

		int ndx = 0;
		System.out.println(++ndx + ": " + new PointF("(1.1,1.2)"));
		System.out.println(++ndx + ": " + new PointF("2.2,2.4"));
		System.out.println(++ndx + ": " + new PointF("3.3 ,  3.5 "));
		System.out.println(++ndx + ": " + new PointF(4.1f, 4.7f));
		System.out.println(++ndx + ": " + new PointF(5f, 6f));

	}

}
