/*
 * Stand-in for the platform SDK's HTTP client configuration: the executor and the HTTP
 * configuration of a client.
 */
package com.vmware.vim.vmomi.client.http;

import com.vmware.vim.vmomi.client.ClientConfiguration;

public class HttpClientConfiguration extends ClientConfiguration {
   private HttpConfiguration httpConfiguration;

   public HttpConfiguration getHttpConfiguration() {
      return httpConfiguration;
   }

   public void setHttpConfiguration(HttpConfiguration httpConfiguration) {
      this.httpConfiguration = httpConfiguration;
   }

   public static class Factory {
      public static HttpClientConfiguration newInstance() {
         return new HttpClientConfiguration();
      }
   }
}
