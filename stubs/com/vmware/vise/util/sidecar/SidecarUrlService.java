/*
 * Plain stand-in for the platform's sidecar, the local proxy that calls leave through: it makes
 * the localhost URL that carries a target and the certificate authority to check it against.
 */
package com.vmware.vise.util.sidecar;

import java.net.URI;

public class SidecarUrlService {

   public enum CertificateAuthority {
      VECS
   }

   /** http://localhost/&lt;authority&gt;/&lt;scheme&gt;/&lt;host&gt;/&lt;port&gt;&lt;path&gt; */
   public URI createSidecarUrl(URI target, CertificateAuthority ca) {
      return URI.create("http://localhost/" + ca.name().toLowerCase() + "/" + target.getScheme()
            + "/" + target.getHost() + "/" + target.getPort() + target.getRawPath());
   }
}
