/*
 * Tests that VmomiClientFactory resolves an extension's server URL from the VC registered in the
 * session and builds a VMOMI client carrying the VC session. It also tests that the factory
 * rejects what it cannot resolve, and that VcExtensionConnection closes its client once.
 * playThePlatform runs once before all tests and installs the VC service, an extension proxy, an
 * empty key store and the sidecar URL service on the factory singleton. Every test depends on that
 * shared setup.
 */
package com.vmware.vsphere.client.vcextension.common;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vise.util.sidecar.SidecarUrlService;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.net.URI;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Covers VmomiClientFactory and VcExtensionConnection, with the platform's part played here. */
class VmomiClientFactoryTest {
   private static final String VC_GUID = "vc-guid-1";

   /** A caller's connection, which keeps the client it was given so the test can see it. */
   static class AgentConnection extends VcExtensionConnection {
      /**
       * Field initializers run after super(spec) returns, so getClient() already sees the client
       * the constructor made, and the field keeps it after close.
       */
      final Client client = getClient();

      AgentConnection(VmomiClientFactory.ClientSpec spec) throws Exception {
         super(spec);
      }

      /**
       * Unlike the field, this reads through getClient() on each call, which throws once the
       * connection is closed.
       */
      Client client() {
         return getClient();
      }
   }

   private static Extension extension(String key, String... typesAndUrls) {
      Extension extension = new Extension();
      extension.setKey(key);
      Extension.ServerInfo[] servers = new Extension.ServerInfo[typesAndUrls.length / 2];
      for (int i = 0; i < servers.length; i++) {
         servers[i] = new Extension.ServerInfo();
         servers[i].setType(typesAndUrls[2 * i]);
         servers[i].setUrl(typesAndUrls[2 * i + 1]);
      }
      extension.setServer(servers);
      return extension;
   }

   @BeforeAll
   static void playThePlatform() throws Exception {
      VimSessionUtil.addService(new VcService(VC_GUID, "https://vc.test/sdk", "AB:CD",
            "session-cookie-1"));
      // The agent lists a REST server before two HTTPS ones, and the endpoint test expects the
      // first HTTPS entry, on port 8443. The broken extension's URL holds a space and cannot be
      // parsed.
      List<Extension> extensions = List.of(
            extension("com.example.agent", "REST", "https://*/api", "HTTPS",
                  "https://*:8443/agent/sdk", "HTTPS", "https://other/sdk"),
            extension("com.example.broken", "HTTPS", "https://*/a b"));
      VmomiClientFactory factory = VmomiClientFactory.getInstance();
      factory.setExtensionManagerProxy(new VcExtensionManagerProxy() {
         @Override
         public Map<String, List<Extension>> getAllExtensionsForServers(Set<String> guids) {
            // Returns the VC's extensions whatever GUIDs are asked for.
            return Map.of(VC_GUID, extensions);
         }

         @Override
         public List<Extension> getExtensionsForServer(String guid, Set<String> keys) {
            List<Extension> found = new ArrayList<>();
            for (Extension extension : extensions) {
               if (guid.equals(VC_GUID) && keys.contains(extension.getKey())) {
                  found.add(extension);
               }
            }
            return found;
         }
      });
      KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
      keyStore.load(null, null);
      // The key store was loaded with null input above, which makes it empty but usable.
      factory.setKeystoreService(() -> keyStore);
      factory.setSidecarUrlService(new SidecarUrlService());
   }

   private static VmomiClientFactory.ClientSpec spec(String extensionKey, String serverType) {
      VmomiClientFactory.ClientSpec spec = new VmomiClientFactory.ClientSpec();
      spec.serverGuid = VC_GUID;
      spec.extensionKey = extensionKey;
      spec.extensionServerType = serverType;
      // The package and version class are plain values here; only an empty package is shown to be
      // refused.
      spec.vmodlPackage = "com.vmware.vsphere.client.vcextension";
      spec.vmodlVersion = VmomiClientFactoryTest.class;
      return spec;
   }

   @Test
   void newClientReachesTheExtensionServerWithTheVcSession() throws Exception {
      Client client =
            VmomiClientFactory.getInstance().newClient(spec("com.example.agent", "https"));
      // The * host is replaced by vc.test, the host of the registered VC URL, while the port and
      // path come from the extension URL.
      assertEquals(URI.create("https://vc.test:8443/agent/sdk"), client.getEndpoint());
      assertEquals("session-cookie-1", client.getBinding().getSession().getSessionCookie());
      // The HTTP configuration points at the sidecar on localhost, with the endpoint's scheme,
      // host, port and path laid out as path segments.
      assertEquals("http://localhost/vecs/https/vc.test/8443/agent/sdk",
            ((HttpClientConfiguration) client.getConfiguration()).getHttpConfiguration().getUrl());
   }

   @Test
   void newClientRefusesWhatItCannotResolve() {
      VmomiClientFactory factory = VmomiClientFactory.getInstance();
      // Each unresolvable part has its own message: an unregistered key, a server type no entry
      // has, and a URL that does not parse.
      assertTrue(assertThrows(Exception.class,
            () -> factory.newClient(spec("com.example.none", "HTTPS"))).getMessage()
            .startsWith("Unknown extension"));
      assertTrue(assertThrows(Exception.class,
            () -> factory.newClient(spec("com.example.agent", "SOAP"))).getMessage()
            .startsWith("Unknown server type"));
      assertTrue(assertThrows(Exception.class,
            () -> factory.newClient(spec("com.example.broken", "HTTPS"))).getMessage()
            .startsWith("Invalid extension server URL"));
      VmomiClientFactory.ClientSpec incomplete = spec("com.example.agent", "HTTPS");
      incomplete.vmodlPackage = "";
      assertThrows(IllegalArgumentException.class, () -> factory.newClient(incomplete));
   }

   @Test
   void aConnectionClosesOnceAndThenRefusesItsClient() throws Exception {
      AgentConnection connection = new AgentConnection(spec("com.example.agent", "HTTPS"));
      assertEquals("session-cookie-1",
            connection.client().getBinding().getSession().getSessionCookie());
      // After tryClose, close can be called again and tryClose accepts null, both without
      // throwing.
      VcExtensionConnection.tryClose(connection);
      // The client refuses its binding once shut down, and a second shutdown.
      assertThrows(IllegalStateException.class, () -> connection.client.getBinding());
      assertDoesNotThrow(connection::close);
      assertThrows(IllegalStateException.class, connection::client);
      assertDoesNotThrow(() -> VcExtensionConnection.tryClose(null));
   }
}
