package ri.core.util;

/** ROT47: rotates the printable ASCII characters '!'..'~' by 47; applying it twice gives the text back. */
public class Rot47
{
  private Rot47()
  {
  }


  public static String encrypt(String s)
  {
    if (s == null) return null;
    StringBuilder sb = new StringBuilder(s.length());
    for (int i=0;  i<s.length();  i++)
    {
      char c = s.charAt(i);
      // Only the 94 characters '!'..'~' rotate; space and the rest pass unchanged. Example: '!'
      // becomes 'P'.
      if (c >= '!'  &&  c <= '~')
        c = (char)('!' + (c - '!' + 47) % 94);
      sb.append(c);
    }
    return sb.toString();
  }


  /**
   * Two rotations of 47 make 94, a full turn.
   */
  public static String decrypt(String s)
  { return encrypt(s);  }
}
