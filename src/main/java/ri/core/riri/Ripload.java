/*
 * Holds an ordered list of sub-messages, each kept as whatever object was added (byte array,
 * string, stream or node tree) and converted only when read. Readers turn a sub-message into
 * bytes, a stream, or a RipNode tree; tree conversion goes through the node assembler and replaces
 * the stored entry, so later reads reuse the tree. The send methods write one sub-message after a
 * caller header, and split payloads of 32000 bytes or more into chained blocks under a second
 * header that carries the caller's key. Every send on one instance reuses the same chain buffer
 * and chain header.
 */
package ri.core.riri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import ri.core.panel.Emit;
import ri.core.pipe.Header;
import ri.core.pipe.RiSocketIo;
import ri.core.util.ByteArrayOutStrm;
import ri.core.util.RiBytesInputStream;

public class Ripload
  {
  private static final boolean debugEmit = false;
  /**
   * Created on the first add; while null, getMsgCnt reports zero messages.
   */
  private List<Object> _msgs = null;
  private RipNodeAssembler _nodeAssembler = new RipNodeAssembler();
  /**
   * Shared scratch buffer for the stream sends and stream chaining; its length equals the
   * 32000-byte threshold that decides between one header and a chain.
   */
  byte[] _chainedByteArray = new byte[32000]; // max size of one chained block


  /**
   * Header put before each chained block; its key is overwritten with the caller header's key
   * before every chained send.
   */
  private Header _chainHdr = new Header(10, 0, 0, 0);
  /**
   * When true, tree conversion keeps the raw bytes as one child instead of parsing them, and
   * getAsBytes joins byte-array children back together.
   */
  private boolean _rawRiri = false;

  public Ripload() { }

  public Ripload(Object ob)
    {
    addMessage(ob);
    }

  /**
   * Example: a 10-byte array with start 2 and len -1 gives newLen 8 and copies bytes[2..9]; len 20
   * is clamped to 8 as well. With start 0 and len negative or equal to the length, the array
   * itself is stored without copying; a null array adds no message.
   */
  public Ripload(byte[] bytes, int start, int len)
    {
    if (bytes != null)
      if (start != 0 || (len >= 0 && len != bytes.length)) // copy out the requested slice
        {
        int newLen = len;
        if (newLen < 0) newLen = bytes.length - start;
        if (newLen > bytes.length - start) newLen = bytes.length - start;
        byte[] newBytes = new byte[newLen];
        for (int i = 0; i < newLen; i++)
          newBytes[i] = bytes[i + start];
        addMessage(newBytes);
        }
      else addMessage(bytes);
    }

  public void setRawRiri(boolean b) { _rawRiri = b; }

  public final void addMessage(Object in)
    {
    if (_msgs == null) _msgs = new ArrayList<>();
    _msgs.add(in);
    }

  /**
   * Appends the child to the last sub-message as a tree, converting and caching it if needed; if
   * there is no sub-message or it gives no node, a new level-0 root is added as the last message.
   */
  public final void addToCurrentSubMsg(Object child)
    {
    RipNode root = null;
    int cnt = getMsgCnt();
    if (cnt > 0) root = getMsgAsNode(cnt - 1);
    if (root == null)
      {
      root = new RipNode();
      root.setRiriLevel(0);
      addMessage(root);
      }
    root.addChild(child);
    }

  /**
   * Nodes pass through unchanged; anything that is not bytes or a byte stream is encoded from its
   * toString with the platform default charset.
   */
  private final RipNode convertToRipNode(Object subMsg)
    {
    if (subMsg == null) return null;
    if (subMsg instanceof RipNode) return (RipNode)subMsg;
    RiBytesInputStream ris;
    if (subMsg instanceof byte[]) ris = new RiBytesInputStream((byte[])subMsg);
    else if (subMsg instanceof RiBytesInputStream) ris = (RiBytesInputStream)subMsg;
    else ris = new RiBytesInputStream(subMsg.toString().getBytes()); // just in case (string, etc)
    // Rewinds so parsing starts at the first byte even if the stream was read before.
    ris.resetStream();
    RipNode node;
    if (_rawRiri)   // Don't Debundle it into nodes
      {
      node = new RipNode();
      node.addChild(ris.getAsByteArray());
      }
    else node = _nodeAssembler.makeRipNodesFrom(ris);
    return node;
    }

  /**
   * Level 1 is the default serialization level for both byte and stream access.
   */
  public final byte[] getAsBytes(int whichStream) { return getAsBytes(whichStream, 1); }

  public InputStream getAsInputStream(int whichStream) { return getAsInputStream(whichStream, 1); }

  /**
   * A stored InputStream is returned itself, so reading it consumes the stored message; other
   * types are serialized to bytes first.
   */
  public InputStream getAsInputStream(int whichStream, int RiriStreamLevel)
    {
    Object ob = getMsg(whichStream);
    if (ob == null) return null;
    if (ob instanceof InputStream) return (InputStream)ob;
    if (ob instanceof RiBytesInputStream) return ((RiBytesInputStream)ob).getBytesAsStream();
    // We only have one choice here...  construct a byte array version of this and return stream for reading
    return new ByteArrayInputStream(getAsBytes(whichStream, RiriStreamLevel));
    }

  public final byte[] getAsBytes(int whichStream, int RiriStreamLevel)
    {
    return getAsBytes(getMsg(whichStream), RiriStreamLevel);
    }


  /**
   * Byte arrays are returned as stored, without copying.
   */
  public final byte[] getAsBytes(Object ob, int RiriStreamLevel)
    {
    if (ob == null) return null;
    if (ob instanceof byte[]) return (byte[])ob;

    if (ob instanceof String)
      {
      // If we have a character in there specifying level we'll need to slice that thing out..
      String s = (String)ob;
      int len = s.length();
      // Only the first '~' is examined. Example: "a~2b" drops the '~' to give "a2b", then the byte
      // at that index ('2') is replaced by the level-2 separator, yielding a, separator, b.
      int n = s.indexOf('~');
      if (n >= 0 && n < len - 1)
        {
        char c1 = s.charAt(n + 1);
        if (c1 >= '0' && c1 <= '4') // valid level
          {
          StringBuffer sb = new StringBuffer(s);
          sb.deleteCharAt(n);
          byte[] ba = sb.toString().getBytes();
          ba[n] = RiriSep.getSepForLevel(c1 - '0');
          return ba;
          }
        }
      return s.getBytes();
      } //if String

    if (ob instanceof RiBytesInputStream) return ((RiBytesInputStream)ob).getAsByteArray();
    if (ob instanceof RiriStreamable)
      {
      // In raw mode the node already holds encoded bytes, so they are joined rather than
      // re-serialized. A node with no children gives an empty array; a single non-byte child, or
      // any non-byte child among several, falls through to normal serialization.
      if(_rawRiri && ob instanceof RipNode)   // flatten it out - it's already encoded - make an array from all the elements
        {
        RipNode rn = (RipNode)ob;
        int cnt = rn.getCnt();
        if(cnt == 1)
          {
          Object temp = rn.getChild(0);
          if(temp instanceof byte[]) return (byte[])temp;
          }
        else
          {
          boolean isAllBytes = true;
          int totalLen = 0;
          // Stops at the first child that is not a byte array.
          for(int i = 0; i < cnt && isAllBytes; i++)
            {
            Object temp = rn.getChild(i);
            if(temp instanceof byte[])
              {
              byte[] ba = (byte[])temp;
              totalLen += ba == null ? 0 : ba.length;
              }
            else isAllBytes = false;
            }
          // Example: children of 3 and 5 bytes produce one 8-byte array in child order; null
          // children add nothing.
          if(isAllBytes)
            {
            byte[] bytes = new byte[totalLen];
            int j = 0;
            try
              {

              for(int subNdx = 0; subNdx < cnt; subNdx++)
                {
                byte[] sub = (byte[])rn.getChild(subNdx);
                int subLen = sub == null ? 0 : sub.length;
                for(int i = 0; i < subLen; i++) bytes[j++] = sub[i];
                }
              }
            catch (ArrayIndexOutOfBoundsException e)
              { Emit.out("RIPLOAD INTERNAL ERROR: array sizes mismatch caused exception: "+e); }
            return bytes;
            }
          }
        }
      return ririStreamableToBytes((RiriStreamable)ob, RiriStreamLevel);
      }

    // Reads one byte at a time only while available() reports data, so it collects what can be
    // read without blocking; read errors are swallowed and the bytes read so far are returned.
    if (ob instanceof InputStream)
      {
      InputStream is = (InputStream)ob;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try{
        while (is.available() > 0)
          baos.write(is.read());
        baos.flush();
      }
      catch (Exception e)
        {
        }
      return baos.toByteArray();
      }

    // Catchall
    String s = ob.toString();
    Emit.out("Ripload.getAsBytes (" + ob.getClass().getName() + "): CATCHALL");
    // Any other object is wrapped as a byte stream of its toString and serialized at the requested
    // level.
    return ririStreamableToBytes(new RiBytesInputStream(s.getBytes()), RiriStreamLevel);
    }

  /**
   * A negative level leaves the object's current level untouched; a non-negative one is set on the
   * object itself, so it stays changed. On failure the error is printed and whatever was written
   * is returned.
   */
  private byte[] ririStreamableToBytes(RiriStreamable ririStreamable, int RiriStreamLevel)
    {
    ByteArrayOutStrm out = new ByteArrayOutStrm();
    try
      {
      if(RiriStreamLevel >= 0) ririStreamable.setRiriLevel(RiriStreamLevel);
      ririStreamable.ririOut(out);
      out.flush();
      }
    catch (Exception e)
      {
      Emit.out("Ripload toBytes: " + e);
      e.printStackTrace();
      }
    return out.toByteArray();
    }

  /**
   * Only a node parameter yields a list; any other parameter, including null, gives null.
   */
  public final java.util.List<Object> getAsList(int whichStream, int whichParam)
    {
    Object ob = getParam(whichStream, whichParam);
    if (ob instanceof RipNode) return ((RipNode)ob).getAsList();
    return null;
    }


  public final String getAsString(int whichStream, int whichParam)
    {
    Object ob = getParam(whichStream, whichParam);
    if (ob == null) return null;
    if (ob instanceof RipNode) return ((RipNode)ob).getAsString();
    // else
    return ob.toString();
    }

  /**
   * A single string parameter is wrapped in a one-element array; other non-node values give null.
   */
  public final String[] getAsStringArray(int whichStream, int whichParam)
    {
    Object ob = getParam(whichStream, whichParam);
    if (ob instanceof RipNode) return ((RipNode)ob).getAsStringArray();
    if (ob instanceof String) return new String[]
            {ob.toString()};
    return null;
    }

  public final RipNode getAsTree(int whichStream)
    {
    return getMsgAsNode(whichStream);  // Just passes the submsg as Tree
    }

  /**
   * An index at or past the count gives null instead of throwing.
   */
  public final Object getMsg(int which)
    { return (which >= getMsgCnt() ? null : _msgs.get(which)); }

  /**
   * Converts the sub-message to a tree and stores the tree in its place, so later byte reads
   * serialize the tree rather than returning the original bytes.
   */
  private final RipNode getMsgAsNode(int which)
    {
    Object subMsg = getMsg(which);
    if (subMsg == null)
      {
      Emit.out("Ripload.getMsgAsNode(" + which + "): No Submessage w/that index found.");
      return null;
      }
    if (subMsg instanceof RipNode) return (RipNode)subMsg;
    // else
    RipNode rootnode = convertToRipNode(subMsg);
    _msgs.set(which, rootnode);
    return rootnode;
    }


  public final int getMsgCnt()
    { return (_msgs == null ? 0 : _msgs.size()); }

  /**
   * Converts the sub-message to a tree first (caching it), then returns the child at whichParam.
   */
  public final Object getParam(int whichStream, int whichParam)
    {
    RipNode root = getMsgAsNode(whichStream);
    return root.getChild(whichParam);
    }

  public final String getParamAsString(int whichStream, int whichParam)
    {
    Object param = getParam(whichStream, whichParam);
    return (param == null ? null : param.toString());
    }


  /**
   * Fills the shared buffer one byte at a time up to 32000 bytes or until nothing is available,
   * sends the chain header with that count and the bytes, and repeats while the stream reports
   * more data.
   */
  private void outChained(RiSocketIo out, Header chainHdr, InputStream is) throws IOException
    {
    boolean done = false;
    int len = _chainedByteArray.length;
    while (is.available() > 0)
      {
      int cntr = 0;
      for (int i = 0; i < len && is.available() > 0; i++)
        {
        _chainedByteArray[i] = (byte)(is.read() & 0xFF);
        cntr++;
        }
      chainHdr.sendTo(out, cntr);
      out.write(_chainedByteArray, 0, cntr);
      }
    }

  private void outChained(OutputStream out, Header chainHdr, InputStream is) throws IOException
    {
    boolean done = false;
    int len = _chainedByteArray.length;
    while (is.available() > 0)
      {
      int cntr = 0;
      for (int i = 0; i < len && is.available() > 0; i++)
        {
        _chainedByteArray[i] = (byte)(is.read() & 0xFF);
        cntr++;
        }
      chainHdr.sendTo(out, cntr);
      out.write(_chainedByteArray, 0, cntr);
      }
    }


  /**
   * Example: len 70000 sends blocks of 32000, 32000 and 6000, each after its own header; len 0
   * sends nothing.
   */
  private void outChained(RiSocketIo out, Header chainHdr, byte[] bytes, int len) throws IOException
    {
    boolean done = false;
    int start = 0;
    do
      {
      int stop = len;
      if (stop - start > 32000) stop = start + 32000;
      int cnt = stop - start;
      if (cnt > 0)
        {
        chainHdr.sendTo(out, cnt);
        out.write(bytes, start, cnt);
        }
      start = stop;
      if (start >= len) done = true;
      }
    while (!done);

    }

  private void outChained(OutputStream out, Header chainHdr, byte[] bytes, int len) throws IOException
    {
    boolean done = false;
    int start = 0;
    do
      {
      int stop = len;
      if (stop - start > 32000) stop = start + 32000;
      int cnt = stop - start;
      if (cnt > 0)
        {
        chainHdr.sendTo(out, cnt);
        out.write(bytes, start, cnt);
        }
      start = stop;
      if (start >= len) done = true;
      }
    while (!done);

    }


  public final void sendTo(Writer out) throws IOException
    { out.write(toString()); }

  /**
   * Reads up to 32000 bytes into the shared buffer first. Fewer than 32000 go out as one header
   * with that count followed by the data; a full buffer switches to chaining.
   */
  public final void sendTo_AsStream(RiSocketIo out, Header hdr, int whichMsg) throws IOException
    {
    InputStream is = getAsInputStream(whichMsg);
    int leng = _chainedByteArray.length;
    int cntr = 0;
    for (int i = 0; i < leng && is.available() > 0; i++)
      {
      _chainedByteArray[i] = (byte)(is.read() & 0xFF);
      cntr++;
      }
    if (_chainedByteArray != null && _chainedByteArray.length > 4)
      if (_chainedByteArray[2] == 'S' && _chainedByteArray[3] == 'M')
        {
        leng = _chainedByteArray.length;
        byte[] temp = new byte[leng - 1];
        int j = 0;
        for (int i = 0; i < leng; i++)
          if (i != 1) temp[j++] = _chainedByteArray[i];
        }

    if (cntr < 32000)
      {
      hdr.sendTo(out, cntr);
      if (cntr > 0) out.write(_chainedByteArray, 0, cntr);
      return;
      }
    // else, use chain
    _chainHdr.setKey(hdr.getKey());
    // A header that starts a new sub-message is sent first with length 0 and the chained blocks
    // follow with no terminator; otherwise the blocks come first and a zero-length header ends
    // them.
    boolean postChained = hdr.isNewSubMsg();
    if (postChained)
      {
      hdr.sendTo(out, 0); // ensure an "end msg set with the submessage key"
      outChained(out, _chainHdr, _chainedByteArray, cntr); // send some
      }
    else
      {
      outChained(out, _chainHdr, _chainedByteArray, cntr); // Send what we've got
      // Example: exactly 32000 bytes and nothing more send one chained block, this terminator, and
      // then return at the next check.
      if (is.available() == 0) hdr.sendTo(out, 0);
      // else send the rest of it followed by the end MSG msg code
      }
    if (is.available() == 0) return; // done

    // Whatever the stream still reports as available is chained in more 32000-byte blocks.
    if (postChained) outChained(out, _chainHdr, is); // send the rest
    else
      {  // send the rest and then send the end of msg header
      outChained(out, _chainHdr, is);
      hdr.sendTo(out, 0); // Terminator
      }
    }


  /**
   * Same sequence as the socket version, written to a plain output stream.
   */
  public final void sendTo_AsStream(OutputStream out, Header hdr, int whichMsg) throws IOException
    {
    InputStream is = getAsInputStream(whichMsg);
    int leng = _chainedByteArray.length;
    int cntr = 0;
    for (int i = 0; i < leng && is.available() > 0; i++)
      {
      _chainedByteArray[i] = (byte)(is.read() & 0xFF);
      cntr++;
      }
    if (_chainedByteArray != null && _chainedByteArray.length > 4)
      if (_chainedByteArray[2] == 'S' && _chainedByteArray[3] == 'M')
        {
        leng = _chainedByteArray.length;
        byte[] temp = new byte[leng - 1];
        int j = 0;
        for (int i = 0; i < leng; i++)
          if (i != 1) temp[j++] = _chainedByteArray[i];
        }

    if (cntr < 32000)
      {
      hdr.sendTo(out, cntr);
      if (cntr > 0) out.write(_chainedByteArray, 0, cntr);
      return;
      }
    // else, use chain
    _chainHdr.setKey(hdr.getKey());
    boolean postChained = hdr.isNewSubMsg();
    if (postChained)
      {
      hdr.sendTo(out, 0); // ensure an "end msg set with the submessage key"
      outChained(out, _chainHdr, _chainedByteArray, cntr); // send some
      }
    else
      {  // send what we've got
      outChained(out, _chainHdr, _chainedByteArray, cntr); // Send what we've got
      if (is.available() == 0) hdr.sendTo(out, 0);
      // else send the rest of it followed by the end MSG msg code
      }
    if (is.available() == 0) return; // done

    if (postChained) outChained(out, _chainHdr, is); // send the rest
    else
      {  // send the rest and then send the end of msg header
      outChained(out, _chainHdr, is);
      hdr.sendTo(out, 0); // Terminator
      }
    }


  /**
   * Same chaining rule applied to the whole serialized array. Example: 50000 bytes give blocks of
   * 32000 and 18000; under 32000, including an empty or null result, one header carries the
   * length.
   */
  public final void sendTo_AsBytes(RiSocketIo out, Header hdr, int whichMsg) throws IOException
    {
    byte[] bytes = getAsBytes(whichMsg);
    int len = (bytes == null ? 0 : bytes.length);
    if (len < 32000)
      {
      hdr.sendTo(out, len);
      if (len > 0) out.write(bytes, 0, len);
      return;
      }
    // else, use chain
    _chainHdr.setKey(hdr.getKey());
    boolean postChained = hdr.isNewSubMsg();
    if (postChained)
      {
      hdr.sendTo(out, 0); // ensure an "end msg set with the submessage key"
      outChained(out, _chainHdr, bytes, len);
      }
    else
      {
      outChained(out, _chainHdr, bytes, len);
      hdr.sendTo(out, 0); // Terminator
      }
    }


  /**
   * Each sub-message becomes space-prefixed two-digit hex inside angle brackets, e.g. bytes 0x0a
   * and 0xff give "< 0a ff>"; a stored stream is drained by printing.
   */
  public String debugPrint()
    {
    StringBuffer sb = new StringBuffer();
    int msgCnt = getMsgCnt();
    for (int j = 0; j < msgCnt; j++)
      {
      byte[] ba = getAsBytes(j);
      int balen = (ba == null ? 0 : ba.length);
      sb.append('<');
      for (int i = 0; i < balen; i++)
        {
        sb.append(' ');
        String s = Integer.toHexString(ba[i] & 0xff);
        if (s.length() == 1) sb.append('0');
        sb.append(s);
        }
      sb.append('>');
      }
    return sb.toString();
    }

  public String safePrint()
    {
    StringBuffer sb = new StringBuffer();
    int msgCnt = getMsgCnt();
    for (int j = 0; j < msgCnt; j++)
      {
      byte[] ba = getAsBytes(j);
      int balen = (ba == null ? 0 : ba.length);
      sb.append('<');
      for (int i = 0; i < balen; i++)
        {
        byte b = ba[i];
        // Bytes 21 to 126 are shown as characters; others as unsigned hex in braces, e.g. 5 gives
        // {05} and -1 gives {ff}.
        if (b >= 21 && b <= 126) sb.append((char)b);
        else
          {
          sb.append('{');
          if (b >= 0 && b <= 15) sb.append('0');
          sb.append(Integer.toHexString(b & 0xff));
          sb.append('}');
          }
        }
      sb.append('>');
      }
    return sb.toString();
    }

  @Override
  public String toString()
    {
    // Sub-messages are decoded with the default charset and joined by newlines with none after the
    // last; no messages give an empty string.
    StringBuffer sb = new StringBuffer();
    int cnt = getMsgCnt() - 1;
    for (int i = 0; i < cnt; i++)
      sb.append(new String(getAsBytes(i))).append("\n");
    if (cnt >= 0) sb.append(new String(getAsBytes(cnt)));
    return sb.toString();
    }

  }
