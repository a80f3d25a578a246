/*
 * Stand-in for the platform data service's resource spec: the property requests of a query.
 */
package com.vmware.vise.data;

public class ResourceSpec {
   public PropertySpec[] propertySpecs;
}
