/*
 * Keeps one attribute word per cell of a TerminalScreen, plus a current word that applySgr
 * modifies and setCellAttrs stamps onto a cell. The cell array is sized once from the screen's
 * columns times rows; clearRange, deleteCells and insertCells zero or move whole ranges of it. A
 * zero word is stored and read back as 3, and the high byte carries the foreground and background
 * colour nibbles.
 */
package com.talrorel.telnet;

import com.talrorel.ui.CellAttributes;

import java.util.Arrays;

public final class TextAttributes extends CellAttributes {
   static private final short[] colorTable;
    
   static {
      colorTable = new short[8];
      colorTable[1] = 1;
      colorTable[2] = 2;
      colorTable[3] = 3;
      colorTable[4] = 4;
      colorTable[5] = 5;
      colorTable[6] = 6;
      colorTable[7] = 7;
   }
   
   private TerminalScreen screen;
   private short[] cells;
   private short currentAttrs;
   private short savedAttrs;

   TextAttributes(TerminalScreen screen) {
      this.screen = screen;
      cells = new short[this.screen.getColumns() * this.screen.getRows()];
      // Default word: foreground nibble 2, background 0 and no flags; applySgr(0) and resetAttrs
      // restore it.
      currentAttrs = 0x2000;
   }
    
   boolean isModifiedAt(int index) {
      return isModified(cells[index]);
   }
    
   boolean isHiddenAt(int index) {
      return isHidden(cells[index]);
   }
    
   void setCellAttrs(int index) {
      // A zero current word is stored as 3, and getCellAttrs also reads a cleared 0 cell as 3.
      cells[index] = (currentAttrs == 0) ? 3 : currentAttrs;
   }
    
   void resetAttrs() {
      currentAttrs = 0x2000;
   }
    
   // Applies an SGR parameter; bits 12-15 hold the foreground, bits 8-11 the background color.
   void applySgr(int param) {
      switch (param) {
         case 0:
            currentAttrs = 0x2000;
            break;
         case 1:
            currentAttrs |= 0x10;
            break;
         case 22:
            currentAttrs &= ~0x10;
            break;
         case 4:
            currentAttrs |= 0x20;
            break;
         case 24:
            currentAttrs &= ~0x20;
            break;
         case 5:
            currentAttrs |= 0x40;
            break;
         case 25:
            currentAttrs &= ~0x40;
            break;
         case 7:
            currentAttrs |= 0x80;
            break;
         case 8:
            // Keeps only the low byte, clearing both colour nibbles; colour parameters are then
            // ignored until case 0 or resetAttrs brings back a non-zero high byte.
            currentAttrs &= 0xFF;
            break;
         case 27:
            currentAttrs &= ~0x80;
            break;
         case 30:
         case 31:
         case 32:
         case 33:
         case 34:
         case 35:
         case 36:
         case 37:
            // Example: from 0x2000, parameter 31 gives 0x2000 & 0x0FFF = 0, then 0 | 1 << 12 =
            // 0x1000; parameter 44 then gives 0x1000 | 4 << 8 = 0x1400.
            if ((currentAttrs & 0xFF00) != 0) {
               currentAttrs &= 0x0FFF;
               currentAttrs |= (colorTable[param - 30]) << 12;
            }
            break;
         case 40:
         case 41:
         case 42:
         case 43:
         case 44:
         case 45:
         case 46:
         case 47:
            if ((currentAttrs & 0xFF00) != 0) {
               currentAttrs &= 0xF0FF;
               currentAttrs |= (colorTable[param - 40]) << 8;
            }
            break;
         default:
            break;
      } 
   }

   /**
    * Foreground clears bit 0x02 only; background clears bits 0x01 and 0x02.
    */
   void clearIntensity(boolean isForeground) {
      if (isForeground) {
         currentAttrs &= ~0x02;
      } else {
         currentAttrs &= ~0x03;
      }              
   }
    
   short getCellAttrs(int index) {
      return (cells[index] == 0) ? 3 : cells[index];
   }
    
   void clearRange(int low, int high) {
      Arrays.fill(cells, low, high, (short)0);
   }
    
   /**
    * Moves cells from low + columns up to high back by one row and zeroes the last row of the
    * range; high - low must be at least columns. Example with 80 columns, low 0 and high 240:
    * cells 80-239 move to 0-159, and 160-239 are zeroed.
    */
   void deleteCells(int low, int high) {
      int columns = screen.getColumns();
      System.arraycopy(cells, low + columns, cells, low, high - low - columns);
      Arrays.fill(cells, high - columns, high, (short)0);
   }
    
   /**
    * Mirror of deleteCells: shifts the range down by one row and zeroes its first row, with the
    * same minimum span.
    */
   void insertCells(int low, int high) {
      int columns = screen.getColumns();
      System.arraycopy(cells, low, cells, low + columns, high - low - columns);
      Arrays.fill(cells, low, low + columns, (short)0);
   }
    
   /**
    * There is a single save slot; a restore with no earlier save sets the word to 0.
    */
   void saveAttrs() {
      savedAttrs = currentAttrs;
   }
    
   void restoreAttrs() {
      currentAttrs = savedAttrs;
   }
}
