/*
 * Plain stand-in for the platform's handle on a VC server in the user session: its GUID, URL,
 * thumbprint and the session cookie of the connection.
 */
package com.vmware.vise.vim.commons.vcservice;

public class VcService {
   private final String serviceGuid;
   private final String serviceUrl;
   private final String thumbprint;
   private final ConnectionInfo connectionInfo;

   public VcService(String serviceGuid, String serviceUrl, String thumbprint,
         String sessionCookie) {
      this.serviceGuid = serviceGuid;
      this.serviceUrl = serviceUrl;
      this.thumbprint = thumbprint;
      this.connectionInfo = new ConnectionInfo(sessionCookie);
   }

   public String getServiceGuid() {
      return serviceGuid;
   }

   public String getServiceUrl() {
      return serviceUrl;
   }

   public String getThumbprint() {
      return thumbprint;
   }

   public ConnectionInfo getConnectionInfo() {
      return connectionInfo;
   }

   public static class ConnectionInfo {
      private final String sessionCookie;

      public ConnectionInfo(String sessionCookie) {
         this.sessionCookie = sessionCookie;
      }

      public String getSessionCookie() {
         return sessionCookie;
      }
   }
}
