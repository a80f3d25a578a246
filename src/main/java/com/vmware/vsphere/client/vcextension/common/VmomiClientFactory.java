package com.vmware.vsphere.client.vcextension.common;

import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.ClientConfiguration;
import com.vmware.vim.vmomi.client.common.ProtocolBinding;
import com.vmware.vim.vmomi.client.common.Session;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;
import com.vmware.vise.util.ObjectUtil;
import com.vmware.vise.util.concurrent.QueuingCachedThreadPool;
import com.vmware.vise.util.concurrent.ThreadPoolFactory;
import com.vmware.vise.util.concurrent.WorkerThreadFactory;
import com.vmware.vise.util.sidecar.SidecarUrlService;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.commons.vmomi.ClientWithSharedHttpConfig;
import com.vmware.vise.vim.commons.vmomi.vc.VcAwareSharedHttpConfigPool;
import com.vmware.vsphere.client.vcextension.common.internal.Config;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

/**
 * Factory for VMOMI clients that call extension servers registered with a
 * vCenter server. The factory maintains a shared pool of http connections.
 */
public class VmomiClientFactory {

   private static final Log _logger = LogFactory.getLog(VmomiClientFactory.class);
   private static final Object _vmodlContextLock = new Object();
   private static final int THREAD_POOL_MAXIMUM_SIZE = 10;

   /**
    * The constructor must not touch _httpConfigPool: _instance is built first, while
    * _httpConfigPool is still null during static initialization.
    */
   private static VmomiClientFactory _instance = new VmomiClientFactory();

   /**
    * Reading these fields loads Config, so the properties file (or its defaults) is read before
    * the pool is built. Every client from every factory call shares this one pool.
    */
   private static final VcAwareSharedHttpConfigPool _httpConfigPool = new VcAwareSharedHttpConfigPool.Builder()
         .maxConnections(Config.VMOMI_HTTP_CONNECTION_POOL_SIZE_VCF)
         .timeoutInMillis(Config.VMOMI_HTTP_SOCKET_TIMEOUT_VCF)
         .connectionTimeoutInMillis(Config.VMOMI_HTTP_SOCKET_CONNECTION_TIMEOUT_VCF).build();

   /**
    * Every client this factory creates runs on this one pool, which holds at most 10 threads;
    * expired tasks follow the CALLER_RUNS policy.
    */
   private final ExecutorService _threadPool = ThreadPoolFactory
         .newQueingCachedThreadPool(THREAD_POOL_MAXIMUM_SIZE,
               new WorkerThreadFactory("vcextension-vmomi-client-pool"), 2, TimeUnit.SECONDS, 1,
               TimeUnit.MINUTES, QueuingCachedThreadPool.TaskExpirationPolicy.CALLER_RUNS);

   private volatile VcExtensionManagerProxy _extensionManagerProxy;

   private volatile KeystoreService _ksService;

   private SidecarUrlService _sidecarUrlService;

   /**
    * Represents specification of a VMOMI client.
    *
    */
   public static class ClientSpec {
      /** The GUID of the VC server that will be called */
      public String serverGuid;
      /** The key of the extension */
      public String extensionKey;
      /** The type of the extension server */
      public String extensionServerType;
      /** Package that the VMODL is loaded from */
      public String vmodlPackage;
      /** Java class that represents the current version of that VMODL */
      public Class<?> vmodlVersion;

      public void validate() {
         // Validate.notEmpty rejects both null and "" with IllegalArgumentException.
         Validate.notEmpty(serverGuid, "serverGuid is null or empty");
         Validate.notEmpty(extensionKey, "extensionKey null or empty");
         Validate.notEmpty(extensionServerType, "extensionServerType is null or empty");
         Validate.notEmpty(vmodlPackage, "vmodlPackage is null or empty");
         Validate.notNull(vmodlVersion, "vmodlVersion is null");
      }

      @Override
      public String toString() {
         StringBuilder builder = new StringBuilder();
         builder.append(serverGuid);
         builder.append("/");
         builder.append(extensionKey);
         builder.append(":");
         builder.append(vmodlPackage);
         builder.append(":");
         builder.append(vmodlVersion.getSimpleName());
         return builder.toString();
      }
   }

   /** Private constructor to enforce singleton */
   private VmomiClientFactory() {
   }

   public static VmomiClientFactory getInstance() {
      return _instance;
   }

   @Required
   public void setExtensionManagerProxy(final VcExtensionManagerProxy proxy) {
      Validate.notNull(proxy, "extension manager proxy is null");
      _extensionManagerProxy = proxy;
   }

   /**
    * Sets the KeystoreService.
    *
    * @param ksService the keystore service
    */
   @Required
   public void setKeystoreService(KeystoreService ksService) {
      Validate.notNull(ksService, "keystore service is null");
      this._ksService = ksService;
   }

   /**
    * The sidecar URL service
    * @param sidecarUrlService sidecarUrl to set
    */
   @Required
   public void setSidecarUrlService(SidecarUrlService sidecarUrlService) {
      Validate.notNull(sidecarUrlService, "sidecarUrl service is null");
      this._sidecarUrlService = sidecarUrlService;
   }

   /**
    * Creates a new VMOMI client based on the passed parameters. The clients are
    * NOT pooled. The caller is responsible for the life-cycle of the client.
    *
    * @return never returns null, throws exception in case of error
    * @throws Exception in case of error
    */
   public Client newClient(ClientSpec spec) throws Exception {
      Validate.notNull(spec, "clientSpec is null");

      // first create a shallow clone from the passed clientSpec so that
      // the caller changes to the passed spec will not affect this call
      // and pass the clone for further processing
      spec = (ClientSpec) ObjectUtil.shallowCopy(spec, ClientSpec.class);
      // Validation runs on the copy, so the caller cannot change a field after it has been
      // checked.
      spec.validate();

      _logger.info("Creating client: " + spec.toString());
      StopWatch timer = new StopWatch();
      timer.start();

      // The VMODL types for spec.vmodlVersion must be registered before a client is created for
      // that version.
      initializeVmodlContext(spec.vmodlPackage, spec.vmodlVersion);

      final VcService vcService = VimSessionUtil.getService(spec.serverGuid);

      // 1. Get the endpoint of hosting server.
      URI apiEndpoint = getExtensionServerUri(vcService, spec.extensionKey,
            spec.extensionServerType);

      // 2. Get the clientConfiguration
      final ClientConfiguration clientConfig = getClientConfig(apiEndpoint, vcService);

      // 3. Create the client
      Client client = Client.Factory.createClient(apiEndpoint, spec.vmodlVersion, clientConfig);

      // Wrap vmomi client with shared HTTP config
      client = new ClientWithSharedHttpConfig(client, _httpConfigPool);

      // The binding comes from the wrapped client, so the session set below applies to the client
      // that is returned.
      final ProtocolBinding binding = client.getBinding();
      final String sessionCookie = vcService.getConnectionInfo().getSessionCookie();
      // The extension server receives the caller's existing vCenter session cookie instead of
      // logging in separately.
      final Session session = binding.createSession(sessionCookie);

      binding.setSession(session);

      timer.stop();
      _logger.info("Creation of client " + spec.toString() + " took " + timer.getTime() + " ms");
      return client;
   }

   private ClientConfiguration getClientConfig(URI apiEndpoint, VcService vcService) {
      // The shared HTTP config is looked up by the sidecar URL built from this endpoint, not by
      // the endpoint itself.

      // Get the keystore
      KeyStore keyStore = _ksService.getKeyStore();

      String vcGuid = vcService.getServiceGuid();

      // The thumbprint is the vCenter's, not the extension server's, and it goes with vcGuid into
      // the HTTP config lookup.
      String sslThumbprint = vcService.getThumbprint();

      // Connect through a sidecar URL that uses the VECS certificate authority
      URI sidecarUri = _sidecarUrlService.createSidecarUrl(apiEndpoint,
            SidecarUrlService.CertificateAuthority.VECS);

      // Get the http configuration for the uri and the ssl thumbprint for the
      // corresponding VC.
      HttpConfiguration httpConfig = _httpConfigPool.getHttpConfig(sidecarUri.toString(), vcGuid,
            keyStore, sslThumbprint);

      // Configure the client to use the shared thread pool and the http config
      // pool
      HttpClientConfiguration clientConfig = HttpClientConfiguration.Factory.newInstance();
      clientConfig.setExecutor(_threadPool);
      clientConfig.setHttpConfiguration(httpConfig);

      return clientConfig;
   }

   private URI getExtensionServerUri(VcService vcService, String extensionKey,
         String extensionServerType) throws Exception {
      Extension extension = getExtension(vcService.getServiceGuid(), extensionKey);
      if (extension == null) {
         throw new Exception("Unknown extension " + extensionKey + " on server with GUID "
               + vcService.getServiceGuid());
      }

      // A null host here means the vCenter service URL has no host part.
      String vcHost = getVcHostName(vcService);
      // The first server entry whose type matches, ignoring case, wins; later entries of the same
      // type are never used.
      for (Extension.ServerInfo info : extension.getServer()) {
         // find server by type (if there is more than one)
         if (!info.getType().equalsIgnoreCase(extensionServerType)) {
            continue;
         }

         // get its URL
         String url = info.getUrl();
         // substitute star in URL
         url = url.replace("*", vcHost);
         try {
            return new URI(url);
         } catch (URISyntaxException ex) {
            throw new Exception("Invalid extension server URL " + url + " for extension "
                  + extensionKey, ex);
         }
      }
      // This is reached when no entry matches the type, including when the extension lists no
      // servers.
      throw new Exception("Unknown server type " + extensionServerType + " for extension "
            + extensionKey);
   }

   private String getVcHostName(VcService vcService) {
      String serviceUrl = vcService.getServiceUrl();
      // URI.create throws IllegalArgumentException when the service URL is malformed.
      URI serviceUri = URI.create(serviceUrl);
      return serviceUri.getHost();
   }

   private Extension getExtension(String serverGuid, String extensionKey) {
      if (_extensionManagerProxy == null) {
         throw new IllegalStateException(
               "Factory not initialized: VcExtensionManagerProxy not set");
      }

      final Set<String> extensionKeys = new HashSet<String>(Arrays.asList(extensionKey));
      final List<Extension> extensions = _extensionManagerProxy.getExtensionsForServer(serverGuid,
            extensionKeys);

      if (extensions.isEmpty()) {
         // Null is turned into an "Unknown extension" exception by the caller.
         return null;
      }

      // The assert runs only when assertions are enabled; otherwise the first match is returned.
      assert extensions.size() == 1 : "Multiple extensions with key " + extensionKey;
      return extensions.get(0);
   }

   private static void initializeVmodlContext(String vmodlPackage, Class<?> version) {
      if (VmodlVersionMap.Factory.getVmodlVersionMap().getVersion(version) != null) {
         _logger.debug("VMODL definitions for '" + version.getName() + "' already loaded.");
      } else {
         // Double checked locking
         synchronized (_vmodlContextLock) {
            // The check is repeated under the lock so that only one thread initializes a given
            // version.
            if (VmodlVersionMap.Factory.getVmodlVersionMap().getVersion(version) == null) {

               _logger.info("Adding package '" + vmodlPackage + "' version '" + version.getName()
                     + "' to VMODL context.");

               // The context class loader is switched so that VmodlContext can find the package's
               // types through the loader of the bundle that defines the version class.
               final ClassLoader bundleClassLoader = version.getClassLoader();
               final ClassLoader currentClassLoader = Thread.currentThread()
                     .getContextClassLoader();
               try {
                  // Use the classloader of the version class as context
                  // classloader while VmodlContext is initialized, then
                  // restore the previous one.
                  Thread.currentThread().setContextClassLoader(bundleClassLoader);
                  VmodlContext.initContext(new String[] {vmodlPackage});
               } finally {
                  // This restores the caller's loader even when initContext throws.
                  Thread.currentThread().setContextClassLoader(currentClassLoader);
               }
            }
         }
      }
   }
}
