/*
 * Stand-in for the platform data service's property request: the names of the properties a query
 * asks for.
 */
package com.vmware.vise.data;

public class PropertySpec {
   public String[] propertyNames;
}
