/*
 * Process-wide singleton whose private constructor builds three executors once: a one-thread
 * scheduler, a pool that runs tasks one at a time, and a cached pool that adds threads as needed.
 * Callers reach them through getInstance and the getters.
 */
package com.alvonia.insight.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPools {
    
    //Thread pools    
    private static final ThreadPools instance = new ThreadPools();
    private final ScheduledThreadPoolExecutor scheduler;
    private final ThreadPoolExecutor pool;
    private final ExecutorService cachedPool;
    
    private ThreadPools() {
        scheduler = new ScheduledThreadPoolExecutor(1);
        scheduler.setKeepAliveTime(60, TimeUnit.SECONDS);
        // Lets the scheduler's single core thread exit after the 60-second keep-alive set above
        // instead of staying alive while idle.
        scheduler.allowCoreThreadTimeOut(true);        
        // With core size 0 and an unbounded queue, this pool never runs more than one thread:
        // tasks queue and run in submission order.
        pool = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS,new LinkedBlockingQueue());
        cachedPool = Executors.newCachedThreadPool();
    }

    
    public static ThreadPools getInstance() {
        return instance;
    }

    public ExecutorService getCachedPool() {
        return cachedPool;
    }

    public ScheduledExecutorService getScheduler() {
        return scheduler;
    }
    
    public ThreadPoolExecutor getPool() {
        return pool;
    }
        
}
