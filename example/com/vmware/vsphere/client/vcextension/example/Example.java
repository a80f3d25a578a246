/*
 * Runs the extension library end to end in one process. It first stands up an in-memory data
 * service over four virtual machines and drives the URI, search and result helpers against it in
 * jobs J1 to J6. It then registers a VC server, its extensions, an empty key store and the sidecar
 * service on the shared VmomiClientFactory singleton. The client and connection jobs J7 and J8
 * need that setup in place before they can resolve an extension endpoint. Each job reports on one
 * printed line.
 */
package com.vmware.vsphere.client.vcextension.example;

import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.util.sidecar.SidecarUrlService;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.vcextension.common.ExtensionUriSpec;
import com.vmware.vsphere.client.vcextension.common.NamedMoRef;
import com.vmware.vsphere.client.vcextension.common.ResultObject;
import com.vmware.vsphere.client.vcextension.common.SearchUtil;
import com.vmware.vsphere.client.vcextension.common.VcExtensionConnection;
import com.vmware.vsphere.client.vcextension.common.VcExtensionManagerProxy;
import com.vmware.vsphere.client.vcextension.common.VmomiClientFactory;
import com.vmware.vsphere.client.vcextension.common.internal.Config;

import java.net.URI;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The library's start: plays the platform's and a caller's part, then runs each job once and
 * prints one line a result.
 */
public class Example {
   /**
    * Server GUID shared by the table's object references, the registered VcService, the extension
    * proxy and the client spec. The proxy returns extensions only for this GUID, so all of them
    * must agree.
    */
   private static final String VC_GUID = "vc-guid-1";

   /** The VMODL version of the example's extension server; its package is the VMODL package. */
   public static final class Version1 {
   }

   /** A caller's connection to the agent server. */
   static class AgentConnection extends VcExtensionConnection {
      AgentConnection(VmomiClientFactory.ClientSpec spec) throws Exception {
         super(spec);
      }

      /**
       * Reads the session cookie through the client the connection holds. Once the connection is
       * closed this throws IllegalStateException, which J8 relies on.
       */
      String sessionCookie() {
         return getClient().getBinding().getSession().getSessionCookie();
      }
   }

   public static void main(String[] args) throws Exception {
      // The platform's part: the data service over a table of managed objects and their properties.
      Map<ManagedObjectReference, Map<String, Object>> table = new LinkedHashMap<>();
      // The LinkedHashMap keeps insertion order, so vm-1 comes first when J6 takes the first key,
      // and the jobs list objects in this order.
      row(table, "vm-1", "web-01", 2);
      row(table, "vm-2", "db-01", 8);
      row(table, "vm-3", "web-02", 1);
      row(table, "vm-4", "cache-01", 4);
      // Returns each object with only the requested properties its row holds, so a name the row
      // lacks is left out rather than returned as null. Every object passed in must be a key of
      // the table.
      DataService dataService = (objects, names) -> {
         ResultSet resultSet = new ResultSet();
         resultSet.items = new ResultItem[objects.length];
         for (int i = 0; i < objects.length; i++) {
            List<PropertyValue> values = new ArrayList<>();
            for (String name : names) {
               if (table.get(objects[i]).containsKey(name)) {
                  values.add(value(name, table.get(objects[i]).get(name)));
               }
            }
            resultSet.items[i] = new ResultItem();
            resultSet.items[i].resourceObject = objects[i];
            resultSet.items[i].properties = values.toArray(new PropertyValue[0]);
         }
         return resultSet;
      };

      // J1
      URI uri = ExtensionUriSpec.toDataServiceUri("com.example.agent", VC_GUID);
      // The spec parsed from the built URI gives back the key and GUID the URI was made from.
      ExtensionUriSpec spec = new ExtensionUriSpec(uri);
      System.out.println("J1 " + uri + " -> key " + spec.getKey() + ", guid "
            + spec.getServerGuid() + "; urn:VirtualMachine:vm-1 -> "
            + ExtensionUriSpec.fromDataServiceUri(URI.create("urn:VirtualMachine:vm-1")));

      // J2
      QuerySpec query = query(null, "name");
      PropertyConstraint nameHasWeb = constraint("name", Comparator.CONTAINS, "web");
      // The cpu values are Integers, so the comparable value is an Integer too. SearchUtilTest
      // shows that GREATER comparing 5 with 3L gives false.
      PropertyConstraint cpuOverFour = constraint("cpu", Comparator.GREATER, 4);
      // The constraints are joined by OR. vm-1 (web-01) and vm-3 (web-02) match on name and vm-2
      // matches on cpu 8, while vm-4's cpu of 4 is not greater than 4. The count is therefore 3,
      // and each kept item carries only name, the one property that is both requested and
      // constrained.
      ResultSet filtered = SearchUtil.createFilteredResultSet(new ArrayList<>(table.keySet()),
            Set.of(nameHasWeb, cpuOverFour), query, dataService);
      StringBuilder kept = new StringBuilder();
      for (ResultItem item : filtered.items) {
         kept.append(" ").append(item.resourceObject).append(" {");
         for (PropertyValue property : item.properties) {
            kept.append(property.propertyName).append("=").append(property.value);
         }
         kept.append("}");
      }
      System.out.println("J2 name contains web or cpu > 4, asking for name: "
            + filtered.totalMatchedObjectCount + " kept:" + kept);

      // J3
      ResultSet count = SearchUtil.createResultSet(new ArrayList<>(table.keySet()),
            SearchUtil.propertySet(query), query(0, "name").resultSpec);
      // A maxResultCount of 0 asks for the count alone, so count is 4, one per object, and items
      // stays null.
      System.out.println("J3 count query: count " + count.totalMatchedObjectCount + ", items "
            + count.items);

      // J4
      CompositeConstraint or = composite(Conjoiner.OR, nameHasWeb, cpuOverFour);
      CompositeConstraint and = composite(Conjoiner.AND, or,
            constraint("name", Comparator.STARTS_WITH, "db"));
      // There are three leaves: the OR's two plus the STARTS_WITH one, since with no conjoiner
      // given getSubConstraints walks nested composites. The query requests only name, so cpu is
      // reported as not requested.
      System.out.println("J4 leaves of AND(OR(2), 1): "
            + SearchUtil.getSubConstraints(and, PropertyConstraint.class, null, null, false).size()
            + "; requested " + SearchUtil.propertySet(query) + ", cpu requested "
            + SearchUtil.isPropertyRequested("cpu", query));

      // J5
      ObjectIdentityConstraint identity = new ObjectIdentityConstraint();
      identity.target = uri;
      RelationalConstraint related = new RelationalConstraint();
      related.constraintOnRelatedObject = identity;
      // The identity constraint targets the extension URI from J1, so the related spec reads key
      // com.example.agent on vc-guid-1.
      ExtensionUriSpec relatedSpec = SearchUtil.getRelatedExtensionSpec(related);
      System.out.println("J5 related extension: " + relatedSpec.getKey() + " on "
            + relatedSpec.getServerGuid());

      // J6
      ManagedObjectReference vm1 = table.keySet().iterator().next();
      // getPropertyValue returns the last value added under a name, as ResultObjectTest shows.
      ResultObject resultObject = ResultObject.newInstance(vm1);
      resultObject.add(value("name", "web-01"), value("cpu", 2));
      // The cast is needed because getPropertyValue returns Object.
      NamedMoRef named = new NamedMoRef(vm1, (String) resultObject.getPropertyValue("name"));
      System.out.println("J6 " + resultObject + " cpu=" + resultObject.getPropertyValue("cpu")
            + ", named " + named.managedObjectReference + " " + named.managedObjectName);

      // The platform's part: a VC server in the session, its extensions, a key store, the sidecar.
      VimSessionUtil.addService(new VcService(VC_GUID, "https://localhost/sdk", "AB:CD:EF",
            "vmware_soap_session=\"example\""));
      List<Extension> extensions = List.of(
            extension("com.example.agent", "HTTPS", "https://*:8443/agent/sdk", "REST",
                  "https://*/agent/api"),
            extension("com.example.backup", "HTTPS", "https://*/backup/sdk"));
      VmomiClientFactory factory = VmomiClientFactory.getInstance();
      factory.setExtensionManagerProxy(new VcExtensionManagerProxy() {
         @Override
         public Map<String, List<Extension>> getAllExtensionsForServers(Set<String> guids) {
            Map<String, List<Extension>> result = new HashMap<>();
            for (String guid : guids) {
               // An unknown GUID still gets an entry, holding an empty list.
               result.put(guid, VC_GUID.equals(guid) ? extensions : List.of());
            }
            return result;
         }

         @Override
         public List<Extension> getExtensionsForServer(String guid, Set<String> keys) {
            List<Extension> result = new ArrayList<>();
            for (Extension extension : extensions) {
               // Only the one GUID has extensions, and within it an extension is returned only if
               // its key was asked for.
               if (VC_GUID.equals(guid) && keys.contains(extension.getKey())) {
                  result.add(extension);
               }
            }
            return result;
         }
      });
      KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
      // Loading with null input initializes an empty key store; a KeyStore must be loaded before
      // it is used.
      keyStore.load(null, null);
      // The lambda hands back the same empty store on every call.
      factory.setKeystoreService(() -> keyStore);
      factory.setSidecarUrlService(new SidecarUrlService());

      // J7
      VmomiClientFactory.ClientSpec clientSpec = new VmomiClientFactory.ClientSpec();
      clientSpec.serverGuid = VC_GUID;
      clientSpec.extensionKey = "com.example.agent";
      // Lowercase https still selects the extension's HTTPS server entry, as
      // VmomiClientFactoryTest's first test shows with the same case.
      clientSpec.extensionServerType = "https";
      // Version1 supplies both the VMODL package name and the version class. An empty package
      // makes newClient throw IllegalArgumentException.
      clientSpec.vmodlPackage = Version1.class.getPackageName();
      clientSpec.vmodlVersion = Version1.class;
      Client client = factory.newClient(clientSpec);
      HttpConfiguration http =
            ((HttpClientConfiguration) client.getConfiguration()).getHttpConfiguration();
      System.out.println("J7 client to " + client.getEndpoint() + " via " + http.getUrl()
            + " (pool " + http.getMaxConnections() + " connections, timeouts "
            + http.getTimeoutMillis() + "/" + http.getConnectTimeoutMillis() + " ms), session "
            + client.getBinding().getSession().getSessionCookie());
      // After shutdown the client refuses getBinding with IllegalStateException, so the cookie is
      // read in the print above first.
      client.shutdown();

      // J8
      AgentConnection connection = new AgentConnection(clientSpec);
      // The cookie is taken before closing because the client is refused afterwards.
      String cookie = connection.sessionCookie();
      // tryClose shuts down the connection's client, and it also accepts null.
      VcExtensionConnection.tryClose(connection);
      // The J8 line is printed only from the catch, so it appears only when the closed connection
      // refuses the call.
      try {
         connection.sessionCookie();
      } catch (IllegalStateException e) {
         System.out.println("J8 connection used (session " + cookie + "), closed; after close: "
               + e.getMessage());
      }

      // J9
      System.out.println("J9 pool size " + Config.VMOMI_HTTP_CONNECTION_POOL_SIZE_VCF
            + ", socket timeout " + Config.VMOMI_HTTP_SOCKET_TIMEOUT_VCF
            + " ms, connect timeout " + Config.VMOMI_HTTP_SOCKET_CONNECTION_TIMEOUT_VCF + " ms");
   }

   /**
    * Keys each row by a VirtualMachine reference on VC_GUID. Map.of makes the row immutable and
    * refuses null values.
    */
   private static void row(Map<ManagedObjectReference, Map<String, Object>> table, String id,
         String name, int cpu) {
      table.put(new ManagedObjectReference("VirtualMachine", id, VC_GUID),
            Map.of("name", name, "cpu", cpu));
   }

   private static PropertyValue value(String name, Object value) {
      PropertyValue property = new PropertyValue();
      property.propertyName = name;
      property.value = value;
      return property;
   }

   private static PropertyConstraint constraint(String name, Comparator comparator,
         Object value) {
      PropertyConstraint constraint = new PropertyConstraint();
      constraint.propertyName = name;
      constraint.comparator = comparator;
      constraint.comparableValue = value;
      return constraint;
   }

   private static CompositeConstraint composite(Conjoiner conjoiner, Constraint... nested) {
      CompositeConstraint composite = new CompositeConstraint();
      composite.conjoiner = conjoiner;
      composite.nestedConstraints = nested;
      return composite;
   }

   /**
    * Builds a query with one PropertySpec naming the given properties. A null maxResultCount
    * leaves the limit unset so J2 gets items back, while 0 turns J3 into a count query.
    */
   private static QuerySpec query(Integer maxResultCount, String... names) {
      QuerySpec query = new QuerySpec();
      query.resourceSpec = new ResourceSpec();
      query.resourceSpec.propertySpecs = new PropertySpec[] { new PropertySpec() };
      query.resourceSpec.propertySpecs[0].propertyNames = names;
      query.resultSpec = new ResultSpec();
      query.resultSpec.maxResultCount = maxResultCount;
      return query;
   }

   /**
    * Reads the arguments as type and URL pairs. Four arguments give two server entries, (args[0],
    * args[1]) and (args[2], args[3]), and an odd last argument is dropped by the integer division.
    */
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
}
