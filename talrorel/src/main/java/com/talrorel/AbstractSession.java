package com.talrorel;

import com.talrorel.ui.UserInterface;
import com.talrorel.util.Loggable;
import com.talrorel.util.Logger;
import com.talrorel.util.TalrorelException;
import com.talrorel.util.TalrorelProperties;

import java.util.Arrays;

/**
 * A scripted host session: open logs on, then a script waits for screens, reads them and types;
 * close logs off. Waits are in milliseconds; a property key ending in .seconds holds seconds. A
 * position property holds row,col,text (the text may be left out).
 */
public abstract class AbstractSession {
   // Timeouts for the property waits whose keys are absent.
   private static final int MAIN_TIMEOUT = 10000;
   private static final int TRAILING_TIMEOUT = 100;

   private final String name;
   private final TalrorelProperties properties;
   private final Loggable logger;
   protected AbstractModel model;
   private UserInterface ui;

   protected AbstractSession(String name) throws TalrorelException {
      this.name = name;
      properties = new TalrorelProperties(name);
      logger = new Logger(properties);
   }

   public String getName() {
      return name;
   }

   public TalrorelProperties getProperties() {
      return properties;
   }

   public Loggable getLoggable() {
      return logger;
   }

   public AbstractModel getModel() {
      return model;
   }

   protected abstract UserInterface createUi() throws TalrorelException;

   protected boolean logon() throws TalrorelException {
      return true;
   }

   protected void logoff() throws TalrorelException {
   }

   public void open() throws TalrorelException {
      model.open(properties.get("talrorel.host"));
      ui = createUi();
      if (!logon()) {
         abort();
         throw new TalrorelException(3, "Logon failed: " + name);
      }
   }

   public void close() throws TalrorelException {
      logoff();
      model.conduit.close();
      if (ui != null) {
         ui.close();
      }
   }

   // Closes at once, without logging off; never throws.
   public void abort() {
      try {
         if (model.conduit != null) {
            model.conduit.abort();
         }
      } catch (TalrorelException e) {
         logger.trace("Abort: " + e);
      }
      if (ui != null) {
         ui.close();
      }
   }

   private int receive(int mainTimeout, int trailingTimeout, String tag) throws TalrorelException {
      synchronized (model) {
         return model.receive(mainTimeout, trailingTimeout, tag);
      }
   }

   // Shows the screen once a wait returns.
   private void waited() throws TalrorelException {
      model.dumpScreen("Screen");
      if (ui != null) {
         ui.endTime();
         ui.update();
      }
   }

   private void beginTime() {
      if (ui != null) {
         ui.beginTime();
      }
   }

   // The milliseconds left until end, never below 0.
   private static int remaining(long end) {
      return (int) Math.max(0, end - System.currentTimeMillis());
   }

   // Receives until the screen settles or the tag arrives; true when anything came.
   private boolean waitForChange(int mainTimeout, int trailingTimeout, String tag)
      throws TalrorelException {
      long end = System.currentTimeMillis() + mainTimeout;
      int count = 0;
      do {
         count += receive(remaining(end), trailingTimeout, tag);
      } while (count == 0 && System.currentTimeMillis() < end);
      waited();
      return count > 0;
   }

   public boolean waitForChange(int mainTimeout, int trailingTimeout) throws TalrorelException {
      return waitForChange(mainTimeout, trailingTimeout, null);
   }

   public boolean waitForChange(String mainKey, String trailingKey) throws TalrorelException {
      return waitForChange(properties.getTimeout(mainKey, MAIN_TIMEOUT),
         properties.getTimeout(trailingKey, TRAILING_TIMEOUT), null);
   }

   public boolean waitForChange(String mainKey, String trailingKey, String tagKey)
      throws TalrorelException {
      return waitForChange(properties.getTimeout(mainKey, MAIN_TIMEOUT),
         properties.getTimeout(trailingKey, TRAILING_TIMEOUT), properties.get(tagKey, null));
   }

   // True as soon as the text stands at row and column, false when the main timeout runs out.
   public boolean waitForPosition(int row, int column, String text, int mainTimeout,
      int trailingTimeout) throws TalrorelException {
      long end = System.currentTimeMillis() + mainTimeout;
      boolean found;
      while (!(found = readPosition(row, column, text.length()).equals(text))
         && System.currentTimeMillis() < end) {
         receive(remaining(end), trailingTimeout, null);
      }
      waited();
      return found;
   }

   // A main timeout of 0 checks the screen as it stands.
   public boolean waitForPosition(String key, int mainTimeout) throws TalrorelException {
      String[] position = getPosition(key);
      return waitForPosition(toInt(key, position[0]), toInt(key, position[1]), position[2],
         mainTimeout, 0);
   }

   public boolean waitForPositionProperty(String key, String mainKey, String trailingKey)
      throws TalrorelException {
      String[] position = getPosition(key);
      return waitForPosition(toInt(key, position[0]), toInt(key, position[1]), position[2],
         properties.getTimeout(mainKey, MAIN_TIMEOUT),
         properties.getTimeout(trailingKey, TRAILING_TIMEOUT));
   }

   public boolean waitForUnlock(int timeout) throws TalrorelException {
      long end = System.currentTimeMillis() + timeout;
      while (model.keyboardLocked && System.currentTimeMillis() < end) {
         receive(remaining(end), 0, null);
      }
      return !model.keyboardLocked;
   }

   // A VT terminal has no insert mode.
   public boolean isInsertOn() {
      return false;
   }

   public int getWidth() {
      return model.getColumns();
   }

   public String readPosition(int row, int column, int length) throws TalrorelException {
      return new String(model.readChars(row * getWidth() + column, length));
   }

   public String readRow(int row) throws TalrorelException {
      return readPosition(row, 0, getWidth());
   }

   public String[] readScreen() throws TalrorelException {
      String[] rows = new String[model.getRows()];
      for (int row = 0; row < rows.length; row++) {
         rows[row] = readRow(row);
      }
      return rows;
   }

   // Moves the cursor to row and column, then types the text.
   public void writePosition(int row, int column, String text) throws TalrorelException {
      beginTime();
      model.setCursor(row * getWidth() + column);
      model.typeText(text);
   }

   public void writePosition(String key) throws TalrorelException {
      String[] position = getPosition(key);
      writePosition(toInt(key, position[0]), toInt(key, position[1]), position[2]);
   }

   // Types the text at the row and column of the key, leaving out the key's own text.
   public void writePosition(String key, String text) throws TalrorelException {
      String[] position = getPosition(key);
      writePosition(toInt(key, position[0]), toInt(key, position[1]), text);
   }

   public void writeString(String text) throws TalrorelException {
      beginTime();
      model.typeText(text);
   }

   public void writeProperty(String key) throws TalrorelException {
      writeString(properties.get(key));
   }

   // Types key.entry right after the text key.label found on the screen.
   public void writeAfterLabel(String key) throws TalrorelException {
      String label = properties.get(key + ".label");
      String[] rows = readScreen();
      for (int row = 0; row < rows.length; row++) {
         int column = rows[row].indexOf(label);
         if (column != -1) {
            writePosition(row, column + label.length(), properties.get(key + ".entry"));
            return;
         }
      }
      throw new TalrorelException(5, "Label not found: " + label);
   }

   public Key writeKey(Key key) throws TalrorelException {
      if (model.isUnmapped(key)) {
         throw new TalrorelException(8, "Unmapped key " + key);
      }
      beginTime();
      if (model.isResetKey(key)) {
         model.keyboardLocked = false;
      } else {
         model.sendKey(key);
      }
      return key;
   }

   // Sends the key named by the property.
   public Key writeKey(String key) throws TalrorelException {
      Key found = Key.find(properties.get(key).trim());
      if (found == null) {
         throw new TalrorelException(8, "Unknown key " + key + "=" + properties.get(key));
      }
      return writeKey(found);
   }

   private String[] getPosition(String key) throws TalrorelException {
      String[] position = Arrays.copyOf(properties.get(key).split(",", 3), 3);
      if (position[1] == null) {
         throw new TalrorelException(4, "Invalid position " + key + "=" + properties.get(key));
      }
      if (position[2] == null) {
         position[2] = "";
      }
      return position;
   }

   private static int toInt(String key, String value) throws TalrorelException {
      try {
         return Integer.parseInt(value.trim());
      } catch (NumberFormatException e) {
         throw new TalrorelException(4, "Invalid position " + key, e);
      }
   }
}
