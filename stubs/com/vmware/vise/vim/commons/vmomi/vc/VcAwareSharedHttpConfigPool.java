/*
 * Stand-in for the platform's shared HTTP configuration pool: one configuration per URL and VC
 * server, made once with the pool's settings and handed out again after that.
 */
package com.vmware.vise.vim.commons.vmomi.vc;

import com.vmware.vim.vmomi.client.http.HttpConfiguration;

import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VcAwareSharedHttpConfigPool {
   private final int maxConnections;
   private final int timeoutMillis;
   private final int connectionTimeoutMillis;
   private final Map<String, HttpConfiguration> configs = new ConcurrentHashMap<>();

   private VcAwareSharedHttpConfigPool(Builder builder) {
      maxConnections = builder.maxConnections;
      timeoutMillis = builder.timeoutMillis;
      connectionTimeoutMillis = builder.connectionTimeoutMillis;
   }

   public HttpConfiguration getHttpConfig(String url, String vcGuid, KeyStore keyStore,
         String thumbprint) {
      return configs.computeIfAbsent(url + " " + vcGuid, key -> new HttpConfiguration(url,
            maxConnections, timeoutMillis, connectionTimeoutMillis, keyStore, thumbprint));
   }

   public static class Builder {
      private int maxConnections;
      private int timeoutMillis;
      private int connectionTimeoutMillis;

      public Builder maxConnections(int maxConnections) {
         this.maxConnections = maxConnections;
         return this;
      }

      public Builder timeoutInMillis(int timeoutMillis) {
         this.timeoutMillis = timeoutMillis;
         return this;
      }

      public Builder connectionTimeoutInMillis(int connectionTimeoutMillis) {
         this.connectionTimeoutMillis = connectionTimeoutMillis;
         return this;
      }

      public VcAwareSharedHttpConfigPool build() {
         return new VcAwareSharedHttpConfigPool(this);
      }
   }
}
