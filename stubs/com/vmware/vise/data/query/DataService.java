/*
 * Stand-in for the platform's data service; the caller hands one in.
 */
package com.vmware.vise.data.query;

public interface DataService {
   /**
    * The given properties of the given objects: an item for each object that has any, or a
    * result set whose error tells why they could not be read.
    */
   ResultSet getData(Object[] objects, String[] propertyNames);
}
