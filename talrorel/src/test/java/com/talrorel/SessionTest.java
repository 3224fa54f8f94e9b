/*
 * Drives SessionVt's scripting calls against a FakeHost. Each test gets a new host and a session
 * opened with named settings, sends host output, and checks what the session waits for, reads and
 * sends. Afterwards the session is aborted and the host closed.
 */
package com.talrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talrorel.util.TalrorelException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The scripting calls against a host on this machine.
 */
public class SessionTest {
   private FakeHost host;
   private SessionVt session;

   @Before
   public void open() throws Exception {
      host = new FakeHost();
      // Settings read by key: name.label and name.entry drive writeAfterLabel("name"), prompt
      // holds a row, column and text, and next names a key. no.column, word.row, bad.key and
      // absent.label are built to fail.
      session = host.open("name.label", "Name: ", "name.entry", "Bob", "next", "PF2",
         "prompt", "4,0,Name: ", "no.column", "4", "word.row", "x,0,N", "bad.key", "NOKEY",
         "absent.label", "Nowhere: ");
   }

   @After
   public void close() throws Exception {
      session.abort();
      host.close();
   }

   @Test
   public void waitForPositionUntilTextOrTimeout() throws Exception {
      long start = System.currentTimeMillis();
      assertFalse(session.waitForPosition(4, 0, "Name: ", 300, 10));
      // The wait must use its whole 300 ms timeout, not return early.
      assertTrue(System.currentTimeMillis() - start >= 300);
      assertFalse("0 checks the screen as it stands", session.waitForPosition("prompt", 0));
      // Row 5, column 1 in the escape is row 4, column 0 in the 0-based terms the waits use.
      host.send("\u001b[5;1HName: ");
      assertTrue(session.waitForPosition(4, 0, "Name: ", 3000, 10));
      assertTrue(session.waitForPosition("prompt", 0));
   }

   @Test
   public void writesMoveTheCursorAndType() throws Exception {
      session.writePosition(1, 2, "ab");
      // One down arrow and two right arrows of three bytes each, then ab: 3 + 6 + 2 = 11 bytes.
      assertEquals("\u001b[B\u001b[C\u001b[Cab", host.read(11));
      // 1 * 80 + 2 = 82; the typed ab leaves the model cursor there.
      assertEquals(82, session.getModel().getCursorIndex());

      host.send("\u001b[5;1HName: ");
      // Lets the label reach the screen before writeAfterLabel looks for it.
      session.waitForChange(3000, 50);
      session.writeAfterLabel("name");
      assertEquals("Bob", host.read(3));
   }

   @Test
   public void keysSendTheirStrings() throws Exception {
      assertSame(Key.ENTER, session.writeKey(Key.ENTER));
      assertEquals("\r", host.read(1));
      session.writeKey(Key.KEYPAD_7);
      assertEquals("7", host.read(1));
      // next holds PF2, so PF2's string ESC O Q is sent and PF2 is returned.
      assertSame(Key.PF2, session.writeKey("next"));
      assertEquals("\u001bOQ", host.read(3));
      try {
         session.writeString("a\tb");
         fail("a key string in typed text");
      } catch (TalrorelException e) {
         assertTrue(e.getMessage().contains("TAB"));
      }
   }

   @Test
   public void unmappedKeyIsRefused() throws Exception {
      try (FakeHost xterm = new FakeHost()) {
         SessionVt other = xterm.open("talrorel.terminal", "xterm");
         try {
            other.writeKey(Key.PF13);
            fail("PF13 has no XTERM string");
         } catch (TalrorelException e) {
            assertTrue(e.getMessage().contains("PF13"));
         } finally {
            other.abort();
         }
      }
   }

   /**
    * Unlike Runnable, this lets the lambdas throw checked exceptions.
    */
   private interface Call {
      void run() throws Exception;
   }

   /**
    * The AssertionError from fail is not a TalrorelException, so it passes through the catch.
    */
   private static void assertRefused(String part, Call call) throws Exception {
      try {
         call.run();
         fail(part);
      } catch (TalrorelException e) {
         assertTrue(e.getMessage(), e.getMessage().contains(part));
      }
   }

   @Test
   public void scriptErrorsAreTalrorelExceptions() throws Exception {
      assertRefused("no.column", () -> session.waitForPosition("no.column", 0));
      assertRefused("word.row", () -> session.writePosition("word.row"));
      assertRefused("NOKEY", () -> session.writeKey("bad.key"));
      assertRefused("Nowhere", () -> session.writeAfterLabel("absent"));
   }

   @Test(expected = TalrorelException.class)
   public void hostClosingIsAnError() throws Exception {
      // With the connection gone, the wait must throw instead of timing out.
      host.close();
      session.waitForChange(3000, 10);
   }
}
