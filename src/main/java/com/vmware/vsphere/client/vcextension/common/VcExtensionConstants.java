/*
 * Holds two string constants: a property name and a relation name.
 */
package com.vmware.vsphere.client.vcextension.common;

public class VcExtensionConstants {

   public static final String PROPERTY_RELATED_OBJECT_TYPE = "vcExtensionRelatedObjectType";

   public static final String RELATION_ESX_AGENT = "esxAgent";
}
