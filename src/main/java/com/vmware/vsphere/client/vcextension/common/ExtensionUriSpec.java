package com.vmware.vsphere.client.vcextension.common;

import com.vmware.vise.data.uri.resolve.DefaultUriSchemeUtil;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Represents the unique identifier of a VI VC Extension object in the form of
 * a data service URI.
 */
public class ExtensionUriSpec {
   /**
    * The resource name of the VC Extension object in data service URIs.
    */
   public static final String RESOURCE_NAME = "VcExtension";

   /**
    * Both fields come from the two id segments of the URI: segment 0 is the server GUID and
    * segment 1 is the extension key. Once an instance is built, neither is null or empty.
    */
   private final String _serverGuid;
   private final String _key;
   private final URI _sourceUri;

   /**
    * Creates a {@link ExtensionUriSpec} instance from a data service URI.
    *
    * @param dataServiceUri data service uri of a VC extension object
    * @throws IllegalArgumentException if the uri is not a proper data service
    * uri for a VC extension
    */
   public ExtensionUriSpec(URI dataServiceUri) throws IllegalArgumentException {
      Validate.notNull(dataServiceUri);
      String uriType = DefaultUriSchemeUtil.getType(dataServiceUri);
      String[] uriSegments = DefaultUriSchemeUtil.getIdSegments(dataServiceUri);

      // This runs the same check as fromDataServiceUri, but it throws instead of returning null.
      if (isValid(uriType, uriSegments)) {
         this._sourceUri = dataServiceUri;
         this._serverGuid= uriSegments[0];
         this._key = uriSegments[1];
      } else {
         throw new IllegalArgumentException("VC Extension URI is malformed");
      }
   }

   /**
    * Creates a {@link ExtensionUriSpec} instance from the given properties
    * @param sourceUri A pre-validated data service URI for a VC Extension
    * @param extensionKey The key of the extension.
    * @param serverGuid The server GUID
    */
   private ExtensionUriSpec(URI sourceUri, String extensionKey,
                            String serverGuid) {
      // Only fromDataServiceUri calls this constructor, and it has already passed isValid, so the
      // assert only restates that precondition.
      assert sourceUri != null &&
             StringUtils.isNotEmpty(serverGuid) &&
             StringUtils.isNotEmpty(extensionKey);

      this._sourceUri    = sourceUri;
      this._serverGuid   = serverGuid;
      this._key = extensionKey;
   }

   /**
    * Gets the VC GUID.
    */
   public String getServerGuid() {
      return _serverGuid;
   }

   /**
    * Gets the extension key.
    */
   public String getKey() {
      return _key;
   }

   public URI getUri() {
      return _sourceUri;
   }

   @Override
   public String toString() {
      return _sourceUri.toString();
   }

   /**
    * Creates a data service URI for a VC extension in the specified VC server.
    * @param extensionKey the extension key
    * @param serverGuid the VC server GUID
    * @return the data service URI for the extension
    */
   public static URI toDataServiceUri(String extensionKey, String serverGuid) {
      Validate.notNull(extensionKey);
      Validate.notNull(serverGuid);
      if (extensionKey.isEmpty() || serverGuid.isEmpty()) {
         throw new IllegalArgumentException("extensionKey or serveGuid is empty");
      }
      // The id layout is "<serverGuid>/<extensionKey>", which matches the segment order the
      // constructors read back. For example, GUID "g1" and key "k1" give id "g1/k1".
      String id = serverGuid + '/' + extensionKey;
      return DefaultUriSchemeUtil.createUri(RESOURCE_NAME, id);
   }

   /**
    * Tries to create an {@link ExtensionUriSpec} instance from a data
    * service URI.
    * @param dataServiceUri a data service uri
    * @return the {@link ExtensionUriSpec} instance, null if the given URI is not
    * a valid VI VC extension object uri.
    */
   public static ExtensionUriSpec fromDataServiceUri(URI dataServiceUri) {
      Validate.notNull(dataServiceUri);

      String uriType = DefaultUriSchemeUtil.getType(dataServiceUri);
      String[] uriSegments = DefaultUriSchemeUtil.getIdSegments(dataServiceUri);

      if (isValid(uriType, uriSegments)) {
         // The private constructor takes the key before the GUID, so segment 1 is passed first
         // here.
         return new ExtensionUriSpec(dataServiceUri, uriSegments[1], uriSegments[0]);
      } else {
         return null;
      }
   }

   /**
    * A valid URI has type RESOURCE_NAME and exactly two non-empty id segments. Any other shape is
    * rejected, including a null segment array.
    */
   private static boolean isValid(String uriType, String[] uriSegments) {
      return RESOURCE_NAME.equals(uriType) &&
             uriSegments != null &&
             uriSegments.length == 2 &&
             StringUtils.isNotEmpty(uriSegments[0]) &&
             StringUtils.isNotEmpty(uriSegments[1]);
   }
}
