package com.talrorel.util;

import java.util.Arrays;

/**
 * A growing array of bytes, read back from the start with get().
 */
public class ByteBuffer {
   private byte[] bytes;
   private int length;
   private int readIndex;

   public ByteBuffer(int capacity) {
      bytes = new byte[Math.max(capacity, 1)];
   }

   public void append(byte b) {
      if (length == bytes.length) {
         bytes = Arrays.copyOf(bytes, length * 2);
      }
      bytes[length++] = b;
   }

   public void append(byte[] data) {
      for (byte b : data) {
         append(b);
      }
   }

   public byte[] getBytes() {
      return Arrays.copyOf(bytes, length);
   }

   public int getLength() {
      return length;
   }

   // Returns the next unread byte.
   public byte get() {
      return bytes[readIndex++];
   }
}
