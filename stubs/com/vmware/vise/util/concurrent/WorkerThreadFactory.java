/*
 * Stand-in for the platform's worker thread factory: daemon threads named name-1, name-2, ...
 */
package com.vmware.vise.util.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class WorkerThreadFactory implements ThreadFactory {
   private final String name;
   private final AtomicInteger count = new AtomicInteger();

   public WorkerThreadFactory(String name) {
      this.name = name;
   }

   @Override
   public Thread newThread(Runnable task) {
      Thread thread = new Thread(task, name + "-" + count.incrementAndGet());
      thread.setDaemon(true);
      return thread;
   }
}
