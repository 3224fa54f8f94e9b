package com.talrorel.util;

/**
 * The exception every part of the library throws: a code, a text and, when it wraps another
 * failure, that failure as its cause.
 */
public class TalrorelException extends Exception {
   private final int code;

   public TalrorelException(int code, String text) {
      super(text);
      this.code = code;
   }

   public TalrorelException(int code, String text, Throwable cause) {
      super(text, cause);
      this.code = code;
   }

   public TalrorelException(Throwable cause) {
      this(0, cause.toString(), cause);
   }

   public boolean hasException() {
      return getCause() != null;
   }

   public Throwable getException() {
      return getCause();
   }

   public String toString() {
      return super.toString() + " (" + code + ")";
   }
}
