/*
 * Stand-in for the platform data service's result item: an object of a result with its properties.
 */
package com.vmware.vise.data.query;

public class ResultItem extends ResourceItem {
   public PropertyValue[] properties;
}
