/*
 * Stand-in for the platform's key store service; the caller hands one in.
 */
package com.vmware.vise.vim.commons.ssl;

import java.security.KeyStore;

public interface KeystoreService {
   KeyStore getKeyStore();
}
