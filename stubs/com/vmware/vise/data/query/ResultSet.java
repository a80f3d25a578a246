/*
 * Stand-in for the platform data service's result set: the matched count, the items, or the error
 * of a query.
 */
package com.vmware.vise.data.query;

public class ResultSet {
   public int totalMatchedObjectCount;
   public ResultItem[] items;
   public Exception error;
}
