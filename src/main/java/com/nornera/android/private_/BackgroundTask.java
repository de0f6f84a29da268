/*
 * Runs a subclass's execute once on a new thread with the given name, started by start. cancel
 * sets a flag and interrupts that thread. isFinished turns true once run has ended, whether
 * execute ran, was skipped or threw.
 */
package com.nornera.android.private_;

/**
 * Work run once on its own thread. Anything execute throws goes to onError.
 */
public abstract class BackgroundTask
{
    private volatile Thread thread;
    private volatile boolean canceled;
    private volatile boolean finished;

    protected abstract void execute();

    protected void onError(Throwable e)
    {
    }

    public void start(String threadName)
    {
        thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // If cancel lands before the thread reaches this check, execute is skipped
                    // entirely, yet the finally block still sets finished.
                    if (!canceled)
                    {
                        execute();
                    }
                }
                catch (Throwable e)
                {
                    onError(e);
                }
                finally
                {
                    finished = true;
                }
            }
        }, threadName);
        thread.start();
    }

    public void cancel()
    {
        canceled = true;
        if (thread != null)
        {
            thread.interrupt();
        }
    }

    public boolean isFinished()
    {
        return finished;
    }
}
