/*
 * Loads three integer settings for the shared VMOMI HTTP connection pool once, when the class is
 * first loaded, from a properties file found through this class's own class loader, with built-in
 * fallback values in the code.
 */
package com.vmware.vsphere.client.vcextension.common.internal;

import com.vmware.vise.util.PropertyUtil;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Simple class that contains config values required by the VMOMI client
 * factory.
 *
 */
public class Config {
   private static final Log _logger = LogFactory.getLog(Config.class);
   private static final String CONFIG_FILE_NAME = "vmomi-client.properties";
   /**
    * Used as the pool's maximum connection count.
    */
   public static final int VMOMI_HTTP_CONNECTION_POOL_SIZE_VCF;
   public static final int VMOMI_HTTP_SOCKET_TIMEOUT_VCF;
   public static final int VMOMI_HTTP_SOCKET_CONNECTION_TIMEOUT_VCF;

   static {
      ClassLoader cl = Config.class.getClassLoader();
      Properties config = PropertyUtil.loadProperties(cl, CONFIG_FILE_NAME);

      // A missing file only logs a warning; the null is still passed to each getIntProperty call
      // below, each with its fallback as the last argument.
      if (config == null) {
         _logger.warn("Properties file not found. Will use System properties or, "
               + "if they are not specified or not valid, will use defaults.");
      }

      // Init config properties
      VMOMI_HTTP_CONNECTION_POOL_SIZE_VCF = PropertyUtil.getIntProperty(config,
            "vim.services.vmomi.http.connection.pool.size.vcf", 1000);

      // Both timeouts are in milliseconds, since the factory passes them to the timeoutInMillis
      // builder methods: 600000 ms is ten minutes and 20000 ms is twenty seconds.
      VMOMI_HTTP_SOCKET_TIMEOUT_VCF = PropertyUtil.getIntProperty(config,
            "vim.services.vmomi.http.socket.timeout.vcf", 600000);

      VMOMI_HTTP_SOCKET_CONNECTION_TIMEOUT_VCF = PropertyUtil.getIntProperty(config,
            "vim.services.vmomi.http.socket.connection.timeout.vcf", 20000);
   }
}
