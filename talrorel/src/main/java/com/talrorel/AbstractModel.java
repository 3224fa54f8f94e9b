package com.talrorel;

import com.talrorel.util.Loggable;
import com.talrorel.util.TalrorelException;
import com.talrorel.util.TalrorelProperties;

/**
 * The screen a session reads and writes. A subclass parses what the host sends into the screen
 * and turns keys and text into what the host expects.
 */
public abstract class AbstractModel {
   protected TalrorelProperties properties;
   protected Loggable logger;
   protected AbstractConduit conduit;
   protected byte[] screen;
   protected int cursor;
   protected boolean extended;
   protected boolean keyboardLocked;
   protected long changeCount;
   protected long bytesCount;
   protected long cursorChangeCount;

   // The counters when the cell marks were last cleared, and whether the window must repaint.
   private long changeMark, bytesMark, cursorChangeMark;
   private boolean refresh;

   protected AbstractModel(TalrorelProperties properties, Loggable logger) {
      this.properties = properties;
      this.logger = logger;
   }

   // The open conduit's width, 80 before it is open.
   public int getColumns() {
      return conduit != null && conduit.myWidth > 0 ? conduit.myWidth : 80;
   }

   // The open conduit's height, 24 before it is open.
   public int getRows() {
      return conduit != null && conduit.myHeight > 0 ? conduit.myHeight : 24;
   }

   public int getCursorIndex() {
      return cursor;
   }

   protected void reset() {
      cursor = 0;
      refresh = true;
   }

   // True when the screen changed since the window last painted it.
   public boolean isRefresh() {
      return refresh || changeCount != changeMark || bytesCount != bytesMark
         || cursorChangeCount != cursorChangeMark;
   }

   public void clearRefresh() {
      clearCellMarksOnly();
      refresh = false;
   }

   // Takes the counters as the mark a later change is measured from, keeping the repaint flag.
   protected void clearCellMarksOnly() {
      refresh = isRefresh();
      changeMark = changeCount;
      bytesMark = bytesCount;
      cursorChangeMark = cursorChangeCount;
   }

   public abstract void open(String hostName) throws TalrorelException;

   protected abstract String conduitClassName();

   protected abstract boolean isUnmapped(Key key);

   protected abstract boolean isResetKey(Key key) throws TalrorelException;

   protected abstract void sendKey(Key key) throws TalrorelException;

   protected abstract int receive(int mainTimeout, int trailingTimeout, String terminationText)
      throws TalrorelException;

   protected abstract char[] readChars(int startPosition, int length) throws TalrorelException;

   protected abstract void typeText(String text) throws TalrorelException;

   public abstract int getCellState(int[] results) throws TalrorelException;

   protected abstract void dumpScreen(String title) throws TalrorelException;

   public abstract void setCursor(int position) throws TalrorelException;
}
