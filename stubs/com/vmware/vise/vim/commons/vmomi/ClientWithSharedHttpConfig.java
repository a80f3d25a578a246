/*
 * Stand-in for the platform's client that runs over a shared HTTP configuration pool: it hands
 * every call on to the wrapped client.
 */
package com.vmware.vise.vim.commons.vmomi;

import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.ClientConfiguration;
import com.vmware.vim.vmomi.client.common.ProtocolBinding;
import com.vmware.vise.vim.commons.vmomi.vc.VcAwareSharedHttpConfigPool;

import java.net.URI;

public class ClientWithSharedHttpConfig implements Client {
   private final Client client;

   public ClientWithSharedHttpConfig(Client client, VcAwareSharedHttpConfigPool pool) {
      this.client = client;
   }

   @Override
   public ProtocolBinding getBinding() {
      return client.getBinding();
   }

   @Override
   public void shutdown() {
      client.shutdown();
   }

   @Override
   public URI getEndpoint() {
      return client.getEndpoint();
   }

   @Override
   public ClientConfiguration getConfiguration() {
      return client.getConfiguration();
   }
}
