package com.talrorel.ui;

import com.talrorel.util.TalrorelException;

/**
 * What a session and the SSL helper call on the window that shows them.
 */
public interface UserInterface {

  // Shows the session's screen as it now stands.
  void update() throws TalrorelException;

  void close();

  // Called when the session sends; endTime when a wait returns.
  void beginTime();

  void endTime();

  void notify(int type, String title, String message);
}
