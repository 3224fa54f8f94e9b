import com.talrorel.AbstractSession;
import com.talrorel.ui.SwingVt;
import com.talrorel.util.TalrorelException;

/**
 * Runs LibrarySession in a window of its own: opening the session logs on and shows the library
 * menu in the window, closing it logs off.
 */
public class LibrarySwingVt extends SwingVt {

  LibrarySwingVt() throws TalrorelException {
    super("library");
  }

  protected AbstractSession createSession(String name) throws TalrorelException {
    return new LibrarySession(name, this);
  }

  public static void main(String[] args) {

    LibrarySwingVt frame = null;

    try {
      frame = new LibrarySwingVt();
      frame.getSession().open();
      frame.getSession().close();
    } catch (TalrorelException e) {
      printExceptions(e);
      if (frame != null) {
        frame.getSession().abort();
      }
    }

  }

}
