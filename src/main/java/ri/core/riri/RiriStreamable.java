package ri.core.riri;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Objects that can write themselves out as RIRI data.
 */
public interface RiriStreamable
{
  /**
   * Outputs the Riri data to out-stream.
   * @param strm The output-stream
   * @throws IOException if writing to the stream fails
   */
  public void ririOut(OutputStream strm) throws IOException;

  /**
   * Sets the RIRI separator level to use.
   */
  public void setRiriLevel(int level);
}
