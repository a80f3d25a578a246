/*
 * Stand-in for the platform's queuing thread pool: only the policy for expired tasks.
 */
package com.vmware.vise.util.concurrent;

public class QueuingCachedThreadPool {
   public enum TaskExpirationPolicy {
      CALLER_RUNS
   }
}
