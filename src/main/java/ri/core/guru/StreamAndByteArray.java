/*
 * Carries an input stream and a byte array together; setStreamTo swaps the stream, and closeStream
 * closes it when one is set, ignoring any exception the close raises.
 */
package ri.core.guru;

import java.io.InputStream;

public class StreamAndByteArray
{
  private InputStream _din = null;
  private byte[] _ba = null;
  
  public StreamAndByteArray(InputStream din, byte[] ba)
  {
    _din  = din;
    _ba = ba;
  }
  
  public InputStream getStream()
  {
    return _din;
  }
  
  public void setStreamTo(InputStream din)
  {
    _din = din;
  }
  
  public void closeStream()
  {
    if (_din == null) {return;}
    try
    {
      _din.close();
    }
    catch (Exception e)
    {
    }
  }
  
  public byte [] getByteArray()
  {
    return _ba;
  }
  
  
}
