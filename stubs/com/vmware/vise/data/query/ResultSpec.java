/*
 * Stand-in for the platform data service's result spec: how many results a query wants.
 */
package com.vmware.vise.data.query;

public class ResultSpec {
   public Integer maxResultCount;
}
