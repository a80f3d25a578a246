/*
 * Stand-in for the platform SDK's HTTP configuration, as a shared pool hands it out: the URL it
 * serves, the pool's settings, the key store and the VC server's thumbprint.
 */
package com.vmware.vim.vmomi.client.http;

import java.security.KeyStore;

public class HttpConfiguration {
   private final String url;
   private final int maxConnections;
   private final int timeoutMillis;
   private final int connectTimeoutMillis;
   private final KeyStore keyStore;
   private final String thumbprint;

   public HttpConfiguration(String url, int maxConnections, int timeoutMillis,
         int connectTimeoutMillis, KeyStore keyStore, String thumbprint) {
      this.url = url;
      this.maxConnections = maxConnections;
      this.timeoutMillis = timeoutMillis;
      this.connectTimeoutMillis = connectTimeoutMillis;
      this.keyStore = keyStore;
      this.thumbprint = thumbprint;
   }

   public String getUrl() {
      return url;
   }

   public int getMaxConnections() {
      return maxConnections;
   }

   public int getTimeoutMillis() {
      return timeoutMillis;
   }

   public int getConnectTimeoutMillis() {
      return connectTimeoutMillis;
   }

   public KeyStore getKeyStore() {
      return keyStore;
   }

   public String getThumbprint() {
      return thumbprint;
   }
}
