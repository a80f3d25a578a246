package com.vmware.vsphere.client.vcextension.common;

import com.vmware.vim.vmomi.client.Client;

import org.apache.commons.lang.Validate;

/**
 * Represents a connection to VC extension manager.
 */
public abstract class VcExtensionConnection {
   private final Client _client;
   /**
    * Only close sets this. After that, getClient throws instead of handing out the shut-down
    * client.
    */
   private boolean _isClosed;

   public VcExtensionConnection(VmomiClientFactory.ClientSpec clientSpec) throws Exception {
      Validate.notNull(clientSpec);

      this._client = VmomiClientFactory.getInstance().newClient(clientSpec);
   }

   /**
    * Closes the connection.
    * <p>
    * The connection can not be re-opened once closed.
    */
   public void close() {
      // Shutdown runs at most once. If it throws, _isClosed stays false, so a later close tries
      // again.
      if (!_isClosed) {
         _client.shutdown();
         _isClosed = true;
      }
   }

   /**
    * Tries to close the specified connection.
    * @param connection The connection to close, may be null.
    */
   public static void tryClose(VcExtensionConnection connection) {
      if (connection != null) {
         connection.close();
      }
   }

   /**
    * Subclasses reach the client through this method so that calls after close fail fast.
    */
   protected Client getClient() {
      assert _client != null;
      if (_isClosed) {
         throw new IllegalStateException("Connection has been closed");
      } else {
         return _client;
      }
   }
}
