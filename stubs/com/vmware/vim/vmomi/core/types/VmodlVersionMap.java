/*
 * Stand-in for the platform SDK's VMODL version map: a version class is known once its package
 * lies in a package registered through VmodlContext.
 */
package com.vmware.vim.vmomi.core.types;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class VmodlVersionMap {
   private final Set<String> packages = ConcurrentHashMap.newKeySet();

   void register(String[] names) {
      for (String name : names) {
         packages.add(name);
      }
   }

   /** The registered package that holds the version class, or null when none does. */
   public String getVersion(Class<?> version) {
      String name = version.getPackageName();
      for (String registered : packages) {
         if (name.equals(registered) || name.startsWith(registered + ".")) {
            return registered;
         }
      }
      return null;
   }

   public static class Factory {
      private static final VmodlVersionMap MAP = new VmodlVersionMap();

      public static VmodlVersionMap getVmodlVersionMap() {
         return MAP;
      }
   }
}
