package com.nornera.android.private_;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A looper thread that runs posted work one by one; what the work throws goes to the exception
 * handler and the thread lives on.
 */
public class MessageHandlerThread extends HandlerThread
{
    private final Thread.UncaughtExceptionHandler exceptionHandler;
    private Handler handler;

    public MessageHandlerThread(String name, Thread.UncaughtExceptionHandler exceptionHandler)
    {
        super(name);
        this.exceptionHandler = exceptionHandler;
    }

    @Override
    public synchronized void start()
    {
        super.start();
        handler = new Handler(getLooper());
    }

    public boolean post(final Runnable runnable)
    {
        return handler.post(new Runnable()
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
        });
    }
}
