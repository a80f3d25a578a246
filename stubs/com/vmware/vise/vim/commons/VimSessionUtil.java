/*
 * Plain stand-in for the platform's user session: the VC servers that a caller added to it.
 */
package com.vmware.vise.vim.commons;

import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VimSessionUtil {
   private static final Map<String, VcService> services = new ConcurrentHashMap<>();

   /** Adds a VC server to the session. */
   public static void addService(VcService service) {
      services.put(service.getServiceGuid(), service);
   }

   /** The VC server of that GUID in the session; an unknown GUID throws. */
   public static VcService getService(String serverGuid) {
      VcService service = services.get(serverGuid);
      if (service == null) {
         throw new IllegalArgumentException("No VC server with GUID " + serverGuid
               + " in the session");
      }
      return service;
   }
}
