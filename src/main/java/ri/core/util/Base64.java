package ri.core.util;

import java.util.Arrays;

/** Base64 (standard alphabet) over java.util.Base64, with the calls RiString makes. */
public class Base64
{
  private Base64()
  {
  }


  public static byte[] decode(byte[] source)
  { return java.util.Base64.getDecoder().decode(source);  }


  /** Encodes len bytes of source from off; options are not used (callers pass 0). */
  public static byte[] encodeBytesToBytes(byte[] source, int off, int len, int options)
  { return java.util.Base64.getEncoder().encode(Arrays.copyOfRange(source, off, off + len));  }
}
