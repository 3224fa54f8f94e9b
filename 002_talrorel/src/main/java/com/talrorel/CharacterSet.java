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

   public char toChar(byte b) throws TalrorelException {
      return new String(new byte[] { b }, charset).charAt(0);
   }

   public final char decode(byte b) throws TalrorelException {
      return toChar(b);
   }

   public byte[] encodeString(String text) throws TalrorelException {
      return text.getBytes(charset);
   }
}
