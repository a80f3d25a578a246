/*
 * Stand-in for the platform SDK's protocol binding: it makes a session from a session cookie and
 * holds the session set on it.
 */
package com.vmware.vim.vmomi.client.common;

public class ProtocolBinding {
   private volatile Session session;

   public Session createSession(String sessionCookie) {
      return new Session(sessionCookie);
   }

   public Session getSession() {
      return session;
   }

   public void setSession(Session session) {
      this.session = session;
   }
}
