/*
 * Stand-in for the platform data service's composite constraint: nested constraints joined by a
 * conjoiner.
 */
package com.vmware.vise.data.query;

import com.vmware.vise.data.Constraint;

public class CompositeConstraint extends Constraint {
   public Constraint[] nestedConstraints;
   public Conjoiner conjoiner;
}
