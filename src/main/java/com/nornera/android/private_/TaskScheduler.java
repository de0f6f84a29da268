package com.nornera.android.private_;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SDK's threads: a pool for requests (a watchdog may block on a request's future, so it has
 * more than one thread), one serial thread for scheduled work, one for urgent work, and the main
 * thread.
 */
public final class TaskScheduler
{
    /**
     * A cached pool adds a thread whenever all are busy, so a request still runs while a watchdog
     * waits on another.
     */
    private static final ExecutorService pool = Executors.newCachedThreadPool(daemonThreads("NorneRa pool"));
    private static final ScheduledExecutorService scheduled =
            Executors.newSingleThreadScheduledExecutor(daemonThreads("NorneRa scheduled"));
    private static final ExecutorService urgent = Executors.newSingleThreadExecutor(daemonThreads("NorneRa urgent"));

    /**
     * Daemon threads do not keep the process alive. Names are numbered from 1 after the given
     * prefix.
     */
    private static ThreadFactory daemonThreads(final String name)
    {
        final AtomicInteger count = new AtomicInteger();
        return new ThreadFactory()
        {
            @Override
            public Thread newThread(Runnable runnable)
            {
                Thread thread = new Thread(runnable, name + " " + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    public static void runOnMainThread(Runnable runnable)
    {
        // Always posts, so the work runs later even when called on the main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static <T> Future<T> submit(Callable<T> callable, boolean background)
    {
        return pool.submit(callable);
    }

    public static <T> Future<T> submit(Callable<T> callable)
    {
        return pool.submit(callable);
    }

    public static Future<?> submit(Runnable runnable)
    {
        return pool.submit(runnable);
    }

    /**
     * Runs the work in the background, one task after another.
     */
    public static void schedule(Runnable runnable)
    {
        scheduled.execute(runnable);
    }

    public static void schedule(Runnable runnable, long delay, TimeUnit unit)
    {
        // Delayed work shares the serial thread, so it also waits behind earlier scheduled work.
        scheduled.schedule(runnable, delay, unit);
    }

    public static void scheduleUrgent(Runnable runnable)
    {
        // A separate thread, so urgent work never waits behind scheduled work.
        urgent.execute(runnable);
    }
}
