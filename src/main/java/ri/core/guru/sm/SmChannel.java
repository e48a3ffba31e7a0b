/*
 * Wraps a channel name held as raw bytes, with static helpers that test a channel for equality
 * against bytes or a string; toJson and toString decode it with the platform default charset,
 * giving "" for null.
 */
package ri.core.guru.sm;

import ri.core.web.CanJson;

public class SmChannel implements CanJson {

   private byte [] _value = null;
   
   public SmChannel(String s) {
      _value = s == null ? null : s.getBytes();
   }
   
   
   public SmChannel(byte [] bytes) {
      _value = bytes;
   }
   
   public static  boolean compare(byte [] channel, byte [] other) {
      // The same reference, including both null, is equal; exactly one null is not.
      if (channel==other) return true;
      if (channel != null && other != null) {
         int len = channel.length;
         int len2 = other.length;
         if (len != len2) return false;
         for (int i=0; i < len; i++) {
            if (channel[i] != other[i]) return false;
         }
         return true;
      }
      return false;
   }

   public static  boolean compare(String channel, byte [] other) {
      // Compares each char with the byte at the same index numerically, so it matches only where
      // char codes equal the signed byte values, as with ASCII text.
      if (channel == null && other == null) return true;
      if (channel != null && other != null) {
         int len = channel.length();
         int len2 = other.length;
         if (len != len2) return false;
         for (int i=0; i < len; i++) {
            if (channel.charAt(i) != other[i]) return false;
         }
         return true;
      }
      return false;
   }

   public byte [] getRiriBytes() {
      return _value;
   }

   @Override
   public Object toJson() {
      return toString();
   }

   @Override
   public String toString() {
      return _value == null ? "" : new String(_value);
   }
   
}
