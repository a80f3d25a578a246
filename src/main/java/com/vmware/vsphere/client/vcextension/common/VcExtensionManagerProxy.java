package com.vmware.vsphere.client.vcextension.common;

import com.vmware.vim.binding.vim.Extension;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Abstracts out VC-dependent server-side API calls to VC. The calls should get
 * all extensions from one or more VC servers.
 */
public interface VcExtensionManagerProxy {

   /**
    * Queries extensions from a group of VC servers.
    *
    * @param serverGuids
    *           the guids of the VC servers whose extensions are to be queried.
    * @return a map of extension lists, in which the keys are server guids.
    */
   Map<String, List<Extension>> getAllExtensionsForServers(Set<String> serverGuids);

   /**
    * Queries extensions with the given keys from a VC server.
    *
    * @param serverGuid the guid of the VC server whose extensions are to be
    *           queried.
    * @param extensionKeys keys of the extensions
    * @return a list of extensions with the specified keys from the VC server.
    */
   List<Extension> getExtensionsForServer(String serverGuid,
         Set<String> extensionKeys);
}
