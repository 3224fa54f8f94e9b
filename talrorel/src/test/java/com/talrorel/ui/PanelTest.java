package com.talrorel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrorel.AbstractSession;
import com.talrorel.FakeHost;
import com.talrorel.SessionVt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The emulator window's panel on a session connected to a host on this machine (needs a display).
 */
public class PanelTest {
   private static SessionVt opened;
   private FakeHost host;
   private SwingVt frame;
   private AbstractPanel panel;

   @Before
   public void open() throws Exception {
      host = new FakeHost();
      opened = host.open();
      frame = new SwingVt("test") {
         protected AbstractSession createSession(String name) {
            return opened;
         }
      };
      frame.reconnect();
      panel = frame.getPanel();
   }

   @After
   public void close() throws Exception {
      frame.disconnect();
      frame.dispose();
      host.close();
   }

   // Sends host output and shows it on the panel.
   private void show(String text, int row, String shown) throws Exception {
      host.send(text);
      for (int i = 0; i < 50 && !opened.readRow(row).contains(shown); i++) {
         Thread.sleep(50);
      }
      panel.update(true);
   }

   private BufferedImage paint(int width, int height) {
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      Graphics g = image.getGraphics();
      g.setColor(Color.white);
      g.fillRect(0, 0, width, height);
      return image;
   }

   private static boolean hasColor(BufferedImage image, int x0, int x1, int y1, Color color) {
      for (int x = x0; x < x1; x++) {
         for (int y = 0; y < y1; y++) {
            if (image.getRGB(x, y) == color.getRGB()) {
               return true;
            }
         }
      }
      return false;
   }

   @Test
   public void keysReachTheHostAsTheirKeys() throws Exception {
      for (KeyListener listener : panel.getKeyListeners()) {
         listener.keyPressed(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F1,
            KeyEvent.CHAR_UNDEFINED));
         listener.keyPressed(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0,
            InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_F2, KeyEvent.CHAR_UNDEFINED));
         listener.keyPressed(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_NUMPAD7, '7'));
         listener.keyTyped(new KeyEvent(panel, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '7'));
         listener.keyTyped(new KeyEvent(panel, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'a'));
         for (int modifiers : new int[] { InputEvent.CTRL_DOWN_MASK, InputEvent.ALT_DOWN_MASK,
            InputEvent.META_DOWN_MASK, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK }) {
            listener.keyTyped(new KeyEvent(panel, KeyEvent.KEY_TYPED, 0, modifiers,
               KeyEvent.VK_UNDEFINED, '@'));
         }
      }
      assertEquals("PF1, PF14, keypad 7 once, a, then @ by AltGr alone",
         "\u001bOP\u001b[26~7a@", host.read(11));
   }

   private static <T> List<T> find(Container container, Class<T> type, List<T> found) {
      for (Component component : container.getComponents()) {
         if (type.isInstance(component)) {
            found.add(type.cast(component));
         }
         if (component instanceof Container) {
            find((Container) component, type, found);
         }
      }
      return found;
   }

   @Test
   public void openSessionKeepsAShortUnicodeEscapeAsTyped() throws Exception {
      FutureTask<Boolean> connect = new FutureTask<>(frame::connect);
      new Thread(connect).start();
      JDialog dialog = null;
      for (int i = 0; i < 100 && dialog == null; i++) {
         Thread.sleep(50);
         for (Window window : Window.getWindows()) {
            if (window instanceof JDialog && window.isShowing()) {
               dialog = (JDialog) window;
            }
         }
      }
      find(dialog.getContentPane(), JTextField.class, new ArrayList<>()).get(2).setText("ab\\u12");
      find(dialog.getContentPane(), JButton.class, new ArrayList<>()).get(0).doClick();
      assertTrue(connect.get(5, TimeUnit.SECONDS));
      assertEquals("ab\\u12", opened.getProperties().get("answerback"));
   }

   @Test
   public void copiesTheSelectedText() throws Exception {
      show("\u001b[2;3HHello world", 1, "Hello");
      double cellWidth = panel.getFontMetrics(panel.myDefaultFont).charWidth('M');
      double cellHeight = panel.getFontMetrics(panel.myDefaultFont).getHeight();
      int y = (int) (1.5 * cellHeight);
      MouseEvent press = new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, 0,
         (int) (2.5 * cellWidth), y, 1, false);
      MouseEvent drag = new MouseEvent(panel, MouseEvent.MOUSE_DRAGGED, 0, 0,
         (int) (6.5 * cellWidth), y, 1, false);
      for (MouseListener listener : panel.getMouseListeners()) {
         listener.mousePressed(press);
      }
      for (MouseMotionListener listener : panel.getMouseMotionListeners()) {
         listener.mouseDragged(drag);
      }
      panel.copy();
      assertEquals("Hello\n",
         panel.getToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
   }

   @Test
   public void pasteTypesLineEndsAndTabsAsKeys() throws Exception {
      panel.getToolkit().getSystemClipboard().setContents(
         new StringSelection("a\r\nb\tc\u0001d\ne"), null);
      panel.paste();
      assertEquals("a\rb\tcd\re", host.read(8));
   }

   @Test
   public void attributesPaintInTheirColours() throws Exception {
      show("\u001b[31;44mA\u001b[0;7mB\u001b[0;8mC\u001b[0m", 0, "AB");
      BufferedImage image = paint(panel.getWidth(), panel.getHeight());
      panel.paintComponent(image.getGraphics());
      int cell = panel.getFontMetrics(panel.myDefaultFont).charWidth('M');
      int height = panel.getFontMetrics(panel.myDefaultFont).getHeight();
      assertEquals("blue background", new Color(0, 0, 238).getRGB(),
         image.getRGB(1, 1));
      assertTrue("red text", hasColor(image, 0, cell, height, new Color(205, 0, 0)));
      assertEquals("reverse: green background", new Color(0, 205, 0).getRGB(),
         image.getRGB(cell + 1, 1));
      assertFalse("concealed", hasColor(image, 2 * cell, 3 * cell, height, new Color(0, 205, 0)));
   }

   @Test
   public void printsTheScreenFittedToThePage() throws Exception {
      show("X".repeat(80), 0, "XXXX");
      BufferedImage page = paint(400, 500);
      panel.printScreen(page.getGraphics(), new Dimension(400, 500));
      int right = 0;
      for (int x = 0; x < 400; x++) {
         if (hasColor(page, x, x + 1, 500, Color.black)) {
            right = x;
         }
      }
      assertTrue("the row spans the page: " + right, right > 300 && right < 400);
   }
}
