/*
 * Stand-in for the platform data service's comparators of a property constraint.
 */
package com.vmware.vise.data.query;

public enum Comparator {
   EQUALS, NOT_EQUALS, GREATER, SMALLER, MATCHES, TEXTUALLY_MATCHES, CONTAINS, STARTS_WITH,
   ENDS_WITH
}
