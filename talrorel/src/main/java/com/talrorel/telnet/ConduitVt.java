/*
 * Runs the client side of a Telnet connection, over a socket or over supplied streams, and answers
 * the server's option negotiation while reading. Either open variant first builds four 256-entry
 * option tables and wraps the streams in 8192-byte buffers. receive(int) sets the socket timeout
 * and pulls raw bytes through the inherited receive(ByteBuffer). It then copies data bytes into
 * the result, strips command sequences and sends each reply as it meets them. getSocket, reopen,
 * read and write are the hooks SslConduitVt overrides to change transport, and abort and close
 * tear the socket down.
 */
package com.talrorel.telnet;

import com.talrorel.AbstractConduit;
import com.talrorel.util.ByteBuffer;
import com.talrorel.util.TalrorelException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class ConduitVt extends AbstractConduit {
   /**
    * Parallel to defaultWidths and defaultHeights: entry i of each array describes the same
    * terminal, so the three must keep the same length and order; a height of -1, as for XTERM and
    * both VT220 names, is returned by the getters unchanged.
    */
   private static final String[] terminalNames = { "VT100", "DEC-VT100", "ANSI", "XTERM", "VT220", "DEC-VT220" };
   private static final int[] defaultWidths = { 80, 80, 80, 80, 80, 80 };
   private static final int[] defaultHeights = { 24, 24, 24, -1, -1, -1 };
   
   /**
    * All four tables are indexed by the unsigned option byte 0-255; the Enabled pair records what
    * the server last sent with DO/DONT and WILL/WONT, while the Allowed pair decides whether
    * receive agrees or refuses.
    */
   private boolean[] localEnabled;
   private boolean[] remoteEnabled;
   private boolean[] localAllowed;
   private boolean[] remoteAllowed;
   private Socket socket;
   private boolean sslEnabled;
   private boolean usingStreams = false;
   /**
    * Counts data bytes seen by isReceiveDone and goes back to zero only when a carriage return
    * ends a chunk in stream mode.
    */
   private int byteCount = 0;
   private TerminalScreen screen;

   protected String[] getTerminals() {
      return terminalNames;
   }
   
   protected int[] getWidths() {
      return defaultWidths;
   }
   
   protected int[] getHeights() {
      return defaultHeights;
   }
   
   protected Socket getSocket(InetAddress host, int port) throws Exception {
      return new Socket(host, port);
   }
   
   protected void reopen() throws TalrorelException {
   }
   
   public void open() throws TalrorelException {
      // Read before the tables are built because it decides both whether option 46 is allowed and
      // which default port is used.
      sslEnabled = myProperties.getBoolean("talrorel.ssl", false);
      
      init();
      localEnabled = new boolean[256];
      remoteEnabled = new boolean[256];
      localAllowed = new boolean[256];
      remoteAllowed = new boolean[256];
      // Only options 3, 24 and 31, plus 46 when SSL is on, are accepted on DO, and only 1 and 3 on
      // WILL; every other option gets a refusal from receive.
      localAllowed[3] = true;
      localAllowed[24] = true;
      localAllowed[31] = true;
      localAllowed[46] = sslEnabled;
      remoteAllowed[3] = true;
      remoteAllowed[1] = true;
      
      // Default port is 992 with SSL and 23 without; a talrorel.port property overrides either.
      int port = sslEnabled ? 992 : 23;
      String host = myProperties.get("talrorel.host").trim();
      port = myProperties.getCardinal("talrorel.port", port);
      myLogger.trace("Opening " + host + ':' + port);
      InetAddress address = null;
      
      try {
         address = InetAddress.getByName(host);
      } catch (UnknownHostException e) {
         throw new TalrorelException(1, "Unknown host " + host, e);
      }
      
      try {
         // getSocket is the hook SslConduitVt overrides; a failure here or while wrapping the
         // streams aborts the connection before the exception is rethrown.
         socket = getSocket(address, port);
         socket.setKeepAlive(true);
         myInput = new BufferedInputStream(socket.getInputStream(), 8192);
         myOutput = new BufferedOutputStream(socket.getOutputStream(), 8192);
      } catch (Exception e) {
         abort();
         throw new TalrorelException(1, "Could not open socket", e);
      }
   }
   
   /**
    * No socket exists in this variant, so setReceiveTimeout and abort do nothing, and usingStreams
    * makes isReceiveDone end a chunk at each carriage return; sslEnabled keeps whatever value it
    * already had.
    */
   void open(InputStream input, OutputStream output, TerminalScreen screen) 
      throws TalrorelException {
      init();
      localEnabled = new boolean[256];
      remoteEnabled = new boolean[256];
      localAllowed = new boolean[256];
      remoteAllowed = new boolean[256];
      localAllowed[3] = true;
      localAllowed[24] = true;
      localAllowed[31] = true;
      localAllowed[46] = sslEnabled;
      remoteAllowed[3] = true;
      remoteAllowed[1] = true;
      
      myInput = new BufferedInputStream(input, 8192);
      myOutput = new BufferedOutputStream(output, 8192);
      usingStreams = true;
      this.screen = screen;
   }
   
   /**
    * True only when the terminal name is exactly ANSI, compared case-sensitively.
    */
   public boolean isExtended() {
      return myTerminal.equals("ANSI");
   }
   
   public void send(ByteBuffer buffer) throws TalrorelException {
      send(buffer.getBytes());
   }
   
   /**
    * Timeout is in milliseconds and is skipped in stream mode; if it cannot be set, the connection
    * is aborted before the exception is thrown.
    */
   private final void setReceiveTimeout(int timeout) throws TalrorelException {
      if (socket != null) {
         try {
            socket.setSoTimeout(timeout);
         } catch (SocketException e) {
            abort();
            throw new TalrorelException(1, 
               "Cannot set timeout", e);
         }
      }
   }

   protected int[] createReceiveState() {
      return new int[1];
   }
   
   protected void resetTimeout() throws TalrorelException {
      // 1 ms is the shortest usable value, since 0 would make Socket.setSoTimeout block without
      // limit.
      setReceiveTimeout(1);
   }
   
   protected boolean isInitialReceiveState(int[] state) {
      return state[0] == 0;
   }

   protected boolean isValidReceivedData(int[] state, byte b) {
      // Returns false only for a 255 byte met while the state is 2, which is the second byte of a
      // doubled IAC.
      return !(state[0] == 2 && b == -1);
   }
   
   // States: 0 initial, 1 data, 2 after IAC, 3 option byte pending, 4 subnegotiation, 5 done
   protected boolean isReceiveDone(int[] state, byte lastbyte) {
      // Example: IAC DO 24 moves the state 1 to 2 on 255, 2 to 3 because 253 is above 250, then 3
      // to 5 on the option byte, so a chunk ends right after a complete option command; a plain
      // data byte ends the chunk when the input has nothing more available.
      if (state[0] == 0 || state[0] == 1 || state[0] == 4) {
         if (lastbyte == -1) {
            state[0] = 2;
         } else if (state[0] == 0) {
            state[0] = 1;
         }
         if (state[0] == 1) {
            int available = 0;
            try {
               available = myInput.available();
            } catch (IOException e) {}
            if (available <= 0) {
               state[0] = 5;
               
            }
            
            // Counted even when the chunk was just marked done for lack of available input.
            byteCount++;
            if (usingStreams && lastbyte == 13) {
               state[0] = 5;
               byteCount = 0;
            }         
         }
      } else if (state[0] == 2) {
         // After IAC: 255 returns to data, SB enters subnegotiation, 251-254 wait for an option
         // byte, values below 239 return to data, and the remaining codes, NOP included, end the
         // chunk.
         state[0] = 5;
         if (lastbyte == -1) {
            state[0] = 1;
         } else if (lastbyte == -15) { // NOP
            state[0] = 5;
         } else if (lastbyte == -6) { // SB
            state[0] = 4;
         } else if ((lastbyte & 0xFF) > 250) {
            state[0] = 3;
         } else if ((lastbyte & 0xFF) < 239) {
            state[0] = 1;
         }
      } else if (state[0] == 3) {
         state[0] = 5;
      }
      
      return state[0] == 5;
   }

   // Advances the index past the sequence if the buffer holds it, starting two bytes back.
   private int skipSequence(byte[] buffer, byte[] sequence, int index) {
      // Returns index unchanged when fewer than two bytes lie before it or the sequence would run
      // past the buffer. Example: a 6-byte sequence at index 5 needs a buffer length of at least
      // 9, and a match returns 9.
      if (index < 2 || index - 2 + sequence.length > buffer.length) {
         return index;
      }
      boolean match = true;
      for (int i = 0; i < sequence.length; i++) {
         if (buffer[index + i - 2] != sequence[i]) {
            match = false;
            break;                  
         } 
      }
      if (match) {
         index += sequence.length - 2;
      }   
      return index;
   }
   
   public ByteBuffer receive(int timeout) throws TalrorelException {
      ByteBuffer result;
      ByteBuffer temp = new ByteBuffer(80);
      // A timeout of 0 becomes 1 ms so the read is never unbounded; negative values are rejected.
      if (timeout < 0) {
         throw new IllegalArgumentException("Invalid timeout " + timeout);
      } else if (timeout == 0) {
         timeout = 1;
      }
      setReceiveTimeout(timeout);
      byte[] tempBytes;
      temp = receive(temp);
      // Empty input is returned as is, so no command scan or reply takes place.
      if (temp.getLength() == 0) {
         return temp;
      }
      
      tempBytes = temp.getBytes();
      result = new ByteBuffer(tempBytes.length);
      for (int index = 0; index < tempBytes.length; index++) {
         if (tempBytes[index] != -1) {
            result.append(tempBytes[index]);
            continue;
         }
         
         // A command needs the 255, a code and an option byte; if the option byte is missing, the
         // rest of the chunk is dropped.
         if (index + 2 >= tempBytes.length) {
            myLogger.trace("Incomplete command");
            break;
         }
            
         index++;
         // Every reply starts with IAC and is sent only if something was appended after it.
         ByteBuffer toSend = new ByteBuffer(16);
         toSend.append((byte) -1);
         byte code = tempBytes[index++];
         byte optionByte = tempBytes[index];
         int optionValue = tempBytes[index] & 0xff;            
         
         // Answers WILL when localAllowed holds the option and WONT otherwise, yet localEnabled is
         // set to true in both cases.
         if (code == -3) { // DO
            if (localAllowed[optionValue]) { 
               toSend.append((byte) -5);
            } else {
               toSend.append((byte) -4);
            }
            toSend.append(optionByte);
            localEnabled[optionValue] = true;
            // Example: with width 80 and height 24 this appends IAC SB 31 0 80 0 24 IAC SE after
            // the WILL, each size as two bytes, high byte first.
            if (optionValue == 31) { // window size
               toSend.append((byte) -1);
               toSend.append((byte) -6);
               toSend.append(optionByte);
               toSend.append((byte) (myWidth >> 8));
               toSend.append((byte) myWidth);
               toSend.append((byte) (myHeight >> 8));
               toSend.append((byte) myHeight);
               toSend.append((byte) -1);
               toSend.append((byte) -16);                     
            }
         } else if (code == -5) { // WILL
            if (remoteAllowed[optionValue]) { 
               toSend.append((byte) -3);
            } else {
               toSend.append((byte) -2);
            }
            toSend.append(optionByte);
            remoteEnabled[optionValue] = true;
         } else if (code == -2) { // DONT
            toSend.append((byte) -4);
            toSend.append(optionByte);
            localEnabled[optionValue] = false;
         } else if (code == -4) { // WONT
            toSend.append((byte) -2);
            toSend.append(optionByte);
            remoteEnabled[optionValue] = false;
         } else {
            // For any other code, index sits on the byte after the code, so skipSequence compares
            // from the IAC two bytes back. A terminal-type request IAC SB 24 1 IAC SE is answered
            // with IAC SB 24 0, the ASCII terminal name and IAC SE, and index moves forward by
            // four.
            int oldIndex = index;
            byte[] option24 = { -1, -6, 24, 1, -1, -16 };              
            index = skipSequence(tempBytes, option24, index);
            if (index > oldIndex && localAllowed[24]) {
               toSend.append((byte) -6);
               toSend.append((byte) 24);
               toSend.append((byte) 0);
               try {
                  toSend.append(myTerminal.getBytes("ASCII"));
               } catch (UnsupportedEncodingException e) {
                  abort();
                  throw new TalrorelException(7, 
                     "ASCII not supported", e);
               }
               toSend.append((byte) -1);
               toSend.append((byte) -16);
            } else {
               // Otherwise the same match for option 46 calls reopen, which is empty here and
               // switches on encryption in SslConduitVt; in that case the reply stays empty and
               // nothing is sent.
               oldIndex = index;
               byte[] option46 = { -1, -6, 46, 1, -1, -16 };              
               index = skipSequence(tempBytes, option46, index);
               if (index > oldIndex) {
                  reopen();
               } else {
                  myLogger.trace("Other options");
               }
            }              
         }
         
         if (toSend.getLength() > 1) {
            send(toSend.getBytes());
         }
      }
      return result;
   }

   public void sendBreak() throws TalrorelException {
      // Each of these three methods sends IAC followed by one command byte: 243, 244 and 245
      // respectively.
      send(new byte[] { -1, -13 });
   }

   public void sendInterrupt() throws TalrorelException {
      send(new byte[] { -1, -12 });
   }

   public void sendAbortOutput() throws TalrorelException {
      send(new byte[] { -1, -11 });
   }

   protected void abort() throws TalrorelException {
      // Does nothing when SSL is on or when there is no socket, as in stream mode. Linger 0 makes
      // the socket close reset the connection at once; a failure to set it is only logged, so the
      // base abort still runs.
      if (!sslEnabled && socket != null) {
         try {
            socket.setSoLinger(true, 0);
         } catch (SocketException e) {
            myLogger.trace( "Cannot reset linger");
         }
         super.abort();
      }
   }
   
   public void close() throws TalrorelException {
      try {
         super.close();
         if (socket != null) {
            socket.close();
         }
      } catch (IOException e) {
         throw new TalrorelException(1,
            "Error closing conduit", e);
      } finally {
         // Cleared even when closing fails, so a second close skips the socket step.
         socket = null;
      }
   }

   /**
    * Single-byte read and whole-buffer write over the buffered streams; SslConduitVt overrides
    * both to decrypt and encrypt.
    */
   protected int read() throws Exception {
      return myInput.read();
   }
   
   protected void write(byte[] buffer) throws Exception {
      myOutput.write(buffer);
   }
}
