/*
 * Stand-in for the platform SDK's VMODL context: it registers the packages whose types are loaded.
 */
package com.vmware.vim.vmomi.core.types;

public class VmodlContext {
   public static void initContext(String[] packages) {
      VmodlVersionMap.Factory.getVmodlVersionMap().register(packages);
   }
}
