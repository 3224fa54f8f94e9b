package com.talrorel;

import com.talrorel.telnet.TerminalScreen;
import com.talrorel.ui.SwingVt;
import com.talrorel.ui.UserInterface;
import com.talrorel.util.TalrorelException;

/**
 * A session with a VT terminal; its settings come from name.properties.
 */
public class SessionVt extends AbstractSession {

   public SessionVt(String name) throws TalrorelException {
      super(name);
      model = new TerminalScreen(getProperties(), getLoggable());
   }

   public SessionVt(String name, String host, String terminal) throws TalrorelException {
      this(name);
      // The host and terminal named here give way to -D values.
      getProperties().set("talrorel.host", System.getProperty("talrorel.host", host));
      getProperties().set("talrorel.terminal", System.getProperty("talrorel.terminal", terminal));
   }

   // A window that shows the screen while the script runs, when property window is true.
   protected UserInterface createUi() throws TalrorelException {
      return getProperties().getBoolean("window", false) ? new SwingVt(this) : null;
   }
}
