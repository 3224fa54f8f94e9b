/*
 * Runs the same menu, keyword and data walk as a session named example2, driven by screen
 * positions. Screen checks go through waitForPositionProperty, given property names for the
 * expected position and the timeouts. Input goes through writePosition at places named by
 * properties. A failed check logs a fatal message and returns, after which main still calls close.
 * Result rows come from a row range held in properties.
 */
import com.talrorel.Key;
import com.talrorel.SessionVt;
import com.talrorel.util.TalrorelException;
import com.talrorel.util.TalrorelProperties;
import com.talrorel.util.Loggable;

public class Example2 extends SessionVt {

  private TalrorelProperties props = getProperties();
  private Loggable logger = getLoggable();

  private Example2() throws TalrorelException {
    super("example2");
  }

  protected boolean logon() throws TalrorelException {
    // The returned boolean is the whole logon result; nothing else on the screen is checked.
    boolean success = waitForPositionProperty("logon.wait",
        "logon.mainTimeout.seconds", "logon.trailingTimeout");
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

    writePosition("logoff.entry");
    writeKey(Key.ENTER);

    if (waitForPositionProperty("menu.wait",
        "logoff.mainTimeout.seconds",
        "logoff.trailingTimeout")) {
      // Writes the menu.entry.endValue text at the menu.entry position only when the menu screen
      // comes back.
      writePosition("menu.entry", props.get("menu.entry.endValue"));
    }

  }

  private void getJavaTitles() throws TalrorelException {

    writePosition("main.entry");
    writeKey(Key.ENTER);

    if (!waitForPositionProperty("menu.wait",
        "menu.mainTimeout.seconds",
        "menu.trailingTimeout")) {
      logger.fatal("Not menu screen");
      return;
    }

    writePosition("menu.entry");
    writeKey(Key.ENTER);

    if (!waitForPositionProperty(
        "keyword.wait",
        "keyword.mainTimeout.seconds",
        "keyword.trailingTimeout")) {
      logger.fatal("Not keyword screen");
      return;
    }

    writePosition("keyword.entry", "java");
    writeKey(Key.ENTER);

    if (!waitForPositionProperty("data.wait",
        "data.mainTimeout.seconds",
        "data.trailingTimeout")) {
      logger.fatal("Not data screen");
      return;
    }

    // The row range is half-open: data.begin 3 and data.end 21 print rows 3 to 20, each read
    // across the full width from column 0; an end not above the begin prints nothing.
    int row = props.getCardinal("data.begin");
    int endRow = props.getCardinal("data.end");

    for (; row < endRow; row++) {
      System.out.println(readPosition(row, 0, getWidth()));
    }

  }

  private static void printExceptions(TalrorelException e) {
    System.err.println(e);
    if (e.hasException()) {
      System.err.println(e.getException());
    }
  }

  public static void main(String[] args) {

    Example2 example = null;

    try {
      example = new Example2();
      example.open();
      example.getJavaTitles();
      example.close();
    } catch (TalrorelException e) {
      printExceptions(e);
      if (example != null) {
        example.abort();
      }
    }

    // System.exit runs only when the window property is true.
    if (example != null && example.props.getBoolean("window", false)) {
      System.exit(0);
    }

  }

}
