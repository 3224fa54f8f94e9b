/*
 * Character set for VT terminals that uses ISO-8859-1 through the base class, except that codes
 * 0x60 to 0x7e map to DEC special graphics symbols. toChar decodes that range through
 * graphicChars, and encode reverses it through charToByte while sending every other character as
 * its ISO-8859-1 byte.
 */
package com.talrorel.telnet;

import com.talrorel.CharacterSet;
import com.talrorel.util.TalrorelException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public final class VtCharset extends CharacterSet {
   // DEC special graphics characters for codes 0x60 to 0x7e
   private static final char[] graphicChars = {
      '\u25C6', '\u2592', '\u2409', '\u240C', '\u240D', '\u240A', '\u00B0', '\u00B1',
      '\u2424', '\u240B', '\u2518', '\u2510', '\u250C', '\u2514', '\u253C', '\u23BA',
      '\u23BB', '\u2500', '\u23BC', '\u23BD', '\u251C', '\u2524', '\u2534', '\u252C',
      '\u2502', '\u2264', '\u2265', '\u03C0', '\u2260', '\u00A3', '\u00B7'
   };
    
   /**
    * Filled in the static block: each symbol maps to its table index 0-30, not to its code.
    */
   private static final HashMap<Character, Byte> charToByte = new HashMap<>();
    
   static {
      for (byte i = 0; i < graphicChars.length; i++) {
         charToByte.put(graphicChars[i], i);
      }
   }
   
   public static byte[] encode(char[] characters) throws TalrorelException {
      byte[] codes = new byte[characters.length];
      for (int i = 0; i < characters.length; i++) {
         Byte b = charToByte.get(characters[i]);
         if (b == null) {
            try {
               // A character outside both the table and ISO-8859-1 becomes the '?' that
               // String.getBytes substitutes.
               codes[i] = new String(new char[] { characters[i] }).
                  getBytes("ISO-8859-1")[0];
            } catch (UnsupportedEncodingException e) {
               throw new TalrorelException(7, e.toString());
            }
         } else {
            // Adds 0x60 back to the index; for example, U+2500 at index 17 gives 0x71.
            codes[i] = (byte)(b.byteValue() + 0x60);
         }
      }
      return codes;
   }
    
   VtCharset() throws TalrorelException {
      super("ISO-8859-1");
   }

   @Override
   public char toChar(byte code) throws TalrorelException {
      // The byte is signed, so only 0x60 to 0x7e match here, and every code in that range,
      // including lower-case ASCII letters, decodes as a graphic symbol. Example: 0x71 gives index
      // 17, which is U+2500.
      if (code >= 0x60 && code <= 0x7e) {
         return graphicChars[code - 0x60];
      }
      return super.toChar(code);
   }
}
