/*
 * Stand-in for the platform's thread pool factory, built on the JDK's ThreadPoolExecutor.
 */
package com.vmware.vise.util.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolFactory {

   /**
    * At most maxThreads threads, idle ones end after keepAlive, further tasks wait in a queue.
    * The task expiry and its policy are accepted and not applied.
    */
   public static ExecutorService newQueingCachedThreadPool(int maxThreads,
         ThreadFactory threadFactory, long keepAlive, TimeUnit keepAliveUnit, long taskExpiry,
         TimeUnit taskExpiryUnit, QueuingCachedThreadPool.TaskExpirationPolicy policy) {
      ThreadPoolExecutor pool = new ThreadPoolExecutor(maxThreads, maxThreads, keepAlive,
            keepAliveUnit, new LinkedBlockingQueue<Runnable>(), threadFactory);
      pool.allowCoreThreadTimeOut(true);
      return pool;
   }
}
