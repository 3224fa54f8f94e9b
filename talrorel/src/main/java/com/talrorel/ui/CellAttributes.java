package com.talrorel.ui;

/**
 * Tests on a cell's attribute short, shared by the screen's attribute store and the window.
 */
public class CellAttributes {

  // The cell was written since it was last cleared.
  protected static boolean isModified(final short attrs) {
    return attrs != 0;
  }

  // The cell is concealed: the low two bits both set.
  protected static boolean isHidden(final short attrs) {
    return (attrs & 3) == 3;
  }
}
