/*
 * Stand-in for the platform SDK's client configuration: the executor a client runs on.
 */
package com.vmware.vim.vmomi.client;

import java.util.concurrent.Executor;

public class ClientConfiguration {
   private Executor executor;

   public Executor getExecutor() {
      return executor;
   }

   public void setExecutor(Executor executor) {
      this.executor = executor;
   }
}
