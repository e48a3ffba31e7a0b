/*
 * Holds one test number and its measured value for buffered output.
 */
package ri.tool.sdlpTranslate;

public class DataEntry
{
	public long testNum;
	public float value;
	
	public DataEntry(long testNum, float value)
	{
		this.testNum = testNum;
		this.value = value;
	}
}
