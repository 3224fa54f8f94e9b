/*
 * Tests how TalrorelProperties resolves keys: a value set on the object beats a JVM system
 * property, which beats the loaded value, and a session sees system properties over its own
 * constructor arguments. Typed getters are checked for defaults on absent keys and for throwing,
 * with the key in the message, on negative or non-numeric values.
 */
package com.talrorel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talrorel.SessionVt;

import org.junit.Test;

public class TalrorelPropertiesTest {

   /**
    * Fails unless both the timeout getter and the cardinal getter throw for this key with the key
    * in the message, so a bad stored value is never silently swapped for the default.
    */
   private static void assertRefused(TalrorelProperties properties, String key) {
      try {
         properties.getTimeout(key, 0);
         fail(key);
      } catch (TalrorelException e) {
         assertTrue(e.getMessage(), e.getMessage().contains(key));
      }
      try {
         properties.getCardinal(key);
         fail(key);
      } catch (TalrorelException e) {
         assertTrue(e.getMessage(), e.getMessage().contains(key));
      }
   }

   @Test
   public void setValuesBeatSystemPropertiesWhichBeatTheFile() throws Exception {
      TalrorelProperties properties = new TalrorelProperties("props");
      assertEquals("from file", properties.get("loaded"));
      System.setProperty("loaded", "system");
      System.setProperty("talrorel.host", "system.host");
      // System properties are global to the JVM, so the finally block clears them even when an
      // assertion fails.
      try {
         assertEquals("system", properties.get("loaded"));
         properties.set("loaded", "set");
         assertEquals("set", properties.get("loaded"));
         // The host argument loses to the system property, while the terminal argument shows
         // through because no system property overrides it.
         SessionVt session = new SessionVt("props", "named.host", "vt100");
         assertEquals("system.host", session.getProperties().get("talrorel.host"));
         assertEquals("vt100", session.getProperties().get("talrorel.terminal"));
      } finally {
         System.clearProperty("loaded");
         System.clearProperty("talrorel.host");
      }
      try {
         properties.get("absent.key");
         fail();
      } catch (TalrorelException e) {
         assertTrue(e.getMessage().contains("absent.key"));
      }
      assertEquals("dflt", properties.get("absent.key", "dflt"));
   }

   @Test
   public void booleansTimeoutsAndCardinals() throws Exception {
      TalrorelProperties properties = new TalrorelProperties("none");
      properties.set("flag", "false");
      properties.set("position", "23,35,N");
      assertFalse(properties.getBoolean("flag", true));
      assertTrue("any value but false is true", properties.getBoolean("position", false));
      assertTrue(properties.getBoolean("absent", true));

      // The key ending in .seconds is read as seconds and scaled, 1.5 to 1500, while the plain
      // key's 250 comes back unchanged.
      properties.set("wait.seconds", "1.5");
      properties.set("wait", "250");
      assertEquals(1500, properties.getTimeout("wait.seconds", 0));
      assertEquals(250, properties.getTimeout("wait", 0));
      assertEquals(42, properties.getTimeout("absent", 42));

      properties.set("rows", "30");
      assertEquals(30, properties.getCardinal("rows", 24));
      assertEquals(24, properties.getCardinal("absent", 24));
      properties.set("negative", "-1");
      properties.set("word", "x");
      assertRefused(properties, "negative");
      assertRefused(properties, "word");
   }
}
