/*
 * Stand-in for the platform data service's conjoiners of a composite constraint.
 */
package com.vmware.vise.data.query;

public enum Conjoiner {
   AND, OR
}
