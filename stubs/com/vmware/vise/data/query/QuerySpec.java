/*
 * Stand-in for the platform data service's query: what is asked for, how the result is shaped, and
 * options.
 */
package com.vmware.vise.data.query;

import com.vmware.vise.data.ResourceSpec;

import java.util.Map;

public class QuerySpec {
   public ResourceSpec resourceSpec;
   public ResultSpec resultSpec;
   public Map<String, Object> options;
}
