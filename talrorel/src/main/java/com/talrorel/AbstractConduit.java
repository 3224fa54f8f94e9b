/*
 * Base of the byte link to the host. Subclasses supply parallel tables of terminal names, widths
 * and heights, raw reads and writes, and receive-state hooks. This class selects the terminal and
 * screen size in init and drives the loop that gathers one received block. setProperties must come
 * before init, which reads myProperties. The model reads myWidth and myHeight once init has set
 * them.
 */
package com.talrorel;

import com.talrorel.util.ByteBuffer;
import com.talrorel.util.Loggable;
import com.talrorel.util.TalrorelException;
import com.talrorel.util.TalrorelProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * The byte link to the host. A subclass opens the streams and says, through the receive-state
 * hooks, where one received block ends.
 */
public abstract class AbstractConduit {
   protected TalrorelProperties myProperties;
   protected Loggable myLogger;
   protected InputStream myInput;
   protected OutputStream myOutput;
   /**
    * Set by init; while myWidth or myHeight is still 0, the model reports 80 columns and 24 rows.
    */
   protected String myTerminal;
   protected int myWidth;
   protected int myHeight;

   public void setProperties(TalrorelProperties properties) {
      myProperties = properties;
   }

   public void setLogger(Loggable logger) {
      myLogger = logger;
   }

   protected abstract String[] getTerminals();

   protected abstract int[] getWidths();

   protected abstract int[] getHeights();

   // Takes the terminal type from talrorel.terminal and its screen size; a height of -1 comes
   // from talrorel.rows.
   protected void init() throws TalrorelException {
      String[] terminals = getTerminals();
      // The name is trimmed and upper-cased before the lookup, so only upper-case table entries
      // can match.
      myTerminal = myProperties.get("talrorel.terminal", terminals[0]).trim().toUpperCase();
      // One index serves all three tables, so getTerminals, getWidths and getHeights must be in
      // the same order.
      int index = Arrays.asList(terminals).indexOf(myTerminal);
      if (index < 0) {
         throw new TalrorelException(2, "Invalid terminal " + myTerminal);
      }
      myWidth = getWidths()[index];
      myHeight = getHeights()[index];
      // For example, a terminal listed with height -1 and no talrorel.rows property gets 24 rows.
      if (myHeight == -1) {
         myHeight = myProperties.getCardinal("talrorel.rows", 24);
      }
   }

   public abstract void open() throws TalrorelException;

   public abstract ByteBuffer receive(int timeout) throws TalrorelException;

   public abstract void send(ByteBuffer buffer) throws TalrorelException;

   public abstract void sendBreak() throws TalrorelException;

   public abstract boolean isExtended();

   protected abstract int read() throws Exception;

   protected abstract void write(byte[] buffer) throws Exception;

   protected abstract int[] createReceiveState();

   protected abstract boolean isInitialReceiveState(int[] state);

   protected abstract boolean isValidReceivedData(int[] state, byte b);

   protected abstract boolean isReceiveDone(int[] state, byte lastbyte);

   protected abstract void resetTimeout() throws TalrorelException;

   // Appends one received block to the buffer; a time-out before the first byte leaves it empty.
   protected ByteBuffer receive(ByteBuffer buffer) throws TalrorelException {
      int[] state = createReceiveState();
      try {
         while (true) {
            int b = read();
            if (b == -1) {
               // End of stream is an error rather than an empty buffer, so callers can tell a
               // closed host from a quiet one.
               throw new TalrorelException(1, "Connection closed by host");
            }
            // This is read before the hooks run, since isValidReceivedData and isReceiveDone may
            // move the state on; resetTimeout then runs only after the first byte of a block.
            boolean first = isInitialReceiveState(state);
            if (isValidReceivedData(state, (byte) b)) {
               buffer.append((byte) b);
            }
            boolean done = isReceiveDone(state, (byte) b);
            if (first) {
               resetTimeout();
            }
            if (done) {
               return buffer;
            }
         }
      } catch (SocketTimeoutException e) {
         // On a time-out, whatever arrived so far is returned, which may be nothing or part of a
         // block.
         return buffer;
      } catch (TalrorelException e) {
         // Rethrown as is, so "Connection closed by host" is not wrapped in "Error receiving".
         throw e;
      } catch (Exception e) {
         throw new TalrorelException(1, "Error receiving", e);
      }
   }

   public void send(byte[] buffer) throws TalrorelException {
      try {
         write(buffer);
         myOutput.flush();
      } catch (Exception e) {
         throw new TalrorelException(1, "Error sending", e);
      }
   }

   public void close() throws TalrorelException {
      try {
         if (myOutput != null) {
            myOutput.close();
         }
         if (myInput != null) {
            myInput.close();
         }
      } catch (IOException e) {
         throw new TalrorelException(1, "Error closing conduit", e);
      }
   }

   // Closes at once, without flushing or waiting.
   protected void abort() throws TalrorelException {
      // Only the input is closed, and the output is not flushed.
      try {
         if (myInput != null) {
            myInput.close();
         }
      } catch (IOException e) {
         // A failure is only traced, so abort returns normally.
         myLogger.trace("Cannot close input");
      }
   }
}
