/*
 * Stand-in for the platform data service's property value: a property of an object and its value.
 */
package com.vmware.vise.data.query;

public class PropertyValue {
   public String propertyName;
   public Object value;
   public Object resourceObject;
}
