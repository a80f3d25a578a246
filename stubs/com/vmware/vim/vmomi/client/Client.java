/*
 * Stand-in for the platform SDK's remote-call client. It keeps the endpoint and configuration it
 * was created with and one protocol binding; nothing goes on the wire.
 */
package com.vmware.vim.vmomi.client;

import com.vmware.vim.vmomi.client.common.ProtocolBinding;

import java.net.URI;

public interface Client {
   /** The binding of this client; throws IllegalStateException once the client is shut down. */
   ProtocolBinding getBinding();

   /** Shuts the client down; throws IllegalStateException when it is already shut down. */
   void shutdown();

   URI getEndpoint();

   ClientConfiguration getConfiguration();

   class Factory {
      public static Client createClient(URI endpoint, Class<?> version,
            ClientConfiguration config) {
         return new Client() {
            private final ProtocolBinding binding = new ProtocolBinding();
            private volatile boolean shutDown;

            @Override
            public ProtocolBinding getBinding() {
               if (shutDown) {
                  throw new IllegalStateException("Client is shut down");
               }
               return binding;
            }

            @Override
            public synchronized void shutdown() {
               if (shutDown) {
                  throw new IllegalStateException("Client is already shut down");
               }
               shutDown = true;
            }

            @Override
            public URI getEndpoint() {
               return endpoint;
            }

            @Override
            public ClientConfiguration getConfiguration() {
               return config;
            }
         };
      }
   }
}
