package com.talrorel.util;

public final class Util {
   private Util() {
   }

   public static boolean isEmpty(String text) {
      return text == null || text.isEmpty();
   }

   // Formats a byte as 0x followed by two hex digits, e.g. 0x1B.
   public static String toHex(byte b) {
      return String.format("0x%02X", b & 0xff);
   }
}
