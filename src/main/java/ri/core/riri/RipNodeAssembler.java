package ri.core.riri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ri.core.container.ByteBuffer;
import ri.core.panel.Emit;
import ri.core.util.RiBytesInputStream;

/**
 * RipNodeAssembler - create RipNodes from a RiBytesInputStream.
 */
public class RipNodeAssembler
{
   /** structure separator. */
   private static final byte SEP_LEV1 = 0x1C;
   private static final byte SEP_LEV2 = 0x1D;
   private static final byte SEP_LEV3 = 0x1E;
   private static final byte SEP_LEV4 = 0x1F;
   private static final byte SEP_STRM = 0x03;

   /**
    * -1 means no separator has been read yet for the current stream.
    */
   private int _readingAtLevel;
   private RipNode _root;

   /**
    * Assemble packet payload into its top-level nodes.  The "readingAtLevel" variable is
    * the level we've currently encountered.  "Saved" is the data we've encountered "at"
    * the current level.  "stuff" is where the data should go.
    * <br>PRE: assumes protocol reply code and PktId have already been stripped.
    * @param in the stream to read from.
    * @throws IOException
    */
   private void assemblePayload (InputStream in)
      throws IOException
   {
      // A null stream leaves the root empty.
      if (in == null)
         return;
      ByteBuffer buf = new ByteBuffer ();
      int abyte;
      boolean done = false;
      do
      {
         abyte = in.read ();
         switch (abyte)
         {
            case -1:
               done = true;
               break;
            case SEP_LEV1:
            case SEP_LEV2:
            case SEP_LEV3:
            case SEP_LEV4:
               // save what we have in the ByteBuffer to a msg part
               int newLevel = RiriSep.getLevelForSep ((byte) abyte);
               // The buffer is flushed into the node for the level being read, before the level
               // switches to the new separator's.
               stuffCurrent (buf, newLevel);
               buf.clear ();
               break;
            default:
               buf.append ((byte) abyte);
         }
      }
      while (!done);
      // save what we have in the ByteBuffer to a msg part.  At this level, we obviously
      // just have 1 msg part
      stuffCurrent (buf, -1);
   }

   /**
    * Take the contents of the input stream and split it into RipNodes.
    * Note: this is not thread-safe.  It will not process the same instance on multiple
    * concurrent threads.
    */
   public RipNode makeRipNodesFrom (RiBytesInputStream in)
   {
      // Per-call state lives in fields, so one instance cannot serve concurrent calls.
      _readingAtLevel = -1;
      _root = new RipNode ();
      try
      {
         assemblePayload (in.getBytesAsStream ());
      }
      catch (IOException e)
      {
         Emit.out ("RipNodeAssembler.makeRipNodesFrom():" + e);
      }
      return _root;
   }

   private static void show (String title, byte ba[])
   {
      if (ba == null)
      {
         Emit.out (title);
         return;
      }
      StringBuffer sb = new StringBuffer ();
      int len = ba.length;
      for (int i = 0; i < len; i++)
      {
         int b = ba [i];
         // Printable ASCII is shown as is. Other bytes show as "~" plus the unsigned decimal
         // value, e.g. 0x1C shows as ~28.
         if (b >= 0x20 && b <= 0x7E)
         {
            sb.append ( (char) b);
         }
         else
         {
            sb.append ("~").append (b & 0xFF);
         }
      }
      Emit.out (title + sb.toString ());
   }

   /**
    * Do the magic of placing data used by an Assembler into the correct RipNode.
    * @param bb the data read at the current level.
    * @param newReadLevel the level of the separator just read, or -1 at end of input.
    */
   private void stuffCurrent (ByteBuffer bb, int newReadLevel)
   {
      boolean forceCreateEntry, newNodeTime;
      // A separator at the same or a shallower level forces an entry even for an empty field, so
      // positions are kept. Moving shallower also starts a new nested node.
      forceCreateEntry = (_readingAtLevel >= newReadLevel);
      newNodeTime = (_readingAtLevel > newReadLevel);
      // On the first call, bytes before the first separator go into the root at level 1, and only
      // if the buffer is non-empty.
      if (_readingAtLevel == -1)
      {
         newNodeTime = false;
         forceCreateEntry = false;
         _readingAtLevel = 1;
      }
      int cnt = bb.size ();
      RipNode item;
      if (cnt > 0 || forceCreateEntry)
      {
         switch (_readingAtLevel)
         {
            case -1:
               item = _root; // Too high in level
               break;
            case 0:
               item = null;
               break;
            case 1:
               item = _root;
               break;
            case 2:
               // Deeper levels walk the chain of last children, creating RipNodes as needed.
               item = _root.getLastWithCreate ();
               break;
            case 3:
               item = _root.getLastWithCreate ().getLastWithCreate ();
               break;
            case 4:
               item = _root.getLastWithCreate ().getLastWithCreate ().getLastWithCreate ();
               break;
            default:
               item = null;
               Emit.out ("PktAssembler.stuffCurrent(): Got data but unable to put it anywhere");
         }
         if (item != null)
         {
            item.addChild (bb.toString ());
         }
      }
      if (newNodeTime)
      {
         RipNode newNode;
         newNode = new RipNode ();
         switch (newReadLevel)
         {
            case -1:
            case 0:
               break;
         case 1:
				// Hard-coded for levels 1 through 4. Adding a separator level means extending both
				// switches.
				_root.addChild (newNode);
                  break;
            case 2:
				_root.getLastWithCreate ().addChild (newNode);
               break;
            case 3:
				_root.getLastWithCreate ().getLastWithCreate ().addChild (newNode);
               break;
            case 4:
				_root.getLastWithCreate ().getLastWithCreate ().getLastWithCreate ().addChild (newNode);
               break;
            default:
               Emit.out ("PktAssembler.stuffCurrent(): INTERNAL ERROR X59");
         }
      }
      if (newReadLevel >= 0)
         _readingAtLevel = newReadLevel;
   }

   public static void main (String argv [])
   {
      RipNodeAssembler asmblr = new RipNodeAssembler ();
      try
      {
         byte ba [] =
            {0x1C, 'a', 0x1C, 0x1D, 0x1E, 0x1F, 'b'};
         show ("Input: ", ba);
         RipNode node = asmblr.makeRipNodesFrom (new RiBytesInputStream (ba));
         show ("Pass 1: ", node.toString ().getBytes ());
         ByteArrayOutputStream baOut = new ByteArrayOutputStream ();
         node.ririOut (baOut);
         baOut.flush ();
         show ("Pass 2: ", baOut.toByteArray ());
      }
      catch (Exception e) { e.printStackTrace (); }
   }

}
