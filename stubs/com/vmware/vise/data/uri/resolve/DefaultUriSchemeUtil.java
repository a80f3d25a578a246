/*
 * Stand-in for the platform data service's URI scheme helper: a resource URI of the form
 * urn:<type>:<id>, whose id segments are split at /.
 */
package com.vmware.vise.data.uri.resolve;

import java.net.URI;
import java.net.URISyntaxException;

public class DefaultUriSchemeUtil {
   private static final String SCHEME = "urn";

   public static URI createUri(String type, String id) {
      try {
         return new URI(SCHEME, type + ":" + id, null);
      } catch (URISyntaxException e) {
         throw new IllegalArgumentException(e);
      }
   }

   /** The resource type, or null when the URI has another form. */
   public static String getType(URI uri) {
      String[] typeAndId = typeAndId(uri);
      return typeAndId == null ? null : typeAndId[0];
   }

   /** The id split at "/", empty segments kept, or null when the URI has another form. */
   public static String[] getIdSegments(URI uri) {
      String[] typeAndId = typeAndId(uri);
      return typeAndId == null ? null : typeAndId[1].split("/", -1);
   }

   private static String[] typeAndId(URI uri) {
      if (!SCHEME.equals(uri.getScheme()) || !uri.isOpaque()) {
         return null;
      }
      String[] typeAndId = uri.getSchemeSpecificPart().split(":", 2);
      return typeAndId.length == 2 && !typeAndId[0].isEmpty() ? typeAndId : null;
   }
}
