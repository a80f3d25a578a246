/*
 * Checks three Config constants against fixed values: a connection pool size of 42, a socket
 * timeout of 600000 and a socket connection timeout of 20000.
 */
package com.vmware.vsphere.client.vcextension.common.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ConfigTest {

   @Test
   void readsTheFileOnTheClassPathAndDefaultsTheRest() {
      assertEquals(42, Config.VMOMI_HTTP_CONNECTION_POOL_SIZE_VCF);
      assertEquals(600000, Config.VMOMI_HTTP_SOCKET_TIMEOUT_VCF);
      assertEquals(20000, Config.VMOMI_HTTP_SOCKET_CONNECTION_TIMEOUT_VCF);
   }
}
