package com.talrorel.telnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrorel.FakeHost;
import com.talrorel.SessionVt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Host bytes go through the conduit from a socket on this machine; the screen is read back.
 */
public class TerminalScreenTest {
   private static final String ESC = "\u001b";
   private FakeHost host;
   private SessionVt session;

   @Before
   public void open() throws Exception {
      host = new FakeHost();
      session = host.open("answerback", "hello");
   }

   @After
   public void close() throws Exception {
      session.abort();
      host.close();
   }

   // Sends host output and waits until the screen settles.
   private void show(String text) throws Exception {
      host.send(text);
      assertTrue(session.waitForChange(3000, 50));
   }

   private int cursor() {
      return session.getModel().getCursorIndex();
   }

   private static int at(int row, int column) {
      return row * 80 + column;
   }

   private String row(int row, int length) throws Exception {
      return session.readPosition(row, 0, length);
   }

   @Test
   public void cursorMovesAndPositioning() throws Exception {
      show(ESC + "[;5H");
      assertEquals("an empty first parameter", at(0, 4), cursor());
      show(ESC + "[1;6H" + ESC + "M");
      assertEquals("reverse index on the top row keeps the column", at(0, 5), cursor());
      show(ESC + "[5;10HX");
      assertEquals("X", session.readPosition(4, 9, 1));
      assertEquals(at(4, 10), cursor());
      show(ESC + "[2A" + ESC + "[3C");
      assertEquals(at(2, 13), cursor());
      show(ESC + "[B" + ESC + "[D");
      assertEquals(at(3, 12), cursor());
      show("\r\n\b");
      assertEquals(at(4, 0), cursor());
      show(ESC + "[5G");
      assertEquals("column parameters are 1-based", at(4, 4), cursor());
      show(ESC + "[3d");
      assertEquals(at(2, 4), cursor());
      show(ESC + "[G");
      assertEquals(at(2, 0), cursor());
      show(ESC + "[3C" + ESC + "E");
      assertEquals(at(3, 0), cursor());
   }

   @Test
   public void c1ControlsAndHighBytes() throws Exception {
      show(ESC + "[3;5H\u0084X");
      assertEquals("IND moves down a row", "X", session.readPosition(3, 4, 1));
      show(ESC + "[12;10H\u0085N");
      assertEquals("NEL starts the next row", "N", session.readPosition(12, 0, 1));
      show(ESC + "[15;7H\u008dR");
      assertEquals("RI moves up a row", "R", session.readPosition(13, 6, 1));
      show(ESC + "[10;1HA\u00e9B");
      assertEquals("A B", row(9, 3));
   }

   @Test
   public void eraseLineAndDisplay() throws Exception {
      show(ESC + "[2;1HABCDEFGH" + ESC + "[2;4H" + ESC + "[K");
      assertEquals("ABC     ", row(1, 8));
      show(ESC + "[2;1HABCDEFGH" + ESC + "[2;4H" + ESC + "[1K");
      assertEquals("   DEFGH", row(1, 8));
      show(ESC + "[2K");
      assertEquals("        ", row(1, 8));
      show(ESC + "[1;1HTOP" + ESC + "[3;1HLOW" + ESC + "[2;1H" + ESC + "[J");
      assertEquals("TOP", row(0, 3));
      assertEquals("   ", row(2, 3));
      show(ESC + "[3;1HLOW" + ESC + "[2;1H" + ESC + "[1J");
      assertEquals("   ", row(0, 3));
      assertEquals("LOW", row(2, 3));
      show(ESC + "[2J");
      assertEquals("   ", row(2, 3));
   }

   @Test
   public void scrollRegionScrollsOnlyItsRows() throws Exception {
      show(ESC + "[1;1HR1" + ESC + "[2;1HR2" + ESC + "[3;1HR3" + ESC + "[4;1HR4" + ESC + "[5;1HR5");
      show(ESC + "[2;4r");
      assertEquals(0, cursor());
      show(ESC + "[4;1H\n");
      assertEquals(at(3, 0), cursor());
      assertEquals("R1R3R4  R5", row(0, 2) + row(1, 2) + row(2, 2) + row(3, 2) + row(4, 2));
      show(ESC + "[2;1H" + ESC + "M");
      assertEquals("R1  R3R4R5", row(0, 2) + row(1, 2) + row(2, 2) + row(3, 2) + row(4, 2));
      show(ESC + "[1;1HTOP" + ESC + "[5;1HLOW");
      assertEquals("status lines outside the region scroll nothing",
         "TOP  R3R4LOW", row(0, 3) + row(1, 2) + row(2, 2) + row(3, 2) + row(4, 3));
   }

   @Test
   public void columnChangeScrollsTheWholeScreen() throws Exception {
      show(ESC + "[?3h" + ESC + "[20;1HR20" + ESC + "[24;1H\n");
      assertEquals(132, session.getModel().getColumns());
      assertEquals("R20", row(18, 3));
   }

   @Test
   public void charsetsSelectDecGraphics() throws Exception {
      show(ESC + "(0q" + ESC + "(Bq");
      assertEquals("\u2500q", row(0, 2));
      show(ESC + ")0\u000eq\u000fq");
      assertEquals("\u2500q\u2500q", row(0, 4));
   }

   @Test
   public void attributesColourBoldReverseConcealed() throws Exception {
      show(ESC + "[31;44mA" + ESC + "[1;4;7mB" + ESC + "[0mC" + ESC + "[8mD" + ESC + "[0m");
      TerminalScreen model = (TerminalScreen) session.getModel();
      assertEquals(0x1400, model.getCellState(new int[] { 0 }));
      assertEquals(0x14B0, model.getCellState(new int[] { 1 }));
      assertEquals(0x2000, model.getCellState(new int[] { 2 }));
      assertEquals("concealed text reads as blank", "ABC ", row(0, 4));
   }

   @Test
   public void tabStops() throws Exception {
      show("\tX");
      assertEquals("X", session.readPosition(0, 8, 1));
      show(ESC + "[3g\r\tY");
      assertEquals("Y", row(0, 1));
      show(ESC + "[1;21H" + ESC + "H\r\tZ");
      assertEquals("Z", session.readPosition(0, 20, 1));
      show(ESC + "[1;21H" + ESC + "[g\r\tW");
      assertEquals(at(0, 1), cursor());
   }

   @Test
   public void telnetRepliesTerminalTypeAndWindowSize() throws Exception {
      String iac = "\u00ff";
      host.send(iac + "\u00fd\u0018" + iac + "\u00fd\u001f" + iac + "\u00fb\u0001"
         + iac + "\u00fa\u0018\u0001" + iac + "\u00f0");
      session.waitForChange(500, 10);
      assertEquals(iac + "\u00fb\u0018", host.read(3));
      assertEquals(iac + "\u00fb\u001f" + iac + "\u00fa\u001f\u0000\u0050\u0000\u0018" + iac + "\u00f0",
         host.read(12));
      assertEquals(iac + "\u00fd\u0001", host.read(3));
      assertEquals(iac + "\u00fa\u0018\u0000VT100" + iac + "\u00f0", host.read(11));
      host.send(iac + "\u00fe\u0018" + iac + "\u00fc\u0001");
      session.waitForChange(500, 10);
      assertEquals("DONT is answered WONT, WONT is answered DONT",
         iac + "\u00fc\u0018" + iac + "\u00fe\u0001", host.read(6));
   }

   @Test
   public void answerbackAttributesAndReports() throws Exception {
      show("\u0005" + ESC + "[c" + ESC + "[5n" + ESC + "[3;6H" + ESC + "[6n");
      assertEquals("hello", host.read(5));
      assertEquals(ESC + "[?1;2c", host.read(7));
      assertEquals(ESC + "[0n", host.read(4));
      assertEquals(ESC + "[3;6R", host.read(6));
   }

   @Test
   public void ledsTurnOnAndOff() throws Exception {
      TerminalScreen model = (TerminalScreen) session.getModel();
      show(ESC + "[1;4q");
      assertTrue("LEDs 1 and 4", model.isLedOn(0) && model.isLedOn(3));
      assertFalse(model.isLedOn(1));
      show(ESC + "[0q");
      assertFalse("ESC[0q turns every LED off", model.isLedOn(0) || model.isLedOn(3));
   }

   @Test
   public void trailingTimeoutCountsEachPass() throws Exception {
      Thread sender = new Thread(() -> {
         try {
            for (int i = 1; i <= 5; i++) {
               host.send(String.valueOf(i));
               Thread.sleep(50);
            }
         } catch (Exception e) {
            throw new IllegalStateException(e);
         }
      });
      sender.start();
      session.waitForChange(3000, 300);
      sender.join();
      assertEquals("12345", row(0, 5));
   }
}
