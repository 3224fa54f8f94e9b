package com.talrorel.telnet;

import com.talrorel.AbstractConduit;
import com.talrorel.AbstractModel;
import com.talrorel.CharacterSet;
import com.talrorel.Key;
import com.talrorel.util.ByteBuffer;
import com.talrorel.util.TalrorelException;
import com.talrorel.util.TalrorelProperties;
import com.talrorel.util.Loggable;
import com.talrorel.util.Logger;
import com.talrorel.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

// A model representing a VT100-style terminal-mode screen session.
public final class TerminalScreen extends AbstractModel {

  // Whether the function keys have been mapped.
  private boolean keysMapped;

  // The current answerback string.
  private String answerback;

  // Whether Enter sends CR LF instead of CR only.
  private boolean newlineFlag;

  // Whether the standard keypad mode is set.
  private boolean standardKeypad;

  // Whether the cursor auto-wraps.
  private boolean autowrap;

  // The key strings sent by all pressed keys.
  private String[] keyStrings = new String[Key.MAX_ID];

  // The received but unprocessed text from the host.
  private StringBuffer receivedText = new StringBuffer(16);

  // The buffers for accumulating the received command parameters.
  private ArrayList paramBuffers = new ArrayList();

  // The current command parameter index.
  private int paramIndex;

  // The corresponding attributes of each screen cell.
  private TextAttributes cellMarks;

  // The currently supported character sets.
  private CharacterSet[] charsets =
      new CharacterSet[] {new Ascii(), new AsciiPound(),
                                  new VtCharset()};

  // The two selectable codepage character sets.
  private int[] codepages = new int[2];

  // The tab stop indicators at each column.
  private boolean[] tabStops;

  // The states of the LEDs.
  private boolean[] ledStates;

  // The current selected codepage.
  private int codepageIndex;

  // The current parser state.
  private int parserState;

  // The character set at each screen cell.
  private int[] cellCharsets;

  // The boundaries for the scroll region.
  private int regionTop, regionBottom;

  // The saved cursor position.
  private int savedCursor;

  // The saved codepage.
  private int savedCodepage;

  // The receive timeouts for the main block and the trailing text.
  private int mainTimeout, trailingTimeout;

  // The number of columns.
  private int columns = 80;

  // Sets the number of columns and reallocates the screen buffers.
  public void setColumns(int columns) {
    if (columns != this.columns) {
      this.columns = columns;
      // The screen, per-cell charset and tab stop arrays are sized from the new width, so they are
      // replaced together; old contents are discarded rather than copied.
      screen = new byte[getColumns() * getRows()];
      cellCharsets = new int[getColumns() * getRows()];
      tabStops = new boolean[getColumns()];
      cellMarks = new TextAttributes(this);
      // The scroll region is held as cell offsets, so it is reset to the whole new screen.
      regionTop = 0;
      regionBottom = screen.length;
    }
  }

  // Returns the number of columns (usually 80).
  @Override
  public int getColumns() {
    // A width of 80 defers to the base class, so the base row and column values govern the default
    // layout; any other width is reported as stored here.
    if (columns == 80) {
      return super.getColumns();
    } else {
      return columns;
    }
  }

  // Returns the number of rows.
  @Override
  public int getRows() {
    // In origin mode the row count ends at the bottom of the scroll region; regionBottom is a cell
    // offset, so with 80 columns and regionBottom 1920 this gives 24 rows.
    if (originMode) {
      return regionBottom / getColumns();
    } else {
      return super.getRows();
    }
  }

  // Returns the full (non-scroll-region) number of rows.
  public int getScreenRows() {
    return super.getRows();
  }

  // Constructor. Initializes the parser.
  public TerminalScreen(TalrorelProperties properties, Loggable logger)
      throws TalrorelException {
    super(properties, logger);

    // Product name.
    properties.set("talrorel.product", "VT");

    // Product version.
    properties.set("talrorel.version", "2.1.1");

    keyStrings[Key.RESET_ID] = "";
    keyStrings[Key.TAB_ID] = "\t";
    keyStrings[Key.DELETE_ID] = "\u007f";
    keyStrings[Key.BACKSPACE_ID] = "\b";
    keyStrings[Key.ESCAPE_ID] = "\u001b";
    keyStrings[Key.PAGE_UP_ID] = "\u001b[5~";
    keyStrings[Key.PAGE_DOWN_ID] = "\u001b[6~";

    // Timeouts are read once here, so later property changes do not affect this model.
    mainTimeout = properties.getTimeout("mainTextReceiveTimeout", 1000);

    trailingTimeout = properties
        .getTimeout("trailingTextReceiveTimeout", 10);

    // The parser tables are static and shared by every instance; only the first construction fills
    // them.
    initTables(properties);
  }

  // Opens the conduit and resets the model.
  public void open(String hostName) throws TalrorelException {
    logger.watch("Opening model");

    String className =
        properties.get("talrorel.conduit.class", conduitClassName()).trim();

    try {
      // The conduit class may be overridden by property.
      Class clas = Class.forName(className);

      // The conduit class is loaded by name.
      conduit = (AbstractConduit) clas.newInstance();
    } catch (Exception ex) {
      throw new TalrorelException(ex);
    }

    conduit.setProperties(properties);
    conduit.setLogger(logger);

    properties.set("talrorel.host", hostName);
    conduit.open();

    // reset() reads conduit.isExtended(), so the conduit must be open before it runs.
    reset();

    extended = conduit.isExtended();
  }

  // Clears the command buffer.
  void clearParams() {
    // The parameter buffers are emptied but kept, so later sequences reuse them without
    // reallocating.
    for (Iterator i = paramBuffers.iterator(); i.hasNext();) {
      ((StringBuffer) i.next()).setLength(0);
    }

    paramIndex = 0;
  }

  // Applies the default code page and other starting conditions.
  @Override
  protected void reset() {
    String terminal = properties.get("talrorel.terminal", "")
        .toUpperCase();

    // Function keys are mapped once per model; later resets keep the first mapping even if the
    // terminal property changes.
    if (!keysMapped) {
      // Map the function keys for the terminal type.
      if (conduit.isExtended()) {
        keyStrings[Key.PF1_ID] = "\u001b[M";
        keyStrings[Key.PF2_ID] = "\u001b[N";
        keyStrings[Key.PF3_ID] = "\u001b[O";
        keyStrings[Key.PF4_ID] = "\u001b[P";
        keyStrings[Key.PF5_ID] = "\u001b[Q";
        keyStrings[Key.PF6_ID] = "\u001b[R";
        keyStrings[Key.PF7_ID] = "\u001b[S";
        keyStrings[Key.PF8_ID] = "\u001b[T";
        keyStrings[Key.PF9_ID] = "\u001b[U";
        keyStrings[Key.PF10_ID] = "\u001b[V";
        keyStrings[Key.PF11_ID] = "\u001b[W";
        keyStrings[Key.PF12_ID] = "\u001b[X";
      } else if (terminal.equals("XTERM")) {
        keyStrings[Key.PF1_ID] = "\u001b[11~";
        keyStrings[Key.PF2_ID] = "\u001b[12~";
        keyStrings[Key.PF3_ID] = "\u001b[13~";
        keyStrings[Key.PF4_ID] = "\u001b[14~";
        keyStrings[Key.PF5_ID] = "\u001b[15~";
        keyStrings[Key.PF6_ID] = "\u001b[17~";
        keyStrings[Key.PF7_ID] = "\u001b[18~";
        keyStrings[Key.PF8_ID] = "\u001b[19~";
        keyStrings[Key.PF9_ID] = "\u001b[20~";
        keyStrings[Key.PF10_ID] = "\u001b[21~";
        keyStrings[Key.PF11_ID] = "\u001b[23~";
        keyStrings[Key.PF12_ID] = "\u001b[24~";
      } else {
        keyStrings[Key.PF1_ID] = "\u001bOP";
        keyStrings[Key.PF2_ID] = "\u001bOQ";
        keyStrings[Key.PF3_ID] = "\u001bOR";
        keyStrings[Key.PF4_ID] = "\u001bOS";
        keyStrings[Key.PF5_ID] = "\u001b[15~";
        keyStrings[Key.PF6_ID] = "\u001b[17~";
        keyStrings[Key.PF7_ID] = "\u001b[18~";
        keyStrings[Key.PF8_ID] = "\u001b[19~";
        keyStrings[Key.PF9_ID] = "\u001b[20~";
        keyStrings[Key.PF10_ID] = "\u001b[21~";
        keyStrings[Key.PF11_ID] = "\u001b[23~";
        keyStrings[Key.PF12_ID] = "\u001b[24~";
        keyStrings[Key.PF13_ID] = "\u001b[25~";
        keyStrings[Key.PF14_ID] = "\u001b[26~";
        keyStrings[Key.PF15_ID] = "\u001b[28~";
        keyStrings[Key.PF16_ID] = "\u001b[29~";
        keyStrings[Key.PF17_ID] = "\u001b[31~";
        keyStrings[Key.PF18_ID] = "\u001b[32~";
        keyStrings[Key.PF19_ID] = "\u001b[33~";
        keyStrings[Key.PF20_ID] = "\u001b[34~";
        keyStrings[Key.PF21_ID] = "\u001b[35~";
        keyStrings[Key.PF22_ID] = "\u001b[36~";
        keyStrings[Key.PF23_ID] = "\u001b[37~";
        keyStrings[Key.PF24_ID] = "\u001b[38~";
      }

      keysMapped = true;
    }

    // Default code pages.
    codepages[0] = 0;

    codepages[1] = 1;

    // codepageIndex holds a charset index (0 to 2), not a slot number; selectCodepage translates a
    // slot into one.
    codepageIndex = codepages[0];

    answerback = properties.get("answerback", "");
    logField("Answerback", answerback);

    // Width and origin mode are reset before the buffers are sized, so getColumns and getRows
    // report the full default screen.
    columns = 80;
    originMode = false;

    screen = new byte[getColumns() * getRows()];
    cellCharsets = new int[getColumns() * getRows()];
    tabStops = new boolean[getColumns()];
    receivedText.setLength(0);
    clearParams();
    parserState = 0;

    // The scroll region starts at the top.
    regionTop = 0;

    // regionBottom is an exclusive cell offset, so the default region covers the whole screen.
    regionBottom = screen.length;

    savedCursor = 0;
    savedCodepage = codepages[0];

    // Set default tab stops.
    for (int col = 0, columns = getColumns(); col < columns; col++) {
      // Default stops fall every eight columns starting at column 0, so an 80-column line gets
      // stops at 0, 8, ..., 72.
      if (col % 8 == 0) {
        tabStops[col] = true;
      }
    }

    ledStates = new boolean[4];

    autowrap = properties.getBoolean("autowrap", true);
    // Must run before setStandardKeypad so that the keypad return copies the Enter string just
    // chosen.
    setNewlineMode(properties.getBoolean("newlineMode", true));

    setStandardKeypad(true);
    setStandardArrows(true);
    cellMarks = new TextAttributes(this);
    keyboardLocked = false;

    // The base reset runs last, after this class's buffers and key strings are in place.
    super.reset();
  }

  // Sets the newline mode.
  final void setNewlineMode(boolean mode) {
    logger.watch("Newline mode=" + mode);

    // A true mode means Enter sends CR alone and isNewlineMode then reports false; the flag is the
    // inverse of the argument.
    if (mode) {
      // Enter sends CR only.
      keyStrings[Key.ENTER_ID] = "\r";
      newlineFlag = false;
    } else {
      keyStrings[Key.ENTER_ID] = "\r\n";
      newlineFlag = true;
    }

    // In standard keypad mode the keypad return mirrors Enter, so it is refreshed whenever the
    // newline mode changes.
    if (standardKeypad) {
      keyStrings[Key.KEYPAD_RETURN_ID] = keyStrings[Key.ENTER_ID];
    }
  }

  // Sets the standard keypad key strings.
  final void setStandardKeypad(boolean flag) {
    logger.watch("Standard keypad=" + flag);

    standardKeypad = flag;

    if (flag) {
      // An empty string marks a key sendKey translates into a literal character instead of an
      // escape sequence.
      keyStrings[Key.KEYPAD_0_ID] = "";
      keyStrings[Key.KEYPAD_1_ID] = "";
      keyStrings[Key.KEYPAD_2_ID] = "";
      keyStrings[Key.KEYPAD_3_ID] = "";
      keyStrings[Key.KEYPAD_4_ID] = "";
      keyStrings[Key.KEYPAD_5_ID] = "";
      keyStrings[Key.KEYPAD_6_ID] = "";
      keyStrings[Key.KEYPAD_7_ID] = "";
      keyStrings[Key.KEYPAD_8_ID] = "";
      keyStrings[Key.KEYPAD_9_ID] = "";
      keyStrings[Key.KEYPAD_HYPHEN_ID] = "";
      keyStrings[Key.KEYPAD_COMMA_ID] = "";
      keyStrings[Key.KEYPAD_PERIOD_ID] = "";

      // The keypad return key sends what Enter sends.
      keyStrings[Key.KEYPAD_RETURN_ID] = keyStrings[Key.ENTER_ID];
    } else {
      keyStrings[Key.KEYPAD_0_ID] = "\u001bOp";
      keyStrings[Key.KEYPAD_1_ID] = "\u001bOq";
      keyStrings[Key.KEYPAD_2_ID] = "\u001bOr";
      keyStrings[Key.KEYPAD_3_ID] = "\u001bOs";
      keyStrings[Key.KEYPAD_4_ID] = "\u001bOt";
      keyStrings[Key.KEYPAD_5_ID] = "\u001bOu";
      keyStrings[Key.KEYPAD_6_ID] = "\u001bOv";
      keyStrings[Key.KEYPAD_7_ID] = "\u001bOw";
      keyStrings[Key.KEYPAD_8_ID] = "\u001bOx";
      keyStrings[Key.KEYPAD_9_ID] = "\u001bOy";
      keyStrings[Key.KEYPAD_HYPHEN_ID] = "\u001bOm";
      keyStrings[Key.KEYPAD_COMMA_ID] = "\u001bOl";
      keyStrings[Key.KEYPAD_PERIOD_ID] = "\u001bOn";
      keyStrings[Key.KEYPAD_RETURN_ID] = "\u001bOM";
    }
  }

  // Sets the standard arrow keys.
  final void setStandardArrows(boolean flag) {
    logger.watch("Standard arrows=" + flag);

    if (flag) {
      keyStrings[Key.UP_ARROW_ID] = "\u001b[A";
      keyStrings[Key.DOWN_ARROW_ID] = "\u001b[B";
      keyStrings[Key.RIGHT_ARROW_ID] = "\u001b[C";
      keyStrings[Key.LEFT_ARROW_ID] = "\u001b[D";
    } else {
      keyStrings[Key.UP_ARROW_ID] = "\u001bOA";
      keyStrings[Key.DOWN_ARROW_ID] = "\u001bOB";
      keyStrings[Key.RIGHT_ARROW_ID] = "\u001bOC";
      keyStrings[Key.LEFT_ARROW_ID] = "\u001bOD";
    }
  }

  // Dumps the current screen to the log.
  @Override
  protected void dumpScreen(String title) throws TalrorelException {
    if (logger.isWatchEnabled()) {
      StringBuffer line = new StringBuffer(screen.length);
      int columns = getColumns();

      synchronized (line) {
        line.append(title);
        line.append(Logger.NL);

        // lineStart tracks the first cell of the current row, so a line break follows every
        // columns-th cell.
        for (int lineStart = 0, i = 0; i < screen.length; i++) {
          boolean hidden = cellMarks.isHiddenAt(i);

          // The cursor cell is drawn as '^' and hides whatever character is there.
          if (i == cursor) {
            line.append('^');
          } else if (hidden) {
            line.append(' ');
          } else if (screen[i] == 0) {
            line.append(' ');
          } else {
            line.append(charsets[cellCharsets[i]].decode(screen[i]));
          }

          // This is the last cell for a line.
          if (i == lineStart + columns - 1) {
            line.append(Logger.NL);
            lineStart += columns;
          }
        }
      }

      logger.watch(line.toString());
    }
  }

  // The class name of the default conduit.
  @Override
  protected String conduitClassName() {
    String result = "com.talrorel.telnet.ConduitVt";

    if (properties.getBoolean("talrorel.ssl", false)) {
      result = "com.talrorel.telnet.SslConduitVt";
    }

    return result;
  }

  // Returns true if the key has no key string.
  @Override
  protected boolean isUnmapped(Key key) {
    // Ids beyond the table or with no string count as unmapped; an empty string still counts as
    // mapped.
    if (key.getId() < keyStrings.length) {
      if (keyStrings[key.getId()] != null) {
        return false;
      }
    }

    return true;
  }

  // Returns true for the reset key.
  @Override
  protected boolean isResetKey(Key key) throws TalrorelException {
    if (key.getId() == Key.RESET_ID) {
      return true;
    }

    return false;
  }

  // Receives the host response up to the stop text, then clears the cell marks.
  private synchronized void sendAndReceive(String stopText)
                                     throws TalrorelException {
    // Receive the terminal responses.
    receive(mainTimeout, trailingTimeout, stopText);

    // Cell marks are cleared after every receive, so they only reflect changes from the latest
    // exchange.
    clearCellMarksOnly();
  }

  // Sends a key.
  @Override
  protected void sendKey(Key key) throws TalrorelException {
    int id = key.getId();
    String keyString = keyStrings[id];

    if (keyString == null) {
      return;
    }

    boolean skipReceive;
    String sendText = keyString;

    // Empty key strings are sent as a local character (or a break for PF5) and never wait for a
    // host response.
    if (keyString.equals("")) {
      if (id == Key.PF5_ID) {
        conduit.sendBreak();
      } else if (id == Key.KEYPAD_COMMA_ID) {
        sendText = ",";
      } else if (id == Key.KEYPAD_HYPHEN_ID) {
        sendText = "-";
      } else if (id == Key.KEYPAD_PERIOD_ID) {
        sendText = ".";
      } else {
        // Keypad digits map to '0' + offset from KEYPAD_0_ID, so KEYPAD_7 sends '7'; this relies
        // on the digit ids being consecutive.
        sendText = new String(new char[] {
            (char) (48 + (id - Key.KEYPAD_0_ID))});
      }

      skipReceive = true;
    } else if ((id == Key.BACKSPACE_ID || id == Key.DELETE_ID)
               && cursor > 0 && !cellMarks.isModifiedAt(cursor - 1)) {
      skipReceive = true;
    } else {
      skipReceive = key.isWaitKey();
    }

    if (!sendText.equals("")) {
      sendText(sendText);
    }

    if (!skipReceive) {
      sendAndReceive(null);
    }
  }

  // Logs a field.
  private void logField(String prefix, String text) {
    if (logger.isWatchEnabled()) {
      StringBuffer line = new StringBuffer(prefix);
      char[] chars = text.toCharArray();

      synchronized (line) {
        line.append(": ");

        for (int i = 0; i < chars.length; i++) {
          // Only the low byte of each char is examined, so characters above 0xFF are logged by
          // their low byte.
          int cp = chars[i] & 0xff;

          if (cp == 27) {
            line.append("ESC");
          } else if (cp == 0) {
            // Ignore NUL.
          } else if (cp < 32 || cp > 126) {
            line.append(Util.toHex((byte) chars[i]));
          } else {
            line.append(chars[i]);
          }
        }

        line.append(",pos=" + cursor);
        logger.watch(line.toString());
      }
    }
  }

  // Applies the newly received data.
  @Override
  protected int receive(int mainTimeout, int trailingTimeout,
                        String terminationText)
                        throws TalrorelException {
    int totalCount = 0, recvCount;
    StringBuffer terminationBuffer = new StringBuffer(16);
    EscapeSequence action;
    int cp;
    char c;
    boolean looping = false;
    long lastRead = 0;

    while (true) {
      // The trailing timeout is reduced by elapsed time below; once negative the loop stops even
      // if data keeps arriving.
      if (trailingTimeout < 0) {
        break;
      }

      if (!Util.isEmpty(terminationText)) {
        // terminationBuffer holds everything decoded in this call, so the stop text may span
        // several conduit reads.
        if (terminationBuffer.toString().indexOf(terminationText) != -1) {
          break;
        }
      }

      // Read the data from the conduit.
      ByteBuffer received = conduit.receive(looping ? trailingTimeout : mainTimeout);

      // Update the screen according to the received data.
      recvCount = received.getLength();
      totalCount += recvCount;

      for (int i = 0; i < recvCount; i++) {
        cp = received.get() & 0xff;
        // Each byte is decoded with the codepage active at that moment, so a charset switch
        // mid-buffer affects only later bytes.
        c = charsets[codepageIndex].decode((byte) cp);
        receivedText.append(c);
        terminationBuffer.append(c);
        action = actions[parserState][cp];

        // A true return means the action finished a command, so the raw text and parameters are
        // cleared for the next one.
        if (action.execute(this, c)) {
          if (cp != 0) {
            if (cp < 32 || cp > 126) {
              if (action.toString() == null) {
                logger.watch("Received " + Util.toHex((byte) cp));
              } else {
                if (logger.isWatchEnabled()) {
                  StringBuffer line = new StringBuffer("Received ");

                  synchronized (line) {
                    line.append(action);
                    line.append(",");
                    line.append(Util.toHex((byte) cp));
                    line.append(",pos=" + cursor);
                    logger.watch(line.toString());
                  }
                }
              }
            } else {
              // Maybe multi-char sequence.
              if (parserState != 0) {
                logField("Received", receivedText.toString());
              }
            }
          }

          // Reset command.
          receivedText.setLength(0);
          clearParams();
        }

        // The state moves after the action runs, so the action sees the state in which the byte
        // arrived.
        parserState = nextState[parserState][cp];
      }

      // We'll effectively loop until we stopped receiving data.
      if (trailingTimeout < 0 || recvCount <= 0) {
        break;
      }

      if (looping) {
        // Elapsed time is measured from the previous read, so each pass subtracts the time it took;
        // e.g. with 10 ms and reads 4 ms and 8 ms after the first, the budget goes to 6, then 2.
        long now = new Date().getTime();
        trailingTimeout -= now - lastRead;
        lastRead = now;
      } else {
        lastRead = new Date().getTime();
        looping = true;
      }
    }

    return totalCount;
  }

  // Reads the given number of characters starting at a position.
  @Override
  protected char[] readChars(int startPosition, int length)
                             throws TalrorelException {
    char[] result = new char[length];

    if (length == 0) {
      return result;
    }

    for (int position = startPosition, j = 0; j < length; j++) {
      // Hidden and empty cells read as spaces, matching what dumpScreen shows.
      if (cellMarks.isHiddenAt(position)) {
        result[j] = ' ';
      } else if (screen[position] == 0) {
        result[j] = ' ';
      } else {
        result[j] = charsets[cellCharsets[position]].decode(
            screen[position]);
      }

      // Reading past the last cell wraps to the first, so a read may span the end of the screen.
      if (++position == screen.length) {
        position = 0;
      }
    }

    return result;
  }

  // Sends the given text to the host.
  private synchronized void sendText(String text)
                             throws TalrorelException {
    byte[] bytes = charsets[codepageIndex].encodeString(text);
    ByteBuffer msg = new ByteBuffer(bytes.length);
    msg.append(bytes);
    conduit.send(msg);
  }

  // Sends the given text and receives the response.
  @Override
  protected void typeText(String text)
                          throws TalrorelException {
    // Text containing any mapped key string is refused; special keys must go through sendKey, not
    // typed text.
    for (int i = 0; i < keyStrings.length; i++) {
      if (!Util.isEmpty(keyStrings[i])) {
        if (text.indexOf(keyStrings[i]) != -1) {
          throw new TalrorelException(8,
              Key.find(i) + " key found in text");
        }
      }
    }

    sendText(text);

    // Intensity tracking is enabled only while the typed text is being echoed and received.
    cellMarks.clearIntensity(true);
    sendAndReceive(text);
    cellMarks.clearIntensity(false);
  }

  // Returns the attributes of the given cell.
  @Override
  public int getCellState(int[] results)
                          throws TalrorelException {
    clearRefresh();
    return cellMarks.getCellAttrs(results[0]);
  }

  // Returns the LED state for the given index.
  public boolean isLedOn(int index) {
    return ledStates[index];
  }

  // Sets the LED state for the given index.
  void setLed(int index, boolean onFlag) throws TalrorelException {
    // Only indexes 0 to 3 are valid; reset allocates four LEDs.
    if (index < 0 || index >= ledStates.length) {
      throw new TalrorelException(2,
                            "Invalid LED index " + index);
    }

    ledStates[index] = onFlag;
  }

  // Scrolls one line up.
  private void scrollUp() {
    int columns = getColumns();

    // Shifts the region up one row; regionBottom is exclusive, so with 80 columns and region 0 to
    // 1920, 1840 cells move.
    System.arraycopy(screen, regionTop + columns, screen, regionTop,
        regionBottom - regionTop - columns);

    Arrays.fill(screen, regionBottom - columns, regionBottom,
                (byte) 0);

    System.arraycopy(cellCharsets, regionTop + columns,
                     cellCharsets, regionTop,
        regionBottom - regionTop - columns);

    // Blanked rows take the charset in slot 0, not the current one.
    Arrays.fill(cellCharsets, regionBottom - columns, regionBottom,
                codepages[0]);

    cellMarks.deleteCells(regionTop, regionBottom);
  }

  // Scrolls one line down.
  private void scrollDown() {
    int columns = getColumns();

    System.arraycopy(screen, regionTop, screen, regionTop + columns,
        regionBottom - regionTop - columns);

    Arrays.fill(screen, regionTop, regionTop + columns,
                (byte) 0);

    System.arraycopy(cellCharsets, regionTop,
                     cellCharsets, regionTop + columns,
        regionBottom - regionTop - columns);

    Arrays.fill(cellCharsets, regionTop, regionTop + columns,
                codepages[0]);

    cellMarks.insertCells(regionTop, regionBottom);
  }

  // Sets the cursor to the given position.
  void setCursorPosition(int row, int column)
                         throws TalrorelException {
    int columns = getColumns();
    int rows = getScreenRows();

    if (row < 0) {
      logger.watch("Invalid row " + row);
      row = 0;
    }

    // Rows are clamped to the full screen height, ignoring the scroll region and origin mode.
    if (row >= rows) {
      logger.watch("Invalid row " + row);
      row = rows - 1;
    }

    if (column < 0) {
      logger.watch("Invalid column " + column);
      column = 0;
    }

    if (column >= columns) {
      logger.watch("Invalid column " + column);
      column = columns - 1;
    }

    cursorChangeCount += 1L;

    cursor = row * columns + column;

    if (cursor < 0) {
      cursor = 0;
    } else if (cursor >= columns * rows) {
      cursor = columns * rows - 1;
    }
  }

  // Moves the cursor a relative number of rows and columns.
  void moveCursor(int rows, int columns, boolean scrollUp)
                  throws TalrorelException {
    int cols = getColumns();
    int numRows = getRows();

    // Relative moves larger than one full screen in either direction are rejected rather than
    // clamped.
    if (rows < -numRows || rows > numRows) {
      throw new TalrorelException(
          2, "Invalid row " + rows);
    }

    if (columns < -cols || columns > cols) {
      throw new TalrorelException(
          2, "Invalid column " + columns);
    }

    cursorChangeCount += 1L;
    int from = cursor;
    cursor += rows * cols + columns;

    if (cursor < 0) {
      // A move above the top row keeps the column on the top row.
      cursor = Math.floorMod(cursor, cols);

      if (scrollUp) {
        scrollDown();
      }
    } else if (cursor < regionTop && from >= regionTop) {
      cursor = regionTop + (cursor % cols);

      if (scrollUp) {
        scrollDown();
      }
    } else if (!autowrap && rows == 0 && columns == 1 && cursor % cols == 0) {
      --cursor;
    } else if (cursor >= cols * numRows) {
      // Stay on the last row.
      cursor = (numRows - 1) * cols + (cursor % cols);

      if (scrollUp) {
        scrollUp();
      }
    } else if (cursor / cols == regionBottom / cols && from < regionBottom) {
      cursor = regionBottom - cols + (cursor % cols);

      if (scrollUp) {
        scrollUp();
      }
    }
  }

  // Writes the received text to the screen at the cursor.
  void writeReceived() throws TalrorelException {
    int cp;
    byte[] received;
    byte b;

    try {
      // Codepage 2 is the VT charset and has its own encoder; the others map chars one to one
      // through ISO-8859-1.
      if (codepageIndex == 2) {
        received = VtCharset.encode(receivedText.toString().toCharArray());
      } else {
        received = receivedText.toString().getBytes("ISO-8859-1");
      }

      for (int i = 0; i < received.length; i++) {
        cp = received[i] & 0xff;
        int position = cursor;

        // In origin mode the cursor is relative to the region top, so writes land offset by
        // regionTop.
        if (originMode) {
          position += regionTop;
        }

        if (position < 0 || position >= screen.length) {
          throw new TalrorelException(2,
              "Invalid cursor position " + position);
        }

        // Control bytes and bytes 127 and above are stored as 0, which reads back as a space.
        b = cp >= ' ' && (cp & 0xff) < 127 ? received[i] : (byte) 0;
        screen[position] = b;
        cellCharsets[position] = codepageIndex;
        cellMarks.setCellAttrs(position);
        // Each character advances the cursor with scrolling enabled, so writing past the last row
        // scrolls.
        moveCursor(0, 1, true);
      }

      bytesCount += received.length;
    } catch (Exception ex) {
      throw new TalrorelException(7,
          "Error decoding " + receivedText.toString(), ex);
    }
  }

  // Appends a character to the current command parameter.
  void appendParam(char c) {
    // Buffers are added up to the current index, so an empty parameter before it gets one too.
    while (paramBuffers.size() <= paramIndex) {
      paramBuffers.add(new StringBuffer());
    }

    ((StringBuffer) paramBuffers.get(paramIndex)).append(c);
  }

  // Begins the next command parameter.
  void nextParam() {
    ++paramIndex;
  }

  // Returns the current command parameter index.
  int getParamIndex() {
    return paramIndex;
  }

  // Returns the given command parameter.
  int getParam(int i, int defaultValue)
               throws TalrorelException {
    if (paramBuffers.size() <= i) {
      return defaultValue;
    }

    String param = ((StringBuffer) paramBuffers.get(i)).toString();

    if (param.equals("")) {
      return defaultValue;
    }

    int result;

    try {
      result = Integer.parseInt(param);

      // Negative values are rejected; values below the default are raised to it, so a 0 with
      // default 1 becomes 1.
      if (result < 0) {
        throw new NumberFormatException(param);
      }
    } catch (NumberFormatException ex) {
      throw new TalrorelException(ex);
    }

    if (result < defaultValue) {
      result = defaultValue;
    }

    return result;
  }

  // Applies the given mark to the cell attributes.
  void markCells(int mark) {
    cellMarks.applySgr(mark);
  }

  // Resets the current cell attributes.
  void clearMarks(int ignoredPosition) {
    cellMarks.resetAttrs();
  }

  // Clears the given range of cells.
  void clearScreenRange(int start, int end)
                        throws TalrorelException {
    if (start < 0 || start > end) {
      throw new TalrorelException(
          2, "Invalid clear screen start " + start);
    }

    // end is exclusive and may equal screen.length, so clearing to the end of the screen is
    // allowed.
    if (end < 0 || end < start || end > screen.length) {
      throw new TalrorelException(
          2, "Invalid clear screen end " + end);
    }

    Arrays.fill(screen, start, end,
        (byte) 0);

    Arrays.fill(cellCharsets, start, end, 0);
    cellMarks.clearRange(start, end);
  }

  // Selects the given codepage 8-bit character set.
  void selectCodepage(int slot)
                      throws TalrorelException {
    if (slot < 0 || slot >= codepages.length) {
      throw new TalrorelException(2,
          "Invalid codepage index " + slot);
    }

    // The slot is translated through codepages, so later setCodepage calls on that slot change
    // what is active.
    this.codepageIndex = codepages[slot];
  }

  // Sends the answerback.
  void sendAnswerback() throws TalrorelException {
    logger.watch("Sending answerback");
    sendText(answerback);
  }

  // Logs the given text to the session log.
  void logText(String text) {
    logger.watch(text);
  }

  // Updates the change count and byte count.
  void incrementCounters() {
    ++changeCount;
    ++bytesCount;
  }

  // Sets the given codepage.
  void setCodepage(int slot, int value)
                   throws TalrorelException {
    if (slot < 0 || slot >= codepages.length) {
      throw new TalrorelException(2,
          "Invalid codepage index " + slot);
    }

    if (value < 0 || value >= charsets.length) {
      throw new TalrorelException(2,
          "Invalid codepage " + value);
    }

    // If the slot being replaced is the active one, the active charset switches to the new value
    // right away.
    if (this.codepageIndex == codepages[slot]) {
      this.codepageIndex = value;
    }

    codepages[slot] = value;
  }

  // Saves the cursor position.
  void saveCursor(boolean applyAttrs) {
    savedCursor = cursor;
    savedCodepage = codepageIndex;

    if (applyAttrs) {
      cellMarks.saveAttrs();
    }
  }

  // Restores the previously saved cursor position.
  void restoreCursor(boolean applyAttrs) {
    cursor = savedCursor;
    codepageIndex = savedCodepage;

    if (applyAttrs) {
      cellMarks.restoreAttrs();
    }
  }

  // Returns whether Enter sends a line feed after the carriage return.
  boolean isNewlineMode() {
    return newlineFlag;
  }

  // Sets whether the cursor auto-wraps.
  void setAutowrap(boolean flag) {
    autowrap = flag;
  }

  // Whether the origin mode is set.
  private boolean originMode;

  // Sets whether the origin mode is set.
  final void setOriginMode(boolean flag) {
    originMode = flag;
  }

  // Sends the device attributes.
  void sendDeviceAttributes()
                            throws TalrorelException {
    String defaultValue = "1;2";

    // Extended conduits report a different default device attribute; a talrorel.da property
    // overrides either.
    if (extended) {
      defaultValue = "6";
    }

    String da = properties.get("talrorel.da", defaultValue);

    sendText("\u001b[?" + da + "c");
  }

  // Sends the status report 'No malfunction'.
  void sendStatusReport() throws TalrorelException {
    sendText("\u001b[0n");
  }

  // Sends the x-y position of the cursor.
  void sendCursorReport() throws TalrorelException {
    int columns = getColumns();
    // Rows and columns are reported one-based; offset 165 on 80 columns reports row 3, column 6.
    int row = (cursor / columns) + 1;
    int column = (cursor % columns) + 1;

    sendText("\u001b[" + row + ";" + column + "R");
  }

  // Sets the line range for the subsequent scroll operations.
  final void setScrollRegion(int topLine, int bottomLine)
                             throws TalrorelException {
    // Arguments are one-based lines; they are converted to zero-based rows and the bottom made
    // exclusive before storing as cell offsets.
    --topLine;
    // Validation uses the full screen rows, so the current origin mode does not shrink the allowed
    // range.
    int numRows = super.getRows();

    if (topLine < 0 || topLine > numRows || topLine >= bottomLine) {
      throw new TalrorelException(
          2, "Invalid begin region " + topLine);
    }

    --bottomLine;

    if (bottomLine < 0 || bottomLine <= topLine || bottomLine >= numRows) {
      throw new TalrorelException(
          2, "Invalid end region " + bottomLine);
    }

    ++bottomLine;

    int columns = getColumns();
    regionTop = topLine * columns;

    regionBottom = bottomLine * columns;

    // The cursor always moves to the home position.
    setCursorPosition(0, 0);
  }

  // Sets whether the current column has a tab stop.
  final void setTabStop(boolean flag) {
    tabStops[cursor % getColumns()] = flag;
  }

  // Clears all tab stops.
  void clearTabStops() {
    tabStops = new boolean[getColumns()];
  }

  // Moves the cursor to the next tab stop on the line.
  void nextTabStop() {
    // Searches only to the right on the current line; with no later stop the cursor stays put.
    for (int i = cursor % getColumns() + 1, columns = getColumns(); i < columns; i++) {
      if (tabStops[i]) {
        cursor = (cursor / columns) * columns + i;
        break;
      }
    }
  }

  // Parser state map. 2 dim table of [last state][character]
  private static final int[][] nextState = new int[10][256];

  // Action map. 2 dim table of [last state][character]
  private static final EscapeSequence[][] actions =
    new EscapeSequence[nextState.length][nextState[0].length];

  // Whether we've already initialized the tables.
  private static boolean initialized;

  // Initializes the parser tables.
  private static synchronized void initTables(TalrorelProperties properties)
                                       throws TalrorelException {
    // The flag and the tables are static, so the lock is on the class.
    if (initialized) {
      return;
    }

    for (int i = 0; i < nextState.length; i++) {
      for (int j = 0; j < nextState[0].length; j++) {
        // Every cell starts with a default action so no lookup in receive can hit null.
        actions[i][j] = EscapeSequence.lookup("");
      }
    }

    for (int state = 0; state < nextState.length; state++) {
      // Other control chars.
      for (int i = 0; i < 32; i++) {
        actions[state][i] = EscapeSequence.lookup(null);
        nextState[state][i] = state;
      }

      // DEL is ignored.
      actions[state][127] = EscapeSequence.lookup(null);
      nextState[state][127] = state;

      // Display other chars.
      for (int i = 128; i <= 255; i++) {
        actions[state][i] = EscapeSequence.lookup("");
        nextState[state][i] = state;
      }

      // The 7-bit control characters.
      actions[state][0x05] = EscapeSequence.lookup("ENQ");
      actions[state][0x07] = EscapeSequence.lookup("BEL");
      actions[state][0x08] = EscapeSequence.lookup("BS");
      actions[state][0x09] = EscapeSequence.lookup("HT");
      actions[state][0x0a] = EscapeSequence.lookup("LF");
      actions[state][0x0b] = EscapeSequence.lookup("LF");
      actions[state][0x0c] = EscapeSequence.lookup("LF");
      actions[state][0x0d] = EscapeSequence.lookup("CR");
      actions[state][0x0e] = EscapeSequence.lookup("SI|SO");
      actions[state][0x0f] = EscapeSequence.lookup("SI|SO");

      // Abort sequence.
      for (int i = 0x18; i <= 0x18; i++) {
        actions[state][i] = EscapeSequence.lookup(null);
        // Both abort characters return the parser to the ground state from any sequence.
        nextState[state][i] = 0;
      }

      for (int i = 0x1a; i <= 0x1a; i++) {
        actions[state][i] = EscapeSequence.lookup(null);
        nextState[state][i] = 0;
      }

      // Escape starts a sequence.
      actions[state][0x1B] = EscapeSequence.lookup("SKIP");
      nextState[state][0x1B] = 1;

      // The 8-bit control characters.
      actions[state][0x84] = EscapeSequence.lookup("ESCD|E|M");
      actions[state][0x85] = EscapeSequence.lookup("ESCD|E|M");
      actions[state][0x88] = EscapeSequence.lookup("ESCH");
      actions[state][0x89] = EscapeSequence.lookup("HT");
      actions[state][0x8d] = EscapeSequence.lookup("ESCD|E|M");

      actions[state][0x9b] = EscapeSequence.lookup("SKIP");
      nextState[state][0x9b] = 2;
    }

    // Escape followed by left bracket.
    actions[1][0x5b] = EscapeSequence.lookup("SKIP");
    nextState[1][0x5b] = 2;

    // Escape, then open paren.
    actions[1][0x28] = EscapeSequence.lookup("SKIP");
    nextState[1][0x28] = 4;

    // Escape, then close paren.
    actions[1][0x29] = EscapeSequence.lookup("SKIP");
    nextState[1][0x29] = 5;

    // Escape, then hash character.
    actions[1][0x23] = EscapeSequence.lookup("SKIP");
    nextState[1][0x23] = 8;

    actions[1][0x44] = EscapeSequence.lookup("ESCD|E|M");
    nextState[1][0x44] = 0;

    actions[1][0x45] = EscapeSequence.lookup("ESCD|E|M");
    nextState[1][0x45] = 0;

    actions[1][0x4d] = EscapeSequence.lookup("ESCD|E|M");
    nextState[1][0x4d] = 0;

    // Escape, then equals.
    actions[1][0x3d] = EscapeSequence.lookup("ESC=|>");
    nextState[1][0x3d] = 0;

    // Escape, then greater than.
    actions[1][0x3e] = EscapeSequence.lookup("ESC=|>");
    nextState[1][0x3e] = 0;

    // Escape, then N.
    actions[1][0x4e] = EscapeSequence.lookup(null);
    nextState[1][0x4e] = 0;

    // Escape, then O.
    actions[1][0x4f] = EscapeSequence.lookup(null);
    nextState[1][0x4f] = 0;

    // Escape, then 7.
    actions[1][0x37] = EscapeSequence.lookup("ESC7|8|[s|u");
    nextState[1][0x37] = 0;

    // Escape, then 8.
    actions[1][0x38] = EscapeSequence.lookup("ESC7|8|[s|u");
    nextState[1][0x38] = 0;

    // Escape, then c.
    actions[1][0x63] = EscapeSequence.lookup("ESCc|[y");
    nextState[1][0x63] = 0;

    // Escape, then Z.
    actions[1][0x5a] = EscapeSequence.lookup("ESCZ|[c|n");
    nextState[1][0x5a] = 0;

    // Escape, then Z.
    actions[1][0x5a] = EscapeSequence.lookup("ESCZ|[c|n");
    nextState[1][0x5a] = 0;

    // Escape, then H.
    actions[1][0x48] = EscapeSequence.lookup("ESCH");
    nextState[1][0x48] = 0;

    // Escape, then P.
    actions[1][0x50] = EscapeSequence.lookup("SKIP");
    nextState[1][0x50] = 9;

    // Other final characters end the sequence.
    for (char c = ' '; c <= '~'; c++) {
      actions[2][c] = EscapeSequence.lookup(null);
      nextState[2][c] = 0;
    }

    // We have params.
    for (char c = '0'; c <= '9'; c++) {
      actions[2][c] = EscapeSequence.lookup("NUMBER");
      nextState[2][c] = 2;
    }

    // Param separator.
    actions[2][0x3b] = EscapeSequence.lookup("INCREMENT");
    nextState[2][0x3b] = 2;

    // params then H.
    actions[2][0x48] = EscapeSequence.lookup("ESC[H|f");
    nextState[2][0x48] = 0;

    // params then f.
    actions[2][0x66] = EscapeSequence.lookup("ESC[H|f");
    nextState[2][0x66] = 0;

    // params then A, B, C, D.
    actions[2][0x41] = EscapeSequence.lookup("ESC[A|B|C|D");
    nextState[2][0x41] = 0;

    actions[2][0x42] = EscapeSequence.lookup("ESC[A|B|C|D");
    nextState[2][0x42] = 0;

    actions[2][0x43] = EscapeSequence.lookup("ESC[A|B|C|D");
    nextState[2][0x43] = 0;

    actions[2][0x44] = EscapeSequence.lookup("ESC[A|B|C|D");
    nextState[2][0x44] = 0;

    // params then m.
    actions[2][0x6d] = EscapeSequence.lookup("ESC[m");
    nextState[2][0x6d] = 0;

    // params then q.
    actions[2][0x71] = EscapeSequence.lookup("ESC[q");
    nextState[2][0x71] = 0;

    // params then J.
    actions[2][0x4a] = EscapeSequence.lookup("ESC[J");
    nextState[2][0x4a] = 0;

    // params then K.
    actions[2][0x4b] = EscapeSequence.lookup("ESC[K");
    nextState[2][0x4b] = 0;

    // params then l.
    actions[2][0x6c] = EscapeSequence.lookup("ESC[?l|h");
    nextState[2][0x6c] = 0;

    // params then h.
    actions[2][0x68] = EscapeSequence.lookup("ESC[?l|h");
    nextState[2][0x68] = 0;

    // params then s.
    actions[2][0x73] = EscapeSequence.lookup("ESC7|8|[s|u");
    nextState[2][0x73] = 0;

    // params then u.
    actions[2][0x75] = EscapeSequence.lookup("ESC7|8|[s|u");
    nextState[2][0x75] = 0;

    // params then c.
    actions[2][0x63] = EscapeSequence.lookup("ESCZ|[c|n");
    nextState[2][0x63] = 0;

    // params then n.
    actions[2][0x6e] = EscapeSequence.lookup("ESCZ|[c|n");
    nextState[2][0x6e] = 0;

    // params then i.
    actions[2][0x69] = EscapeSequence.lookup(null);
    nextState[2][0x69] = 0;

    // params then I.
    actions[2][0x49] = EscapeSequence.lookup(null);
    nextState[2][0x49] = 0;

    // params then p.
    actions[2][0x70] = EscapeSequence.lookup(null);
    nextState[2][0x70] = 0;

    // params then y.
    actions[2][0x79] = EscapeSequence.lookup("ESCc|[y");
    nextState[2][0x79] = 0;

    // params then r.
    actions[2][0x72] = EscapeSequence.lookup("ESC[r");
    nextState[2][0x72] = 0;

    // params then g.
    actions[2][0x67] = EscapeSequence.lookup("ESC[g");
    nextState[2][0x67] = 0;

    // Parameter =.
    actions[2][0x3d] = EscapeSequence.lookup(null);
    nextState[2][0x3d] = 2;

    // Parameter #.
    actions[2][0x23] = EscapeSequence.lookup(null);
    nextState[2][0x23] = 2;

    // Params then G.
    actions[2][0x47] = EscapeSequence.lookup("ESC[#G|d");
    nextState[2][0x47] = 0;

    // Params then d.
    actions[2][0x64] = EscapeSequence.lookup("ESC[#G|d");
    nextState[2][0x64] = 0;

    // Option sequence.
    actions[2][0x3f] = EscapeSequence.lookup("SKIP");
    nextState[2][0x3f] = 3;

    // String sequence.
    actions[2][0x22] = EscapeSequence.lookup("SKIP");
    nextState[2][0x22] = 6;

    // params then L.
    actions[2][0x4c] = EscapeSequence.lookup(null);
    nextState[2][0x4c] = 0;

    // params then M.
    actions[2][0x4d] = EscapeSequence.lookup(null);
    nextState[2][0x4d] = 0;

    // Params then P.
    actions[2][0x50] = EscapeSequence.lookup(null);
    nextState[2][0x50] = 0;

    // params then @.
    actions[2][0x40] = EscapeSequence.lookup(null);
    nextState[2][0x40] = 0;

    // Process mode sequence.
    for (char c = '0'; c <= '9'; c++) {
      actions[3][c] = EscapeSequence.lookup("NUMBER");
      nextState[3][c] = 3;
    }

    // l - reset
    actions[3][0x6c] = EscapeSequence.lookup("ESC[?l|h");
    nextState[3][0x6c] = 0;

    // h - set
    actions[3][0x68] = EscapeSequence.lookup("ESC[?l|h");
    nextState[3][0x68] = 0;

    // State 4 - G0 character set.
    // Accept A, B or 0 as the final choice.
    actions[4][0x41] = EscapeSequence.lookup("ESC(A|B|0");
    nextState[4][0x41] = 0;
    actions[4][0x42] = EscapeSequence.lookup("ESC(A|B|0");
    nextState[4][0x42] = 0;
    actions[4][0x30] = EscapeSequence.lookup("ESC(A|B|0");
    nextState[4][0x30] = 0;

    // State 5 - G1 character set.
    // Accept A, B or 0 as the final choice.
    actions[5][0x41] = EscapeSequence.lookup("ESC)A|B|0");
    nextState[5][0x41] = 0;
    actions[5][0x42] = EscapeSequence.lookup("ESC)A|B|0");
    nextState[5][0x42] = 0;
    actions[5][0x30] = EscapeSequence.lookup("ESC)A|B|0");
    nextState[5][0x30] = 0;

    // State 6 - string sequence.
    // Accept everything up until the terminating double quote.
    for (char c = ' '; c <= '~'; c++) {
      actions[6][c] = EscapeSequence.lookup(null);
      nextState[6][c] = 6;
    }

    actions[6][0x22] = EscapeSequence.lookup("SKIP");
    nextState[6][0x22] = 7;

    // State 7 - string sequence.
    // Accept the p that follows the double quote.
    actions[7][0x70] = EscapeSequence.lookup(null);
    nextState[7][0x70] = 0;

    // State 8 - escape and hash, then a digit.
    for (char c = '0'; c <= '9'; c++) {
      actions[8][c] = EscapeSequence.lookup(null);
      nextState[8][c] = 0;
    }

    // State 9 - skip everything until a backslash.
    for (int i = 0; i < 256; i++) {
      // State 9 swallows every byte, control bytes included, until a backslash.
      actions[9][i] = EscapeSequence.lookup("SKIP");
      nextState[9][i] = 9;
    }

    // Backslash ends the sequence.
    actions[9][0x5c] = EscapeSequence.lookup(null);
    nextState[9][0x5c] = 0;

    // Optional marker action for a configured state and character.
    int breakState = properties.getCardinal("talrorel.modelState", nextState.length);
    char breakChar = properties.get("talrorel.modelChar", " ").charAt(0);

    if (breakState < nextState.length) {
      actions[breakState][breakChar] = EscapeSequence.lookup("HERE");
    }

    // Verify that the tables have no null elements left
    for (int i = 0; i < actions.length; i++) {
      for (int j = 0; j < actions[0].length; j++) {
        if (actions[i][j] == null) {
          // A null entry would fail later in receive, so construction fails instead.
          throw new TalrorelException(2, "Init error");
        }
      }
    }

    initialized = true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized void setCursor(int position)
          throws TalrorelException {
    clearRefresh();
    if (keyboardLocked) {
      throw new TalrorelException(10,
              "Keyboard is locked");
    }

    if (position < 0 || position >= screen.length) {
      throw new IllegalArgumentException("Invalid cursor position: " + position);
    }

    // The host cursor is moved with arrow keys, one per row then one per column, before the local
    // cursor is updated.
    if (position != cursor) {
      int newRow = position / getColumns();
      int newColumn = position % getColumns();
      int oldRow = cursor / getColumns();
      int oldColumn = cursor % getColumns();

      String keys = "";

      if (newRow < oldRow) {
        for (int i = 0, amt = oldRow - newRow; i < amt; i++) {
          keys += keyStrings[Key.UP_ARROW_ID];
        }
      } else if (newRow > oldRow) {
        for (int i = 0, amt = newRow - oldRow; i < amt; i++) {
          keys += keyStrings[Key.DOWN_ARROW_ID];
        }
      }

      if (newColumn < oldColumn) {
        for (int i = 0, amt = oldColumn - newColumn; i < amt; i++) {
          keys += keyStrings[Key.LEFT_ARROW_ID];
        }
      } else if (newColumn > oldColumn) {
        for (int i = 0, amt = newColumn - oldColumn; i < amt; i++) {
          keys += keyStrings[Key.RIGHT_ARROW_ID];
        }
      }

      sendText(keys);

      cellMarks.clearIntensity(true);
      sendAndReceive(null);
      cellMarks.clearIntensity(false);

      // The cursor is set to the target after the host response, overriding wherever the received
      // output left it.
      cursor = position;
    }
  }

}
