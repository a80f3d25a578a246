/*
 * Pairs a managed object reference with its name and an icon class, all held in public, mutable
 * fields.
 */
package com.vmware.vsphere.client.vcextension.common;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.apache.commons.lang.Validate;

public class NamedMoRef {
   public ManagedObjectReference managedObjectReference;
   public String managedObjectName;
   public String iconClass;

   /**
    * Rejects a null reference or name, and leaves iconClass null until it is set.
    */
   public NamedMoRef(ManagedObjectReference moRef, String name) {
      Validate.notNull(moRef, "Managed object reference must not be null");
      Validate.notNull(name, "Name must not be null");

      managedObjectReference = moRef;
      managedObjectName = name;
   }

   public NamedMoRef() {
   }
}
