/*
 * Stand-in for the platform data service's query helper: properties of objects read through the
 * data service.
 */
package com.vmware.vise.data.query.util;

import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QueryUtil {

   /**
    * Every value that the data service gives, each with the object it belongs to as its
    * resourceObject. An error of the data service is thrown.
    */
   public static PropertyValue[] getProperties(DataService dataService, Object[] objects,
         String[] properties) throws Exception {
      ResultSet resultSet = dataService.getData(objects, properties);
      if (resultSet.error != null) {
         throw resultSet.error;
      }
      List<PropertyValue> values = new ArrayList<>();
      if (resultSet.items != null) {
         for (ResultItem item : resultSet.items) {
            if (item.properties != null) {
               for (PropertyValue value : item.properties) {
                  value.resourceObject = item.resourceObject;
               }
               Collections.addAll(values, item.properties);
            }
         }
      }
      return values.toArray(new PropertyValue[0]);
   }
}
