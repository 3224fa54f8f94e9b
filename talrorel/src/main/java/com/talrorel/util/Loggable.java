package com.talrorel.util;

/**
 * Where the library writes what it does: fatal errors always, trace and watch lines when enabled.
 */
public interface Loggable {
   void fatal(String text);

   void trace(String text);

   void watch(String text);

   boolean isWatchEnabled();
}
