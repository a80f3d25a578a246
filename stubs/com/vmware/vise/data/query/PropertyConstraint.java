/*
 * Stand-in for the platform data service's property constraint: a property compared with a value.
 */
package com.vmware.vise.data.query;

import com.vmware.vise.data.Constraint;

public class PropertyConstraint extends Constraint {
   public String propertyName;
   public Object comparableValue;
   public Comparator comparator;
}
