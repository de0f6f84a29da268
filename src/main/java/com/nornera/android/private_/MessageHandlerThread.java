/*
 * Wraps each runnable in a try/catch before it reaches the thread's Handler, so a throw goes to
 * the exception handler instead of ending the looper. The Handler exists only after start(), so
 * post, postDelayed, postAtFront and execute need start() first.
 */
package com.nornera.android.private_;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

/**
 * A looper thread that runs posted work one by one; what the work throws goes to the exception
 * handler and the thread lives on.
 */
public class MessageHandlerThread extends HandlerThread
{
    private Thread.UncaughtExceptionHandler exceptionHandler;
    private Handler handler;

    public MessageHandlerThread(String name, Thread.UncaughtExceptionHandler exceptionHandler)
    {
        super(name);
        this.exceptionHandler = exceptionHandler;
    }

    public MessageHandlerThread(String name)
    {
        this(name, null);
    }

    public void setExceptionHandler(Thread.UncaughtExceptionHandler exceptionHandler)
    {
        this.exceptionHandler = exceptionHandler;
    }

    @Override
    public synchronized void start()
    {
        super.start();
        // getLooper() blocks until the new thread has prepared its looper, so the handler is bound
        // to this thread when start returns.
        handler = new Handler(getLooper());
    }

    public Handler getHandler()
    {
        return handler;
    }

    public boolean post(final Runnable runnable)
    {
        return handler.post(guard(runnable));
    }

    public boolean postDelayed(Runnable runnable, long delay, TimeUnit unit)
    {
        // The delay is turned into milliseconds, e.g. 2 SECONDS becomes 2000.
        return handler.postDelayed(guard(runnable), unit.toMillis(delay));
    }

    public boolean postAtFront(Runnable runnable)
    {
        // Goes ahead of already queued work, breaking the usual first-in order.
        return handler.postAtFrontOfQueue(guard(runnable));
    }

    /**
     * Runs the work at once when called on this thread, otherwise posts it.
     */
    public void execute(Runnable runnable)
    {
        if (Looper.myLooper() == getLooper())
        {
            // Runs inline instead of queuing behind pending messages; the work still passes
            // through guard.
            guard(runnable).run();
        }
        else
        {
            post(runnable);
        }
    }

    private Runnable guard(final Runnable runnable)
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    runnable.run();
                }
                catch (Throwable e)
                {
                    exceptionHandler.uncaughtException(MessageHandlerThread.this, e);
                }
            }
        };
    }
}
