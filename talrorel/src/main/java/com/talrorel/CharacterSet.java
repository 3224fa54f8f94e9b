package com.talrorel;

import com.talrorel.util.TalrorelException;

import java.nio.charset.Charset;

/**
 * A character set that turns host bytes into characters and typed text into host bytes; the
 * terminal's sets override toChar.
 */
public class CharacterSet {
   private final Charset charset;

   public CharacterSet(String encoding) throws TalrorelException {
      try {
         charset = Charset.forName(encoding);
      } catch (IllegalArgumentException e) {
         throw new TalrorelException(7, encoding + " not supported", e);
      }
   }

   // Host bytes map one to one (ISO-8859-1's mapping), so C1 controls and bytes 0x80-0xFF reach
   // the terminal as they came.
   public char toChar(byte b) throws TalrorelException {
      return (char) (b & 0xff);
   }

   public final char decode(byte b) throws TalrorelException {
      return toChar(b);
   }

   public byte[] encodeString(String text) throws TalrorelException {
      return text.getBytes(charset);
   }
}
