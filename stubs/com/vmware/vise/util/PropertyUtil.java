/*
 * Stand-in for the platform's property helpers: a properties resource read from the class path,
 * and an int setting read from it, else from the system property of that name, else the default.
 */
package com.vmware.vise.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class PropertyUtil {

   /** The resource read as Properties, or null when the class loader has none of that name. */
   public static Properties loadProperties(ClassLoader classLoader, String name) {
      try (InputStream in = classLoader.getResourceAsStream(name)) {
         if (in == null) {
            return null;
         }
         Properties properties = new Properties();
         properties.load(in);
         return properties;
      } catch (IOException e) {
         throw new UncheckedIOException("Cannot read " + name, e);
      }
   }

   /** A value that is not an int gives the default. */
   public static int getIntProperty(Properties properties, String key, int defaultValue) {
      String value = properties != null ? properties.getProperty(key) : null;
      if (value == null) {
         value = System.getProperty(key);
      }
      if (value == null) {
         return defaultValue;
      }
      try {
         return Integer.parseInt(value.trim());
      } catch (NumberFormatException e) {
         return defaultValue;
      }
   }
}
