package com.talrorel.ui;

import com.talrorel.AbstractModel;
import com.talrorel.AbstractSession;
import com.talrorel.Key;
import com.talrorel.util.TalrorelException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * The emulator's screen: paints a copy of the session's screen taken under the model's lock, polls
 * the host while connected, and sends keys, typed and pasted text. Every session call runs on one
 * thread of its own, never on the Swing thread. Subclasses give the key map and the colours.
 */
public abstract class AbstractPanel extends JPanel {

  private static final float DEFAULT_FONT_SIZE = 14;
  private static final float MIN_FONT_SIZE = 6;
  private static final Color CLOSED_COLOR = Color.gray;

  /**
   * The screen font; Exit saves its size, which the next start reads back.
   */
  Font myDefaultFont;
  private Font boldFont;
  private int cellWidth, cellHeight, ascent;

  private final AbstractSwing frame;
  private final AbstractSession session;
  private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(
      task -> {
        Thread thread = new Thread(task, "Talrorel panel");
        thread.setDaemon(true);
        return thread;
      });

  /**
   * The polling task now running; stopUpdates clears it and an older task ends when it sees so.
   */
  private volatile Runnable poller;
  private volatile Screen screen;
  private volatile boolean closed;

  /**
   * The selection's fixed and moving corners in cells; null when nothing is selected.
   */
  private Point anchor, corner;

  /**
   * A keypad key sends itself when pressed; the character it then types is left out.
   */
  private char pressedChar = KeyEvent.CHAR_UNDEFINED;

  /**
   * What the panel shows: the screen's rows, each cell's attributes and the cursor index, -1 for
   * none.
   */
  private static final class Screen {
    final String[] lines;
    final short[] attrs;
    final int cursor;

    Screen(final String[] lines, final short[] attrs, final int cursor) {
      this.lines = lines;
      this.attrs = attrs;
      this.cursor = cursor;
    }

    int columns() {
      return attrs.length / lines.length;
    }
  }

  /**
   * A session call made on the panel's thread.
   */
  private interface Call {
    void run() throws TalrorelException;
  }

  protected AbstractPanel(final AbstractSwing frame) {
    this.frame = frame;
    session = frame.getSession();
    setBackground(Color.black);
    setFocusable(true);
    // Tab goes to the host, not to the next component.
    setFocusTraversalKeysEnabled(false);

    AbstractModel model = session.getModel();
    String[] lines = new String[model.getRows()];
    Arrays.fill(lines, " ".repeat(model.getColumns()));
    short[] attrs = new short[lines.length * model.getColumns()];
    Arrays.fill(attrs, (short) 3);
    screen = new Screen(lines, attrs, -1);

    setScreenFont(new Font(Font.MONOSPACED, Font.PLAIN, 1).deriveFont(readFontSize()));
    setPreferredSize(new Dimension(model.getColumns() * cellWidth, lines.length * cellHeight));

    addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(final ComponentEvent event) {
        fitFont();
      }
    });
    addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(final KeyEvent event) {
        AbstractPanel.this.keyPressed(event);
      }

      @Override
      public void keyTyped(final KeyEvent event) {
        AbstractPanel.this.keyTyped(event);
      }
    });
    MouseAdapter mouse = new MouseAdapter() {
      @Override
      public void mousePressed(final MouseEvent event) {
        requestFocusInWindow();
        anchor = toCell(event.getPoint());
        corner = null;
        repaint();
      }

      @Override
      public void mouseDragged(final MouseEvent event) {
        corner = toCell(event.getPoint());
        repaint();
      }
    };
    addMouseListener(mouse);
    addMouseMotionListener(mouse);
  }

  /**
   * The keys of the PC keyboard that send terminal keys, in the order the Keyboard Mapping dialog
   * lists them.
   */
  abstract LinkedHashMap<KeyStroke, Key> getKeyMap();

  /**
   * The colour numbered 0-7 (black, red, green, yellow, blue, magenta, cyan, white), brighter for
   * bold text.
   */
  protected abstract Color getColor(int index, boolean bold);

  /**
   * The size saved by Exit in ~/.talrorel.emulator.cfg, else the default.
   */
  private static float readFontSize() {
    File file = new File(System.getProperty("user.home"), ".talrorel.emulator.cfg");
    try (BufferedReader in = new BufferedReader(new FileReader(file))) {
      return Math.max(MIN_FONT_SIZE, Float.parseFloat(in.readLine().trim()));
    } catch (Exception e) {
      return DEFAULT_FONT_SIZE;
    }
  }

  private void setScreenFont(final Font font) {
    myDefaultFont = font;
    boldFont = font.deriveFont(Font.BOLD);
    FontMetrics metrics = getFontMetrics(font);
    cellWidth = metrics.charWidth('M');
    cellHeight = metrics.getHeight();
    ascent = metrics.getAscent();
  }

  /**
   * The largest whole size of the font at which the screen fits width by height.
   */
  private Font fit(final Font font, final int width, final int height) {
    Screen s = screen;
    int cols = s.columns();
    FontMetrics metrics = getFontMetrics(font);
    float size = (float) Math.floor(font.getSize2D() * Math.min(
        (float) width / (cols * metrics.charWidth('M')),
        (float) height / (s.lines.length * metrics.getHeight())));
    Font fitted = font.deriveFont(Math.max(MIN_FONT_SIZE, size));
    // Metrics do not scale exactly with the size, so step down until it fits.
    while (size > MIN_FONT_SIZE) {
      metrics = getFontMetrics(fitted);
      if (cols * metrics.charWidth('M') <= width && s.lines.length * metrics.getHeight() <= height) {
        break;
      }
      fitted = font.deriveFont(--size);
    }
    return fitted;
  }

  private void fitFont() {
    if (getWidth() > 0 && getHeight() > 0) {
      setScreenFont(fit(myDefaultFont, getWidth(), getHeight()));
      repaint();
    }
  }

  protected JComponent createPane() {
    return this;
  }

  /**
   * Takes a copy of the session's screen and shows it.
   */
  private void takeScreen() throws TalrorelException {
    AbstractModel model = session.getModel();
    Screen s;
    synchronized (model) {
      String[] lines = session.readScreen();
      short[] attrs = new short[lines.length * model.getColumns()];
      int[] cell = new int[1];
      for (cell[0] = 0; cell[0] < attrs.length; ++cell[0]) {
        attrs[cell[0]] = (short) model.getCellState(cell);
      }
      s = new Screen(lines, attrs, model.getCursorIndex());
      model.clearRefresh();
    }
    boolean resized = s.attrs.length != screen.attrs.length || s.lines.length != screen.lines.length;
    screen = s;
    if (resized) {
      SwingUtilities.invokeLater(this::fitFont);
    }
    int cols = s.columns();
    frame.setCursor(s.cursor / cols, s.cursor % cols);
    repaint();
  }

  /**
   * Shows the session's screen when it changed since it was last shown, or always when forced.
   */
  void update(final boolean force) throws TalrorelException {
    if (force || session.getModel().isRefresh()) {
      takeScreen();
    }
  }

  /**
   * Shows the opened session and polls the host every getSpeed() ms until stopUpdates.
   */
  void connect() throws TalrorelException {
    closed = false;
    anchor = corner = null;
    takeScreen();
    SwingUtilities.invokeLater(this::requestFocusInWindow);
    Runnable task = new Runnable() {
      public void run() {
        if (poller != this) {
          return;
        }
        try {
          if (!frame.isPaused()) {
            update(session.waitForChange(0, 10));
          }
        } catch (TalrorelException e) {
          if (poller == this) {
            processException(e);
          }
          return;
        }
        if (poller == this) {
          executor.schedule(this, frame.getSpeed(), TimeUnit.MILLISECONDS);
        }
      }
    };
    poller = task;
    executor.execute(task);
  }

  void stopUpdates() {
    poller = null;
  }

  void disconnect() {
    close();
  }

  /**
   * Stops polling and shows the screen greyed, without a cursor.
   */
  void close() {
    stopUpdates();
    closed = true;
    repaint();
  }

  private void showError(final TalrorelException e) {
    frame.notify(1, frame.getProductName() + " Error", String.valueOf(e.getMessage()));
  }

  /**
   * Tells the user. While connected the connection is lost: with talrorel.autoReconnect the
   * session opens again with the same settings, else the frame disconnects.
   */
  void processException(final TalrorelException e) {
    showError(e);
    if (!frame.isConnected()) {
      return;
    }
    stopUpdates();
    if (session.getProperties().getBoolean("talrorel.autoReconnect", false)) {
      try {
        session.abort();
        session.open();
        frame.reconnect();
        return;
      } catch (TalrorelException ex) {
        showError(ex);
      }
    }
    frame.disconnect();
  }

  /**
   * Runs the call on the panel's thread while the user's window is connected; a failure (an
   * unmapped key, a locked keyboard) is told to the user, and a lost connection shows at the next
   * poll.
   */
  private void send(final Call call) {
    if (frame.isInteractive() && frame.isConnected()) {
      executor.execute(() -> {
        try {
          call.run();
        } catch (TalrorelException e) {
          showError(e);
        }
      });
    }
  }

  private void keyPressed(final KeyEvent event) {
    Key key = getKeyMap().get(KeyStroke.getKeyStrokeForEvent(event));
    if (key == null) {
      return;
    }
    if (key == Key.ENTER && event.getKeyLocation() == KeyEvent.KEY_LOCATION_NUMPAD) {
      key = Key.KEYPAD_RETURN;
    }
    pressedChar = event.getKeyChar();
    event.consume();
    final Key sent = key;
    send(() -> session.writeKey(sent));
  }

  private void keyTyped(final KeyEvent event) {
    char c = event.getKeyChar();
    if (c == pressedChar) {
      pressedChar = KeyEvent.CHAR_UNDEFINED;
    } else if (c >= ' ' && c != 127 && c != KeyEvent.CHAR_UNDEFINED
        // Ctrl and Alt together are AltGr (so on Windows): its characters are sent.
        && event.isAltDown() == event.isControlDown() && !event.isMetaDown()) {
      send(() -> session.writeString(String.valueOf(c)));
    }
  }

  /**
   * Copies the selected rectangle of the screen to the clipboard, a line per row.
   */
  void copy() {
    Screen s = screen;
    if (anchor == null || corner == null) {
      return;
    }
    StringBuilder text = new StringBuilder();
    for (int row = Math.min(anchor.y, corner.y); row <= Math.max(anchor.y, corner.y); ++row) {
      String line = s.lines[row].substring(Math.min(anchor.x, corner.x),
          Math.max(anchor.x, corner.x) + 1);
      text.append(line.stripTrailing()).append('\n');
    }
    getToolkit().getSystemClipboard().setContents(new StringSelection(text.toString()), frame);
  }

  /**
   * Types the clipboard's text at the cursor: a line end as Enter, a tab as Tab; other control
   * characters are left out.
   */
  void paste() {
    final String text;
    try {
      text = (String) getToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    } catch (Exception e) {
      return;
    }
    send(() -> {
      StringBuilder part = new StringBuilder();
      for (int i = 0; i < text.length(); ++i) {
        char c = text.charAt(i);
        Key key = c == '\r' || c == '\n' ? Key.ENTER : c == '\t' ? Key.TAB : null;
        if (key != null || c < ' ' || c == 127) {
          if (part.length() > 0) {
            session.writeString(part.toString());
            part.setLength(0);
          }
          // A \r\n pair is one line end.
          if (key != null && !(c == '\n' && i > 0 && text.charAt(i - 1) == '\r')) {
            session.writeKey(key);
          }
        } else {
          part.append(c);
        }
      }
      if (part.length() > 0) {
        session.writeString(part.toString());
      }
    });
  }

  /**
   * Prints the screen's text in black, fitted to the page.
   */
  void printScreen(final Graphics g, final Dimension page) {
    Screen s = screen;
    Font font = fit(myDefaultFont, page.width, page.height);
    FontMetrics metrics = getFontMetrics(font);
    g.setFont(font);
    g.setColor(Color.black);
    for (int row = 0; row < s.lines.length; ++row) {
      g.drawString(s.lines[row], 0, metrics.getAscent() + row * metrics.getHeight());
    }
  }

  private Point toCell(final Point point) {
    Screen s = screen;
    int cols = s.columns();
    return new Point(Math.max(0, Math.min(cols - 1, point.x / cellWidth)),
        Math.max(0, Math.min(s.lines.length - 1, point.y / cellHeight)));
  }

  private boolean isSelected(final int row, final int col) {
    Point a = anchor, c = corner;
    return a != null && c != null && row >= Math.min(a.y, c.y) && row <= Math.max(a.y, c.y)
        && col >= Math.min(a.x, c.x) && col <= Math.max(a.x, c.x);
  }

  /**
   * Paints the screen; with a null g (once the frame shows) it paints with the panel's own
   * graphics.
   */
  @Override
  protected void paintComponent(final Graphics g) {
    if (g == null) {
      Graphics own = getGraphics();
      if (own != null) {
        paintComponent(own);
        own.dispose();
      }
      return;
    }
    Screen s = screen;
    g.setColor(Color.black);
    g.fillRect(0, 0, getWidth(), getHeight());
    int cols = s.columns();
    for (int i = 0; i < s.attrs.length; ++i) {
      int row = i / cols, col = i % cols, x = col * cellWidth, y = row * cellHeight;
      short attrs = s.attrs[i];
      boolean bold = (attrs & 0x10) != 0;
      // No colour bits: the default green on black.
      int fg = (attrs & 0xFF00) == 0 ? 2 : (attrs >> 12) & 7;
      int bg = (attrs >> 8) & 7;
      if (((attrs & 0x80) != 0) ^ (i == s.cursor && !closed) ^ isSelected(row, col)) {
        int swap = fg;
        fg = bg;
        bg = swap;
      }
      if (bg != 0) {
        g.setColor(closed ? CLOSED_COLOR : getColor(bg, false));
        g.fillRect(x, y, cellWidth, cellHeight);
      }
      char c = col < s.lines[row].length() ? s.lines[row].charAt(col) : ' ';
      if (CellAttributes.isHidden(attrs) || (c == ' ' && (attrs & 0x20) == 0)) {
        continue;
      }
      g.setColor(closed ? (bg != 0 ? Color.black : CLOSED_COLOR) : getColor(fg, bold));
      g.setFont(bold ? boldFont : myDefaultFont);
      g.drawString(String.valueOf(c), x, y + ascent);
      if ((attrs & 0x20) != 0) {
        g.drawLine(x, y + ascent + 1, x + cellWidth - 1, y + ascent + 1);
      }
    }
  }
}
