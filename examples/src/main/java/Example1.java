/*
 * Drives a terminal session named example1 through a menu, a keyword search for "java" and a
 * results screen, printing the result rows to standard output. Each step writes input, waits using
 * timeouts and a tag named by properties, then checks a fixed row for a marker text held in a
 * property. If the marker is missing it logs a fatal message and returns. main calls open,
 * getJavaTitles and close in that order.
 */
import com.talrorel.Key;
import com.talrorel.SessionVt;
import com.talrorel.util.TalrorelException;
import com.talrorel.util.TalrorelProperties;
import com.talrorel.util.Loggable;

public class Example1 extends SessionVt {

  /**
   * Field initializers run after super("example1") returns, so these getters act on the session
   * the superclass constructor has already built.
   */
  private TalrorelProperties props = getProperties();
  private Loggable logger = getLoggable();

  private Example1() throws TalrorelException {
    super("example1");
  }

  protected boolean logon() throws TalrorelException {
    waitForChange("logon.mainTimeout.seconds",
        "logon.trailingTimeout", "logon.tag");
    // Logon succeeds only when row 2 contains the logon.id text somewhere in it.
    boolean success = readRow(2).indexOf(props.get("logon.id")) != -1;
    if (!success) {
      logger.fatal("Not main screen");
    }
    return success;
  }

  protected void logoff() throws TalrorelException {

    writeKey(Key.ENTER);
    writeKey(Key.ENTER);

    waitForChange("logoff.mainTimeout.seconds",
        "logoff.trailingTimeout");

    writeProperty("logoff1.entry");
    writeKey(Key.ENTER);

    waitForChange("logoff.mainTimeout.seconds",
        "logoff.trailingTimeout", "logoff1.tag");
    // The second logoff entry is written only if row 0 shows the menu marker again.
    if (readRow(0).indexOf(props.get("menu.id")) != -1) {
      writeProperty("logoff2.entry");
    }

  }

  private void getJavaTitles() throws TalrorelException {

    writeAfterLabel("main");
    writeKey(Key.ENTER);

    waitForChange("menu.mainTimeout.seconds",
        "menu.trailingTimeout", "menu.tag");

    if (readRow(0).indexOf(props.get("menu.id")) == -1) {
      logger.fatal("Not menu screen");
      return;
    }

    writeProperty("menu.entry");
    writeKey(Key.ENTER);

    waitForChange("keyword.mainTimeout.seconds",
        "keyword.trailingTimeout", "keyword.tag");

    if (readRow(21).indexOf(props.get("keyword.id")) == -1) {
      logger.fatal("Not keyword screen");
      return;
    }

    writeString("java");
    writeKey(Key.ENTER);

    // Waits at least once, then keeps waiting while row 0 still holds the working.tag text.
    do {
      waitForChange("working.mainTimeout.seconds",
          "working.trailingTimeout");
    } while (readRow(0).indexOf(props.get("working.tag")) != -1);

    writeKey(Key.ENTER);

    waitForChange("data.mainTimeout.seconds",
        "data.trailingTimeout", "data.tag");

    if (readRow(23).indexOf(props.get("data.id")) == -1) {
      logger.fatal("Not data screen");
      return;
    }

    int row;

    String[] screen = readScreen();
    // Prints from row 2 down to the row before the first one holding data.end.id, or to the last
    // row; with the marker on row 20, rows 2 to 19 print.
    for (row = 2; row < screen.length && screen[row].indexOf(props
        .get("data.end.id")) == -1; row++) {
      System.out.println(screen[row]);
    }

  }

  private static void printExceptions(TalrorelException e) {
    System.err.println(e);
    if (e.hasException()) {
      System.err.println(e.getException());
    }
  }

  public static void main(String[] args) {

    Example1 example = null;

    try {
      example = new Example1();
      example.open();
      example.getJavaTitles();
      example.close();
    } catch (TalrorelException e) {
      printExceptions(e);
      if (example != null) {
        example.abort();
      }
    }

    // Exits only when the window property is true; a constructor that throws leaves example null,
    // so both abort and exit are skipped.
    if (example != null && example.props.getBoolean("window", false)) {
      System.exit(0);
    }

  }

}
