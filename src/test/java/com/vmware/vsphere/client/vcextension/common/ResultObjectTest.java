/*
 * Checks that a ResultObject answers a property name with the value added last under it, whether
 * the values came in one add call or in several.
 */
package com.vmware.vsphere.client.vcextension.common;

import static com.vmware.vsphere.client.vcextension.common.SearchUtilTest.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.junit.jupiter.api.Test;

class ResultObjectTest {

   @Test
   void looksUpTheLastValueAddedUnderAName() {
      ResultObject object =
            ResultObject.newInstance(new ManagedObjectReference("VM", "vm-1", "vc"));
      // Both values share the name, so b, added later, wins. A name never added gives null, and an
      // empty name is refused.
      object.add(value("name", "a"), value("name", "b"));
      assertEquals("b", object.getPropertyValue("name"));
      object.add(value("name", "c"));
      assertEquals("c", object.getPropertyValue("name"));
      assertNull(object.getPropertyValue("cpu"));
      assertThrows(IllegalArgumentException.class, () -> object.getPropertyValue(""));
   }
}
