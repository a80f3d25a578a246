/*
 * Checks that an extension URI built from a key and a server GUID reads back both, through the
 * constructor and through fromDataServiceUri, and that malformed URIs and an empty key are
 * refused.
 */
package com.vmware.vsphere.client.vcextension.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.vise.data.uri.resolve.DefaultUriSchemeUtil;

import java.net.URI;

import org.junit.jupiter.api.Test;

class ExtensionUriSpecTest {

   @Test
   void readsBackKeyAndGuid() {
      URI uri = ExtensionUriSpec.toDataServiceUri("com.example.agent", "vc-1");
      ExtensionUriSpec spec = new ExtensionUriSpec(uri);
      assertEquals("com.example.agent", spec.getKey());
      assertEquals("vc-1", spec.getServerGuid());
      ExtensionUriSpec read = ExtensionUriSpec.fromDataServiceUri(uri);
      assertEquals("com.example.agent", read.getKey());
      assertEquals("vc-1", read.getServerGuid());
   }

   @Test
   void refusesMalformedUris() {
      // Covers three bad shapes: another resource type, an extension URI with no key after the
      // GUID, and one with an empty key after the slash. The constructor throws for each, while
      // fromDataServiceUri returns null instead.
      for (URI uri : new URI[] { DefaultUriSchemeUtil.createUri("VirtualMachine", "vc-1/key"),
            DefaultUriSchemeUtil.createUri(ExtensionUriSpec.RESOURCE_NAME, "vc-1"),
            DefaultUriSchemeUtil.createUri(ExtensionUriSpec.RESOURCE_NAME, "vc-1/") }) {
         assertThrows(IllegalArgumentException.class, () -> new ExtensionUriSpec(uri));
         assertNull(ExtensionUriSpec.fromDataServiceUri(uri));
      }
      assertThrows(IllegalArgumentException.class,
            () -> ExtensionUriSpec.toDataServiceUri("", "vc-1"));
   }
}
