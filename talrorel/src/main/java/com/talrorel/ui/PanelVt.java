/*
 * Supplies the VT terminal's keyboard and colour tables to the panel code. A static block fills
 * one key map, shared by every instance, from Swing keystrokes to terminal keys. getColor picks
 * from two eight-entry palettes by index and boldness.
 */
package com.talrorel.ui;

import com.talrorel.Key;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.LinkedHashMap;

import javax.swing.KeyStroke;

/**
 * The VT screen: VT keys on the PC keyboard and the eight ANSI colours.
 */
public class PanelVt extends AbstractPanel {

  /**
   * Keyed by key code plus modifiers, so F1 and Shift+F1 are separate entries; insertion order is
   * kept.
   */
  private static final LinkedHashMap<KeyStroke, Key> KEY_MAP = new LinkedHashMap<>();

  private static final Color[] COLORS = {Color.black, new Color(205, 0, 0), new Color(0, 205, 0),
      new Color(205, 205, 0), new Color(0, 0, 238), new Color(205, 0, 205), new Color(0, 205, 205),
      new Color(229, 229, 229)};
  /**
   * Same index order as COLORS in brighter shades, except that index 0 is grey, not black.
   */
  private static final Color[] BOLD_COLORS = {new Color(127, 127, 127), Color.red, Color.green,
      Color.yellow, new Color(92, 92, 255), Color.magenta, Color.cyan, Color.white};

  static {
    map(KeyEvent.VK_ENTER, 0, Key.ENTER);
    map(KeyEvent.VK_BACK_SPACE, 0, Key.BACKSPACE);
    map(KeyEvent.VK_TAB, 0, Key.TAB);
    map(KeyEvent.VK_DELETE, 0, Key.DELETE);
    map(KeyEvent.VK_ESCAPE, 0, Key.ESCAPE);
    map(KeyEvent.VK_PAGE_UP, 0, Key.PAGE_UP);
    map(KeyEvent.VK_PAGE_DOWN, 0, Key.PAGE_DOWN);
    map(KeyEvent.VK_UP, 0, Key.UP_ARROW);
    map(KeyEvent.VK_DOWN, 0, Key.DOWN_ARROW);
    map(KeyEvent.VK_LEFT, 0, Key.LEFT_ARROW);
    map(KeyEvent.VK_RIGHT, 0, Key.RIGHT_ARROW);
    // F1-F12 give PF1-PF12, with Shift PF13-PF24.
    for (int i = 0; i < 12; ++i) {
      // Relies on consecutive key ids: F3 gives find(PF1_ID + 2), which is PF3.
      map(KeyEvent.VK_F1 + i, 0, Key.find(Key.PF1_ID + i));
    }
    for (int i = 0; i < 12; ++i) {
      // Shift+F2, for example, gives PF13_ID + 1, which is PF14.
      map(KeyEvent.VK_F1 + i, InputEvent.SHIFT_DOWN_MASK, Key.find(Key.PF13_ID + i));
    }
    for (int i = 0; i < 10; ++i) {
      map(KeyEvent.VK_NUMPAD0 + i, 0, Key.find(Key.KEYPAD_0_ID + i));
    }
    map(KeyEvent.VK_SUBTRACT, 0, Key.KEYPAD_HYPHEN);
    map(KeyEvent.VK_ADD, 0, Key.KEYPAD_COMMA);
    map(KeyEvent.VK_DECIMAL, 0, Key.KEYPAD_PERIOD);
  }

  private static void map(final int keyCode, final int modifiers, final Key key) {
    KEY_MAP.put(KeyStroke.getKeyStroke(keyCode, modifiers), key);
  }

  public PanelVt(final SwingVt frame) {
    super(frame);
  }

  /**
   * Hands out the shared map itself, so a change made through it reaches every panel.
   */
  LinkedHashMap<KeyStroke, Key> getKeyMap() {
    return KEY_MAP;
  }

  /**
   * index must lie in 0 to 7; any other value throws ArrayIndexOutOfBoundsException.
   */
  protected Color getColor(final int index, final boolean bold) {
    return bold ? BOLD_COLORS[index] : COLORS[index];
  }
}
