/*
 * Stand-in for the platform data service's identity constraint: one given target object.
 */
package com.vmware.vise.data.query;

import com.vmware.vise.data.Constraint;

public class ObjectIdentityConstraint extends Constraint {
   public Object target;
}
