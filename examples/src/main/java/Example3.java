/*
 * Runs logon, logoff and data retrieval as state machines driven by properties for a session named
 * example3. Each machine starts in state Begin and builds every property key from a prefix plus
 * the current state name. On each turn it may wait for a screen change, then checks the state's
 * position, falling to the alternate state on a mismatch. A done flag ends the machine; otherwise
 * it writes the entry, sends the key and moves to the next state. After the data machine ends, a
 * row range given by properties is printed.
 */
import com.talrorel.SessionVt;
import com.talrorel.util.TalrorelException;
import com.talrorel.util.TalrorelProperties;

public class Example3 extends SessionVt {

  private TalrorelProperties props = getProperties();

  private Example3() throws TalrorelException {
    super("example3");
  }

  protected boolean logon() throws TalrorelException {

    // change decides whether the next turn waits first; it starts true, so Begin always waits.
    boolean change = true;
    String state = "Begin";

    while (true) {

      // wait for screen change signal
      if (change) {
        waitForChange("logon.mainTimeout." + state + ".seconds",
                "logon.trailingTimeout." + state,
                "logon.tag." + state);
      }

      // check for specific screen position
      if (!waitForPosition("logon.position." + state, 0)) {
        // not the expected screen, take the alternate state
        state = props.get("logon.nextState.alt." + state);
        // change keeps its last value here, so the alternate state waits only if the previous turn
        // did.
        continue;
      }

      // Flags that are not set default to not done, entry written and key sent.
      if (props.getBoolean("logon.done." + state, false)) {
        return true;
      }

      if (props.getBoolean("logon.entry." + state, true)) {
        writePosition("logon.entry." + state);
      }

      if (props.getBoolean("logon.keyEntry." + state, true)) {
        // A key that is not a wait key means no screen change is expected, so the next turn skips
        // waitForChange.
        change = writeKey("logon.key." + state).isWaitKey();
      } else {
        change = true;
      }

      // If logon.nextState.Begin names Menu, the next turn reads logon.position.Menu,
      // logon.entry.Menu and so on.
      state = props.get("logon.nextState." + state);

    }

  }

  protected void logoff() throws TalrorelException {

    boolean change = true;
    String state = "Begin";

    while (true) {

      // wait for screen change signal
      if (change) {
        waitForChange("logoff.mainTimeout." + state + ".seconds",
                "logoff.trailingTimeout." + state,
                "logoff.tag." + state);
      }

      // Unlike logon and data, logoff tests its done flag before the position check, so a done
      // state needs no matching screen.
      if (props.getBoolean("logoff.done." + state, false)) {
        return;
      }

      // check for specific screen position
      if (!waitForPosition("logoff.position." + state, 0)) {
        // not the expected screen, take the alternate state
        state = props.get("logoff.nextState.alt." + state);
        continue;
      }

      if (props.getBoolean("logoff.entry." + state, true)) {
        writePosition("logoff.entry." + state);
      }

      if (props.getBoolean("logoff.keyEntry." + state, true)) {
        change = writeKey("logoff.key." + state).isWaitKey();
      } else {
        change = true;
      }

      state = props.get("logoff.nextState." + state);

    }
  }

  private void getJavaTitles() throws TalrorelException {

    boolean change = true;
    String state = "Begin";

    while (true) {

      // wait for screen change signal
      if (change) {
        waitForChange("data.mainTimeout." + state + ".seconds",
                "data.trailingTimeout." + state,
                "data.tag." + state);
      }

      // check for specific screen position
      if (!waitForPosition("data.position." + state, 0)) {
        // not the expected screen, take the alternate state
        state = props.get("data.nextState.alt." + state);
        continue;
      }

      if (props.getBoolean("data.done." + state, false)) {
        // break rather than return, so the row printing below still runs once the done state is
        // reached.
        break;
      }

      if (props.getBoolean("data.entry." + state, true)) {
        writePosition("data.entry." + state);
      }

      if (props.getBoolean("data.keyEntry." + state, true)) {
        change = writeKey("data.key." + state).isWaitKey();
      } else {
        change = true;
      }

      state = props.get("data.nextState." + state);

    }

    // Rows run from data.begin up to data.end minus one, each read across the full width.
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

    Example3 example = null;

    try {
      example = new Example3();
      example.open();
      example.getJavaTitles();
      example.close();
    } catch (TalrorelException e) {
      printExceptions(e);
      if (example != null) {
        example.abort();
      }
    }

    if (example != null && example.props.getBoolean("window", false)) {
      System.exit(0);
    }

  }

}
