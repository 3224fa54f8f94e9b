package com.talrorel.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings of a session: name.properties from the class path when there. A Java system
 * property of the same key overrides the file, so a run can point a session elsewhere, e.g.
 * -Dtalrorel.host=localhost; a value set() at run time, such as one typed in Open Session,
 * overrides both.
 */
public class TalrorelProperties {
   private final Properties properties = new Properties();
   private final Properties setValues = new Properties();

   public TalrorelProperties(String name) throws TalrorelException {
      String file = name + ".properties";
      try (InputStream in = TalrorelProperties.class.getClassLoader().getResourceAsStream(file)) {
         if (in != null) {
            properties.load(in);
         }
      } catch (IOException e) {
         throw new TalrorelException(4, "Cannot read " + file, e);
      }
   }

   public String get(String key) throws TalrorelException {
      String value = get(key, null);
      if (value == null) {
         throw new TalrorelException(4, "Property not found: " + key);
      }
      return value;
   }

   public String get(String key, String defaultValue) {
      return setValues.getProperty(key,
         System.getProperty(key, properties.getProperty(key, defaultValue)));
   }

   // Any value but false counts as true, so a position such as 23,35,N also reads as a flag.
   public boolean getBoolean(String key, boolean defaultValue) {
      String value = get(key, null);
      return value == null ? defaultValue : !value.trim().equalsIgnoreCase("false");
   }

   public int getCardinal(String key) throws TalrorelException {
      return toCardinal(key, get(key));
   }

   public int getCardinal(String key, int defaultValue) throws TalrorelException {
      String value = get(key, null);
      return value == null ? defaultValue : toCardinal(key, value);
   }

   // A timeout in milliseconds; a key ending in .seconds holds seconds, e.g. 1.5 gives 1500.
   public int getTimeout(String key, int defaultValue) throws TalrorelException {
      String value = get(key, null);
      if (value == null) {
         return defaultValue;
      }
      try {
         double timeout = Double.parseDouble(value.trim());
         if (timeout >= 0) {
            return (int) (key.endsWith(".seconds") ? timeout * 1000 : timeout);
         }
      } catch (NumberFormatException e) {
         // Reported below.
      }
      throw new TalrorelException(4, "Invalid timeout " + key + "=" + value);
   }

   public void set(String key, String value) {
      setValues.setProperty(key, value);
   }

   private static int toCardinal(String key, String value) throws TalrorelException {
      try {
         int result = Integer.parseInt(value.trim());
         if (result >= 0) {
            return result;
         }
      } catch (NumberFormatException e) {
         // Reported below.
      }
      throw new TalrorelException(4, "Invalid number " + key + "=" + value);
   }
}
