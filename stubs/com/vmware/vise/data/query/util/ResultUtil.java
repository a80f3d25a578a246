/*
 * Stand-in for the platform data service's result helper: the empty and the error result set.
 */
package com.vmware.vise.data.query.util;

import com.vmware.vise.data.query.ResultSet;

public class ResultUtil {

   /** No items, a count of 0. */
   public static ResultSet newEmptyResultSet() {
      return new ResultSet();
   }

   /** No items, the error. */
   public static ResultSet newErrorResultSet(Exception error) {
      ResultSet resultSet = new ResultSet();
      resultSet.error = error;
      return resultSet;
   }
}
