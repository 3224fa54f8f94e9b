package com.talrorel.util;

import java.util.Arrays;

/**
 * Writes to standard error; property talrorel.logLevel (fatal, trace or watch) says how much.
 */
public class Logger implements Loggable {
   public static final String NL = System.lineSeparator();

   // 0 fatal, 1 trace, 2 watch.
   private final int level;

   public Logger(TalrorelProperties properties) {
      level = Arrays.asList("fatal", "trace", "watch").indexOf(
         properties.get("talrorel.logLevel", "fatal").trim().toLowerCase());
   }

   public void fatal(String text) {
      System.err.println(text);
   }

   public void trace(String text) {
      if (level >= 1) {
         System.err.println(text);
      }
   }

   public void watch(String text) {
      if (isWatchEnabled()) {
         System.err.println(text);
      }
   }

   public boolean isWatchEnabled() {
      return level >= 2;
   }
}
