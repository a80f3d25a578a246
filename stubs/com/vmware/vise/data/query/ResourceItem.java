/*
 * Stand-in for the platform data service's resource item: one object of a result.
 */
package com.vmware.vise.data.query;

public class ResourceItem {
   public Object resourceObject;
}
