package ri.core.riri;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import ri.core.container.ByteBuffer;
import ri.core.panel.Emit;
import ri.core.util.Csv;

/**
  * RipNode - an item in a RiRi payload.  A node usually does NOT correspond to a level
  * in the RiRiPayloadPacket, contrary to what you might expect, as an instance can
  * contain a hierarchy.  Another way to look at it: fields or  and nested RipNodes are
  * separated by a level(1,2,3, or 4) separator. Sub-RipNodes cannot be separated by a
  * lower-level separator than their enclosing RipNode.
  */

/*

Implementation notes:
   RiRi level is passed in from the enclosing RipNode:
      Level1=responseCode,reqId,message/f1~f2(level2)~f3(level2)~f4(level2)/,message2/f1~f2(level2)/,message3.../  etc
      Level2 (when inside level1) may be ^: or like =.
   We need to fill a hierarchy, recognizing that some information in the payload may not be placed
   in orderly levels.


*/

/* ----------------------------------------------------------
 Byte   Hex  Extended name, char and description
 28     1C   File Separator FS, Control-\ - level1
 29     1D   Group Separator GS, Control-] - level2
 30     1E   Record Separator RS, Control-^ - level3
 31     1F   Unit Separator US, Control-_   - level4
 3      03   end of streaming items
------------------------------------------------------------- */

public class RipNode implements RiriStreamable
{
   /**
    * Level 0 suppresses the leading separator in ririOut(). Parents overwrite this value with
    * their own level plus one whenever they emit or print this node.
    */
   private int _ririLevel = 1;
   
   /** store children of this node.  Can be String, byte[], or RipNode */
	private ArrayList<Object> _kids = null;
   
   /** default empty list for use when no children yet defined. */
   private static final ArrayList<Object> EMPTY_LIST = new ArrayList<Object> (0);

   /**
    * Guru scope to be placed into any new URL actions that are built.
    */
   private static String fieldGuruScope;

   public RipNode ()
	{
	}

   public RipNode (List<Object> kids)
   {
      addChildren (kids);
   }

   /**
    * Add a child to the current RipNode.
    * @param child the child to add.
    */
   public void addChild (Object child)
	{
      // The list is created lazily. The shared EMPTY_LIST stands in only for reads and must never
      // receive children.
      if (_kids == null)
      {
         _kids = new ArrayList<Object> ();
      }
		_kids.add ( child );
	}

   /*
    * Add the list of children to this RipNode's internal kids
    */
   public void addChildren (Object kids[])
   {
      if (kids == null) return;
      int cnt = kids.length;
      for (int i = 0; i < cnt; i++)
         addChild (kids [i]);
   }

   public void addChildren (List<Object> kids)
   {
      if (kids == null) return;
      int cnt = kids.size ();
      for (int i = 0; i < cnt; i++)
         {
         addChild (kids.get (i) );
         }
   }

   /**
    * Get an iterator over the children of this RipNode.
    */
   public Iterator<Object> children ()
   {
   	if (_kids == null)
         return EMPTY_LIST.iterator();
      else
         return _kids.iterator ();
   }

   public Object[] getArray (Object dest[])
   {
      return (_kids == null ? EMPTY_LIST : _kids).toArray (dest);
   }

   public List<Object> getAsList ()
   {
      // Returns the live list, not a copy, or null when no child has been added yet.
      return _kids;
   }

   /**
    * Get the content of this RipNode as a String.
    */
   public String getAsString ()
   {
      // Each child is followed by a newline, including the last one. A null child appears as
      // "null".
      int cnt = getCnt ();
      StringBuffer sb = new StringBuffer ();
      for (int i = 0; i < cnt; i++)
         sb.append (String.valueOf (_kids.get(i))).append ("\n");
      return sb.toString ();
   }

   /**
    * Get the content of this RipNode as a Java string array.  This assumes the children
    * are strings - if any are byte[], they WILL be converted.
    */
   public String[] getAsStringArray ()
   {
      int cnt = getCnt ();
      String sa[] = new String [cnt];
      for (int i = 0; i < cnt; i++)
      {
         Object ob = _kids.get (i);
         sa [i] = (ob == null ? null : ob.toString());
      }
      return sa;
   }

   /**
    * Get the specified child, if it exists.
    *
    * @return the child at the specified index, or null if the specified index does
    * not exist.
    */
   public Object getChild (int which)
   {
      // Any failure returns null, including a never-created list or a negative or too-large index.
      // A null result cannot be told apart from a stored null child.
      try { return _kids.get (which); }
      catch (Exception e) {        return null; }
   }
   
   public String getChildAsString (int which)
   {
      Object ob = getChild (which);
      if (ob == null) return null;
      return ob.toString ();
   }

   /**
    * Get the number of children for this RipNode.
    */
   public int getCnt ()
   {
      return (_kids == null ? 0 : _kids.size ());
	}

   public Object[] getKidsAsArray ()
   {
      return (_kids == null ? EMPTY_LIST : _kids).toArray ();
   }

   /**
    * Reuses the last child only if it is a RipNode. Otherwise, and also for an empty list, it
    * appends a fresh RipNode, so repeated calls return the same node.
    */
   public RipNode getLastWithCreate ()
   {
      if (_kids == null)
         _kids = new ArrayList<Object> ();
      try
      {
         Object last;
         int which = _kids.size () - 1;
         if (which < 0)
         {
            RipNode item = new RipNode ();
            addChild (item);
            return item;
         }
         last = _kids.get (which);
         if (last instanceof RipNode)
            return (RipNode) last;
         RipNode item = new RipNode ();
         addChild (item);
         return item;
      }
      catch (Exception e)
      {
         Emit.out ("Error: RipItem.getLastWithCreate(): " + e);
      }
      return null;
   }

   /** Get the RiRi level of this node. */
   public int getLevel ()
   {
      return _ririLevel;
   }

   /**
    * Set the scope string for any new "URL" actions that are built.
    * @param guruScope a comma-separated string of strings to append to a retry URL.
    * Each value is placed behind a group separator.
    */
   public static void setGuruScope (String guruScope)
   {
      String oldValue = fieldGuruScope;
      // Example: "a,b" becomes GS a GS b, with a 0x1D byte before each value. A null array from
      // Csv gives an empty scope.
      String sa[] = Csv.toArray (guruScope);
      int len = (sa == null ? 0 : sa.length);
      StringBuffer sb = new StringBuffer ();
      for (int i = 0; i < len; i++)
         {
         sb.append ("\u001d");
         sb.append (sa [i]);
         }
      fieldGuruScope = sb.toString ();
   }

   /**
    * Remove all of the children from this RipNode.
    */
   public void removeAllChildren ()
   {
      if (_kids != null)
         _kids.clear ();
   }

   /**
    * Removes the specified child, if it exists.
    *
    * @return the removed child, or null if the child was not found.
    */
   public Object removeChild (int which)
   {
      if (_kids == null)
         return null;
      try
      {
         // Only a primitive int selects this index overload; an Integer argument goes to
         // removeChild(Object).
         return _kids.remove (which);
      }
      catch (IndexOutOfBoundsException e)
      {
         return null;
      }
   }

   /**
    * Remove the specified child (if it exists) or do nothing (if it does not).
    * @param ob The child to be removed.
    * @return true if removed OK.
    */
   public boolean removeChild (Object ob)
   {
      if (_kids == null)
         return false;
      return _kids.remove (ob);
   }

   /**
    * Support routine when streaming a single RiriStreamable item to an output stream.
    * @param out the stream to serialize to.
    * @param ob the object to be serialized.
    * @param level the level to use as the parent level for this item.
    * @throws IOException if an I/O error occurs.
    */
   private void ririEmit (OutputStream out, Object ob, int level)
      throws IOException
   {
      // A null item writes nothing. Any separator already written for it by the caller still
      // stands, so the empty field keeps its position.
      if (ob == null)
         return;
      if (ob instanceof byte[])
      {
         out.write ((byte[]) ob);
      }
      else if (ob instanceof String)
      {
         // Each char is cast to a single byte, so only its low 8 bits are written. Characters
         // above 0xFF are altered, not encoded.
         String s = (String) ob;
         int len = s.length();
         for (int i = 0; i < len; i++)
            out.write ( (byte)s.charAt (i) );
      }
      else if (ob instanceof RiriStreamable)
      {
         ririEmit (out, (RiriStreamable)ob, level);
      }
      else if (ob instanceof RiriStreamable[])
      {
         RiriStreamable risa[] = (RiriStreamable[]) ob;
         int len = risa.length;
         for (int i = 0; i < len; i++)
         {
         	ririEmit (out, risa[i], level);
         }
      }
      else if (ob instanceof Collection)
      {
         Collection<?> co = (Collection<?>) ob;
         Iterator<?> it = co.iterator ();
         // The separator for the passed level goes before every element, the first included.
         // Elements are written one level deeper, and a null element leaves only its separator.
         byte sepChar = RiriSep.getSepForLevel (level);
         while (it.hasNext ())
         {
            out.write (sepChar);
            Object item = it.next ();
            if (item != null)
               ririEmit (out, item, level + 1);
         }
      }
      else
      {
         Emit.out ("RipNode.ririEmit(" + ob.getClass().getName () + "): CATCHALL");
         // draw a fence item in the output stream (but not for level 0)
         if (_ririLevel > 0)
            out.write (RiriSep.getSepForLevel (level));
         out.write (ob.toString ().getBytes());
      }
   }

   /**
    * Support routine when streaming a single RiriStreamable item to an output stream.
    * @param out the stream to serialize to.
    * @param rs the object to be serialized.
    * @param level the level to use as the parent level for this item.
    * @throws IOException if an I/O error occurs.
    */
   private void ririEmit (OutputStream out, RiriStreamable rs, int level)
      throws IOException
   {
      if (rs != null)
      {
         // The child's level is changed permanently, not just for this write.
         rs.setRiriLevel (level);
         rs.ririOut (out);
      }
   }

	/**
    * Write the contents of this RipNode as PropagationItems to the output stream. The
    * current level of this node will be used to write a level prefix for the children.
    * @param out the output stream to write to.
    * @throws IOException if a write error occurs.
    */
   @Override
   public void ririOut (OutputStream out)
      throws IOException
	{
      // Example: a level-1 node with children "a" and "b" writes FS a FS b. Nested nodes are
      // written at level 2 with GS.
      int cnt = getCnt ();
      int kidsLevel = _ririLevel + 1;
      byte sepChar = RiriSep.getSepForLevel (_ririLevel);
      for (int i = 0; i < cnt; i++)
      {
         if (_ririLevel > 0)
            out.write (sepChar);
         ririEmit (out, getChild(i), kidsLevel);
      }
	}

   /**
    * Write the contents of this RipNode as PropagationItems to the output stream. The
    * current level of this node will be used to separate the children; no separator
    * is written before the first child.
    * @param out the output stream to write to.
    * @throws IOException if a write error occurs.
    */
   public void ririOutNoLeading (OutputStream out)
      throws IOException
   {
      int cnt = getCnt ();
      int kidsLevel = _ririLevel + 1;
      byte sepChar = RiriSep.getSepForLevel (_ririLevel);
      for (int i = 0; i < cnt; i++)
         {
         // Separators go only between children. An empty node writes nothing.
         if (i > 0)
            out.write (sepChar);
         ririEmit (out, getChild(i), kidsLevel);
         }
   }

   /**
    * Send this RipNode's children to the writer, each preceded by a comma.
    */
   public void sendTo (Writer out)
      throws IOException
	{
      // A comma precedes every child, the first included. A null child leaves an empty field.
      char levelSep = ',';
      int cnt = getCnt ();
      for (int i = 0; i < cnt; i++)
      {
         out.write (levelSep);
         Object ob = getChild (i);
         if (ob != null)
            out.write (ob.toString ());
      }
   }

   public void setChild (int which, Object child)
   {
      if (_kids == null)
         _kids = new ArrayList<Object> ();
      // Pads with nulls so the index exists. Example: with size 2 and which 4, delta is 2 and
      // three nulls are added (size 5) before index 4 is set. A negative index makes set() throw.
      int delta = which - _kids.size ();
      for (int i = 0; i <= delta; i++)
         _kids.add (null);
      _kids.set (which, child);
   }

   /** Set the child at the given index to a string value. */
   public void setParam (int which, String val)
   {
      setChild (which, val);
   }

   /**
    * Set the RiRi level of this node.
    * @param level the level for this node. Assumed to be level 1 when initialized.
    */
   @Override
   public void setRiriLevel (int level)
   {
      _ririLevel = level;
   }

   /**
    * Print the contents of the given RipNode to standard output.
    */
   public void displayContents (RipNode rn)
   {
      displayContents ("", rn);
   }

   private void displayContents (String indent, Object ob)
   {
      if (indent == null) indent = "";
      // ob must not be null. For a RipNode, each RipNode child is not printed itself; its own
      // children are printed one indent deeper.
      if (! (ob instanceof RipNode))
         {
         System.out.println (indent + "Class=" + ob.getClass ().getName () + ": [" + ob + "]");
         }
      else
         {
         RipNode rn = (RipNode) ob;
         System.out.println (indent + "RN: [" + rn + "]");
         int cnt = rn.getCnt ();
         for (int i = 0; i < cnt; i++)
            {
            Object child = rn.getChild (i);
            if (child instanceof RipNode)
               {
               RipNode ripi = (RipNode) child;
               List<Object> kids = ripi.getAsList ();
               int kidsCnt = (kids == null ? 0 : kids.size ());
               for (int j = 0; j < kidsCnt; j++)
                  {
                  System.out.print (indent + "Child " + i + ", kid " + j + ": ");
                  Object otherChild = kids.get(j);
                  displayContents (indent + "  ", otherChild);
                  }
               }
            else
               {
               System.out.println (indent + "class=" + child.getClass().getName() + ": [" + child + "]");
               }
            }
         }
   }
   /**
    * Flattens one nested level into strings via getAsStringArray(). A null direct child fails at
    * getClass().
    */
   public static void displayContents_ORIG (String indent, RipNode rn)
   {
      if (indent == null) indent = "";
      int cnt = rn.getCnt ();
      for (int i = 0; i < cnt; i++)
         {
         Object child = rn.getChild(i);
         if (child instanceof RipNode)
            {
            RipNode ripi = (RipNode) child;
            String kids[] = ripi.getAsStringArray ();
            int kidsLen = (kids == null ? 0 : kids.length);
            for (int j = 0; j < kidsLen; j++)
               {
               System.out.println (indent + "Child " + i + ", kid " + j + ", Class=" + child.getClass().getName() + ": [" + kids [j] + "]");
               }
            }
         else
            {
            System.out.println (indent + "Child " + i + ", Class=" + child.getClass().getName() + ": [" + child + "]");
            }
         }
   }

   /**
    * Rewrite toString() to recognize when enclosed item is a RipNode - then use an extra level of separator.
    */
   @Override
   public String toString ()
   {
      StringBuffer sb = new StringBuffer ();
      Object nextChild;
      // Null children are skipped entirely, separator included. This differs from ririOut(), which
      // keeps their position.
      String levelSep = RiriSep.getAsciiSepForLevel (_ririLevel);
      for (Iterator<?> iter = children (); iter.hasNext ();)
      {
         nextChild = iter.next ();
         if (nextChild != null)
         {
            sb.append (levelSep);
            if (nextChild instanceof RiriStreamable)
            {
               // children are written one level deeper than this node
               ((RiriStreamable)nextChild).setRiriLevel (_ririLevel+1);
            }
            sb.append (nextChild.toString ());
         }
      }
      return (sb.toString());
   }

   /**
    * Demo: wraps bytes holding FS, GS and three zero bytes as one Ripload message and prints it.
    */
   public static void main (String argv[])
   {
      try
      {
         String guruScope = "Scope=local";
         ByteBuffer bb = new ByteBuffer ();
         bb.append ("GR".getBytes ("US-ASCII"));
         bb.append ( (byte) 0x1C);
         bb.append ( (byte) 0x1D);
         byte temp[] = new byte[3];
         bb.append ( temp);
         Ripload rload = new Ripload ();
         rload.addMessage (bb.toBytes ());
         byte result [] = rload.getAsBytes (0);
         System.out.println (new String (result));
      }
      catch (Exception e) { e.printStackTrace (); }
   }
}
