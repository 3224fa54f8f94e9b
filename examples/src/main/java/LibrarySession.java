/*
 * Connects a VT100 session to library.bu.edu, hands back the caller's UserInterface, and logs on
 * and off by writing at fixed screen coordinates.
 */
import com.talrorel.Key;
import com.talrorel.Seconds;
import com.talrorel.SessionVt;
import com.talrorel.ui.UserInterface;
import com.talrorel.util.TalrorelException;

class LibrarySession extends SessionVt implements Seconds {

    private UserInterface myUi;

    LibrarySession(String name, UserInterface ui) throws TalrorelException {

        super(name, "library.bu.edu", "VT100");

        myUi = ui;

    }

    protected UserInterface createUi() throws TalrorelException {
        return myUi;
    }

    /**
     * Success rests only on the "D) " marker at row 20, column 53, because the result of the login
     * prompt wait is ignored; "library" goes at column 7, just after the seven-character "login: "
     * prompt.
     */
    protected boolean logon() throws TalrorelException {

        // check for login prompt
        waitForPosition(2, 0, "login: ", 30000, 100);

        // login
        writePosition(2, 7, "library");
        writeKey(Key.ENTER);

        // check for the menu screen
        return waitForPosition(20, 53, "D) ", 10000, 100);

    }

    protected void logoff() throws TalrorelException {

        writeKey(Key.ENTER);
        writeKey(Key.ENTER);

        waitForChange(10000, 100);

        writePosition(23, 35, "N");
        writeKey(Key.ENTER);

        // back on the menu screen, enter the final choice
        if (waitForPosition(20, 53, "D) ", 10000, 100)) {
            writePosition(23, 35, "D");
        }

    }

}
