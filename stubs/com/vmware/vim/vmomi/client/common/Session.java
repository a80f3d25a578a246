/*
 * Stand-in for the platform SDK's client session: the session cookie that calls carry.
 */
package com.vmware.vim.vmomi.client.common;

public class Session {
   private final String sessionCookie;

   public Session(String sessionCookie) {
      this.sessionCookie = sessionCookie;
   }

   public String getSessionCookie() {
      return sessionCookie;
   }
}
