/*
 * Stand-in for the platform SDK's managed object reference: a type, a value and the GUID of the
 * VC server that holds the object. Equal when all three are equal, whatever the subclass.
 */
package com.vmware.vim.binding.vmodl;

import java.io.Serializable;
import java.util.Objects;

public class ManagedObjectReference implements Serializable {
   private static final long serialVersionUID = 1L;

   private String type;
   private String value;
   private String serverGuid;

   public ManagedObjectReference() {
   }

   public ManagedObjectReference(String type, String value, String serverGuid) {
      this.type = type;
      this.value = value;
      this.serverGuid = serverGuid;
   }

   public String getType() {
      return type;
   }

   public String getValue() {
      return value;
   }

   public String getServerGuid() {
      return serverGuid;
   }

   @Override
   public boolean equals(Object other) {
      if (!(other instanceof ManagedObjectReference)) {
         return false;
      }
      ManagedObjectReference moRef = (ManagedObjectReference) other;
      return Objects.equals(type, moRef.type) && Objects.equals(value, moRef.value)
            && Objects.equals(serverGuid, moRef.serverGuid);
   }

   @Override
   public int hashCode() {
      return Objects.hash(type, value, serverGuid);
   }

   @Override
   public String toString() {
      return type + ":" + value + ":" + serverGuid;
   }
}
