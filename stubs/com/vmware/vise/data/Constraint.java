/*
 * Stand-in for the platform data service's base of all constraints: the resource type that a
 * constraint targets.
 */
package com.vmware.vise.data;

public class Constraint {
   public String targetType;
}
