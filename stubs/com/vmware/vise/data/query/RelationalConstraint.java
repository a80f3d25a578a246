/*
 * Stand-in for the platform data service's relational constraint: objects related to those that
 * another constraint names.
 */
package com.vmware.vise.data.query;

import com.vmware.vise.data.Constraint;

public class RelationalConstraint extends Constraint {
   public Constraint constraintOnRelatedObject;
}
