/*
 * Defines a fixed set of 50 terminal keys, each created once in a static field and registered by
 * its constructor into a table indexed by its id. Lookups by id or by case-insensitive name read
 * that table. The private constructor and final class mean no other instances exist, so callers
 * can compare keys with == (as AbstractPanel does with Key.ENTER). Each key also carries a wait
 * flag that marks the keys after which the host sends a new screen.
 */
package com.talrorel;

/**
 * A terminal key. There is one instance per key, found by its id or its name.
 */
public final class Key {
   /**
    * Ids run densely from 0 to 49 with no gaps, so each one is also the key's slot in KEYS.
    */
   public static final int RESET_ID = 0;
   public static final int ENTER_ID = 1;
   public static final int TAB_ID = 2;
   public static final int BACKSPACE_ID = 3;
   public static final int DELETE_ID = 4;
   public static final int ESCAPE_ID = 5;
   public static final int PAGE_UP_ID = 6;
   public static final int PAGE_DOWN_ID = 7;
   public static final int UP_ARROW_ID = 8;
   public static final int DOWN_ARROW_ID = 9;
   public static final int LEFT_ARROW_ID = 10;
   public static final int RIGHT_ARROW_ID = 11;
   public static final int PF1_ID = 12;
   public static final int PF2_ID = 13;
   public static final int PF3_ID = 14;
   public static final int PF4_ID = 15;
   public static final int PF5_ID = 16;
   public static final int PF6_ID = 17;
   public static final int PF7_ID = 18;
   public static final int PF8_ID = 19;
   public static final int PF9_ID = 20;
   public static final int PF10_ID = 21;
   public static final int PF11_ID = 22;
   public static final int PF12_ID = 23;
   public static final int PF13_ID = 24;
   public static final int PF14_ID = 25;
   public static final int PF15_ID = 26;
   public static final int PF16_ID = 27;
   public static final int PF17_ID = 28;
   public static final int PF18_ID = 29;
   public static final int PF19_ID = 30;
   public static final int PF20_ID = 31;
   public static final int PF21_ID = 32;
   public static final int PF22_ID = 33;
   public static final int PF23_ID = 34;
   public static final int PF24_ID = 35;
   public static final int KEYPAD_0_ID = 36;
   public static final int KEYPAD_1_ID = 37;
   public static final int KEYPAD_2_ID = 38;
   public static final int KEYPAD_3_ID = 39;
   public static final int KEYPAD_4_ID = 40;
   public static final int KEYPAD_5_ID = 41;
   public static final int KEYPAD_6_ID = 42;
   public static final int KEYPAD_7_ID = 43;
   public static final int KEYPAD_8_ID = 44;
   public static final int KEYPAD_9_ID = 45;
   public static final int KEYPAD_HYPHEN_ID = 46;
   public static final int KEYPAD_COMMA_ID = 47;
   public static final int KEYPAD_PERIOD_ID = 48;
   public static final int KEYPAD_RETURN_ID = 49;

   /**
    * One past the highest id; it sizes KEYS and bounds find(int), so a new key needs an id below
    * it or this must grow.
    */
   public static final int MAX_ID = 50;

   /**
    * Declared before the key constants so it already exists when their constructors run; static
    * fields initialise in text order, and a later declaration would leave KEYS null at KEYS[id] =
    * this.
    */
   private static final Key[] KEYS = new Key[MAX_ID];

   /**
    * Each name string equals its constant's name, so find(key.toString()) returns the same key.
    */
   public static final Key RESET = new Key(RESET_ID, "RESET", false);
   /**
    * Only ENTER, PAGE_UP, PAGE_DOWN, PF1-PF24 and KEYPAD_RETURN are built with waitKey true.
    */
   public static final Key ENTER = new Key(ENTER_ID, "ENTER", true);
   public static final Key TAB = new Key(TAB_ID, "TAB", false);
   public static final Key BACKSPACE = new Key(BACKSPACE_ID, "BACKSPACE", false);
   public static final Key DELETE = new Key(DELETE_ID, "DELETE", false);
   public static final Key ESCAPE = new Key(ESCAPE_ID, "ESCAPE", false);
   public static final Key PAGE_UP = new Key(PAGE_UP_ID, "PAGE_UP", true);
   public static final Key PAGE_DOWN = new Key(PAGE_DOWN_ID, "PAGE_DOWN", true);
   public static final Key UP_ARROW = new Key(UP_ARROW_ID, "UP_ARROW", false);
   public static final Key DOWN_ARROW = new Key(DOWN_ARROW_ID, "DOWN_ARROW", false);
   public static final Key LEFT_ARROW = new Key(LEFT_ARROW_ID, "LEFT_ARROW", false);
   public static final Key RIGHT_ARROW = new Key(RIGHT_ARROW_ID, "RIGHT_ARROW", false);
   public static final Key PF1 = new Key(PF1_ID, "PF1", true);
   public static final Key PF2 = new Key(PF2_ID, "PF2", true);
   public static final Key PF3 = new Key(PF3_ID, "PF3", true);
   public static final Key PF4 = new Key(PF4_ID, "PF4", true);
   public static final Key PF5 = new Key(PF5_ID, "PF5", true);
   public static final Key PF6 = new Key(PF6_ID, "PF6", true);
   public static final Key PF7 = new Key(PF7_ID, "PF7", true);
   public static final Key PF8 = new Key(PF8_ID, "PF8", true);
   public static final Key PF9 = new Key(PF9_ID, "PF9", true);
   public static final Key PF10 = new Key(PF10_ID, "PF10", true);
   public static final Key PF11 = new Key(PF11_ID, "PF11", true);
   public static final Key PF12 = new Key(PF12_ID, "PF12", true);
   public static final Key PF13 = new Key(PF13_ID, "PF13", true);
   public static final Key PF14 = new Key(PF14_ID, "PF14", true);
   public static final Key PF15 = new Key(PF15_ID, "PF15", true);
   public static final Key PF16 = new Key(PF16_ID, "PF16", true);
   public static final Key PF17 = new Key(PF17_ID, "PF17", true);
   public static final Key PF18 = new Key(PF18_ID, "PF18", true);
   public static final Key PF19 = new Key(PF19_ID, "PF19", true);
   public static final Key PF20 = new Key(PF20_ID, "PF20", true);
   public static final Key PF21 = new Key(PF21_ID, "PF21", true);
   public static final Key PF22 = new Key(PF22_ID, "PF22", true);
   public static final Key PF23 = new Key(PF23_ID, "PF23", true);
   public static final Key PF24 = new Key(PF24_ID, "PF24", true);
   public static final Key KEYPAD_0 = new Key(KEYPAD_0_ID, "KEYPAD_0", false);
   public static final Key KEYPAD_1 = new Key(KEYPAD_1_ID, "KEYPAD_1", false);
   public static final Key KEYPAD_2 = new Key(KEYPAD_2_ID, "KEYPAD_2", false);
   public static final Key KEYPAD_3 = new Key(KEYPAD_3_ID, "KEYPAD_3", false);
   public static final Key KEYPAD_4 = new Key(KEYPAD_4_ID, "KEYPAD_4", false);
   public static final Key KEYPAD_5 = new Key(KEYPAD_5_ID, "KEYPAD_5", false);
   public static final Key KEYPAD_6 = new Key(KEYPAD_6_ID, "KEYPAD_6", false);
   public static final Key KEYPAD_7 = new Key(KEYPAD_7_ID, "KEYPAD_7", false);
   public static final Key KEYPAD_8 = new Key(KEYPAD_8_ID, "KEYPAD_8", false);
   public static final Key KEYPAD_9 = new Key(KEYPAD_9_ID, "KEYPAD_9", false);
   public static final Key KEYPAD_HYPHEN = new Key(KEYPAD_HYPHEN_ID, "KEYPAD_HYPHEN", false);
   public static final Key KEYPAD_COMMA = new Key(KEYPAD_COMMA_ID, "KEYPAD_COMMA", false);
   public static final Key KEYPAD_PERIOD = new Key(KEYPAD_PERIOD_ID, "KEYPAD_PERIOD", false);
   public static final Key KEYPAD_RETURN = new Key(KEYPAD_RETURN_ID, "KEYPAD_RETURN", true);

   private final int id;
   private final String name;
   private final boolean waitKey;

   /**
    * Runs only from the static initialisers above; a repeated id would silently replace the
    * earlier key in KEYS.
    */
   private Key(int id, String name, boolean waitKey) {
      this.id = id;
      this.name = name;
      this.waitKey = waitKey;
      // Registers the key so both find methods can reach it.
      KEYS[id] = this;
   }

   public int getId() {
      return id;
   }

   public String toString() {
      return name;
   }

   // True for keys after which the host sends a new screen, so the caller waits for it itself.
   public boolean isWaitKey() {
      return waitKey;
   }

   /**
    * Ids outside 0 to 49 give null instead of an ArrayIndexOutOfBoundsException; every slot inside
    * that range holds a key, so for example find(14) returns PF3.
    */
   public static Key find(int id) {
      return id >= 0 && id < MAX_ID ? KEYS[id] : null;
   }

   /**
    * Scans all 50 keys in id order and ignores case, so "pf3" and "PF3" both return PF3. A null or
    * unknown name matches nothing and gives null, because equalsIgnoreCase(null) is false.
    */
   public static Key find(String name) {
      // No slot is null once the class is initialised, so key.name never throws here.
      for (Key key : KEYS) {
         if (key.name.equalsIgnoreCase(name)) {
            return key;
         }
      }
      return null;
   }
}
